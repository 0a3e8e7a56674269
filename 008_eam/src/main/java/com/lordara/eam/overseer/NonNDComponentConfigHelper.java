/*
 * Reads component settings from the JDOM tree of configuration number 1, going through Components
 * and then NonNDComponents. It returns the SE and NLS elements by the tag names in Announcer's
 * constants. Attribute readers take one such element, and session timing is read from
 * ConfigHelper's global element. Each call fetches the configuration again, and a missing element
 * makes the chained getChild calls throw a NullPointerException.
 */
package com.lordara.eam.overseer;

import com.lordara.eam.config.ConfigHelper;
import com.lordara.eam.config.Configure;
import com.lordara.eam.config.ConfigureFactory;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

public class NonNDComponentConfigHelper {
    
	public Element getComponents() {
		Configure nc = ConfigureFactory.getConfigure(1);
		Element root = nc.getRootElement();
		return (Element) root.getChild("Components");
	}
    
	public Element getNonNDComponents() {
		return getComponents().getChild("NonNDComponents");
	}
   
	// NonNDComponents 의 모든 component 정보
	public List getAllNonNDComponents() {
		return getComponents().getChild("NonNDComponents").getChildren();
	}
	
	// NonNDComponents 의 모든 SE 정보
	public List getSEs() {
		return getNonNDComponents().getChildren(Announcer.SE);
	}
	
	// NonNDComponents 의 모든 NLS 정보
	public List getNLSs() {
		return getNonNDComponents().getChildren(Announcer.NLS);
	}
	
	// component 의 url 값
	public String getUrl(Element seOrNls) {
		return seOrNls.getAttributeValue("url");
	}
	
      	// component의 cipher값
	public boolean isCipher(Element seOrNls) {
		// Boolean.valueOf yields true only for "true" in any letter case; a missing attribute
		// gives false.
		return Boolean.valueOf(seOrNls.getAttributeValue("isCipher")).booleanValue();
	}
	
	// SE or NLS 의 Listeners 정보
	public List getListenerInfos(Element seOrNls) {
		Element listener = seOrNls.getChild("Listeners");
		List listenerUrls = listener.getChildren("Url");
		
		List listenerInfos = new ArrayList();
		// Each Url child becomes a ListenerInfo with status 0, in document order; a missing
		// Listeners element throws here.
		for(int i = 0, size = listenerUrls.size(); i < size; i++) {
			Element temp = (Element)listenerUrls.get(i);
			String url = temp.getAttributeValue("value");
			ListenerInfo listenerInfo = new ListenerInfo(url);
			listenerInfos.add(listenerInfo);
		}
		
		return listenerInfos;
	}
    
	public boolean getSeEnable(Element se) {
		// This check is case-sensitive, unlike isCipher, and a missing enable attribute throws a
		// NullPointerException.
		return se.getAttributeValue("enable").equals("true");
	}
    
	public String getReceiverName(Element seOrNls) {
		return seOrNls.getAttributeValue("receiverName");
	}
    
	public int getSessionTime() {
		Element global = ConfigHelper.getGlobal();
		Element webSession = global.getChild("WebSession");
		String sessionTime = webSession.getAttributeValue("sessiontime");
		// A missing or non-numeric sessiontime throws, as a NumberFormatException; getReuseTime
		// behaves the same way.
		return Integer.parseInt(sessionTime);
	}
   
	public int getReuseTime() {
		Element global = ConfigHelper.getGlobal();
		Element webSession = global.getChild("WebSession");
		String reuseTime = webSession.getAttributeValue("reusetime");
		return Integer.parseInt(reuseTime);
	}
	
	public String getSubElementValue(Element seOrNls,String subElementName) {
		Element subElement = seOrNls.getChild(subElementName);
		// The value comes from the child's "value" attribute, not its text.
		return subElement.getAttributeValue("value");
	}

}
