/*
 * Reads test data written as comma-separated bracketed rows ending in ';' into a Vector of row
 * Vectors, using a fresh parser object for each call to parse. A cursor pos walks the text. list
 * and string recurse into nested brackets and quoted strings, and skipSpaces lets whitespace sit
 * between tokens. peek throws ParseException at the end of text, so an unterminated string or list
 * fails with its position in the message.
 */
package com.lordara.eam.tester.parser;

import java.util.Vector;

/**
 * 시험 데이터용: RM 결과 모양의 문자열을 Vector 로 읽는다.
 * <pre>
 *   ["a", "b", ["c", "d"]], ["x", "y", []];
 * </pre>
 * 바깥의 [...] 하나가 한 행(Vector), 안쪽 [...] 는 안에 든 Vector, 문자열은 큰따옴표, 끝은 ';' 이다.
 */
public class XmlRpcStringParser {
    private final String text;

    private int pos = 0;

    private XmlRpcStringParser(String text) {
        this.text = text;
    }

    public static Vector parse(String text) throws ParseException {
        XmlRpcStringParser p = new XmlRpcStringParser(text);
        Vector rows = new Vector();
        p.skipSpaces();
        // Input holding only ';' (after spaces) yields an empty Vector of rows.
        if (p.peek() != ';') {
            rows.add(p.list());
            p.skipSpaces();
            while (p.peek() == ',') {
                p.pos++;
                p.skipSpaces();
                rows.add(p.list());
                p.skipSpaces();
            }
        }
        p.expect(';');
        return rows;
    }

    private Vector list() throws ParseException {
        expect('[');
        Vector ret = new Vector();
        skipSpaces();
        if (peek() == ']') {
            pos++;
            return ret;
        }
        while (true) {
            skipSpaces();
            char c = peek();
            if (c == '[') {
                ret.add(list());
            } else if (c == '"') {
                ret.add(string());
            } else {
                throw error("'\"' or '[' expected");
            }
            skipSpaces();
            c = peek();
            // The cursor moves before the check so that ']' or ',' is consumed. On an error it is
            // stepped back so the message reports the position of the offending character.
            pos++;
            if (c == ']') {
                return ret;
            }
            if (c != ',') {
                pos--;
                throw error("',' or ']' expected");
            }
        }
    }

    /**
     * There are no escapes: a value ends at the next double quote, so it cannot contain one.
     */
    private String string() throws ParseException {
        expect('"');
        StringBuffer sb = new StringBuffer();
        while (true) {
            char c = peek();
            pos++;
            if (c == '"') {
                return sb.toString();
            }
            sb.append(c);
        }
    }

    private char peek() throws ParseException {
        if (pos >= text.length()) {
            throw error("unexpected end");
        }
        return text.charAt(pos);
    }

    private void expect(char c) throws ParseException {
        if (peek() != c) {
            throw error("'" + c + "' expected");
        }
        pos++;
    }

    private void skipSpaces() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
            pos++;
        }
    }

    private ParseException error(String message) {
        return new ParseException(message + " at " + pos + " in [" + text + "]");
    }
}
