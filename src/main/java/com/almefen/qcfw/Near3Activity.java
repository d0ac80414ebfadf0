/*
 * Lets the user write a review for one shop and send it to the shop server. The shop arrives as a
 * Data extra under "data", which onCreate reads directly, so the caller must supply it. Submitting
 * posts the text from a worker thread, and the Handler turns the outcome into UI changes on the
 * main thread.
 */
package com.almefen.qcfw;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.almefen.util.HttpQuery;
import com.mobclick.android.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * 评价商家
 */
public class Near3Activity extends Activity {

	TextView name;
	EditText content;
	ImageButton backButton, submitButton;
	Data data;
	ProgressDialog pd;

	/**
	 * Message codes: 1 shows the progress dialog; 2 reports success, returns result code 1 to the
	 * caller and closes; 3 reports failure and keeps the screen open for another try. Code 1 is
	 * queued before the worker starts, so the dialog exists before 2 or 3 arrives.
	 */
	Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Toast toast;
			switch (msg.what) {
			case 1:
				pd = new ProgressDialog(Near3Activity.this);
				pd.setMessage("数据提交中...");
				pd.show();
				break;
			case 2:
				toast = Toast.makeText(Near3Activity.this, "提交完成！", Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}
				Near3Activity.this.setResult(1);
				Near3Activity.this.finish();
				break;
			case 3:
				toast = Toast.makeText(Near3Activity.this, "提交失败！", Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.near3);

		Intent intent = getIntent();
		data = (Data) intent.getExtras().getSerializable("data");

		name = (TextView) findViewById(R.id.textView1);
		name.setText(data.getName());
		content = (EditText) findViewById(R.id.editText1);

		// 返回
		backButton = (ImageButton) findViewById(R.id.imageButton1);
		backButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Near3Activity.this.finish();
			}
		});

		// 提交评价
		submitButton = (ImageButton) findViewById(R.id.imageButton2);
		submitButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Blank or whitespace-only text is rejected before any request is made.
				if ("".equals(content.getText().toString().trim())) {
					Toast toast = Toast.makeText(Near3Activity.this, "请输入评价内容！", Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				} else {
					Message msg = new Message();
					msg.what = 1;
					myHandler.sendMessage(msg);
					new Thread() {
						public void run() {
							Map<String, String> map = new HashMap<String, String>();
							map.put("shopId", data.getId());
							map.put("user", MyService.dbservice.getConfigItem("username"));
							map.put("content", content.getText().toString().trim());
							String res = HttpQuery.httpPostQuest(Util.url, "pingjia", map);
							Message msg = new Message();
							// Only a body of exactly "1" counts as success. A null from HttpQuery,
							// returned on a network error or a non-200 status, leads to code 3.
							if ("1".equals(res)) {
								msg.what = 2;
							} else {
								msg.what = 3;
							}
							myHandler.sendMessage(msg);
						}
					}.start();
				}
			}
		});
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
