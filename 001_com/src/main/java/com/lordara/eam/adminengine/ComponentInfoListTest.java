/*
 * Tests ComponentInfoList's filters, its grouping by identifier, its bulk changed flag and its
 * clone, using a fixture of two NDComponentInfo and two NonNDComponentInfo entries. One entry of
 * each kind is marked changed. setUp installs a default configuration that pairs the component
 * identifiers AdminEngine and RM with ids 1 and 4, and only then builds the components. Every
 * expected list is built in the fixture's insertion order, so the assertions hold even if list
 * equality is order-sensitive.
 */
package com.lordara.eam.adminengine;

import com.lordara.eam.config.ConfigureFactory;
import com.lordara.eam.config.XmlConfigure;
import com.lordara.eam.overseer.NonNDComponentInfo;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import junit.framework.Assert;
import junit.framework.TestCase;
import junit.textui.TestRunner;

import org.jdom.Element;

public class ComponentInfoListTest extends TestCase {
	/**
	 * Fixture rebuilt by setUp before every test; tests that add extra entries affect only their
	 * own run.
	 */
	ComponentInfoList components = null;
	ComponentInfo compoNDChanged = null;
	ComponentInfo compoNDNotChanged = null;
	ComponentInfo compoNonNDChanged = null;
	ComponentInfo compoNonNDNotChanged = null;

	public static void main(String[] args) {
		TestRunner.run(componentInfoListTestClass == null ? (componentInfoListTestClass = loadClass("com.lordara.eam.adminengine.ComponentInfoListTest")) : componentInfoListTestClass);
	}

	protected void setUp() throws Exception {
		// The config is installed before any component is built. testFilterByIdentifier expects
		// the id 4 ND entry under "RM", the identifier that this config pairs with id 4.
		this.setGuraXrsConfig();
		// The third argument is the status that filterByStatus matches: 2 here and in the next ND
		// entry, and 0 in both non-ND entries.
		compoNDChanged = new NDComponentInfo(1,"http://203.0.113.23:5480/",2,"node.example",0);
		compoNDChanged.setChanged(true);
		compoNDNotChanged = new NDComponentInfo(4,"http://203.0.113.23:5480/",2,"node.example",1);
		compoNonNDChanged = new NonNDComponentInfo("SE","http://web.example:8080/root/",0,"SR",false);
		compoNonNDChanged.setChanged(true);
		compoNonNDNotChanged = new NonNDComponentInfo("NLS","http://web.example:8080/nls3/",0,"NR",false);
		components = new ComponentInfoList();
		components.add(compoNDChanged);
		components.add(compoNDNotChanged);
		components.add(compoNonNDChanged);
		components.add(compoNonNDNotChanged);
	}
	public ComponentInfoListTest(String name) {
		super(name);
	}

	public void testFilterByIsND() {
		ComponentInfoList ndList = new ComponentInfoList();
		ndList.add(compoNDChanged);
		ndList.add(compoNDNotChanged);
		ComponentInfoList nonNDList = new ComponentInfoList();
		nonNDList.add(compoNonNDChanged);
		nonNDList.add(compoNonNDNotChanged);

		// filterByIsND(true) is expected to return exactly the two NDComponentInfo entries, and
		// false the two non-ND ones.
		Assert.assertEquals(ndList, components.filterByIsND(true));
		Assert.assertEquals(nonNDList, components.filterByIsND(false));
	}

	public void testFilterByIsChanged() {
		ComponentInfoList changedList = new ComponentInfoList();
		changedList.add(compoNDChanged);
		changedList.add(compoNonNDChanged);
		ComponentInfoList notChangedList = new ComponentInfoList();
		notChangedList.add(compoNDNotChanged);
		notChangedList.add(compoNonNDNotChanged);

		Assert.assertEquals(changedList, components.filterByIsChanged(true));
		Assert.assertEquals(notChangedList, components.filterByIsChanged(false));		
	}

	public void testFilterByIdentifier() {
		// Adds the NLS entry a second time, so the NLS filter is expected to return it twice;
		// duplicates are kept, not merged.
		components.add(compoNonNDNotChanged);
		ComponentInfoList rmList = new ComponentInfoList();
		rmList.add(compoNDNotChanged);
		ComponentInfoList nlsList = new ComponentInfoList();
		nlsList.add(compoNonNDNotChanged);
		nlsList.add(compoNonNDNotChanged);

		Assert.assertEquals(rmList, components.filterByIdentifier("RM"));
		Assert.assertEquals(nlsList, components.filterByIdentifier("NLS"));
		// Test no component return.
		Assert.assertEquals(new ComponentInfoList(), components.filterByIdentifier("NONE"));		
	}

