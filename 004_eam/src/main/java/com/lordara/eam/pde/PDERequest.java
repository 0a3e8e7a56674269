/*
 * Carries one request as a fixed-width byte packet. getBytes writes the user id, a four-byte
 * big-endian toa, the url and the client IP into fixed slots, and the byte-array constructor reads
 * them back from the same offsets. The packet size and whether a trailing query-string slot exists
 * are static state shared by every instance. The static block sets them from PDE.PACKET_SIZE, and
 * setPacket can change them later, so the encoding and decoding sides must agree on them.
 */
package com.lordara.eam.pde;

import org.apache.log4j.Logger;

public class PDERequest {

	private static Logger logger = Logger.getLogger(PDERequest.class);
	/**
	 * When true, the packet carries a query-string slot after the client IP; both the byte
	 * constructor and getBytes read this flag.
	 */
	private static boolean isDynamic = false;
	public static int PACKET_SIZE = 1024;
	
	final String userid; // 64
	final int toa; // 4 - 68
	final String clientIP; // 15 - 1008
	final String url; // 940 - 68
	final String queryString;
	
	static {
		// Any configured size other than 1024 selects the extended layout: 1023 fixed bytes plus a
		// 2047-byte query string, 3070 in total.
		if (PDE.PACKET_SIZE != 1024) {
			isDynamic = true;
			PACKET_SIZE = 3070;
		}
		else {
			PACKET_SIZE = 1023;
		}
		logger.info("[PDERequest] PACKET SIZE : " + PACKET_SIZE);
	}
	
	public PDERequest(String userid, int toa, String clientIP, String url) {
		this.userid = userid;
		this.toa = toa;
		this.clientIP = clientIP;
		this.url = url;
		this.queryString = "";
	}
	
	/**
	 * queryString 을 포함하는 생성자
	 * 
	 * @param userid
	 * @param toa
	 * @param clientIP
	 * @param url
	 * @param queryString
	 */
	public PDERequest(String userid, int toa, String clientIP, String url, String queryString) {
		this.userid = userid;
		this.toa = toa;
		this.clientIP = clientIP;
		this.url = url;
		this.queryString = queryString;
	}
	
	public PDERequest(byte[] data) {
		// Slots are userid 0-63, toa 64-67, url 68-1007 and clientIP 1008-1022; trim removes the
		// leading zero padding that getBytes writes.
		this.userid = new String(data, 0, 64).trim();
		this.toa = bytesToInt(data, 64);
		this.url = new String(data, 68, 940).trim();
		this.clientIP =  new String(data, 1008, 15).trim();
		if (isDynamic) {
			// The query string occupies bytes 1023-3069, so the data must hold the full 3070
			// bytes.
			this.queryString =  new String(data, 1023, 2047).trim();
		}
		else {
			this.queryString = "";
		}
	}
	
	@Override
	public String toString() {
		return "PDERequest(" + getUserID() + ", "
							+ getTOA() + ", "
							+ getClientIP() + ", "
							+ getURL() + ", "
							+ getQueryString() + ")";
	}
	
	public String getUserID() {
		return userid;
	}
	
	public int getTOA() {
		return toa;
	}
	
	public String getClientIP() {
		return clientIP;
	}
	
	public String getURL() {
		return url;
	}
	
	public String getQueryString() {
		return queryString;
	}
	
	/**
	 * Replaces the size for all instances; a size above 2047 enables the query-string slot, and
	 * nothing here sets it back to false.
	 */
	public void setPacket(int size) {
		PDERequest.PACKET_SIZE = size;
		if (size > 2047) {
			isDynamic = true;
		}
	}
	
	public byte[] getBytes() {
		byte[] ret = new byte[PDERequest.PACKET_SIZE];
		
		byte[] useridBytes = userid.getBytes();
		// Each string is right-aligned so it ends at its slot boundary, and the unused leading
		// bytes stay zero.
		System.arraycopy(useridBytes, 0, ret, 64 - useridBytes.length, useridBytes.length);

		byte[] toaBytes = new byte[4];
		intToBytes(toaBytes, 0, toa);
		System.arraycopy(toaBytes, 0, ret, 64, 4);
		
		byte[] urlBytes = url.getBytes();
		// Only the first 940 bytes of the url are kept.
		int urlLen = Math.min(urlBytes.length, 940);
		System.arraycopy(urlBytes, 0, ret, 1008 - urlLen, urlLen);
		
		byte[] clientIPbytes = clientIP.getBytes();
		System.arraycopy(clientIPbytes, 0, ret, 1023 - clientIPbytes.length, clientIPbytes.length);
		
		if (isDynamic) {
			byte[] queryStringbytes = queryString.getBytes();
			// The query string ends at the last byte of the packet; for example, 10 bytes in a
			// 3070-byte packet occupy 3060-3069.
			System.arraycopy(queryStringbytes, 0, ret, ret.length - queryStringbytes.length, queryStringbytes.length);
		}

        return ret;
	}
	
    /**
     * Reads four bytes as a big-endian int; the masks drop the sign extension of each promoted
     * byte, so 00 00 01 02 gives 258 and FF FF FF FF gives -1.
     */
    public final int bytesToInt(byte[] bytes, int offset) {
        return (bytes[offset + 3] << 0) & 0xff
             | (bytes[offset + 2] << 8) & 0xff00
             | (bytes[offset + 1] << 16) & 0xff0000
             | (bytes[offset + 0] << 24) & ~0xffffff;
    }
    
    /**
     * Inverse of bytesToInt; for example, 258 is written as 00 00 01 02.
     */
    public final void intToBytes(byte[] bytes, int offset, int val) {        
        bytes[offset + 3] = (byte) ((val >>> 0) & 0xff);
        bytes[offset + 2] = (byte) ((val >>> 8) & 0xff);
        bytes[offset + 1] = (byte) ((val >>> 16) & 0xff);
        bytes[offset + 0] = (byte) ((val >>> 24) & 0xff);
    }

}
