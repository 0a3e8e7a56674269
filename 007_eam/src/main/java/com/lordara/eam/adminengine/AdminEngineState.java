package com.lordara.eam.adminengine;

/**
 * AdminEngine 의 상태. 상태가 무려 6개다.
 *
 * AE_INITIALIZING
 *   AE 가 뜨고 있는 상태.
 *
 * YOOHOO_NEVER_SPOKE
 *   초기화는 끝났으나, 아직 YooHoo 를 받은 적이 없는 상태.
 *
 * MASTER_AE
 *   ASL 의 top 이 이 호스트인 상태.
 *
 * SLAVE_AE
 *   ASL 의 top 이 이 호스트가 아닌 상태.
 *
 * YOOHOO_STOPPED
 *   AE 가 원래 MASTER_AE 나 SLAVE_AE 였으나 지금은 안되는 상태이다.
 *
 * AE_DOWN
 *   AE 가 다운됐다.
 */
public class AdminEngineState {
	private final String name;
        
	private AdminEngineState(String name) 
	{
		this.name = name;
	}

	public String toString() 
	{
		return name;
	}


	public static final AdminEngineState AE_INITIALIZING = 
		new AdminEngineState("AE_INITIALIZING");

	public static final AdminEngineState YOOHOO_NEVER_SPOKE = 
		new AdminEngineState("YOOHOO_NEVER_SPOKE");

	public static final AdminEngineState MASTER_AE = 
		new AdminEngineState("MASTER_AE");

	public static final AdminEngineState SLAVE_AE  = 
		new AdminEngineState("SLAVE_AE");

	public static final AdminEngineState YOOHOO_STOPPED = 
		new AdminEngineState("YOOHOO_STOPPED");

	public static final AdminEngineState AE_DOWN   = 
		new AdminEngineState("AE_DOWN");
}
