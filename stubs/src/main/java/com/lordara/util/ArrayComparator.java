/* Replacement for the maker's com.lordara.util library (not available). */
package com.lordara.util;

import java.util.Arrays;

/** Byte array comparison. */
public class ArrayComparator {
    /** True if both are null or both have the same length and contents. */
    public static boolean equals(byte[] a, byte[] b) {
        return Arrays.equals(a, b);
    }
}
