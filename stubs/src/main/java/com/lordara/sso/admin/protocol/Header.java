/* Replacement for the maker's com.lordara.sso.admin.protocol library (not available). */
package com.lordara.sso.admin.protocol;

/**
 * The 10-byte IniSSO message header: bytes 6..9 hold the total content length (big-endian);
 * the 2-byte error code is kept in bytes 4..5 (its position in the original format is unknown; all samples are zero).
 */
public class Header {
    public static final int LENGTH = 10;
    private final byte[] raw = new byte[LENGTH];

    /** Copies the 10 header bytes starting at offset (the array itself is not kept). */
    public Header(byte[] buf, int offset) {
        if (buf.length - offset < LENGTH) throw new IllegalArgumentException("IniSSO header needs " + LENGTH + " bytes");
        System.arraycopy(buf, offset, raw, 0, LENGTH);
    }

    public void setTotalContentLength(int len) {
        raw[6] = (byte) (len >>> 24); raw[7] = (byte) (len >>> 16); raw[8] = (byte) (len >>> 8); raw[9] = (byte) len;
    }

    public void setErrorCode(byte[] code) { raw[4] = code[0]; raw[5] = code[1]; }

    public byte[] getErrorCode() { return new byte[] {raw[4], raw[5]}; }

    public byte[] getEncoded() { return raw.clone(); }
}
