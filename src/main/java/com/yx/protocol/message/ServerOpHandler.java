package com.yx.protocol.message;

import android.content.Context;

import com.yx.common.session.UserSessionManager;
import com.yx.contacts.Logger;
import com.yx.network.tcp.InboundMessageHandler;
import com.yx.network.tcp.USDKYxMessage;
import com.yx.service.USDKCoreService;
import com.yx.usdk.call.USDKCallManager;

import org.json.JSONObject;

/**
 * Server op 1, the answer to the login packet.
 */
public class ServerOpHandler {
    /**
     * On the service's read thread (a context) the message is queued for the app; the app drains
     * it with a null context, and then result 0 is a login success, anything else a failure.
     */
    public static void handle(Context context, InboundMessageHandler handler) {
        if (context != null) {
            USDKCoreService.addMessage(new USDKYxMessage(handler.getHeaderBytes(), handler.getBodyBytes(),
                    handler.getHeaderLength(), handler.getBodyLength()));
            return;
        }
        String body = handler.getBodyText();
        int result = 1;
        try {
            result = new JSONObject(body).optInt("result", 1);
        } catch (Exception e) {
            Logger.error(USDKCallManager.TAG_USDK, "登录应答解析失败 body=" + body);
        }
        if (result == 0) {
            UserSessionManager.getInstance().notifyLoginSuccess(body);
        } else {
            UserSessionManager.getInstance().notifyLoginFailed(body);
        }
    }
}
