/*
 * Static Android helpers that check network and SD card state, read device identifiers and load
 * remote images. Two image loaders share one static cache. getImageFromUrl(String) stores entries
 * under String keys, and the ImageGetter from getImageGetter stores them under URL keys, so
 * repeated requests skip the download. The ImageGetter downloads a picture, shrinks it with
 * zoomDrawable to fit w by h while keeping its aspect ratio (zoomDrawable rasterises it via
 * drawableToBitmap), and sets its bounds. On any failure it returns getwritePic's empty
 * ShapeDrawable, so Html rendering goes on without the picture.
 */
package com.almefen.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.text.Html;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * 网络相关工具类
 * 
 */
public class NetUtil {

	/**
	 * Shared image cache. String keys from getImageFromUrl(String) and URL keys from the
	 * ImageGetter never match each other's entries.
	 */
	static Map map = new HashMap();

	/** 判断网络是否可用 true：可用； false：不可用 **/
	public static boolean checkNet(Context c) {
		// Any exception, such as a failed service lookup, is swallowed and reported as no network.
		try {
			ConnectivityManager cm = (ConnectivityManager) c
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (cm != null) {
				NetworkInfo ni = cm.getActiveNetworkInfo();
				// Both the connected flag and the CONNECTED state must hold.
				if (ni != null && ni.isConnected()
						&& ni.getState() == NetworkInfo.State.CONNECTED) {
					return true;
				}
			}
		} catch (Exception e) {

		}
		return false;
	}

	/** 判断当前网络是否是GPRS/EDGE移动网络 **/
	public static boolean isGprs(Activity context) {
		// Starts true and is cleared unless background data is enabled and the active network is
		// mobile with a GPRS or EDGE subtype.
		boolean result = true;
		ConnectivityManager mConnectivity = (ConnectivityManager) context
				.getSystemService(Activity.CONNECTIVITY_SERVICE);
		TelephonyManager systemService = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);

