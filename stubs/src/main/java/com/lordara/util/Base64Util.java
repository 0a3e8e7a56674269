/* Replacement for the maker's com.lordara.util library (not available). */
package com.lordara.util;

import java.io.IOException;
import java.util.Base64;

/** Base64 on java.util.Base64. Default: no line breaks; setLineCut(true) gives 76-column CRLF lines. */
public class Base64Util {
    private static volatile boolean lineCut = false;

    public static void setLineCut(boolean cut) {
        lineCut = cut;
    }

    public static byte[] encode(byte[] data) throws IOException {
        if (data == null) throw new IOException("null input");
        return lineCut ? Base64.getMimeEncoder().encode(data) : Base64.getEncoder().encode(data);
    }

    /** Decodes Base64; line breaks (and other non-alphabet characters) are ignored. */
    public static byte[] decode(byte[] data) throws IOException {
        if (data == null) throw new IOException("null input");
        try {
            return Base64.getMimeDecoder().decode(data);
        } catch (IllegalArgumentException e) {
            throw new IOException("invalid Base64 data: " + e.getMessage(), e);
        }
    }
}
