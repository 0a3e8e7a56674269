package com.lordara.eam.pde;

import com.lordara.eam.base.CommunicationException;
import com.lordara.eam.base.EmptyResultException;
import com.lordara.eam.base.ParameterVector;
import com.lordara.eam.base.RepositoryException;
import com.lordara.eam.cache.Entity;
import com.lordara.eam.cache.EntityKey;
import com.lordara.eam.cache.Fetcher;
import com.lordara.eam.cache.Preloader;
import com.lordara.eam.cache.SimpleFetcher;
import com.lordara.eam.cache.SimplePreloader;
import com.lordara.eam.rbac.Attributes;
import com.lordara.eam.rbac.ParseException;
import com.lordara.eam.rbac.PromotionExpression;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * 현재 관리되는 Role 리스트를 가져오기 위해 사용합니다.
 * @see com.lordara.eam.pde.Role
 */
public class Roles implements Entity {
    public Roles(){
	Vector vector = ParameterVector.nullVector();

	packetNameList	     = vector;
	descriptionList      = vector;
	constraintsList	     = vector;
	promotionStringList  = vector;
	roleNameList         = vector;
	roleidList           = vector;
	size                 = 0;
    }
    /**
     * Constructor. For XmlRpcDataBase access. Don't use it.
     */
    public Roles(List ril, List rnl, List psl,
		 List cl, List dl, List pnl)
    {
	this.roleidList = ril;
	this.size = roleidList.size();

	this.roleNameList = rnl;
	if (rnl.size() != size)
	    throw new IllegalArgumentException("size does not match "
					       + ril + " vs " + rnl);

	this.promotionStringList = psl;
	if (psl.size() != size)
	    throw new IllegalArgumentException("size does not match "
					       + ril + " vs " + psl);

	this.constraintsList = cl;
	if (cl.size() != size)
	    throw new IllegalArgumentException("size does not match "
					       + ril + " vs " + cl);

	this.descriptionList = dl;
	if (dl.size() != size)
	    throw new IllegalArgumentException("size does not match "
					       + ril + " vs " + dl);

	this.packetNameList = pnl;
	if (pnl.size() != size)
	    throw new IllegalArgumentException("size does not match "
					       + ril + " vs " + pnl);
    }

    private final List roleidList;
    private final List roleNameList;
    private final List promotionStringList;
    private final List constraintsList;
    private final List descriptionList;
    private final List packetNameList;

    private static Preloader preloader;

    /**
     * CacheManager를 생성할 때마다 사용할 Preloader 객체를 만듭니다.
     * SingleCacheManager를 사용하려면 이 메서드를 쓸 필요가 없습니다.
     * @return Roles Preloader
     */
    public Preloader getPreloader() {
	if(preloader == null) {
	    preloader = new SimplePreloader("THIS IS FOR SingleCacheManager");
	}
	return preloader;
    }

    private static Fetcher fetcher;

    /**
     * CacheManager를 생성할 때마다 사용할 Fetcher 객체를 만듭니다.
     * SingleCacheManager를 사용하려면 이 메서드를 쓸 필요가 없습니다.
     * @return Fetcher
     */
    public Fetcher getFetcher() {
	if(fetcher == null) {
	    fetcher = new SimpleFetcher("GET_ROLE_INFO") {
		    protected Entity translateResult(EntityKey key, Vector result) {

			int size = result.size();
			List ril = new ArrayList(size);
			List rnl = new ArrayList(size);
			List psl = new ArrayList(size);
			List cl = new ArrayList(size);
			List dl = new ArrayList(size);
			List pnl = new ArrayList(size);

			Iterator i = result.iterator();
			while(i.hasNext()) {
			    Vector v = (Vector)i.next();
			    ril.add(v.elementAt(0));
			    rnl.add(v.elementAt(1));
			    dl.add(v.elementAt(2));
			    pnl.add(v.elementAt(3));
			    psl.add(v.elementAt(4));
			    cl.add(v.elementAt(5));
			}
			logger.debug("Roles is ril:" + ril + " - rnl:" + rnl + " - psl:" + psl + " - cl:" + cl + " - dl:" + dl + " - pnl:" + pnl);
			return new Roles(ril, rnl, psl, cl, dl, pnl);
		    }
		};
	}
	return fetcher;
    }

