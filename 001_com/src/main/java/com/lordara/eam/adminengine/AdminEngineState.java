package com.lordara.eam.adminengine;

public class AdminEngineState {
	private final String name;
	
	private AdminEngineState(String name) {
		this.name	= name;		
	}
	
	public String toString(){
		return this.name;
	}

	/** this is initialization of Yoohoo*/
    /** AE가 시작되고, 다른 모듈들(RM ...)이 yoohoo가 정상적으로 일을 하기 시작하였다고
     * 믿을 때까지 도달하게 되는...*/
	public static final AdminEngineState AE_INITIALIZING = new AdminEngineState("AE_INITIALIZING");

    /** *AE 프로세스가 기동된 후, yoohoo가 날아오기 직전의 상태*/
	public static final AdminEngineState YOOHOO_NEVER_SPOKE = new AdminEngineState("YOOHOO_NEVER_SPOKE");

    /** *AE가 결국 master였을 때...*/
	public static final AdminEngineState MASTER_AE = new AdminEngineState("MASTER_AE");

    /** *AE가 master가 아니고, sayGASL을 통해 ASL을 공급받을 수 있는 상태*/

	public static final AdminEngineState SLAVE_AE = new AdminEngineState("SLAVE_AE");
	
    /** *AE가 왕성하게 돌아가는 도중에도, 정해진 시간 동안 GASL을 받지 못할 때를 의미한다.*/
	public static final AdminEngineState YOOHOO_STOPPED = new AdminEngineState("YOOHOO_STOPPED");
	
    /** *AdminEngine의 Status가 STATUS_OK가 아닌 상태를 의미한다.*/
	public static final AdminEngineState AE_DOWN = new AdminEngineState("AE_DOWN");
	
}
