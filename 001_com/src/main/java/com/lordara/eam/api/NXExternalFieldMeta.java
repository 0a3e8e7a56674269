package com.lordara.eam.api;

import java.util.Vector;

public class NXExternalFieldMeta {
	private String 	name;	// Field명
	private String 	type;	// Field 타입
	private boolean	isMulti;	// 다중값 여부
	private boolean	isMust;	// 필수항목 여부
	
	public NXExternalFieldMeta(Vector info) {
		init(info);
	}	
	
	private void init(Vector info)
	{
		name = (String)info.get(0);
		type = (String)info.get(1);
		isMulti = (((Boolean)info.get(2)).booleanValue());
		isMust  = (((Boolean)info.get(3)).booleanValue());
		
	}
	
	/**
	 * External Field의 이름을 리턴한다.
	 *  
	 * @return	External Field의 이름 
	 */	
	public String getName() {
		return name;
	}
	
	/**
	 * External Field의 타입을 리턴한다.
	 *  
	 * @return External Field의 타입
	 */	
	public String getType() {
		return type;
	}
	
	/**
	 * 다중값 여부를 리턴한다.
	 *  
	 * @return	다중값 여부 
	 */	
	public boolean getIsMulti() {
		return isMulti;
	}
	
	/**
	 * 필수 항목 여부를 리턴한다.
	 *  
	 * @return	필수 항목 여부
	 */	
	public boolean getIsMust() {
		return isMust;
	}
	
	public String toString() {
		return "name : " + name + ", type : " + type + "isMulti : " + isMulti + "isMust : " + isMust;
	}		
}
