package com.lordara.eam.tester.parser;

/**
 * XmlRpcStringParser 가 읽을 수 없는 문자열.
 */
public class ParseException extends Exception {
    public ParseException(String message) {
        super(message);
    }
}
