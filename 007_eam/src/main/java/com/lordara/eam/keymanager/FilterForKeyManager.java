package com.lordara.eam.keymanager;

import com.lordara.eam.adminengine.ComponentInfo;
import com.lordara.eam.adminengine.ComponentInfoList;
import com.lordara.eam.xmlrpc.XmlRpcDaemon;
import com.lordara.eam.xmlrpc.XmlRpcDaemonException;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

public class FilterForKeyManager {
	
	private static Logger logger = 
		Logger.getLogger(FilterForKeyManager.class);
	
	/**
	 * Only these ND component identifiers are passed on; every other ND component is dropped.
	 */
	private static final List wantedNDComponents = 
		Arrays.asList(new String[] { "PDE", "KeyManager", "AuthEngine", "Overseer" });

	/**
	 * Overseer 에게 받은 live ND compoent list 와 nonND component list 에서 
	 * Key Manager 가 알아야할 리스트들을 뽑아내고 KeyManager 의 메소드를 
	 * 적절하게 호출한다.
	 * @param liveNDComponents Overseer가 넘겨준 list
	 * @param nonNDComponents KeyManager자신이 가지고 있는 list
	 */
	public void filter(ComponentInfoList liveNDComponents, ComponentInfoList nonNDComponents) {
		ComponentInfoList liveComponents = extractLiveComponents(liveNDComponents, nonNDComponents);
		ComponentInfoList wakenComponents = extractWakenComponents(liveNDComponents, nonNDComponents);
		
		try {
			// An IllegalStateException for a missing master is not caught here and reaches the
			// caller.
			ComponentInfo masterKeyManger = getMasterKeyManagerInfo(liveComponents);
			// This host's own KeyManager is taken out of both lists so it is not reported to
			// itself.
			liveComponents.remove(masterKeyManger);
			wakenComponents.remove(masterKeyManger);
			
		} catch (UnknownHostException e) {
			// Without a local address, neither list is handed to the KeyManager.
			logger.error("Exception on getting master KeyManager." +e);
			return;
		}
		
		KeyManager keyManager = getKeyManager();
		// Live components are always replaced, even when empty; woken ones are only sent when at
		// least one exists.
		keyManager.setComponents(liveComponents);
		logger.debug("wakenComponents = " + wakenComponents);
		if ( wakenComponents.size() == 0 ) return;
		keyManager.setWakenComponent(wakenComponents);
	}
	
	/**
	 * 살아있는 nonND Compoent와 
	 * ND Component들을 구되 Log Agent 와 같은 필요없는 Component는 
	 * 제외하고 꼭 필요한 Component들(PDE, KeyManger, AuthEngine, Ovrseer)
	 * 만 추출한다. 
	 * @param liveNDComponents Ovrseer가 보내준 ComponentInfo형태의 List
	 * @param nonNDComponents KeyManger가 가지고 있는 ComponentInfo형태의 List
	 * @return 살아있는 Component정보 리스트
	 */
	ComponentInfoList extractLiveComponents(ComponentInfoList liveNDComponents, ComponentInfoList nonNDComponents) 
	{
		ComponentInfoList filteredLiveNDComponents = new ComponentInfoList();
		
		int size = liveNDComponents.size();
		for (int i=0 ; i<size ; i++) {
			ComponentInfo component = (ComponentInfo) liveNDComponents.get(i);
			if (wantedNDComponents.contains(component.getIdentifier()))
				filteredLiveNDComponents.add(component);
		}
		
		ComponentInfoList liveNonNDComponents = new ComponentInfoList(nonNDComponents);
		//OFFLINE상태인 Component 정보삭제
		ComponentInfoList nonLiveNonND = nonNDComponents.filterByStatus(0);
		// Non-ND components with status 0 are dropped; all other non-ND components count as live
		// regardless of identifier.
		liveNonNDComponents.removeAll(nonLiveNonND);
		
		ComponentInfoList liveComponents = new ComponentInfoList();
		liveComponents.addAll(liveNonNDComponents);
		liveComponents.addAll(filteredLiveNDComponents);
		
		return liveComponents;
	}
	
