package com.yx.common.codec;

import android.util.Base64;

import com.yx.contacts.Digest;

import java.nio.charset.StandardCharsets;

/**
 * Base64 of the UTF-8 text, and the XOR cipher on message bodies.
 */
public class StringCodec {
    public static String encode(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    public static String decode(String text) {
        return new String(Base64.decode(text, Base64.DEFAULT), StandardCharsets.UTF_8);
    }

    /**
     * Each byte XORed with the key of Digest, then read as UTF-8.
     */
    public static String decrypt(byte[] body) {
        byte[] plain = new byte[body.length];
        for (int i = 0; i < body.length; i++) {
            plain[i] = (byte) (body[i] ^ Digest.XOR_KEY.charAt(i % Digest.XOR_KEY.length()));
        }
        return new String(plain, StandardCharsets.UTF_8);
    }
}
