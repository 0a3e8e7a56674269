package com.lordara.eam.xmlrpc;

import java.io.IOException;

/**
 * XML-RPC base64 값, HTTP Authorization 헤더, 쿠키 값 등에 쓰는 Base64 부호기.
 * RFC 2045 알파벳에 '=' padding 을 쓰며 줄바꿈은 넣지 않는다.
 * 복호화할 때는 공백과 줄바꿈을 무시한다.
 */
public final class Base64 {

	private Base64() {
	}

	public static byte[] encode(byte[] data) throws IOException {
		return java.util.Base64.getEncoder().encode(data);
	}

	public static byte[] decode(byte[] data) throws IOException {
		try {
			return java.util.Base64.getMimeDecoder().decode(data);
		} catch (IllegalArgumentException iae) {
			throw new IOException("Invalid Base64 data: " + iae.getMessage());
		}
	}
}
