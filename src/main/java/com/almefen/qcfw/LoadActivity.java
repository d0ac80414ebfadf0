/*
 * Splash screen that prepares the app's data before the main screen appears. On first run it
 * copies the bundled raw database into the app's database path. It then starts MyService and polls
 * on a background thread until the service has set its static dbservice and db fields. A Handler
 * message then switches to MainActivity on the UI thread.
 */
package com.almefen.qcfw;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.mobclick.android.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 启动画面
 */
public class LoadActivity extends Activity {

	/**
	 * The Handler is created with the activity, so the start of MainActivity and finish() run on
	 * the main thread even though the signal comes from the polling thread.
	 */
	Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				Intent intent = new Intent(LoadActivity.this, MainActivity.class);
				startActivity(intent);
				LoadActivity.this.finish();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.load);
		// 首次运行，复制商家数据库
		File file = getDatabasePath("qcfw.db");
		if (!file.exists()) {
			InputStream in = null;
			FileOutputStream out = null;
			try {
				// Creates the databases directory, which may not exist yet on a fresh install.
				file.getParentFile().mkdirs();
				in = getResources().openRawResource(R.raw.qcfw);
				out = new FileOutputStream(file);
				byte[] buffer = new byte[1024];
				int len;
				while ((len = in.read(buffer)) > 0) {
					out.write(buffer, 0, len);
				}
				out.close();
			} catch (Exception e) {
				e.printStackTrace();
				// 复制不完整的数据库不留下，下次启动重新复制
				file.delete();
			} finally {
				try {
					if (out != null) out.close();
					if (in != null) in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		Intent intent = new Intent(LoadActivity.this, MyService.class);
		startService(intent);
		// 等待服务启动
		new Thread() {
			public void run() {
				// Checks every 150 ms, and continues only once both fields are non-null.
				while (MyService.dbservice == null || MyService.db == null) {
					try {
						Thread.sleep(150);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				Message msg = new Message();
				msg.what = 1;
				myHandler.sendMessage(msg);
			}
		}.start();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
