package examples.api;

import com.lordara.eam.api.NXResource;
import com.lordara.eam.api.NXResourceTreeNode;

import java.util.Comparator;

/**
 * <pre>
 * nVCN ResourceAPI Example 가이드
 * 
 * [DefaultResourceComparator class]
 * 
 * 
 * 본 class는 NXResourceTreeNode Object를 대상으로 한 
 * Comparator class입니다.    
 *
 * ResourceAPI에서는 이를 이용하여 NXResourceTreeNode Object를
 * 소팅시킬 수 있습니다.
 *
 * </pre>
 * 
 *
 */
public class DefaultResourceComparator implements Comparator{
	/**
	 * Rule : CODE
	 * <pre> 
	 * Resource의 code 순서대로 정렬한다. 
	 *
	 * </pre> 
	 * 
	 */
	public static final int CODE = 1;
	/**
	 * Rule : DESCRIPTION
	 * <pre> 
	 * Resource의 Resource명 순서대로 정렬한다.   
	 *
	 * </pre> 
	 */
	public static final int DESCRIPTION = 2;
	
	private int sortRule;
	
	/**
	 * Constructor : DefaultResourceComparator
	 * <pre> 
	 * Sort Rule을 선택하여 Instance를 생성한다. 
	 *
	 * </pre>
	 * @param sortRule 
	 * 		<code>DefaultResourceComparator.CODE</code> or
	 * 		<code>DefaultResourceComparator.DESCRIPTION</code>  
	 */
	public DefaultResourceComparator(int sortRule) {

		this.sortRule = sortRule;

	}
	/**
	 * Method : compare
	 * <pre> 
	 * <code>sortRule</code>에서 선택한 type으로
	 * 비교하여 순서를 보장하는 method
	 *
	 * </pre>
	 * @param o1
	 * 		<code>NXResourceTreeNode</code> Object
	 * @param o2
	 * 		<code>NXResourceTreeNode</code> Object
	 * @return int 양수 : o1이 크거나 후,  음수 : o2가 크거나 후, o1과 o2가 같거나 알 수 없는 sortRule인 경우는 0
	 */
	public int compare(Object o1, Object o2) {

		NXResourceTreeNode nxrtn1 = (NXResourceTreeNode) o1;
		NXResourceTreeNode nxrtn2 = (NXResourceTreeNode) o2;
		NXResource nxr1 = (NXResource) nxrtn1.getUserObject();
		NXResource nxr2 = (NXResource) nxrtn2.getUserObject();

		if (sortRule == CODE) {

			return nxr1.getCodePath().getSelfValue().compareTo(nxr2.getCodePath().getSelfValue());
			

		} else if (sortRule == DESCRIPTION) {

			return  nxr1.getDescriptionPath().getSelfValue().compareTo(
					nxr2.getDescriptionPath().getSelfValue());

		}
		// 알 수 없는 sortRule이면 예외 없이 같은 것으로 취급한다.
		return 0;
	}

	/** 
	 * Method : equals
	 * 
	 * 객체 비교를 method. (목적여부 판단)
	 * <pre> 
	 * Override하였으나 기능상 아무 짝에도 소용없는 method
	 *
	 * </pre>
	 * @param obj 
	 * @return <code>true</code> 비교대상이 <code>DefaultResourceComparator</code> 인스턴스이면 
	 */
	public boolean equals(Object obj) {
		if (obj instanceof DefaultResourceComparator)
			return true;
		else
			return false;
	}
	
}
