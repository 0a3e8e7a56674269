package com.lordara.provider.crypto;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;
import org.junit.Test;

public class HAS160Test {
    private static String has160(String message) throws Exception {
        MessageDigest md = MessageDigest.getInstance("HAS160", new LordaraProvider());
        return HexFormat.of().formatHex(md.digest(message.getBytes(StandardCharsets.US_ASCII)));
    }

    @Test
    public void abc() throws Exception {
        assertEquals("975e810488cf2a3d49838478124afce4b1c78804", has160("abc"));
    }

    @Test
    public void eightyBytesCrossTheBlockBoundary() throws Exception {
        assertEquals("07f05c8c0773c55ca3a5a695ce6aca4c438911b5", has160("1234567890".repeat(8)));
    }
}
