package com.yx.protocol.core;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * TCP 消息头, 以 JSON 表示 (type, op, sn, cpstp, enc)
 */
public class PacketHeader {
    public JSONObject json = new JSONObject();

    /**
     * 0 when the key is absent.
     */
    public int getInt(String key) {
        return json.optInt(key, 0);
    }

    /**
     * The header bytes that UGo's header decode reads back.
     */
    public byte[] toBytes() {
        return json.toString().getBytes(StandardCharsets.UTF_8);
    }
}
