/*
 * Downloads images over HTTP and caches their raw bytes in a database through DBService, keyed by
 * the image URL. getSaveBitMap decodes a cached entry and getDrawableFromUrl fetches an image
 * directly. savePicFromUrl and savePicFromDrawable both store through savePic. Database access
 * holds the ImageUtil class lock, which savePic also takes as a static synchronized method, while
 * downloads run outside that lock.
 */
package com.almefen.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.almefen.service.DBService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 图片工具类，图片缓存在数据库vnews_piccache表中
 */
public class ImageUtil {

	/**
	 * 取得已缓存的图片，没有时返回null
	 */
	public static Drawable getSaveBitMap(String url, Context context) {
		byte[] pic;
		// This is the same lock that savePic takes, so a lookup never overlaps an insert.
		synchronized (ImageUtil.class) {
			pic = new DBService(context).getPicCacheByName(url);
		}
		if (pic == null) {
			return null;
		}
		Bitmap bitmap = BitmapFactory.decodeByteArray(pic, 0, pic.length);
		// Bytes that do not decode as an image are treated the same as a cache miss.
		if (bitmap == null) {
			return null;
		}
		return new BitmapDrawable(context.getResources(), bitmap);
	}

	/**
	 * 从网络下载图片，失败时抛出异常
	 */
	public static Drawable getDrawableFromUrl(String url) throws Exception {
		byte[] pic = getBytesFromUrl(url);
		Bitmap bitmap = BitmapFactory.decodeByteArray(pic, 0, pic.length);
		if (bitmap == null) {
			throw new IOException("not a picture: " + url);
		}
		return new BitmapDrawable(bitmap);
	}

	/**
	 * 把图片保存到缓存中
	 */
	public static void savePicFromDrawable(Drawable drawable, String url,
			Context context) {
		// The drawable must be a BitmapDrawable or the cast throws. The image is re-encoded as PNG
		// rather than stored in its downloaded format.
		savePic(Bitmap2Bytes(((BitmapDrawable) drawable).getBitmap()), url, context);
	}

	/**
	 * 下载图片并保存到缓存中
	 */
	public static void savePicFromUrl(String url, Context context) {
		try {
			synchronized (ImageUtil.class) {
				if (new DBService(context).hasPicCacheByName(url)) {
					return;
				}
			}
			byte[] pic = getBytesFromUrl(url);
			// Only bytes that decode as a bitmap are cached, and the decoded bitmap itself is
			// discarded. Any failure is printed and swallowed, which leaves the cache unchanged.
			if (BitmapFactory.decodeByteArray(pic, 0, pic.length) != null) {
				savePic(pic, url, context);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Bitmap转成PNG格式的字节数组
	 */
	public static byte[] Bitmap2Bytes(Bitmap bm) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
		return baos.toByteArray();
	}

	private static synchronized void savePic(byte[] pic, String url,
			Context context) {
		DBService dbService = new DBService(context);
		// The URL is checked again under the lock because the download ran outside it, so another
		// thread may have stored the same URL in the meantime; this keeps one entry per URL.
		if (!dbService.hasPicCacheByName(url)) {
			String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
					.format(new Date());
			dbService.addPicCache(url, time, pic);
		}
	}


	private static byte[] getBytesFromUrl(String url) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url)
				.openConnection();
		try {
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + conn.getResponseCode() + ": "
						+ url);
			}
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int count = 0;
			while ((count = is.read(buffer)) != -1) {
				baos.write(buffer, 0, count);
			}
			is.close();
			return baos.toByteArray();
		} finally {
			conn.disconnect();
		}
	}
}
