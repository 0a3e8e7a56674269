package com.lordara.eam.api;

import java.util.Vector;

/**
 * <p> This Class stores given roles information.
 * 		It contains following information.</p>
 * <ul>
 * <li>roleid</li> 
 * <li>rolename</li>
 * <li>roledescription</li> 
 * </ul>

 * 
 * @see NXRole
 */

public class NXRoleInfo {
  private final String roleid;
  private final String rolename;
  private final String description;
  /**
   * Constructor arguments:String roleid, String rolename, String description
   * 
   */
  public NXRoleInfo(String roleid,String rolename,String description){
    this.roleid=roleid;
    this.rolename=rolename;
    this.description=description;
  }
  
  static NXRoleInfo translateVector(Vector ret){
    String roleid=(String)ret.get(0);
    String rolename=(String)ret.get(1);
    String description=(String)ret.get(2);
    return new NXRoleInfo(roleid,rolename,description);
  }
  
/***************************************************************************
 * getRoleid
 *
 * Arguments: None
 *
 * return String
 *
 *
 ***************************************************************************/  
  public String getRoleid(){
    return roleid;
  }
/***************************************************************************
 * getRoleName
 *
 * Arguments: None
 *
 * return String
 *
 *
 ***************************************************************************/  
  public String getRoleName(){
    return rolename;
  }
/***************************************************************************
 * getDescription
 *
 * Arguments: None
 *
 * return String
 *
 *
 ***************************************************************************/  
  public String getDescription(){
    return description;
  }
/***************************************************************************
 * toString
 *
 * Arguments: None
 *
 * return String
 *
 *
 ***************************************************************************/  
  public String toString() {
  	return "NXRoleInfo["+roleid+"]["+rolename+"]["+description+"]";
  }
/***************************************************************************
 * equals
 *
 * Arguments: 
 * 		Object obj
 *
 * return boolean
 *
 *
 ***************************************************************************/  
  public boolean equals(Object obj) {
  	if (!(obj instanceof NXRoleInfo)) {
  		return false;
  	}
  	NXRoleInfo ri = (NXRoleInfo) obj;
	  if(ri.getRoleid().equals(roleid) && ri.getRoleName().equals(rolename) && ri.getDescription().equals(description)) {
	  	return true;
	  } else {
			return false;	  	
	  }  	
  }
  
/***************************************************************************
 * hashCode
 *
 * Arguments: None
 *
 * return int
 *
 *
 ***************************************************************************/  
  public int hashCode(){
  	return getRoleid().length() + getRoleName().length();
  }
}
