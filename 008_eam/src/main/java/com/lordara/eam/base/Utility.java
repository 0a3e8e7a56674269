package com.lordara.eam.base;

import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * 여러 곳에서 쓰는 도구 메서드.
 */
public class Utility {
    private static Logger logger = Logger.getLogger(Utility.class);

    private static Random random = new Random();

    /**
     * 서버들 중 하나를 확률(백분율)에 따라 고른다.
     * @param urlAndProbability Hashtable{"url" -> String, "probability" -> Integer} 의 Vector
     */
    public static String smartSelection(Vector urlAndProbability) throws SharedMemoryEmulatorException {
        int probability = random.nextInt(100);

        int lowerBound = 0;
        int upperBound = 0;

        if (urlAndProbability == null || urlAndProbability.size() == 0) {
            logger.error("no server to select");
            throw new SharedMemoryEmulatorException("no server to select");
        }

        for (int i = 0; i < urlAndProbability.size(); i++) {
            Hashtable ht = (Hashtable) urlAndProbability.get(i);
            lowerBound = upperBound;
            upperBound = lowerBound + ((Integer) ht.get("probability")).intValue();

            if (lowerBound <= probability && probability <= upperBound) {
                return (String) ht.get("url");
            }
        }

        logger.error("Smart Selection Algorithm Failed! " + urlAndProbability);
        throw new SharedMemoryEmulatorException("Smart Selection Algorithm Failed!");
    }
}
