/*
 * Every read path counts down the remaining bytes, so read, skip and available() never go past the
 * limit, while the underlying stream stays open.
 */
package com.lordara.eam.xmlrpc;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * HTTP 요청의 본문만큼(Content-Length)만 읽는 InputStream.
 * keep-alive 로 소켓을 다시 쓰므로 close() 해도 소켓 스트림은 닫지 않는다.
 */
class ServerInputStream extends InputStream {

	private BufferedInputStream in;

	/** 남은 바이트 수. -1 이면 제한이 없다. */
	private long available;

	ServerInputStream(BufferedInputStream in, int available) {
		this.in = in;
		this.available = available;
	}

	public int read() throws IOException {
		if (available == 0) {
			return -1;
		}
		int r = in.read();
		if (available > 0 && r >= 0) {
			available--;
		}
		return r;
	}

	public int read(byte[] b, int off, int len) throws IOException {
		if (available == 0) {
			return -1;
		}
		// len is clamped to the remaining count. For example, with 10 bytes left a 4096-byte read
		// asks for at most 10, and once available reaches 0 later reads return -1.
		if (available > 0 && len > available) {
			len = (int) available;
		}
		int r = in.read(b, off, len);
		if (available > 0 && r > 0) {
			available -= r;
		}
		return r;
	}

	public long skip(long n) throws IOException {
		if (available > 0 && n > available) {
			n = available;
		}
		long r = in.skip(n);
		if (available > 0 && r > 0) {
			available -= r;
		}
		return r;
	}

	public int available() throws IOException {
		int a = in.available();
		// With no limit, the underlying stream's count is reported unchanged.
		return available < 0 ? a : (int) Math.min(a, available);
	}

	public void close() {
	}
}
