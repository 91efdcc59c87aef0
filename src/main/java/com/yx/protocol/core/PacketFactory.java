package com.yx.protocol.core;

import android.content.Context;

import com.yx.protocol.message.LoginPacket;

public class PacketFactory {
    /**
     * The login packet for type 0 op 1; null for any other.
     */
    public static Object createPacket(Context context, int type, int op, String body) {
        if (type == 0 && op == 1) {
            return new LoginPacket(context);
        }
        return null;
    }
}
