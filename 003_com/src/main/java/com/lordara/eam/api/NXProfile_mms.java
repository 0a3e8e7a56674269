/*
 * Fetches profile data for a user and context through remote calls named "PDE.*", made with the
 * inherited execute method, and can also ask the remote side to clear a cached policy algorithm.
 * The getProfileFromIMMS overloads return the raw result Vector, optionally narrowed by search
 * path, level and local IP. The getProfileFromIMMS_SAM_EAM overloads wrap that result in one
 * header entry with two "General" labels and a fixed C/R/U/D action list. They then pass it to
 * makeApplication, which builds an NXApplication and stamps it with the user ID and context name.
 */
package com.lordara.eam.api;

import com.lordara.eam.base.APIException;

import java.util.Vector;

/**
 * <b>supporting IMMS of MMS</b>
 * 3분류용 프로파일
 */
public class NXProfile_mms extends NXSuperAPI {

	private NXApplication application;

	public NXProfile_mms(NXContext con) {
		super(con);
	}

	/**
	 * 3분류에 등록된/없는 사용자 기존 Policy Cache 삭제
	 */
	 public void clearCacheAlgorithmForMMS() throws APIException{

		 try {
			 // An empty argument Vector is sent, and any exception from execute is replaced by an
			 // APIException carrying only a fixed message.
			 execute("PDE.clearCacheAlgorithmForMMS", new Vector());
		 } catch (Exception e) {
			 throw new APIException("Failed to clear Algorithm-Cache");

		 }

	 }

	 /**
	  * IMMS로부터 Profile정보 가져오기
	  * @throws APIException
	  */
	 public Vector getProfileFromIMMS(String user_id, String context_name) throws APIException
	 {
	 		// Arguments are positional: user ID first, then context name; every overload uses the
	 		// same remote name and differs only in this list.
	 		Vector args = new Vector();
	 		args.add(user_id);
	 		args.add(context_name);
	 		// The remote result is returned unchanged, without the header wrapping the SAM/EAM
	 		// overloads add.
	 		Vector res = execute("PDE.getProfileFromIMMS", args);

	 		return res;
	 }

	 /**
	  * searchPath/searchLevel 기준으로 IMMS로부터 Profile정보 가져오기
	  *
	  * @throws APIException
	  */
	 public Vector getProfileFromIMMS(String user_id, String context_name, String searchPath, String searchLevel) throws APIException
	 {
	 		Vector args = new Vector();
	 		args.add(user_id);
	 		args.add(context_name);
	 		// searchPath and searchLevel follow user ID and context name, in that order.
	 		args.add(searchPath);
	 		args.add(searchLevel);

	 		Vector res = execute("PDE.getProfileFromIMMS", args);

	 		return res;

	 }

	 /**
	  * IMMS로부터 가져온 Profile에서 SAM/EAM에서 사용할수 있는 Profile로 변환
	  * @throws APIException
	  */
	 public NXApplication getProfileFromIMMS_SAM_EAM(String user_id, String context_name) throws APIException
	 {
	 		Vector args = new Vector();
	 		args.add(user_id);
	 		args.add(context_name);


	 		Vector v  = execute("PDE.getProfileFromIMMS", args);

	 		Vector outputVector = new Vector();
	 		// The header ends up as ["General", "General", actions, v], with the action list at
	 		// index 2 and the raw profile rows at index 3.
	 		Vector header = new Vector();
	 		header.add("General");
	 		header.add("General");

	 		// Each action is a two-element pair of code and Korean label, such as ["R", "조회"],
	 		// added in the order C, R, U, D.
	 		Vector buttnall = new Vector();
	 		Vector buttoninde = new Vector();

	 		buttoninde.add("C");
	 		buttoninde.add("생성");
	 		buttnall.add(buttoninde);

	 		Vector buttoninde2 = new Vector();
	 		buttoninde2.add("R");
	 		buttoninde2.add("조회");
	 		buttnall.add(buttoninde2);

	 		Vector buttoninde3 = new Vector();
	 		buttoninde3.add("U");
	 		buttoninde3.add("수정");
	 		buttnall.add(buttoninde3);

	 		Vector buttoninde4 = new Vector();
	 		buttoninde4.add("D");
	 		buttoninde4.add("삭제");
	 		buttnall.add(buttoninde4);

	 		header.add(buttnall);
	 		header.add(v);
	 		// outputVector holds exactly one header, so NXApplication.make receives a one-element
	 		// Vector.
	 		outputVector.add(header);


	 		NXApplication nxa = null;
	 		// The catch only rethrows, so an APIException from makeApplication reaches the caller
	 		// unchanged.
	 		try {
	 			nxa = makeApplication(user_id, context_name, outputVector);
	 		} catch (APIException apie) {
	 			throw apie;
	 		}

	 		return nxa;
	 }

