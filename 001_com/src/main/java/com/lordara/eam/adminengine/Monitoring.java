package com.lordara.eam.adminengine;

import java.util.Arrays;
import java.util.Random;
import java.util.Vector;

/**
 * 몬테 카를로 방법을 이용, 서버들의 상태를 알려주기 위한 가짜 데이터 모니터링 클래스
 *
 */
class Monitoring {
	
	private static final Random rand = new Random();

	/**
	 * 감시 컴포넌트 리스트 (임시) 
	 * 	-> 컴포넌트가 삽입되고 제거될 때가 있으므로 갱신 필요!
	 */
	public static final Vector COMPONENT_LIST = 
						new Vector(Arrays.asList(new String[]{"PDE", "SEADMIN", "RM"}));

	/**
	 * 감시 대상 서버 리스트 (임시) 
	 * 	-> 서버가 추가되고 제거될 때가 있으므로 갱신 필요!
	 */
	public static final String[] SERVER_LIST = 
		{"host-a.example","host-b.example",
		"host-c.example","host-c1.example","host-c2.example",
		"host-c3.example","host-c4.example"};
	
	/**
	 * 
	 * 감시 컴포넌트 리스트를 반환한다.
	 * 
	 * for AdminEngine Developer
 	 * 
	 */
	public static Vector getMonitoringComponentList() {
		return COMPONENT_LIST;
	}
	
	/**
	 * 모니터링에 필요한 기초 데이터들을 몬테 카를로 방법으로 생성해서 반환한다. (가짜!)
	 * 
	 * for AdminEngine Developer
 	 * 
	 * @return 모니터링에 필요한 기초 데이터
	 */
	public static Vector monitor() {
		Vector ret = new Vector(SERVER_LIST.length);
		for (int i = 0, n = SERVER_LIST.length; i < n; i++) {
			Vector column = new Vector(7, 1);
			column.add(SERVER_LIST[i]);					// Host name
			column.add(new Integer(rand.nextInt(100)));	// CPU utilization
			column.add(new Integer(rand.nextInt(100)));	// Memory utilization
			column.add(new Integer(rand.nextInt(100)));	// Disk utilization
			column.add(new Integer(rand.nextInt(100)));	// Network utilization
			column.add(new Integer(rand.nextInt(1000)));
			
			Vector components = new Vector(COMPONENT_LIST.size(), 1);
			for (int j = 0; j < COMPONENT_LIST.size(); j++) {
				
				/**
				 * 하나의 컴포넌트별로 각각의 상태를 임의로 정한다. 상태의 종류는 "N", "S", "O", "E" 이다.
				 */
				switch (rand.nextInt(4)) {
					case 0:	components.add("N");	break;
					case 1:	components.add("S");	break;
					case 2:	components.add("O");	break;
					case 3:	components.add("E");	break;
				}
			}
			column.add(components);						// Components status
			ret.add(column);
		}
		return ret;
	}
	
	/**
	 * 서버의 상세 정보를 반환한다. (가짜!)
	 * 
	 * for AdminEngine Developer
	 *
	 * @param server 서버이름
	 * @return 해당 서버의 상세정보
	 */
	public static Vector serverDetail(String server) {
		int index = COMPONENT_LIST.indexOf(server);
		if (index != -1) {
			return new Vector(1);
		}
		if (index % 2 == 0) {
			return new Vector(Arrays.asList(new Vector[] {
				new Vector(Arrays.asList(new String[] { "CPU", "Itanium II 2G"})),
				new Vector(Arrays.asList(new String[] { "Number of CPUs", "4"})),
				new Vector(Arrays.asList(new String[] { "Network", "3COM 440A"}))
			}));
		}
		else {
			return new Vector(Arrays.asList(new Vector[] {
				new Vector(Arrays.asList(new String[] { "CPU", "Pentium III 800Mhz"})),
				new Vector(Arrays.asList(new String[] { "Number of CPUs", "1"})),
				new Vector(Arrays.asList(new String[] { "Memory", "512MB"})),
				new Vector(Arrays.asList(new String[] { "Monitor", "Generic LCD Device"})),
				new Vector(Arrays.asList(new String[] { "Keyboard", "Generic 103 Key"})),
				new Vector(Arrays.asList(new String[] { "Case", "Adam's Family v3"})),
				new Vector(Arrays.asList(new String[] { "Position", "3rd floor Server Room"}))
			}));
		}
	}

}
