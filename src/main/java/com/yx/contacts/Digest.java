package com.yx.contacts;

import java.security.MessageDigest;

/**
 * MD5 摘要与本地存储用的异或加密
 */
public class Digest {
    /**
     * Key of the XOR cipher, shared with StringCodec.decrypt for message bodies.
     */
    public static final String XOR_KEY = "yx.usdk";

    public static String hash(String text) {
        try {
            return hash(text.getBytes("UTF-8"));
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Lower-case hex MD5 of the bytes.
     */
    public static String hash(byte[] data) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(data);
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Each char XORed with the key; applying it twice gives the text back.
     */
    public static String encrypt(String text) {
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] ^ XOR_KEY.charAt(i % XOR_KEY.length()));
        }
        return new String(chars);
    }

    public static String decrypt(String text) {
        return encrypt(text);
    }
}
