/*
 * Holds a listener URL and an integer status, which defaults to 0. Equality requires both fields
 * to match, and clone copies both into a new instance.
 */
package com.lordara.eam.overseer;

import org.apache.log4j.Logger;

public class ListenerInfo implements Cloneable
{
	private static Logger logger = Logger.getLogger(ListenerInfo.listenerInfoClass == null ? (listenerInfoClass = classForName("com.lordara.eam.overseer.ListenerInfo")) : ListenerInfo.listenerInfoClass );

    public String url;
    public int status;
    public ListenerInfo(String url, int status){
        	this.url = url;
        	this.status = status;
    }
    public ListenerInfo(String url) {
           this(url, 0);
    }
    
    public boolean equals(Object obj){
    		// Other objects compare equal only if they are ListenerInfo instances with the same
    		// url and status.
    		if(this==obj) return true;
    		if ( obj instanceof ListenerInfo ) {
    			ListenerInfo info = (ListenerInfo) obj;
    			// This calls url.equals, so comparing an instance built with a null url throws a
    			// NullPointerException.
    			return (url.equals(info.url) && status == info.status);
    		}
    		
    		return false;
    }
  
   public String toString(){
         return new StringBuffer("[").append(url).append(", ").append(status).append("]").toString();
   }
   
   public Object clone(){
         return new ListenerInfo(url, status);
   }

	static Class listenerInfoClass;
	
	/**
	 * This turns a ClassNotFoundException into a NoClassDefFoundError, so failing to load a class
	 * fails class initialization.
	 */
	static Class classForName(String className) {

		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}

	}
}
