package com.lordara.eam.nls.command;

import java.io.Serializable;
import java.util.Vector;

/**
 * 인증 결과 (HttpSession 의 "authhelper" 에 담긴다).
 */
public class AuthHelper implements Serializable {

	private int authCode;

	private String userId;

	/** -1 이면 인증 실패 */
	private int toa;

	private AuthHelper(int authCode, String userId, int toa) {
		this.authCode = authCode;
		this.userId = userId;
		this.toa = toa;
	}

	/**
	 * AuthEngine.authenticateBy3rdParty 의 결과 [Integer authCode, String userid, Integer toa].
	 */
	public static AuthHelper get3rdPartyAuthInstance(Vector authResult) {
		return new AuthHelper(((Integer) authResult.get(0)).intValue(), (String) authResult.get(1),
				((Integer) authResult.get(2)).intValue());
	}

	public int getAuthCode() {
		return authCode;
	}

	public String getUserId() {
		return userId;
	}

	public int getTOA() {
		return toa;
	}
}
