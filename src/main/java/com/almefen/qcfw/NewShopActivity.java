/*
 * Form for proposing a new shop: name, address, phone, a region from a spinner, and an optional
 * position picked in DingWeiActivity. The position is kept as "lat,lon" text in the dingwei field
 * and split back into two parameters at submit time. Submission runs on a worker thread that posts
 * to the "addshop" path and reports through the Handler, which returns result code 4 to the caller
 * on success.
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
import android.widget.Spinner;
import android.widget.Toast;

import com.almefen.util.HttpQuery;
import com.mobclick.android.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * 新增商户
 */
public class NewShopActivity extends Activity {

	EditText name, address, tel, dingwei;
	Spinner region;
	ImageButton backButton, submitButton;
	ProgressDialog pd;

	/**
	 * Uses the same message scheme as the review screen. Code 1 opens the progress dialog; 2 shows
	 * a success toast, sets result 4 and finishes; 3 shows a failure toast and leaves the form
	 * filled in.
	 */
	Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Toast toast;
			switch (msg.what) {
			case 1:
				pd = new ProgressDialog(NewShopActivity.this);
				pd.setMessage("数据提交中...");
				pd.show();
				break;
			case 2:
				toast = Toast.makeText(NewShopActivity.this, "提交完成！", Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}
				NewShopActivity.this.setResult(4);
				NewShopActivity.this.finish();
				break;
			case 3:
				toast = Toast.makeText(NewShopActivity.this, "提交失败！", Toast.LENGTH_SHORT);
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
		setContentView(R.layout.newshop);

		name = (EditText) findViewById(R.id.editText1);
		address = (EditText) findViewById(R.id.editText3);
		tel = (EditText) findViewById(R.id.editText4);
		region = (Spinner) findViewById(R.id.spinner1);

		// 定位
		dingwei = (EditText) findViewById(R.id.editText2);
		dingwei.setOnClickListener(new View.OnClickListener() {

			// Uses request code 3, and onActivityResult accepts only a reply whose result code is
			// also 3.
			public void onClick(View v) {
				Intent intent = new Intent(NewShopActivity.this, DingWeiActivity.class);
				NewShopActivity.this.startActivityForResult(intent, 3);
			}
		});

		// 返回
		backButton = (ImageButton) findViewById(R.id.imageButton1);
		backButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				NewShopActivity.this.finish();
			}
		});

		// 提交
		submitButton = (ImageButton) findViewById(R.id.imageButton2);
		submitButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Only the name is required; the other text fields may be empty and are then sent
				// as empty strings.
				if ("".equals(name.getText().toString().trim())) {
					Toast toast = Toast.makeText(NewShopActivity.this, "请输入商户名！", Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				} else {
					Message msg = new Message();
					msg.what = 1;
					myHandler.sendMessage(msg);
					new Thread() {
						public void run() {
							Map<String, String> map = new HashMap<String, String>();
							map.put("name", name.getText().toString().trim());
							map.put("address", address.getText().toString().trim());
							map.put("tel", tel.getText().toString().trim());
							map.put("region", region.getSelectedItem().toString());
							String latlonText = dingwei.getText().toString().trim();
							// An empty position sends lat and lon as empty strings instead of
							// leaving them out. Otherwise "30.5,114.3" splits into lat "30.5" and
							// lon "114.3".
							if ("".equals(latlonText)) {
								map.put("lat", "");
								map.put("lon", "");
							} else {
								String[] latlon = latlonText.split(",");
								map.put("lat", latlon[0]);
								map.put("lon", latlon[1]);
							}
							// The user name and email come from the config values held by
							// MyService.dbservice; HttpQuery drops any value that is null from the
							// request.
							map.put("user", MyService.dbservice.getConfigItem("username"));
							map.put("email", MyService.dbservice.getConfigItem("email"));
							String res = HttpQuery.httpPostQuest(Util.url, "addshop", map);
							Message msg = new Message();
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

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 3 && resultCode == 3) {
			Bundle bundle = data.getExtras();
			// Writes the "lat,lon" form that the submit thread later splits on the comma.
			dingwei.setText(bundle.getString("lat") + "," + bundle.getString("lon"));
		}
	}
}
