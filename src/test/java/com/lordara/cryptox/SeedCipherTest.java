package com.lordara.cryptox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.lordara.cryptox.spec.IvParameterSpec;
import com.lordara.cryptox.spec.SecretKeySpec;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HexFormat;
import org.junit.Test;

public class SeedCipherTest {
    private static final byte[] IV = "abcdefghabcdefgh".getBytes(StandardCharsets.US_ASCII);

    @Test
    public void ecbGivesRfc4269AnswerAndDropsTheIv() throws Exception {
        byte[] plain = new byte[16];
        for (int i = 0; i < 16; i++) {
            plain[i] = (byte) i;
        }
        SecretKey key = SecretKeyFactory.getInstance("SEED", "Lordara").generateSecret(new SecretKeySpec(new byte[16], "SEED"));
        Cipher cipher = Cipher.getInstance("SEED/ECB/PKCS5Padding", "Lordara");
        cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(IV));
        byte[] encrypted = cipher.doFinal(plain);
        // RFC 4269 B.1 is the raw block; PKCS5 padding adds a second block
        assertEquals(32, encrypted.length);
        assertEquals("5ebac6e0054e166819aff1cc6d346cdb", HexFormat.of().formatHex(Arrays.copyOf(encrypted, 16)));
        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(IV));
        assertArrayEquals(plain, cipher.doFinal(encrypted));
    }

    @Test
    public void cbcRoundTripWithIvAndOverlongKey() throws Exception {
        byte[] plain = "Nexess ticket payload".getBytes(StandardCharsets.UTF_8);
        // 24 key bytes: SEED keys are cut to 16
        SecretKey key = SecretKeyFactory.getInstance("SEED")
                .generateSecret(new SecretKeySpec("0123456789abcdefGHIJKLMN".getBytes(StandardCharsets.US_ASCII), "SEED/CBC/PKCS5Padding"));
        Cipher cipher = Cipher.getInstance("SEED/CBC/PKCS5Padding", "Lordara");
        cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(IV));
        byte[] encrypted = cipher.doFinal(plain);
        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(IV));
        assertArrayEquals(plain, cipher.doFinal(encrypted));
        cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(new byte[16]));
        assertFalse("CBC must use the IV", Arrays.equals(encrypted, cipher.doFinal(plain)));
    }
}
