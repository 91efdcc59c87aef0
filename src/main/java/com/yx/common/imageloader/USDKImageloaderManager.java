/*
 * Shows an image in an ImageView in three stages. The default resource goes in at once, a bitmap
 * from the local cache replaces it at once, and otherwise the bitmap is downloaded on the
 * TaskExecutor pool, stored in the cache and set on the main thread. The single static cache is
 * shared by every call.
 */
package com.yx.common.imageloader;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.yx.common.session.TaskExecutor;
import com.yx.contacts.BitmapDownloader;

/**
 * 图片加载: 先显示默认图，再取本地缓存，没有则下载并缓存
 */
public class USDKImageloaderManager {
    private static final USDKBitmapLoaderLocalCache localCache = new USDKBitmapLoaderLocalCache();

    public static void loadBitmap(final String url, final ImageView imageView, int defaultResId) {
        // The view is touched here on the calling thread, so loadBitmap must be called on the main
        // thread.
        imageView.setImageResource(defaultResId);
        Bitmap cached = localCache.getBitmapFromLocal(url);
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = BitmapDownloader.download(url);
                // When the download fails, the view keeps the default image and nothing is cached.
                if (bitmap == null) {
                    return;
                }
                localCache.setBitmapToLocal(bitmap, url);
                // Setting the image is posted to the main looper, because this code runs on a pool
                // thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        imageView.setImageBitmap(bitmap);
                    }
                });
            }
        });
    }
}
