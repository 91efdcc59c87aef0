/*
 * Fetches an image over HTTP and decodes it to a Bitmap, turning any failure into null.
 */
package com.yx.contacts;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.yx.usdk.call.USDKCallManager;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class BitmapDownloader {
    /**
     * HTTP GET of the image; null when it fails or does not decode.
     */
    public static Bitmap download(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            // Any status other than 200 returns null without reading the body.
            if (conn.getResponseCode() != 200) {
                return null;
            }
            InputStream in = conn.getInputStream();
            try {
                // decodeStream returns null when the bytes are not an image it can decode.
                return BitmapFactory.decodeStream(in);
            } finally {
                // The stream is closed in this inner finally, before the outer finally
                // disconnects.
                in.close();
            }
        } catch (Exception e) {
            // This only shows in the log when Logger is enabled.
            Logger.error(USDKCallManager.TAG_USDK, "下载图片失败 e=" + e.getMessage());
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