	public void testFilterByIsAlive() {
		ComponentInfoList liveList = new ComponentInfoList();
		liveList.add(compoNDChanged);
		liveList.add(compoNDNotChanged);
		ComponentInfoList deadList = new ComponentInfoList();
		deadList.add(compoNonNDChanged);
		deadList.add(compoNonNDNotChanged);

		Assert.assertEquals(liveList, components.filterByStatus(2));
		Assert.assertEquals(deadList, components.filterByStatus(0));				
	}

	public void testGetMapIdentifierToComponentInfos() {
		// Duplicates are appended before grouping. The expected map has one key per distinct
		// identifier, and each key maps to the same list its filter returns, repeats included.
		components.add(compoNDNotChanged);
		components.add(compoNonNDNotChanged);
		Map identifierToComponentInfos = new HashMap();
		identifierToComponentInfos.put("AdminEngine", components.filterByIdentifier("AdminEngine"));
		identifierToComponentInfos.put("RM", components.filterByIdentifier("RM"));
		identifierToComponentInfos.put("SE", components.filterByIdentifier("SE"));
		identifierToComponentInfos.put("NLS", components.filterByIdentifier("NLS"));

		Assert.assertEquals(identifierToComponentInfos, components.getMapIdentifierToComponentInfos());
	}

	public void testSetAllChanged() {
		// After setAllChanged(true), the changed filter must return the whole list and the
		// unchanged filter an empty one; setAllChanged(false) reverses this.
		components.setAllChanged(true);
		Assert.assertEquals(components, components.filterByIsChanged(true));
		Assert.assertEquals(new ComponentInfoList(), components.filterByIsChanged(false));
		components.setAllChanged(false);
		Assert.assertEquals(new ComponentInfoList(), components.filterByIsChanged(true));
		Assert.assertEquals(components, components.filterByIsChanged(false));	
	}

	public void testClone(){
		// The clone must be equal to the original, yet a different list object holding different
		// element objects, each equal to its counterpart.
		ComponentInfoList clone = (ComponentInfoList)components.clone();
		//test equals  
		Assert.assertEquals(components, clone);
		//test address
		Assert.assertEquals(false, components==clone);
		//test fields by checking every element of the lists
		int size = components.size();
		for(int i=0; i<size; i++){
			Assert.assertEquals(components.get(i), clone.get(i));
			Assert.assertEquals(false, components.get(i)==clone.get(i));
		}	
	}


	/**
	 * Only the default configuration is set here; these list tests use the component definitions
	 * and no Nexess configuration.
	 */
	private void setGuraXrsConfig(){
		Element adminEngineDefinition = new Element("ComponentDefinition");
		adminEngineDefinition.setAttribute("identifier", "AdminEngine");
		adminEngineDefinition.setAttribute("id", "1");
		adminEngineDefinition.setAttribute("handler", "com.lordara.eam.adminengine.AdminEngine");

		Element keyManagerDefinition = new Element("ComponentDefinition");
		keyManagerDefinition.setAttribute("identifier", "RM");
		keyManagerDefinition.setAttribute("id", "4");
		keyManagerDefinition.setAttribute("handler", "com.lordara.eam.repositorymanager.RepositoryManager");

		Element componentDefinitions = new Element("ComponentDefinitions");
		componentDefinitions.setChildren(Arrays.asList(new Element[]{adminEngineDefinition,  keyManagerDefinition}));

		Element host = new Element("Host");
		host.setAttribute("name", "primary.example");
		host.setChildren(Arrays.asList(new Element[]{componentDefinitions}));

		XmlConfigure xc = new XmlConfigure();
		Element rootElement = new Element("NexessFramework");
		rootElement.setChildren(Arrays.asList(new Element[]{host}));
		xc.setRootElement(rootElement);
		ConfigureFactory.setDefaultConfigure(xc);
		}

	/**
	 * Cached by main so that the class is loaded by name only once.
	 */
	static Class componentInfoListTestClass; 
	 
	 /**
	  * Rethrows the checked ClassNotFoundException as a NoClassDefFoundError, so main needs no
	  * throws clause.
	  */
	 static Class loadClass(String className) { 
	    try { 
	      return Class.forName(className); 
	    } catch (ClassNotFoundException e) { 
	      throw new NoClassDefFoundError(e.getMessage());
	    }
	  } 	
	
}
