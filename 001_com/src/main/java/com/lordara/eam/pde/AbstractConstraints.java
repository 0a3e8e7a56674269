package com.lordara.eam.pde;

import com.lordara.eam.base.IPList;
import com.lordara.eam.base.Time;
import com.lordara.eam.nls.CookieManager;

import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

/**
 * This class wraps access constraints: restricted access hours,
 * available IP address ranges and the required authentication level.
 *
 * <p> Access is granted only if
 * <UL>
 * <LI>the current time satisfies the time constraint
 * <LI>the requestor's IP satisfies the IP list constraint
 * <LI>the requestor's authentication level is not lower than <code>authLevel</code>
 *</UL>
 *
 * @see		Time
 * @see		IPList
 */
public abstract class AbstractConstraints {

	protected int authLevel;
	protected Time time;
	protected IPList ipList;

	public AbstractConstraints() {
		authLevel = 0; 
		time = null; 
		ipList = null;
	}

	public AbstractConstraints(int authLevel, Time time,
			IPList ipList) {
		this.authLevel = authLevel;
		this.time = time;
		this.ipList = ipList;
	}

	public String getTime() {
		return time.writeRepository();
	}

	public String getIP() {
		return ipList.writeRepository();
	}

	/**
	 * Checks the constraints against the client IP and authentication level of the request.
	 */
	public Decision isValid(Request req) {
		// Checks run in a fixed order and the first failure wins, so an out-of-hours request
		// reports OUT_OF_USE_TIME even if its IP is also restricted.
		if (!time.checkConstraint()) {
			return Decision.OUT_OF_USE_TIME;
		} else if (!ipList.checkConstraint(req.getClientIP())) {
			return Decision.RESTRICTED_IP;
		} else if( req.getTOA() < authLevel ){
			// The refusal is built from the required level, not the requestor's.
			return Decision.getInstance(authLevel);
		}else {
			return Decision.OK;
		}
	}

	/**
	 * Checks the constraints using the client IP and authentication level cookies.
	 */
	public Decision isValid(HttpServletRequest req) {
		if (!time.checkConstraint()) {
			return Decision.OUT_OF_USE_TIME;
		} 

		byte[] clientip = new byte[4];
		try {
			String clientipStr = CookieManager.getCookieValue("LordaraEamUIP",req);
			StringTokenizer stok = new StringTokenizer(clientipStr,".");
			// The narrowing cast keeps the low eight bits, so an octet of 192 is stored as -64.
			clientip[0] = (byte) Integer.parseInt(stok.nextToken());
			clientip[1] = (byte) Integer.parseInt(stok.nextToken());
			clientip[2] = (byte) Integer.parseInt(stok.nextToken());
			clientip[3] = (byte) Integer.parseInt(stok.nextToken());
		} catch (RuntimeException e) {
			return Decision.RESTRICTED_IP;
		}

		if (!ipList.checkConstraint(clientip)) {
			return Decision.RESTRICTED_IP;
		} 

		String toaStr = CookieManager.getCookieValue("LordaraEamUTOA",req);
		int toa;
		try {
			// A missing or non-numeric level cookie counts as too low a level.
			toa = new Integer(toaStr).intValue();
		} catch (NumberFormatException e) {
			return Decision.getInstance(authLevel);
		}

		if( toa < authLevel ){
			return Decision.getInstance(authLevel);
		}else {
			return Decision.OK;
		}
	}

	/**
	 * Checks the constraints for the given client IP and authentication level.
	 */
	public Decision isValid(String userIP, int toa) {
		if (!time.checkConstraint()) {
			return Decision.OUT_OF_USE_TIME;
		} 

		byte[] clientip = new byte[4];
		// Malformed input is not caught here, so the parse exception reaches the caller.
		StringTokenizer stok = new StringTokenizer(userIP,".");
		clientip[0] = (byte) Integer.parseInt(stok.nextToken());
		clientip[1] = (byte) Integer.parseInt(stok.nextToken());
		clientip[2] = (byte) Integer.parseInt(stok.nextToken());
		clientip[3] = (byte) Integer.parseInt(stok.nextToken());

		if (!ipList.checkConstraint(clientip)) {
			return Decision.RESTRICTED_IP;
		} 

		if( toa < authLevel ){
			return Decision.getInstance(authLevel);
		}else {
			return Decision.OK;
		}
	}

	public abstract String toString();
}
