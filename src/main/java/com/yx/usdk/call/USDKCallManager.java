/*
 * Holds the SDK's log tags, version strings and protocol version, and shows a version toast
 * outside release mode. It also builds cache paths under the context held by UserSessionManager
 * and encodes the payload of the version frame sent on connect.
 */
package com.yx.usdk.call;

import android.content.Context;
import android.widget.Toast;

import com.yx.common.BuildManager;
import com.yx.common.session.UserSessionManager;

import java.io.File;

import org.json.JSONObject;

/**
 * SDK 常量与公共目录
 */
public class USDKCallManager {
    public static final String TAG_USDK = "USDK";
    public static final String TAG_USDKTCPMANAGER = "USDKTcpManager";
    public static final String TAG_RESPONSEDATA = "USDKResponseData";

    public static final String UXIN_CALL_SDK_VERSION = "1.0.0";
    /**
     * 协议版本
     */
    public static final int PV = 1;

    /**
     * Modes 0 to 2 show the SDK version and build mode; the release mode 3 shows nothing.
     */
    public static void show(Context context) {
        int build = BuildManager.getBuildType();
        if (build == BuildManager.BUILD_MODE_3) {
            return;
        }
        Toast.makeText(context, "USDK " + UXIN_CALL_SDK_VERSION + " build=" + build, Toast.LENGTH_SHORT).show();
    }

    public static String getBitMapCacheDir() {
        // Only builds the path; nothing here creates the directory, and it needs
        // UserSessionManager to already hold a context.
        return new File(UserSessionManager.getInstance().getContext().getCacheDir(), "usdk_images").getAbsolutePath();
    }

    public static String getContactsDir() {
        // Same rule as the image cache, but under the files directory, which the system does not
        // clear as cache.
        return new File(UserSessionManager.getInstance().getContext().getFilesDir(), "usdk_contacts").getAbsolutePath();
    }

    /**
     * Payload of the version frame: protocol version, SDK version and app id as UTF-8 JSON.
     */
    public static byte[] getPbConsult(Context context) {
        try {
            JSONObject json = new JSONObject();
            json.put("pv", PV);
            json.put("sdkv", UXIN_CALL_SDK_VERSION);
            json.put("appid", UserSessionManager.getInstance().getAppIdOrDemo());
            // Yields, for example, {"pv":1,"sdkv":"1.0.0","appid":...} as UTF-8; a JSON or
            // encoding exception gives an empty array instead of throwing.
            return json.toString().getBytes("UTF-8");
        } catch (Exception e) {
            return new byte[0];
        }
    }
}