	/**
	 * 깨어난 컴포넌트(non ND 와 ND 컴포넌트 모두)의 리스트를 추출한다. 
	 */
	ComponentInfoList extractWakenComponents(ComponentInfoList liveNDComponents, ComponentInfoList nonNDComponents) {
		ComponentInfoList filteredLiveNDComponents = new ComponentInfoList();
		
		int size = liveNDComponents.size();
		for (int i = 0; i < size; i++) {
			ComponentInfo component = (ComponentInfo) liveNDComponents.get(i);
			if (wantedNDComponents.contains(component.getIdentifier())) {
				filteredLiveNDComponents.add(component);
			}
		}

		ComponentInfoList wakenNDComponents = filteredLiveNDComponents
				.filterByIsChanged(true);
		// Non-ND components count as woken only with status 3 and the changed flag; ND components
		// need only the changed flag.
		ComponentInfoList wakenNonNDComponents = nonNDComponents.filterByStatus(3)
				.filterByIsChanged(true);

		ComponentInfoList wakenComponents = new ComponentInfoList();
		wakenComponents.addAll(wakenNDComponents);
		wakenComponents.addAll(wakenNonNDComponents);
		
		return wakenComponents;
	}

	/**
	 * 살아있는 Component들의 ComponentInfoList를 사용하여 Master KeyManager를 구분한다. 
	 * @param liveComponents 살아있는 Component들의 ComponentInfoList
	 * @return Master KeyManager의 ComponentInfo
	 * @throws UnknownHostException 로컬 호스트 주소를 얻지 못한 경우
	 */
	ComponentInfo getMasterKeyManagerInfo(ComponentInfoList liveComponents) throws UnknownHostException 
	{
		String localIp = getLocalIp();
		
		int size = liveComponents.size();
		for (int i = 0; i < size; i++) {
			ComponentInfo component = (ComponentInfo) liveComponents.get(i);
			// The first KeyManager whose URL holds this host's address wins, so list order decides
			// among several.
			if( component.getIdentifier().equals("KeyManager") ){
				if( containsAddress(component.getUrl(), localIp) ) {
					return component;
				}
			}
		}
		throw new IllegalStateException("There is No live master KeyManager");
	}

	/** url 안에 address가 독립된 주소로 들어 있는지 확인한다. */
	private static boolean containsAddress(String url, String address)
	{
		int from = url.indexOf(address);
		while (from != -1) {
			int end = from + address.length();
			boolean startOk = from == 0
					|| !(Character.isLetterOrDigit(url.charAt(from - 1)) || url.charAt(from - 1) == '.');
			boolean endOk = end == url.length()
					|| !(Character.isLetterOrDigit(url.charAt(end)) || url.charAt(end) == '.');
			if (startOk && endOk) return true;
			// Search again from the next character so overlapping occurrences are still examined.
			from = url.indexOf(address, from + 1);
		}
		return false;
	}

	/** 현재 서버의 IP address(string)를 얻는다. 
	 * @throws UnknownHostException */
	private String getLocalIp() throws UnknownHostException
	{
		// Only the single address returned for the local host name is compared, so a URL using
		// another interface's address does not match.
		return InetAddress.getLocalHost().getHostAddress();
	}
	
	/** XmlRpcDaemon에서 KeyManager Component인스턴스를 구해서 반환한다. */
	private KeyManager getKeyManager(){
		XmlRpcDaemon xrd = null;
		
		try {
			xrd = XmlRpcDaemon.getInstance();
		} catch (XmlRpcDaemonException xrde) {
			logger.fatal("This won't happen.", xrde);
		}
	
		// The component registered as "KeyManager" must be a KeyManager, otherwise the cast throws
		// ClassCastException.
		KeyManager keyManager = (KeyManager) xrd.getComponent("KeyManager");
		if (keyManager == null) {
			throw new IllegalStateException("There is No registered KeyManager");
		}
		return keyManager;
	}

}
