/*
 * Asks the SDK server for the CS address and hands it to Heartbeat.connect. ApiUrls delivers the
 * answer on a pool thread, so the parse and the connect both run there. The callback gets
 * "ip:port" when connect returns true, and otherwise the raw answer or error.
 */
package com.yx.network.http;

import android.content.Context;

import com.yx.common.interfaces.USDKCallBack;
import com.yx.common.net.api.ApiUrls;
import com.yx.common.net.interfaces.IUSDKHttpCallback;
import com.yx.contacts.Logger;
import com.yx.network.tcp.Heartbeat;
import com.yx.usdk.call.USDKCallManager;

import org.json.JSONObject;

/**
 * 获取 CS 地址并建立 TCP 连接: {"result":0,"data":{"ip":"...","port":...}}
 */
public class USDKCsAddressUtil {
    public static void getCsAndConnectTcp(final Context context, final USDKCallBack callBack) {
        ApiUrls.requestCsAddress(context, new IUSDKHttpCallback() {
            @Override
            public void onSuccess(Object result) {
                try {
                    // getJSONObject, getString and getInt throw when a field is missing, which
                    // falls through to onFailed. getInt also accepts a numeric string such as
                    // "5000".
                    JSONObject data = new JSONObject((String) result).getJSONObject("data");
                    String ip = data.getString("ip");
                    int port = data.getInt("port");
                    Logger.info(USDKCallManager.TAG_USDK, "CS地址 ip=" + ip + " port=" + port);
                    if (Heartbeat.getInstance().connect(context, ip, port)) {
                        // For example, ip "h" and port 5000 give "h:5000".
                        callBack.onSuccess(ip + ":" + port);
                        return;
                    }
                } catch (Exception e) {
                    Logger.error(USDKCallManager.TAG_USDK, "CS地址解析失败 e=" + e.getMessage());
                }
                // This is reached on a parse error or when connect returns false, and it passes
                // the unparsed answer text.
                callBack.onFailed(result);
            }

            @Override
            public void onFailed(Object result) {
                callBack.onFailed(result);
            }
        });
    }
}
