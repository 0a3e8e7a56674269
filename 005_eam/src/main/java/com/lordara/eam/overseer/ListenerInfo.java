package com.lordara.eam.overseer;

import org.apache.log4j.Logger;

/**
 * Listener에 대한 정보를 표현하는 클래스
 */
public class ListenerInfo implements Cloneable {
    private static Logger logger = Logger.getLogger(ListenerInfo.class);
    
    public String url;
    
    /**
     * ListenerInfo가 가지는 상태값2가지가 존재한다.
     * Enabled(0), Disabled(1)
     */
    public int status;          //Enabled:0, Disabled:1

    /**
     * ListenerInfo 생성자
     * @param url listener의 주소(클라이언트가 접속해야될 주소)
     * @param status listener의 상태
     */
    public ListenerInfo(String url, int status) {
        this.url = url;
        this.status = status;
    }
    /**
     * ListenerInfo 생성자 
     * (listener의 기본 상태값으로 Enabled(0)가 할당된다.)
     * @param url listener의 주소(클라이언트가 접속해야될 주소)
     */
    public ListenerInfo(String url) {
        this(url, 0);
    }
    
    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object obj) {
        if (this == obj)
            return true; 
        
        if (obj instanceof ListenerInfo) {
            ListenerInfo info = (ListenerInfo)obj;
            
            return (url.equals(info.url) && status == info.status);
        } else
            return false;
    }
        
    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString(){
        return ("[" + url + ", " + status + "]");
    }
    
    /*
     * (non-Javadoc)
     * @see java.lang.Object#clone()
     */
    public Object clone() {
        return new ListenerInfo(url, status);
    }
}
