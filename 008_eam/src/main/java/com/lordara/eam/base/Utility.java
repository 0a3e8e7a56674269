package com.lordara.eam.base;

import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * 여러 곳에서 쓰는 작은 도구 모음.
 */
public class Utility {

	private static Logger logger = Logger.getLogger(Utility.class);

	private static Random random = new Random();

	/**
	 * url 과 probability(%) 를 가진 Hashtable 들 중 하나를 확률에 따라 골라 그 url 을 돌려준다.
	 * (seadmin.SharedMemoryEmulator 의 선택 방식)
	 */
	public static String smartSelection(Vector servers) throws SharedMemoryEmulatorException {
		int probability = random.nextInt(100);

		int lowerBound = 0;
		int upperBound = 0;

		if (servers == null || servers.size() == 0) {
			logger.error("No server to select: " + servers);
			throw new SharedMemoryEmulatorException("No server to select.");
		}

		for (int i = 0; i < servers.size(); i++) {
			Hashtable ht = (Hashtable) servers.get(i);
			lowerBound = upperBound;
			upperBound = lowerBound + ((Integer) ht.get("probability")).intValue();

			if (lowerBound <= probability && probability <= upperBound) {
				return (String) ht.get("url");
			}
		}

		logger.error("Smart Selection Algorithm Failed! " + servers);
		throw new SharedMemoryEmulatorException("[A] failed to find a proper server.");
	}

	/**
	 * SQL 문자열 안에 쓸 수 있게 작은따옴표를 두 번 쓴다. ("i'm" -> "i''m")
	 */
	public static String changeStringToDBFormat(String str) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			if (c == '\'') {
				sb.append('\'');
			}
			sb.append(c);
		}
		return sb.toString();
	}
}
