/*
 * Builds the login packet as two UTF-8 JSON parts. The header is fixed at construction with type 0
 * and op 1. The body is rebuilt on every getBody call from the session's ssid, uid and app id plus
 * randcode. Both length methods re-encode their part to measure it.
 */
package com.yx.protocol.message;

import android.content.Context;

import com.yx.common.session.UserSessionManager;
import com.yx.protocol.core.PacketHeader;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * 登录包 (type 0, op 1): ssid, uid, appid and the server's randcode
 */
public class LoginPacket {
    /**
     * Read at each getBody call, so it must be set before the body is taken.
     */
    public String randcode = "";
    private final Context context;
    private final PacketHeader header = new PacketHeader();

    public LoginPacket(Context context) {
        this.context = context;
        // JSONObject.put declares a checked JSONException, hence the catch.
        try {
            header.json.put("type", 0);
            header.json.put("op", 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public byte[] getHeader() {
        return header.toBytes();
    }

    public int getHeaderLength() {
        // Counts encoded bytes, not characters, so multibyte UTF-8 text makes it larger than the
        // string length.
        return getHeader().length;
    }

    public byte[] getBody() {
        JSONObject body = new JSONObject();
        try {
            UserSessionManager session = UserSessionManager.getInstance();
            body.put("ssid", session.getSsid(context));
            body.put("uid", session.getUid(context));
            body.put("appid", session.getAppId(context));
            body.put("randcode", randcode);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return body.toString().getBytes(StandardCharsets.UTF_8);
    }

    public int getBodyLength() {
        // Each call rebuilds the body, so this length matches a getBody result only while the
        // session values and randcode stay unchanged between the two calls.
        return getBody().length;
    }
}
