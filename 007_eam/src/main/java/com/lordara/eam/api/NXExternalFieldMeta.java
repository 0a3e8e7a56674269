/*
 * Holds a field's name, type and two flags, read by position from a vector and then exposed
 * read-only through getters.
 */
package com.lordara.eam.api;

import java.util.Vector;

public class NXExternalFieldMeta{
	private String name;
	private String type;
	private boolean isMulti;
	private boolean isMust;
	
	public NXExternalFieldMeta(Vector info) {
		init(info);
	}

	/**
	 * Expects Strings at 0 and 1 and Booleans at 2 and 3; a wrong type or a shorter vector throws.
	 */
	private void init(Vector info){
		this.name = (String)info.get(0);
		this.type = (String)info.get(1);
		this.isMulti = ((Boolean)info.get(2)).booleanValue();
		this.isMust = ((Boolean)info.get(3)).booleanValue();
	}
	
	public String getName() {
		return this.name;
	}
	
	public String getType() {
		return this.type;
	}
	
	public boolean getIsMulti() {
		return this.isMulti;
	}
	
	public boolean getIsMust() {
		return this.isMust;
	}
	
	public String toString() { 
		return "name : " + name + ", type : " + type + "isMulti : " + isMulti + "isMust : " + isMust;
	}
}
