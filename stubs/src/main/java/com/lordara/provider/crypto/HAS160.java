/* Replacement for the maker's com.lordara.provider.crypto library (not available): JCA provider "Lordara". */
package com.lordara.provider.crypto;

import java.security.MessageDigestSpi;

/**
 * HAS-160 (TTAS.KO-12.0011/R2): 512-bit blocks, little-endian words and length (as MD5),
 * SHA-1 initial values, 80 steps in 4 rounds of 20 with 4 extra message words per round.
 */
public final class HAS160 extends MessageDigestSpi {
    private static final int[] K = {0x00000000, 0x5a827999, 0x6ed9eba1, 0x8f1bbcdc};
    private static final int[] S1 = {5, 11, 7, 15, 6, 13, 8, 14, 7, 12, 9, 11, 8, 15, 6, 12, 9, 14, 5, 13};
    private static final int[] S2 = {10, 17, 25, 30};
    /** Per round: the 4 words XORed into X[16..19], then the word used in each of the 20 steps. */
    private static final int[][] XOR = {
        {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15},
        {3, 6, 9, 12, 15, 2, 5, 8, 11, 14, 1, 4, 7, 10, 13, 0},
        {12, 5, 14, 7, 0, 9, 2, 11, 4, 13, 6, 15, 8, 1, 10, 3},
        {7, 2, 13, 8, 3, 14, 9, 4, 15, 10, 5, 0, 11, 6, 1, 12}};
    private static final int[][] L = {
        {18, 0, 1, 2, 3, 19, 4, 5, 6, 7, 16, 8, 9, 10, 11, 17, 12, 13, 14, 15},
        {18, 3, 6, 9, 12, 19, 15, 2, 5, 8, 16, 11, 14, 1, 4, 17, 7, 10, 13, 0},
        {18, 12, 5, 14, 7, 19, 0, 9, 2, 11, 16, 4, 13, 6, 15, 17, 8, 1, 10, 3},
        {18, 7, 2, 13, 8, 19, 3, 14, 9, 4, 16, 15, 10, 5, 0, 17, 11, 6, 1, 12}};

    private int[] h = new int[5];
    private byte[] buf = new byte[64];
    private long count;

    public HAS160() {
        engineReset();
    }

    protected int engineGetDigestLength() {
        return 20;
    }

    protected void engineReset() {
        h = new int[] {0x67452301, 0xefcdab89, 0x98badcfe, 0x10325476, 0xc3d2e1f0};
        count = 0;
    }

    protected void engineUpdate(byte b) {
        buf[(int) (count++ & 63)] = b;
        if ((count & 63) == 0) {
            block();
        }
    }

    protected void engineUpdate(byte[] in, int off, int len) {
        for (int i = 0; i < len; i++) {
            engineUpdate(in[off + i]);
        }
    }

    protected byte[] engineDigest() {
        long bits = count << 3;
        engineUpdate((byte) 0x80);
        while ((count & 63) != 56) {
            engineUpdate((byte) 0);
        }
        for (int i = 0; i < 8; i++) {
            engineUpdate((byte) (bits >>> (8 * i)));
        }
        byte[] out = new byte[20];
        for (int i = 0; i < 20; i++) {
            out[i] = (byte) (h[i >> 2] >>> (8 * (i & 3)));
        }
        engineReset();
        return out;
    }

    private void block() {
        int[] x = new int[20];
        for (int i = 0; i < 16; i++) {
            x[i] = (buf[4 * i] & 0xff) | (buf[4 * i + 1] & 0xff) << 8 | (buf[4 * i + 2] & 0xff) << 16 | buf[4 * i + 3] << 24;
        }
        int a = h[0], b = h[1], c = h[2], d = h[3], e = h[4];
        for (int r = 0; r < 4; r++) {
            for (int i = 0; i < 4; i++) {
                int[] w = XOR[r];
                x[16 + i] = x[w[4 * i]] ^ x[w[4 * i + 1]] ^ x[w[4 * i + 2]] ^ x[w[4 * i + 3]];
            }
            for (int j = 0; j < 20; j++) {
                int f = r == 0 ? (b & c) | (~b & d) : r == 2 ? c ^ (b | ~d) : b ^ c ^ d;
                int t = Integer.rotateLeft(a, S1[j]) + f + e + x[L[r][j]] + K[r];
                e = d;
                d = c;
                c = Integer.rotateLeft(b, S2[r]);
                b = a;
                a = t;
            }
        }
        h[0] += a;
        h[1] += b;
        h[2] += c;
        h[3] += d;
        h[4] += e;
    }
}
