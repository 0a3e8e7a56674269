package com.lordara.eam.xmlrpc;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

import org.apache.log4j.Logger;

/**
 * 이 클래스는 Connection에 관한 기본적인 클래스로서 소켓의 입출력 스트림을 XmlRpcServer에 연결해준다.
 */
 abstract class Connection implements Runnable {
	protected Socket socket;
	protected XmlRpcServer server;
	protected BufferedInputStream input;
	protected BufferedOutputStream output;

	protected static Logger logger = Logger.getLogger(Connection.class);

	/**
	 * 기본 생성자
	 *
	 * @param server XmlRpcServer 클래스 객체
	 * @param socket TCP socket
	 * @exception  IOException  Socket 설정 또는 스트림 생성 실패 예외.
	 */
	Connection(XmlRpcServer server, Socket socket) throws IOException {
		socket.setSoTimeout(600000);
		socket.setSoLinger(true, 30);

		this.socket = socket;

		input = new BufferedInputStream(socket.getInputStream());
		output = new BufferedOutputStream(socket.getOutputStream());

		this.server = server;
	}

	/**
	 * 
	 * @param is java IO InputStream
	 * @param user 사용자 DN
	 * @param password user 인증을 위한 정보
	 * @return XmlRpcServer의 실행 결과
	 */
	protected byte[] execute(InputStream is, String user, String password) {
		return server.execute(is, user, password);
	}

	protected byte[] execute(byte[] in) {
		return server.execute(in);
	}
}
