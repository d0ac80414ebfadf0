/*
 * Logs a user in from a name-or-email field and a password field. The submit button sends both to
 * UserService on a worker thread while a full-screen progress popup covers the screen. When the
 * response code is "1", the name, a hashed password, the uid and the email are stored through
 * DBService. The outcome goes back to UiHandler, which shows a toast and closes the popup. After a
 * successful login, forwardData reads the launching intent's "type" extra and opens
 * SendPostsActivity or simply finishes. When SendPostsActivity is opened for a result,
 * onActivityResult passes a success code on to this activity's own caller.
 */
package com.almefen.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.almefen.dto.UserLoginDto;
import com.almefen.qcfw.R;
import com.almefen.service.DBService;
import com.almefen.service.UserService;
import com.almefen.util.StringUtil;
import com.mobclick.android.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

public class LoginActivity extends Activity {
	/**
	 * This hides Activity.RESULT_OK, which is -1, inside this class, so both setResult and the
	 * check in onActivityResult use 2, and callers must compare against 2.
	 */
	public static final int RESULT_OK = 2;

	private TextView txtViewGoToRegister;

	private EditText editTextNameOrEmail;
	private EditText editTextPwd;

	private Button btnSubmit;
	private View titleView;
	private ImageView titleIcon;
	private TextView tvItemTitle;

	// 通过dbservice(DBService)来操作用户登录状态
	private DBService dbservice = null;
	// 登录过程中提示进度条
	private View popupWindowView = null;
	// 进度条窗口
	private PopupWindow popWindow = null;

