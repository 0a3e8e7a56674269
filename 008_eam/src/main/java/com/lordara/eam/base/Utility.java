package com.lordara.eam.base;

import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * 여러 곳에서 쓰는 작은 도구들.
 */
public class Utility {

	private static Logger logger = Logger.getLogger(Utility.class);

	private static Random random = new Random();

	/**
	 * 서버 목록에서 확률(percent)에 따라 하나를 고른다. (SharedMemoryEmulator.smartSelection 과 같다)
	 *
	 * @param urlAndProbability Hashtable{"url" -> String, "probability" -> Integer} 의 Vector
	 * @return 고른 서버의 url
	 */
	public static String smartSelection(Vector urlAndProbability)
		throws SharedMemoryEmulatorException
	{
		int probability = random.nextInt(100);

		int lowerBound = 0;
		int upperBound = 0;

		if (urlAndProbability == null || urlAndProbability.size() == 0) {
			logger.error("No server to select: " + urlAndProbability);
			throw new SharedMemoryEmulatorException("No server to select.");
		}

		for (int i = 0; i < urlAndProbability.size(); i++) {
			Hashtable ht = (Hashtable) urlAndProbability.get(i);
			lowerBound = upperBound;
			upperBound = lowerBound
				+ ((Integer) ht.get("probability")).intValue();

			if (lowerBound <= probability && probability <= upperBound) {
				return (String) ht.get("url");
			}
		}

		logger.error("Smart Selection Algorithm Failed! " + urlAndProbability);
		throw new SharedMemoryEmulatorException("[A] failed to find a proper server.");
	}

	/**
	 * SQL 문자열 상수에 넣을 수 있도록 작은따옴표를 두 번 쓴다.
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
