/*
 * For each listed class name, run prints to standard output the URL its .class file resolves to
 * through this class's loader, or "not found".
 */
package com.lordara.eam.util;

import java.net.URL;

/**
 * 데몬 시작 시 주요 클래스가 어느 jar(또는 디렉토리)에서 읽혔는지 출력한다.
 */
public class JWhich {

	private static final String[] CLASSES = {
		"com.lordara.eam.xmlrpc.XmlRpcDaemon",
		"com.lordara.provider.crypto.LordaraProvider",
		"org.apache.log4j.Logger",
		"org.jdom.Element",
		"org.apache.xerces.parsers.SAXParser",
	};

	public void run() {
		for (int i = 0; i < CLASSES.length; i++) {
			String resource = "/" + CLASSES[i].replace('.', '/') + ".class";
			URL url = JWhich.class.getResource(resource);
			System.out.println("   " + CLASSES[i] + " : " + (url == null ? "not found" : url.toString()));
		}
	}
}