		NetworkInfo info = mConnectivity.getActiveNetworkInfo();
		if (info == null || !mConnectivity.getBackgroundDataSetting()) {
			result = false;
		} else {
			int netType = info.getType();
			int netSubtype = info.getSubtype();
			// The empty branch leaves result true.
			if (netType == ConnectivityManager.TYPE_MOBILE
					&& (netSubtype == TelephonyManager.NETWORK_TYPE_GPRS || netSubtype == TelephonyManager.NETWORK_TYPE_EDGE)
			) {
			} else {
				result = false;
			}
		}
		return result;
	}

	/** 判断存储卡是否可用 **/
	public static boolean IsCanUseSdCard() {
		try {
			// Only MEDIA_MOUNTED counts, so a read-only mount gives false.
			return Environment.getExternalStorageState().equals(
					android.os.Environment.MEDIA_MOUNTED);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/** 判断当前网络是否是wifi **/
	public static boolean isWIFI(Activity activity) {
		ConnectivityManager connectivityManager = (ConnectivityManager) activity
				.getApplicationContext().getSystemService(
						Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		// With no active network, the info is null and the result is false.
		return (activeNetInfo != null && activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI);
	}

	// 得到手机的IMEI
	public static String getIMEI(Activity activity) {
		TelephonyManager tm = (TelephonyManager) activity
				.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getDeviceId();
	}

	// 得到SIM卡序列号
	public static String getSimSerialNumber(Activity activity) {
		TelephonyManager tm = (TelephonyManager) activity
				.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getSimSerialNumber();
	}

	/**
	 * 从URL下载图片
	 */
	public static BitmapDrawable getImageFromUrl(URL url) {
		BitmapDrawable icon = null;
		try {
			// If any step throws, icon stays null and null is returned.
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			InputStream is = conn.getInputStream();
			icon = new BitmapDrawable(is);
			conn.disconnect();

		} catch (Exception e) {
			e.printStackTrace();
		}
		return icon;
	}

	/**
	 * 把图片数据保存到一个对象中，以方便再次调用
	 */
	@SuppressWarnings("unchecked")
	public static BitmapDrawable getImageFromUrl(String urls) {
		// A failed download stores null, so the next call finds no entry and tries again.
		if (map.get(urls) != null) {
			return (BitmapDrawable) map.get(urls);
		} else {
			BitmapDrawable bitdrawable = null;
			try {
				URL url = new URL(urls);
				bitdrawable = getImageFromUrl(url);
				map.put(urls, bitdrawable);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
			return bitdrawable;
		}
	}

	@SuppressWarnings("unchecked")
	public static Html.ImageGetter getImageGetter(final int w, final int h) {
		Html.ImageGetter imgGetter = new Html.ImageGetter() {
			@Override
			public Drawable getDrawable(String source) {
				Drawable drawable = null;
				try {
					URL url = new URL(source);
					// This getter keys the cache by URL object rather than String.
					if (map.get(url) != null) {
						drawable = (BitmapDrawable) map.get(url);
					} else {
						InputStream in = url.openStream();
						drawable = Drawable.createFromStream(in, "");
						in.close();
						// Bounds are set to the scaled intrinsic size so Html lays the image out
						// at that size.
						drawable = zoomDrawable(drawable, w, h);
						drawable.setBounds(0, 0,
								drawable.getIntrinsicWidth(),
								drawable.getIntrinsicHeight());
						map.put(url, drawable);
					}
				} catch (FileNotFoundException e) {
					// Both catches return the placeholder, so the caller never gets an exception.
					drawable = getwritePic();
				} catch (Exception e) {
					drawable = getwritePic();
				}
				return drawable;
			}
		};
		return imgGetter;
	}

	static Drawable getwritePic() {
		Drawable drawable = null;
		try {
			drawable = new ShapeDrawable();
			// Zero bounds make the placeholder take up no space in the text.
			drawable.setBounds(0, 0, 0, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return drawable;
	}

	// 缩放图片
	static Drawable zoomDrawable(Drawable drawable, int w, int h) {
		int oldwidth = drawable.getIntrinsicWidth();
		int oldheight = drawable.getIntrinsicHeight();
		float width = oldwidth;
		float height = oldheight;
		Bitmap oldbmp = drawableToBitmap(drawable); // drawable转换成bitmap
		Matrix matrix = new Matrix(); // 创建操作图片用的Matrix对象
		float newWidth;
		float newHeight;
		// Wider-than-box images are limited by width, others by height. For example, 800x400 into
		// w=400, h=300 gives ratio 2 ≥ 1.33, so newWidth=400 and newHeight=400·400/800=200. Images
		// already inside the box keep their size.
		if (width / height >= (float) w / h) {
			if (width > w) {
				newWidth = w;
				newHeight = (w * height) / width;
			} else {

				newWidth = width;
				newHeight = height;
			}
		} else {
			if (height > h) {
				newHeight = h;
				newWidth = (h * width) / height;
			} else {
				newWidth = width;
				newHeight = height;
			}

		}
		// Scale factors are relative to the original size; 800x400 to 400x200 gives 0.5 on both
		// axes.
		matrix.postScale(newWidth / oldwidth, newHeight / oldheight);
		Bitmap newbmp = Bitmap.createBitmap(oldbmp, 0, 0, oldwidth, oldheight,
				matrix, true); // 创建经过缩放后的图片对象
		return new BitmapDrawable(newbmp); // 将bitmap转换成drawable并return
	}

	// drawable转换成bitmap
	static Bitmap drawableToBitmap(Drawable drawable) {
		int width = drawable.getIntrinsicWidth(); // 取drawable的长宽
		int height = drawable.getIntrinsicHeight();
		// Non-opaque pictures use ARGB_8888 so transparency survives.
		Bitmap bitmap = Bitmap
				.createBitmap(
						width,
						height,
						drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
								: Bitmap.Config.RGB_565); // 不透明时使用RGB_565

		Canvas canvas = new Canvas(bitmap); // 建立对应bitmap的画布
		// Bounds are reset to the full intrinsic size so drawing fills the whole bitmap.
		drawable.setBounds(0, 0, width, height);
		drawable.draw(canvas); // 把drawable内容画到画布中
		return bitmap;
	}
}