	 /**
	  * searchPath/searchLevel 기준으로 해당 element Profile 가져오기
	  *
	  * @throws APIException
	  */
	 public NXApplication getProfileFromIMMS_SAM_EAM(String user_id, String context_name, String searchPath, String searchLevel) throws APIException
	 {
	 		Vector args = new Vector();
	 		args.add(user_id);
	 		args.add(context_name);
	 		args.add(searchPath);
	 		args.add(searchLevel);

	 		Vector v  = execute("PDE.getProfileFromIMMS", args);

	 		Vector outputVector = new Vector();
	 		Vector header = new Vector();
	 		header.add("General");
	 		header.add("General");

	 		Vector buttnall = new Vector();
	 		Vector buttoninde = new Vector();

	 		buttoninde.add("C");
	 		buttoninde.add("생성");
	 		buttnall.add(buttoninde);

	 		Vector buttoninde2 = new Vector();
	 		buttoninde2.add("R");
	 		buttoninde2.add("조회");
	 		buttnall.add(buttoninde2);

	 		Vector buttoninde3 = new Vector();
	 		buttoninde3.add("U");
	 		buttoninde3.add("수정");
	 		buttnall.add(buttoninde3);

	 		Vector buttoninde4 = new Vector();
	 		buttoninde4.add("D");
	 		buttoninde4.add("삭제");
	 		buttnall.add(buttoninde4);

	 		header.add(buttnall);
	 		header.add(v);
	 		outputVector.add(header);


	 		NXApplication nxa = null;
	 		try {
	 			nxa = makeApplication(user_id, context_name, outputVector);
	 		} catch (APIException apie) {
	 			throw apie;
	 		}

	 		return nxa;

	 }

	 /**
	  * searchPath/searchLevel 기준으로 해당 element Profile 가져오기
	  *
	  * @throws APIException
	  */
	 public NXApplication getProfileFromIMMS_SAM_EAM(String user_id, String context_name, String searchPath, String searchLevel,String localIP) throws APIException
	 {
	 		// This overload matches the four-argument one, except that localIP is sent as a fifth
	 		// remote argument.
	 		Vector args = new Vector();
	 		args.add(user_id);
	 		args.add(context_name);
	 		args.add(searchPath);
	 		args.add(searchLevel);
	 		args.add(localIP);

	 		Vector v  = execute("PDE.getProfileFromIMMS", args);

	 		Vector outputVector = new Vector();
	 		Vector header = new Vector();
	 		header.add("General");
	 		header.add("General");

	 		//getAuthorizeAcl set
	 		Vector buttnall = new Vector();
	 		Vector buttoninde = new Vector();

	 		//create
	 		buttoninde.add("C");
	 		buttoninde.add("생성");
	 		buttnall.add(buttoninde);

	 		//read(조회)
	 		buttoninde = new Vector();
	 		buttoninde.add("R");
	 		buttoninde.add("조회");
	 		buttnall.add(buttoninde);

	 		//update(수정)
	 		buttoninde = new Vector();
	 		buttoninde.add("U");
	 		buttoninde.add("수정");
	 		buttnall.add(buttoninde);

	 		//delete(삭제)
	 		buttoninde = new Vector();
	 		buttoninde.add("D");
	 		buttoninde.add("삭제");
	 		buttnall.add(buttoninde);

	 		header.add(buttnall);
	 		header.add(v);
	 		outputVector.add(header);


	 		NXApplication nxa = null;
	 		try {
	 			nxa = makeApplication(user_id, context_name, outputVector);
	 		} catch (APIException apie) {
	 			throw apie;
	 		}

	 		return nxa;

	 }

	 /**
	  * applicationBaseID receives the context name from every caller. An
	  * ArrayIndexOutOfBoundsException raised while building or stamping becomes APIException 2810,
	  * with the whole input Vector in the message; other runtime exceptions pass through
	  * unchanged.
	  */
	 private NXApplication makeApplication(String userID, String applicationBaseID, Vector res)
		throws APIException
		{
			NXApplication nxa = null;
			try {
				nxa = NXApplication.make(res);
				// The IDs are set only after make succeeds, so a failed build never returns a
				// partly stamped object.
				nxa.setUserID(userID);
				nxa.setApplicationID(applicationBaseID);
			} catch (ArrayIndexOutOfBoundsException aiobe) {
				throw new APIException(2810, "profile info : " + res);
			}

			return nxa;
		}

}
