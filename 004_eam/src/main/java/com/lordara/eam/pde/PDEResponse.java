/*
 * Holds a result code and a toa, plus an optional SSO toa, id and password. It can be built from a
 * Vector of values or from bytes, and encode writes the same layout that the byte constructor
 * reads. The short form is two big-endian ints in 8 bytes; with SSO data it is 524 bytes: three
 * ints at 0, 4 and 8, a 256-byte id at 12 and a 256-byte password at 268. A null ssoID marks the
 * short form in both directions.
 */
package com.lordara.eam.pde;

import java.util.Vector;

public class PDEResponse {

	final int resultCode;
	final int toa;
	final int ssoToa;
	final String ssoID;
	final String ssoPassword;
	
	public int getResultCode() {
		return resultCode;
	}
	
	public int getTOA() {
		return toa;
	}
	
	public int getSSOTOA() {
		return ssoToa;
	}
	
	public String getSSOID() {
		return ssoID;
	}
	
	public String getSSOPassword() {
		return ssoPassword;
	}
	
	/**
	 * Expects Integer result and toa values at indexes 0 and 1. A third element signals SSO data,
	 * after which index 3 must exist, while the password at index 4 defaults to an empty string.
	 */
	public PDEResponse(Vector ret) {
        this.resultCode = ((Integer)ret.get(0)).intValue();
        this.toa = ((Integer)ret.get(1)).intValue();
        if (ret.size() > 2) {
            this.ssoToa = ((Integer)ret.get(2)).intValue();
            this.ssoID = (String) ret.get(3);
            this.ssoPassword = ret.size() > 4 ? (String)ret.get(4) : "";
        } else{
            this.ssoToa = 0;
            this.ssoID = null;
            this.ssoPassword = null;
        }
    }
	
	public PDEResponse(byte[] data) {
        this(data, 0, data.length);
    }
	
	public PDEResponse(byte[] data, int offset, int length) {
        this.resultCode = bytesToInt(data, offset);
        this.toa = bytesToInt(data, offset + 4);

        // 8 바이트를 넘는 경우에만 SSO 정보가 포함되어 있다
        if (length > 8) {
            this.ssoToa = bytesToInt(data, offset + 8);
            this.ssoID = trimNul(new String(data, offset + 12, 256));
            this.ssoPassword = trimNul(new String(data, offset + 12 + 256, 256));
        } else{
            this.ssoToa = 0;
            this.ssoID = null;
            this.ssoPassword = null;
        }
    }
	
	public byte[] encode() {
        byte[] ssoIDByte = null;
        byte[] ssoPassByte = null;
        int size = 0;
        // A null ssoID selects the 8-byte form; otherwise ssoPassword must be non-null, since its
        // bytes are taken here.
        if (ssoID == null) {
            size = 8;
        }
        else {
            ssoIDByte = ssoID.getBytes();
            ssoPassByte = ssoPassword.getBytes();
            size = 524;
        }

        // The new array is zero-filled, so strings shorter than 256 bytes are NUL-padded, and
        // trimNul removes that padding on decode.
        byte[] ret = new byte[size];
        intToBytes(ret, 0, resultCode);
        intToBytes(ret, 4, toa);

        if(ssoIDByte != null && ssoPassByte != null) {
            intToBytes(ret, 8, ssoToa);
            System.arraycopy(ssoIDByte, 0, ret, 12, ssoIDByte.length);
            System.arraycopy(ssoPassByte, 0, ret, 268, ssoPassByte.length);
        }

        return ret;
    }
	
	@Override
	public String toString() {
		return "PDEResponse(" + resultCode + ", "
							+ toa + ", "
							+ ssoToa + ", "
							+ ssoID + ", "
							+ ssoPassword + ")";
	}
	
	/**
	 * Big-endian decode that matches intToBytes; the masking undoes the sign extension of each
	 * byte.
	 */
	public final int bytesToInt(byte[] bytes, int offset) {
        return (bytes[offset + 3] << 0) & 0xff
             | (bytes[offset + 2] << 8) & 0xff00
             | (bytes[offset + 1] << 16) & 0xff0000
             | (bytes[offset + 0] << 24) & ~0xffffff;
    }
    
    /**
     * Strips only trailing NUL characters, so "ab\0\0" becomes "ab"; unlike trim, it keeps spaces.
     */
    private static String trimNul(String s) {
        int end = s.length();
        while (end > 0 && s.charAt(end - 1) == '\0') {
            end--;
        }
        return s.substring(0, end);
    }

    public final void intToBytes(byte[] bytes, int offset, int val) {        
        bytes[offset + 3] = (byte) ((val >>> 0) & 0xff);
        bytes[offset + 2] = (byte) ((val >>> 8) & 0xff);
        bytes[offset + 1] = (byte) ((val >>> 16) & 0xff);
        bytes[offset + 0] = (byte) ((val >>> 24) & 0xff);
    }

}
