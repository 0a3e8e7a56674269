/*
 * Converts between bytes and uppercase hex, with two characters per byte.
 */
package com.lordara.eam.xmlrpc;

/**
 * byte 배열과 16진수 문자열(대문자, 구분자 없음) 사이의 변환.
 */
public final class Hex {

	private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

	private Hex() {
	}

	public static String byteArrayToHex(byte[] b) {
		StringBuffer sb = new StringBuffer(b.length * 2);
		for (int i = 0; i < b.length; i++) {
			// Shifting a negative byte sign-extends it, so the 0x0F mask keeps the index within
			// 0..15. For example, -1 (0xFF) gives "FF".
			sb.append(DIGITS[(b[i] >> 4) & 0x0F]).append(DIGITS[b[i] & 0x0F]);
		}
		return sb.toString();
	}

	public static byte[] hexToByteArray(String s) {
		if (s.length() % 2 != 0) {
			throw new IllegalArgumentException("odd length hex string: " + s);
		}
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(s.substring(i * 2, i * 2 + 2), 16);
		}
		return b;
	}
}
