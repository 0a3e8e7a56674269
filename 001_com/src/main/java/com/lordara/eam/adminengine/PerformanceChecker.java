/*
 * Times a fixed mix of CPU work plus one XML-RPC status call to the local server, and reports heap
 * figures as decimal strings. Each calculate call measures the wall-clock milliseconds of the
 * whole sequence. It folds that time into static maximum, minimum and running-average fields,
 * which the bound and average accessors read. All of this state is static and shared by every
 * caller.
 */
package com.lordara.eam.adminengine;

import com.lordara.eam.config.ConfigHelper;
import com.lordara.eam.xmlrpc.XmlRpcClient;
import com.lordara.eam.xmlrpc.XmlRpcClientLite;

import java.util.Vector;

import org.apache.log4j.Logger;

public class PerformanceChecker {
    private static Logger logger = Logger.getLogger(PerformanceChecker.class);
    private static Runtime rt = Runtime.getRuntime();

    /**
     * Sample counter for the running average; it goes back to 1 when it reaches 1000.
     */
    private static int n = 0;
    /**
     * Starts at the opposite extreme so the first sample replaces it; until calculate has run
     * once, upperBound() returns Long.MIN_VALUE and lowerBound() returns Long.MAX_VALUE.
     */
    private static long upperBound = Long.MIN_VALUE;
    private static long averagePerformance = 0;
    private static long lowerBound = Long.MAX_VALUE;

    /**
     * Heap bytes in use at the moment of the call, computed as total heap minus free heap.
     */
    public static String usedMemory() {
        long total = rt.totalMemory();
        long free = rt.freeMemory();
        return new Long(total - free).toString();
    }

    public static String totalMemory() {
        long total = rt.totalMemory();
        return new Long(total).toString();
    }

    /**
     * 아래와 같은 부분을 기준으로 성능을 측정한다.
     *
     * 1. 문자열 붙이기. 3. 재귀호출 2. 부동소수점 계산. 4. 벡터처리 5. 로컬서버와 연결
     *
     */
    public static String calculate() {
        // Elapsed time includes the local XML-RPC round trip; if that call fails, the exception is
        // logged and the time up to the failure is still recorded.
        long then = System.currentTimeMillis();
        concatenateStrings();
        recursiveCall(); // 재귀호출.
        floatingPointCalculation(); // 부동소수점 계산.
        handleVector(); // 벡터를 다룬다.
        connectLocalServer(); // xml-rpc 서버와 연결을 시도함.
        long now = System.currentTimeMillis();
        long difference = now - then;
        minMaxAverageUpdate(difference); // upper, lower bound, average 값을
        // 갱신함.

        return new Long(difference).toString();
    }

    public static String upperBound() {
        return new Long(upperBound).toString();
    }

    public static String lowerBound() {
        return new Long(lowerBound).toString();
    }

    public static String average() {
        return new Long(averagePerformance).toString();
    }

    private static void minMaxAverageUpdate(long currentPerformance) {
        n++;

        // Keeps n between 1 and 999, so the divisor below stays between 2 and 1000.
        if (n == 1000)
            n = 1;

        if (upperBound < currentPerformance) {
            upperBound = currentPerformance;
        }

        if (lowerBound > currentPerformance) {
            lowerBound = currentPerformance;
        }

        // Integer running estimate whose divisor is n+1 after n was incremented: with average 0, a
        // first sample of 100 ms gives 0 + 100/2 = 50.
        averagePerformance += ((currentPerformance - averagePerformance) / (n + 1));
    }

    private static void concatenateStrings() {
    }

    /**
     * 재귀 호출 작업.
     */
    private static void recursiveCall() {
        recursiveCall(30);
    }

    /**
     * Counts down from 30, so one call nests 30 frames before returning.
     */
    private static void recursiveCall(int i) {
        if (i == 0) {
            return;
        }

        i--;
        recursiveCall(i);
    }

    /**
     * 부동소수점 계산 작업.
     */
    private static void floatingPointCalculation() {
        final double testFloatingValue = 30;
        // 3000 iterations cycle through cos, sin, tan and exp(cos) by i % 4; the results are
        // discarded, since only the CPU time matters.
        for (int i = 0; i < 3000; i++) {
            if (i % 4 == 0) {
                Math.cos(testFloatingValue);
            } else if (i % 4 == 1) {
                Math.sin(testFloatingValue);
            } else if (i % 4 == 2) {
                Math.tan(testFloatingValue);
            } else {
                Math.exp(Math.cos(testFloatingValue));
            }
        }
    }

    private static void handleVector() {
    }

    /**
     * 로컬 서버와 xmlrpc로연결.
     */
    private static void connectLocalServer() {

        try {
            // The URL uses the configured port for the "XML-RPC" type and the /RPC2 path.
            XmlRpcClient xrc = new XmlRpcClientLite("http://127.0.0.1" + ":"
                    + ConfigHelper.getPortByType("XML-RPC") + "/RPC2");
            // The reply is cast to Integer and not used; a reply of another type throws
            // ClassCastException, which the catch below logs like any other failure.
            Integer res = (Integer) xrc.execute("AdminEngine.getStatus",
                    new Vector(1));
        } catch (Exception e) {
            logger.fatal("[A] AdminEngine.getStatus error", e);
        }
    }
}