	/**
	 * A what of 1 means success and a what of 2 means failure, with the text to show in msg.obj;
	 * the popup is dismissed after every message, including unrecognised ones.
	 */
	private class UiHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				Toast.makeText(
						LoginActivity.this,
						editTextNameOrEmail.getText().toString()
								+ "登陆成功,欢迎回来",
						Toast.LENGTH_SHORT).show();
			} else if (msg.what == 2) {
				// String concatenation turns msg.obj into text, so a null description would appear
				// as the word null.
				Toast.makeText(LoginActivity.this, "" + msg.obj,
						Toast.LENGTH_SHORT).show();
			} else {
				super.handleMessage(msg);
			}
			// 登录结束,取消进度条窗口
			popWindow.dismiss();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView, so this call has to stay first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);

		// The popup must exist before any click can show it or UiHandler can dismiss it.
		initPopupWindow();

		dbservice = new DBService(this);
		editTextNameOrEmail = (EditText) findViewById(R.id.editText_nameOrEmail);
		editTextPwd = (EditText) findViewById(R.id.editText_pwd);

		// 设置下划线
		txtViewGoToRegister = (TextView) findViewById(R.id.textView_goToRegister);
		txtViewGoToRegister.setText(Html
				.fromHtml("<u>还没有账号?立即注册</u>"));
		txtViewGoToRegister.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LoginActivity.this,
						RegisterActivity.class);
				startActivity(intent);
				finish();
			}
		});

		// Returning false leaves the event unconsumed, so the click listener above still fires;
		// the text is blue only while pressed and turns red on every later event.
		txtViewGoToRegister.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// 按下时变蓝,否则变红
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					txtViewGoToRegister.setTextColor(Color.BLUE);
				} else {
					txtViewGoToRegister.setTextColor(Color.RED);
				}
				return false;
			}
		});

		titleView = findViewById(R.id.include_title);
		btnSubmit = (Button) titleView.findViewById(R.id.submit);
		titleIcon = (ImageView) titleView.findViewById(R.id.imageView_icon);
		titleIcon.setVisibility(View.GONE);
		tvItemTitle = (TextView) titleView.findViewById(R.id.tvItemTitle);
		tvItemTitle.setText("登陆");
		btnSubmit.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.btn_finish_bk));
		btnSubmit.setVisibility(View.VISIBLE);
		btnSubmit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The map is filled on the UI thread from the current field text before the worker
				// starts.
				final Map dataMap = new HashMap();
				dataMap.put("username", editTextNameOrEmail.getText()
						.toString());
				dataMap.put("password", editTextPwd.getText()
						.toString());

				// The popup is anchored to a freshly inflated view that is never attached; only
				// UiHandler dismisses it.
				popWindow.showAsDropDown(getLayoutInflater().inflate(
						R.layout.titlelist, null));
				Thread thread = new Thread(new Runnable() {
					// These field initialisers run when the Runnable is constructed inside onClick
					// on the UI thread, so UiHandler binds to the main looper and handleMessage
					// runs there; each click gets its own Message.
					private UiHandler uiHandler = new UiHandler();
					private Message msg = new Message();
					@Override
					public void run() {
						UserLoginDto login = UserService.getInstance()
								.userLogin(dataMap);
						if(login != null && login.getCode().equals("1")){
							// 如果登录成功，则保存用户名，密码的散列至数据库中
							dbservice.addConfigItem("username",
									editTextNameOrEmail.getText().toString());
							// Only the output of StringUtil.hashPassword is stored, never the
							// typed password.
							dbservice.addConfigItem("password",
									StringUtil.hashPassword(editTextPwd.getText().toString()));
							dbservice.addConfigItem("uid",
									login.getUid());
							dbservice.addConfigItem("email",login.getEmail());
							msg.what = 1;
							uiHandler.sendMessage(msg);
							// This runs on the worker thread, after the success message has been
							// queued.
							forwardData();
						}else{
							// A null result is reported with a fixed network-failure text; any
							// other failure shows the server's description.
							msg.what = 2;
							if(login == null){
								msg.obj = "联网失败！";
							}else{
								msg.obj = login.getDescription();
							}
							uiHandler.sendMessage(msg);
						}
					}
				});
				thread.start();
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
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * This public method takes a single View, which is the signature the android:onClick attribute
	 * needs.
	 */
	public void onclickBack(View target) {
		super.onBackPressed();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 0 is the one forwardData uses for the reply editor; only a result of 2 from
		// it is passed on. The activity finishes whatever the result.
		if (0 == requestCode && RESULT_OK == resultCode) {
			this.setResult(RESULT_OK);
		}
		finish();
	}
	
	/**
	 * The progress background is drawn at alpha 200 of 255, and the popup fills its parent in both
	 * directions.
	 */
	private void initPopupWindow() {
		// 新建窗口
		popupWindowView = getLayoutInflater().inflate(R.layout.progress, null);
		// 设置背景透明度
		popupWindowView.findViewById(R.id.progressBar).getBackground()
				.setAlpha(200);
		popWindow = new PopupWindow(popupWindowView, LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT);
	}
	
	/**
	 * If no username is stored, or it is empty, nothing happens and the login screen stays open.
	 */
	public void forwardData(){
		if (dbservice.getConfigItem("username") == null
				|| dbservice.getConfigItem("username").equals("")) {
		}
		else
		{
			// "newSubject" forwards the forum id fid and closes the login screen without waiting
			// for a result.
			if (getIntent().getStringExtra("type").equals("newSubject")) {
					Intent intent = new Intent(this, SendPostsActivity.class);
					intent.putExtra("fid", getIntent().getStringExtra("fid"));
					intent.putExtra("type", getIntent().getStringExtra("type"));
					startActivity(intent);
					finish();
				} else if (getIntent().getStringExtra("type").equals("post")) {
					Intent intent = new Intent(this, SendPostsActivity.class);
					intent.putExtra("id", getIntent().getStringExtra("id"));
					intent.putExtra("type", getIntent().getStringExtra("type"));
					startActivityForResult(intent, 0);
				} else {
					// Any other type just closes the login screen and returns to the caller.
					finish();
				}
		}
	}
	
	
}
