/*
 * Keeps bitmaps on disk in the directory returned by USDKCallManager.getBitMapCacheDir, one file
 * per key named by Digest.hash(key), so the same key always maps to the same file.
 * setBitmapToLocal writes that file and getBitmapFromLocal reads it back, and both swallow their
 * failures.
 */
package com.yx.common.imageloader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.yx.contacts.Digest;
import com.yx.contacts.Logger;
import com.yx.usdk.call.USDKCallManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class USDKBitmapLoaderLocalCache {
	public Bitmap getBitmapFromLocal(String key) {
		try {
			File imageFile = new File(getDirPath(), Digest.hash(key));
			// A missing file counts as a cache miss and returns null.
			if (!imageFile.exists()) {
				//未找到
	        	return null;
			}
			Logger.info(USDKCallManager.TAG_USDK, "本地图片路径：" + imageFile.getAbsolutePath());
			try (FileInputStream fis = new FileInputStream(imageFile)) {
				return BitmapFactory.decodeStream(fis);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
        // This is reached after any exception, so callers must handle null.
        return null;
	}
	public void setBitmapToLocal(Bitmap bitmap, String key) {
		try {
			//创建对象
			File dirFile = new File(getDirPath());
			//判断是否存在这样的一个文件夹
			if (!dirFile.exists() || !dirFile.isDirectory()) {
				// The result of mkdirs is not checked, so a failure here only shows up as an
				// exception from the write below.
				dirFile.mkdirs();
			}
			
			File file = new File(getDirPath(), Digest.hash(key));
			try (FileOutputStream fos = new FileOutputStream(file)) {
				// The bitmap is stored as JPEG at quality 100, so any transparency is lost when it
				// is loaded again.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			}
		} catch (Exception e) {
			Logger.info(USDKCallManager.TAG_USDK, "保持本地图片失败 e=" + e.getMessage());

			
		}
	}
	private String getDirPath() {
		return USDKCallManager.getBitMapCacheDir();
	}
}
