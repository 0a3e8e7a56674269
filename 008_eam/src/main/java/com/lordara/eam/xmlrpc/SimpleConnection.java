/*
 * Serves XML-RPC requests over a socket using length-prefixed framing. It reads a four-byte
 * big-endian length, reads that many bytes, passes them to execute, and writes back the result's
 * length followed by the result. This repeats on the same socket until the peer closes it or an
 * error occurs. The socket is closed in every case.
 */
package com.lordara.eam.xmlrpc;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;

class SimpleConnection extends Connection {
	protected DataInputStream dis = new DataInputStream(input);

	protected DataOutputStream dos = new DataOutputStream(output);

	public SimpleConnection(XmlRpcServer server, Socket socket)
			throws IOException {
		super(server, socket);
	}

	public void run() {
		try {
			boolean keepalive = true;
			int length = dis.readInt();

			do {
				// A frame larger than 1 MiB is refused only when it exceeds the free heap.
				// Refusing it ends the connection instead of reading the body.
				if (length > 1024 * 1024
						&& Runtime.getRuntime().freeMemory() < length) {
					logger.fatal("Can't allocate memory [" + length + "]");
					keepalive = false;
					break;
				}

				byte[] data = readData(length);
				byte[] result = execute(data);

				length = result.length;
				if (length > 1024 * 1024) {
					logger.debug("output length is " + length);
				}
				dos.writeInt(length);
				dos.write(result);
				dos.flush();

				// End of stream where the next length would start means the peer has closed
				// normally, so the loop exits without reporting an error.
				try {
					length = dis.readInt();
				} catch (EOFException eof) {
					keepalive = false;
				}
			} while (keepalive);
		} catch (Exception exception) {
			if (XmlRpc.debug) {
				logger.error(exception);
			}
			logger.debug(exception);
		} finally {
			try {
				if (socket != null)
					socket.close();
			} catch (IOException ignore) {
			}
		}
	}

	/**
	 * Reads until exactly length bytes have arrived, because one read may return fewer. For
	 * example, 20000 bytes arrive as 8192, 8192 and 3616. The starting buffer is capped at 8192
	 * bytes, so a large stated length does not reserve memory in advance.
	 */
	private byte[] readData(int length) throws IOException {
		if (length < 0) {
			throw new IOException("Invalid length [" + length + "]");
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream(Math.min(length,
				8192));
		byte[] chunk = new byte[8192];
		int remaining = length;
		while (remaining > 0) {
			int n = dis.read(chunk, 0, Math.min(chunk.length, remaining));
			if (n < 0) {
				throw new EOFException();
			}
			bos.write(chunk, 0, n);
			remaining -= n;
		}
		return bos.toByteArray();
	}
}
