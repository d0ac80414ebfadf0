/*
 * Registration screen: the submit button checks that both password fields match, then a background
 * thread sends name, password and email to UserService. The thread reports back through myHandler
 * with what codes 1 (show progress), 2 (success) and 3 (failure, text in obj), so dialog, toast
 * and finish calls run on the main thread. On success the account is stored through DBService,
 * with the password kept only as StringUtil's salted hash.
 */
package com.almefen.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.almefen.dto.UserResgiterDto;
import com.almefen.qcfw.R;
import com.almefen.service.DBService;
import com.almefen.service.UserService;
import com.almefen.util.StringUtil;
import com.mobclick.android.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

public class RegisterActivity extends Activity {

	private EditText editTextUserName;
	private EditText editTextEmail;
	private EditText editTextPwd;
	private EditText editTextConfirmPwd;

	private Button btnSubmit;
	private View titleView;
	private ImageView titleIcon;
	private TextView tvItemTitle;

	// 通过dbservice(DBService)来保存用户信息
	private DBService dbservice = null;
	private ProgressDialog pd;

	/**
	 * It is created without a Looper argument while the activity is constructed, so it is bound to
	 * the main looper and can be fed from the worker thread.
	 */
	private Handler myHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				pd = new ProgressDialog(RegisterActivity.this);
				pd.setMessage("数据提交中...");
				pd.show();
				break;
			case 2:
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}
				Toast.makeText(RegisterActivity.this,
						editTextUserName.getText().toString() + "注册成功",
						Toast.LENGTH_SHORT).show();
				// The screen closes only after success; failure (3) leaves it open for another
				// try.
				finish();
				break;
			case 3:
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}
				Toast.makeText(RegisterActivity.this, "" + msg.obj,
						Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// This must come before setContentView, because the platform requires window features to
		// be requested first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register);

		dbservice = new DBService(this);
		editTextUserName = (EditText) findViewById(R.id.editText_userName);
		editTextEmail = (EditText) findViewById(R.id.editText_email);
		editTextPwd = (EditText) findViewById(R.id.editText_pwd);
		editTextConfirmPwd = (EditText) findViewById(R.id.editText_confirmPwd);

		titleView = findViewById(R.id.include_title);
		btnSubmit = (Button) titleView.findViewById(R.id.submit);
		titleIcon = (ImageView) titleView.findViewById(R.id.imageView_icon);
		titleIcon.setVisibility(View.GONE);
		tvItemTitle = (TextView) titleView.findViewById(R.id.tvItemTitle);
		tvItemTitle.setText("注册");
		btnSubmit.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.btn_finish_bk));
		btnSubmit.setVisibility(View.VISIBLE);
		btnSubmit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// This is the only local check; empty fields go to the server as they are.
				if (!editTextPwd.getText().toString()
						.equals(editTextConfirmPwd.getText().toString())) {
					Toast.makeText(RegisterActivity.this, "两次输入的密码不一致！",
							Toast.LENGTH_SHORT).show();
					return;
				}
				final Map dataMap = new HashMap();
				dataMap.put("username", editTextUserName.getText().toString());
				dataMap.put("password", editTextPwd.getText().toString());
				dataMap.put("email", editTextEmail.getText().toString());

				Message msg = new Message();
				msg.what = 1;
				// It is sent before the thread starts, so the progress dialog is queued ahead of
				// any result.
				myHandler.sendMessage(msg);
				new Thread() {
					@Override
					public void run() {
						UserResgiterDto dto = UserService.getInstance()
								.userRegister(dataMap);
						Message msg = new Message();
						// Only code "1" counts as success. A null dto gets a fixed network-failure
						// message, and any other code shows the server's description.
						if (dto != null && "1".equals(dto.getCode())) {
							// 注册成功，保存用户信息至数据库中
							dbservice.addConfigItem("username",
									editTextUserName.getText().toString());
							// The hash is stored, never the typed password.
							dbservice.addConfigItem("password",
									StringUtil.hashPassword(editTextPwd.getText().toString()));
							dbservice.addConfigItem("uid", dto.getUid());
							dbservice.addConfigItem("email", dto.getEmail());
							msg.what = 2;
						} else {
							msg.what = 3;
							if (dto == null) {
								msg.obj = "联网失败！";
							} else {
								msg.obj = dto.getDescription();
							}
						}
						myHandler.sendMessage(msg);
					}
				}.start();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// It is paired with the onPause call below, so each visible period is reported once.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	public void onclickBack(View target) {
		// It uses Activity's default back handling, which finishes this screen.
		super.onBackPressed();
	}
}
