package com.lordara.eam.base;

import com.lordara.eam.xmlrpc.XmlRpcComponent;
import com.lordara.eam.xmlrpc.XmlRpcException;

import java.security.SecureRandom;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * 에러 분석기 (XML-RPC 이름 "ErrorAnalyzer").
 *
 * RM 은 질의가 실패하면 그 SQLException 을 keep() 으로 맡기고, 받은 nonce 를 담은
 * RepositoryException(9007 ANALYTIC_EXCEPTION) 을 던진다. 클라이언트는 그 nonce 로
 * getAnalyzedError 를 불러 실제 에러 코드(ErrorCode)와 그 설명을 얻는다
 * (NXSuperAPI.getErrorCode / getErrorDescription). 맡겨진 에러는 데몬이 끝날 때까지 남는다.
 */
public class ErrorAnalyzer extends XmlRpcComponent {

	private static Logger logger = Logger.getLogger(ErrorAnalyzer.class);

	private static SecureRandom random = new SecureRandom();

	/** nonce -> 맡겨진 SQLException */
	private static Hashtable errors = new Hashtable();

	protected boolean init() {
		status = STATUS_OK;
		return true;
	}

	protected boolean halt() {
		status = STATUS_NONE;
		return true;
	}

	public String getVersion() {
		return "$Id: ErrorAnalyzer.java,v 1.0 $";
	}

	/**
	 * 에러를 맡긴다.
	 *
	 * @return 이 에러를 찾을 nonce
	 */
	public static String keep(SQLException e) {
		String nonce = Long.toHexString(random.nextLong());
		errors.put(nonce, e);
		return nonce;
	}

	/**
	 * @return [[nonce, 원래 메시지, 에러 코드(Integer), 코드의 설명]]: 중복 키(SQLState 23505) 는
	 *         DUPLICATE_ID, 그 밖은 GENERIC_REPOSITORY_MANAGER
	 */
	public Vector getAnalyzedError(String nonce) throws XmlRpcException {
		SQLException e = (SQLException) errors.get(nonce);
		if (e == null) {
			throw new XmlRpcException(ErrorCode.UNKNOWN_ERROR, "Unknown nonce: " + nonce);
		}
		int code = "23505".equals(e.getSQLState()) ? ErrorCode.DUPLICATE_ID
				: ErrorCode.GENERIC_REPOSITORY_MANAGER;
		logger.debug("error " + nonce + " is " + code);

		Vector error = new Vector(4);
		error.add(nonce);
		error.add(e.getMessage());
		error.add(new Integer(code));
		error.add(ErrorCode.getDescription(code));
		Vector ret = new Vector(1);
		ret.add(error);
		return ret;
	}
}
