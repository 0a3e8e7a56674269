/* Replacement for the maker's com.lordara.util library (not available). */
package com.lordara.util;

/** Hexadecimal dumps and parsing. */
public class Hex {
    private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    /** Contiguous upper-case hex, e.g. "00B3FF". */
    public static String dumpHex(byte[] data) {
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) sb.append(DIGITS[(b >> 4) & 0x0F]).append(DIGITS[b & 0x0F]);
        return sb.toString();
    }

    /** Parses hex in either case; ':', '-', ',' and white space between digits are ignored ("00:B3:FF", "00B3FF"). */
    public static byte[] parseHexaString(String str) {
        StringBuilder digits = new StringBuilder(str.length());
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if (c == ':' || c == '-' || c == ',' || Character.isWhitespace(c)) continue;
            if (Character.digit(c, 16) < 0) throw new IllegalArgumentException("not a hex digit: '" + c + "'");
            digits.append(c);
        }
        if (digits.length() % 2 != 0) throw new IllegalArgumentException("odd number of hex digits");
        byte[] out = new byte[digits.length() / 2];
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) ((Character.digit(digits.charAt(2 * i), 16) << 4) | Character.digit(digits.charAt(2 * i + 1), 16));
        }
        return out;
    }

    /** Debug dump: bytes as "XX" separated by spaces, 16 bytes per line. */
    public static String prettyDump(byte[] data) {
        return prettyDump(data, 48, ' ');
    }

    /** Debug dump: bytes as "XX" separated by sep, lines of at most width characters (width / 3 bytes, at least 1). */
    public static String prettyDump(byte[] data, int width, char sep) {
        if (data == null) return "null";
        int perLine = Math.max(1, width / 3);
        StringBuilder sb = new StringBuilder(data.length * 3);
        for (int i = 0; i < data.length; i++) {
            if (i > 0) sb.append(i % perLine == 0 ? '\n' : sep);
            sb.append(DIGITS[(data[i] >> 4) & 0x0F]).append(DIGITS[data[i] & 0x0F]);
        }
        return sb.toString();
    }
}
