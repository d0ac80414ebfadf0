/*
 * Returns a drawable already saved locally for a URL; otherwise it starts a thread that downloads
 * the image, saves it when non-null, and posts it through a Handler to the caller's ImageCallback,
 * while loadDrawable itself returns null.
 */
package com.almefen.image;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

public class AsyncImageLoader {
	public Drawable loadDrawable(final String imageUrl, final ImageView imageView,final ImageCallback imageCallback,final Context context) {
		Drawable drawable = ImageUtil.getSaveBitMap(imageUrl,context);
		
		if (drawable == null) {
			// Binds to the calling thread's Looper, so loadDrawable must run on a Looper thread
			// such as the UI thread.
			final Handler handler = new Handler() {
				// 获取图片后，执行回调（更新UI控件）
				public void handleMessage(Message message) {
					imageCallback.imageLoaded((Drawable) message.obj, imageView,
							imageUrl);
				}
			};
			// 新开一个线程去加载图片
			new Thread() {
				public void run() {
					Drawable drawable = null;
					try {
						drawable = ImageUtil.getDrawableFromUrl(imageUrl);
					} catch (Exception e) {
						System.out.println("EEE===" + imageUrl);
						// On a download exception the callback is never invoked.
						return;
					}
					if (drawable != null) {
						ImageUtil.savePicFromDrawable(drawable, imageUrl, context);
					}	
					// 将图片内容交给handler来处理
					Message message = handler.obtainMessage(0, drawable);
					handler.sendMessage(message);
				}
			}.start();
			drawable = null;
		}

		// 已保存的图片直接返回，否则返回null
		return drawable;
	}

	// 在获取图片之后，这个接口用来回调执行
	public interface ImageCallback {
		public void imageLoaded(Drawable drawable, ImageView imageView,
				String imageUrl);
	}
}