    /**
     * 이 클래스를 통해 리턴된 role 리스트의 갯수를 가져옵니다.
     */
    public int size() {
	return size;
    }

    private final int size;

    /**
     * @param index fetch된 테이블 row의 숫자
     */
    public String getRoleid(int index) {
	return (String)roleidList.get(index);
    }

    /**
     * @param index fetch된 테이블 row의 숫자
     */
    public String getRoleName(int index) {
	return (String)roleNameList.get(index);
    }

    /*
     * @param index fetch된 테이블 row의 숫자
     */
    public String getPromotionString(int index) {
	return (String)promotionStringList.get(index);
    }

    /**
     * @param index fetch된 테이블 row의 숫자
     */
    public String getConstraints(int index) {
	return (String)constraintsList.get(index);
    }

    /**
     * @param index fetch된 테이블 row의 숫자
     */
    public String getDescription(int index) {
	return (String)descriptionList.get(index);
    }

    /**
     * @param index fetch된 테이블 row의 숫자
     */
    public String getPacketName(int index) {
	return (String)packetNameList.get(index);
    }

    /**
     * role id로 description을 포함한 Role을 가져옵니다.
     *
     * @param roleid role의 id
     */
    public Role getRole(String roleid) throws RepositoryException, CommunicationException {
	boolean flag = true;
	int i;
	for(i = 0; i < size; i++) {
	    if (getRoleid(i).equals(roleid)) {
		flag = false;
		break;
	    }
	}
	if(flag){
	    throw new EmptyResultException("No such role [" + roleid + "]");
	}
	else{
	    return new Role(roleid, getRoleName(i),
			    getConstraints(i), getDescription(i));
	}
    }

    /**
     * role 이름으로 description을 포함한 Role을 가져옵니다.
     * role id를 알지 못해도 role을 가져올 수 있습니다.
     *
     * @param rolename role의 이름
     */
    public Role getRoleByRoleName(String rolename)
	throws RepositoryException, CommunicationException
    {
	boolean flag = true;
	int i;
	for(i = 0; i < size; i++) {
	    if (getRoleName(i).equals(rolename)) {
		flag = false;
		break;
	    }
	}
	if(flag){
	    throw new EmptyResultException("No such role [" + rolename + "]");
	}
	else{
	    return new Role(getRoleid(i), rolename,
			    getConstraints(i), getDescription(i));
	}
    }

    static private Logger logger = Logger.getLogger(Roles.class);

    /**
     * 승격 조건에 맞는 role id들을 얻습니다.
     * @see com.lordara.eam.rbac.Attributes
     * @param attributes 인증된 attribute값
     * @return role id들의 List
     */
    public List getRoleidsByValuation(Attributes attributes) {
	List ret  = new ArrayList();
	List rret = new ArrayList();
	for (int i = 0 ; i < size ; i++) {
	    String pe = (String)promotionStringList.get(i);

	    if (pe != null) {
	        pe = pe.trim();
	        if (pe.length() != 0) {
		    logger.debug("pe : " + pe);

	            try{
		        // PromotionExpression 생성하고 execute 수행을 통한 결과 비교
		        PromotionExpression promotionExpression
			    = new PromotionExpression();
		        promotionExpression.set(pe);
		        boolean result = promotionExpression.execute(attributes);

		        if(result){
		            ret.add(roleidList.get(i));
		            rret.add(roleNameList.get(i));
		        }
	            }catch(ParseException p){
		        logger.warn("승격식 에러", p);
	            }
		}//end of if (pe.length() != 0) {
	    }//end of if (pe != null) {
	}//end of for (int i...)
	logger.debug("Promotion  Valuation {" + attributes + "}"
		     + " RoleNames {" + rret + "}" + " RoleIds {" + ret + "}" );
	return ret;
    }
}
