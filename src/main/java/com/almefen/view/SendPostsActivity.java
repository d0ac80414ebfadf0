/*
 * Lets the user write either a new thread (title plus body) or a reply to a thread, optionally
 * with one picture taken by the camera or picked from the gallery, and queues the post as a Task
 * for MainService. onCreate reads the "type" extra to choose the mode and keeps a picture folder
 * on external storage in filePath. onClick and onActivityResult add a timestamped file name to
 * filePath, and the submit path reads it to decide whether a picture is attached. Submitting shows
 * a full-screen progress popup and queues the Task from a worker thread; when refresh is called
 * with ADD_DATA and true, it dismisses the popup, deletes the picture file and finishes.
 */
package com.almefen.view;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.almefen.qcfw.R;
import com.almefen.service.DBService;
import com.almefen.service.MainService;
import com.almefen.service.Task;
import com.mobclick.android.MobclickAgent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class SendPostsActivity extends Activity implements View.OnClickListener,
		IBaseActivity {
	// 发帖结果回调的操作类型
	public static final int ADD_DATA = 2;
	// 回复内容相关的数值
	private EditText editTextPostsTitle;
	private EditText editTextContent;
	private View viewTitle;
	private ImageView imageViewTitleIcon;
	private TextView textViewTitle;
	private LinearLayout linearLayoutPostsTitle;
	private Button btnSubmit;
	private Button btnBack;
	/**
	 * 判断是跳转到创建新的主题内容还是评论帖子
	 */
	private String displayModel;
	/**
	 * 判断新建主题页面
	 */
	public static final String NEW_SUBJECT = "newSubject";
	/**
	 * 判断回复帖子页面
	 */
	public static final String POST = "post";
	/**
	 * 设置radioButton
	 */
	private RadioButton radioButtonCamera;
	private RadioButton radioButtonPic;
	/**
	 * 照相后图片的文件路径
	 */
	private String filePath = "";
	/**
	 * 显示所选图片
	 */
	private ImageView imageViewFaceIcon;
	/**
	 * 照相界面
	 */
	private static final int PHOTOHRAPH = 1;
	/**
	 * 本地图片
	 */
	private static final int LOCAL_IMAGE = 2;

	private View popupWindowView = null;
	private PopupWindow popWindow = null;
	/**
	 * Hides Activity.RESULT_OK inside this class, so setResult(RESULT_OK) in refresh reports 2,
	 * not the platform's -1, while back navigation reports 5.
	 */
	public final static int RESULT_OK = 2;

	private String actionUrl = "http://192.168.1.102/dzx/mapi.php?c=test&m=index";
	private DBService dbservice = null;

	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature has to run before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.send_posts);
		dbservice = new DBService(this);

		Intent intent = getIntent();
		// The "type" extra must be present, because displayModel.equals is called on it below and
		// in onClick and refresh. A value other than the two constants leaves the title bar text
		// and the title row as the layout defines them.
		displayModel = intent.getStringExtra("type");
		MainService.addActivity(this);
		this.initPopupWindow();
		// 回复内容框：
		editTextContent = (EditText) this.findViewById(R.id.ecitView_postContent);
		editTextPostsTitle = (EditText) this.findViewById(R.id.editText_postTitle);
		viewTitle = this.findViewById(R.id.title);
		radioButtonCamera = (RadioButton) this.findViewById(R.id.radioButton_cameraIcon);
		radioButtonPic = (RadioButton) this.findViewById(R.id.radioButton_picIcon);
		imageViewFaceIcon = (ImageView) this.findViewById(R.id.display_faceIcon);
		// 标题栏：
		btnSubmit = (Button) viewTitle.findViewById(R.id.submit);
		btnBack = (Button) viewTitle.findViewById(R.id.back);
		textViewTitle = (TextView) viewTitle.findViewById(R.id.tvItemTitle);
		imageViewTitleIcon = (ImageView) viewTitle.findViewById(R.id.imageView_icon);

		linearLayoutPostsTitle = (LinearLayout) this.findViewById(R.id.linear_sendTitle);

		radioButtonCamera.setOnClickListener(this);
		radioButtonPic.setOnClickListener(this);
		btnBack.setVisibility(View.VISIBLE);
		btnSubmit.setVisibility(View.VISIBLE);
		btnSubmit.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.btn_submit_bk));
		btnSubmit.setOnClickListener(this);
		imageViewTitleIcon.setVisibility(View.GONE);

		if (displayModel.equals(NEW_SUBJECT)) {
			textViewTitle.setText("发表新帖");
			linearLayoutPostsTitle.setVisibility(View.VISIBLE);

		} else if (displayModel.equals(POST)) {
			textViewTitle.setText("回复帖子");
			linearLayoutPostsTitle.setVisibility(View.GONE);
		}

		// 检测内存卡是否存在
		if (this.isExternalStorageWriteable()) {
			// The trailing slash matters: onClick trims filePath back to just after its last "/"
			// to recover this folder.
			filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/zaitianjin/";
			File file = new File(filePath);
			if (!file.exists()) {
				file.mkdirs();
			}
		} else {
			// Without mounted storage both picture buttons are disabled and filePath stays "", so
			// no picture is ever attached.
			Toast.makeText(this, "内存卡已被移除，拍照和上传图片等功能暂不可用", Toast.LENGTH_LONG).show();
			radioButtonCamera.setEnabled(false);
			radioButtonPic.setEnabled(false);

		}
		// This runs after the storage setup so that a file path chosen before the activity was
		// recreated (for example while the camera app was in front) replaces the bare folder.
		if (savedInstanceState != null) {
			filePath = savedInstanceState.getString("filePath");
		}

	}

	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("filePath", filePath);
	}

	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Bitmap bitmap;
		// The camera wrote straight to filePath through EXTRA_OUTPUT, so whether that file exists,
		// not resultCode, decides whether a picture arrived.
		if (requestCode == PHOTOHRAPH) {
			File mFile = new File(filePath);
			// 如果存在图片文件
			if (mFile.exists()) {
				bitmap = zoomBitmap(filePath, 250, 250);
				if (bitmap != null) {
					// 假设照相旋转90度
					Matrix matrix = new Matrix();
					matrix.setRotate(90f);
					// Rotating by 90 degrees swaps the sides, e.g. a 250x188 bitmap becomes
					// 188x250, and the rotated copy then overwrites the camera file.
					bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
					saveMyBitmap(filePath, bitmap);
					imageViewFaceIcon.setVisibility(View.VISIBLE);
					imageViewFaceIcon.setImageBitmap(bitmap);
				}
			}

		} else if (requestCode == LOCAL_IMAGE) {
			if (data != null) {

				String imageFilePath = "";
				Uri photoUri = data.getData();

				ContentResolver resolver = SendPostsActivity.this
						.getContentResolver();
				Cursor cursor = resolver.query(photoUri, null, null, null, null);

				// If the cursor has several rows, the DATA column of the last row wins.
				while (cursor.moveToNext()) {
					imageFilePath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
				}
				cursor.close();

				// 重新设置文件存放路径
				filePath = filePath + System.currentTimeMillis() + "TempImageIcon.jpg";
				bitmap = zoomBitmap(imageFilePath, 250, 250);
				if (bitmap != null) {
					saveMyBitmap(filePath, bitmap);
					imageViewFaceIcon.setVisibility(View.VISIBLE);
					imageViewFaceIcon.setImageBitmap(bitmap);
				}
			}

		}

	}

	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.radioButton_cameraIcon:
				// 开启相机
				filePath = filePath.substring(0, filePath.lastIndexOf("/") + 1);
				filePath = filePath + System.currentTimeMillis() + "TempImageIcon.jpg";
				getPicFromCamera(filePath);
				break;
			case R.id.radioButton_picIcon:
				// 去掉之前追加的文件名，只保留目录
				filePath = filePath.substring(0, filePath.lastIndexOf("/") + 1);
				// 打开本地图片库
				Intent intent = new Intent();
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);
				startActivityForResult(intent, LOCAL_IMAGE);
				break;
			case R.id.submit:
				// Prefixing "" turns the Editable into a String, so equals("") can test for an
				// empty field.
				String title = "" + editTextPostsTitle.getText();
				String content = "" + editTextContent.getText();

				if (displayModel.equals(NEW_SUBJECT)) {
					if (title.equals("")) {
						Toast.makeText(this, "标题不能为空", Toast.LENGTH_SHORT).show();
					} else {
						// The picture view's visibility stands in for "a picture is attached",
						// because onActivityResult makes it VISIBLE only after a bitmap has
						// loaded.
						if (content.equals("") && imageViewFaceIcon.getVisibility() == View.GONE) {
							Toast.makeText(this, "回复内容不能完全为空", Toast.LENGTH_SHORT).show();
						} else {
							// The popup fills the screen and blocks further input until refresh
							// dismisses it, on success or on failure.
							popWindow.showAsDropDown(getLayoutInflater().inflate(R.layout.forumlist, null));
							sendNewSubject(content, title);
						}

					}

				} else if (displayModel.equals(POST)) {
					if (imageViewFaceIcon.getVisibility() != View.GONE
							|| !content.equals("")) {
						popWindow.showAsDropDown(getLayoutInflater().inflate(R.layout.forumlist, null));
						reSubject(content);
					} else {
						Toast.makeText(this, "回复内容不能完全为空", Toast.LENGTH_SHORT)
								.show();
					}
				}
			default:
				break;
		}
	}

	/**
	 * 回复帖子的过程
	 * 
	 * @param content
	 */
	private void reSubject(final String content) {
		// The map is built on a worker thread, so the dbservice reads happen off the UI thread.
		Thread thread = new Thread(new Runnable() {
			public void run() {
				// 需要向服务器发送的内容
				Map<String, String> map = new HashMap<String, String>();
				map.put("uid", dbservice.getConfigItem("uid"));
				map.put("username", dbservice.getConfigItem("username"));
				map.put("tid", getIntent().getStringExtra("id"));
				map.put("message", content.toString());
				// Only a real file counts. If filePath is still the bare folder or "", srcPath is
				// null and the reply goes without a picture.
				if (new File(filePath).isFile()) {
					map.put("srcPath", filePath);
				} else {
					map.put("srcPath", null);
				}
				// The numeric task type is the only difference from the new-thread task in
				// sendNewSubject, which uses 15.
				Task task = new Task(16, map);
				MainService.newTask(task);
			}
		});
		thread.start();
	}

	/**
	 * 发表新帖
	 * 
	 * @param editContent
	 * @param editTitle
	 */
	private void sendNewSubject(final String editContent, final String editTitle) {
		Thread thread = new Thread() {
			public void run() {
				Map<String, String> map = new HashMap<String, String>();
				map.put("uid", dbservice.getConfigItem("uid"));
				map.put("username", dbservice.getConfigItem("username"));
				map.put("fid", getIntent().getStringExtra("fid"));
				map.put("subject", editTitle.toString());
				map.put("message", editContent.toString());

				// Same attachment rule as in reSubject: srcPath is set only when filePath names an
				// existing regular file.
				if (new File(filePath).isFile()) {
					map.put("srcPath", filePath);
				} else {
					map.put("srcPath", null);
				}
				Task task = new Task(15, map);
				MainService.newTask(task);
			}
		};
		thread.start();
	}

	/**
	 * 验证内容是否有效
	 */
	private boolean checkContent(String contentStr) {
		// Rejects text that is empty after trimming or shorter than 4 bytes in the default
		// charset. Under UTF-8, "ab" or one Chinese character (3 bytes) fails, while two Chinese
		// characters (6 bytes) pass.
		boolean flag = true;

		if (contentStr.trim().equals("")) {
			flag = false;
			Toast.makeText(SendPostsActivity.this, "请填写内容", Toast.LENGTH_LONG)
					.show();
		} else if (contentStr.trim().getBytes().length < 4) {
			flag = false;
			Toast.makeText(SendPostsActivity.this, "标题内容小于4个字符", Toast.LENGTH_LONG)
					.show();
		}

		return flag;
	}

	/**
	 * 验证标题是否可用
	 * 
	 * @param titleStr
	 * @return
	 */
	private boolean checkTitle(String titleStr) {
		boolean flag = true;
		// Emptiness is tested without trimming, so "   " passes this test but trims to 0 bytes and
		// fails the length test below.
		if (titleStr.equals("")) {
			flag = false;
			Toast.makeText(SendPostsActivity.this, "请填写主题", Toast.LENGTH_LONG)
					.show();
		} else if (titleStr.trim().getBytes().length < 4) {
			Toast.makeText(SendPostsActivity.this, "标题内容小于3个字符", Toast.LENGTH_LONG)
					.show();
			flag = false;
		}
		return flag;
	}

	/**
	 * 设置popwindow
	 */
	private void initPopupWindow() {
		this.popupWindowView = this.getLayoutInflater().inflate(R.layout.progress, null);
		// An alpha of 200 out of 255 leaves the progress bar's background slightly see-through.
		this.popupWindowView.findViewById(R.id.progressBar).getBackground()
				.setAlpha(200);
		popWindow = new PopupWindow(this.popupWindowView,
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
	}

	public void onReloaddata(View targetView) {
	}

	public void onclickBack(View target) {

		// Result code 5 tells the caller the screen was left without posting.
		this.setResult(5);
		super.onBackPressed();

	}

	/**
	 * 对监听事件进行处理
	 * */
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The code is set before super.onKeyUp, so it is in place before any default back
			// handling finishes the activity.
			this.setResult(5);
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public void refresh(Object... param) {
		// param[0] must be an Integer operation type and param[1] a Boolean for ADD_DATA; other
		// operation types are ignored.
		int operType = (Integer) param[0];
		Object obj = param[1];

		switch (operType) {
			case SendPostsActivity.ADD_DATA:
				boolean state = (Boolean) obj;
				if (state) {
					// delete removes the temporary picture. If filePath is still the folder,
					// File.delete removes it only when it is empty.
					File file = new File(filePath);
					if (displayModel.equals(NEW_SUBJECT)) {
						Toast.makeText(SendPostsActivity.this, "主题发布成功", Toast.LENGTH_SHORT).show();
						popWindow.dismiss();
						file.delete();
						finish();
					} else if (displayModel.equals(POST)) {
						Toast.makeText(SendPostsActivity.this, "回复成功", Toast.LENGTH_SHORT).show();
						popWindow.dismiss();
						SendPostsActivity.this.setResult(RESULT_OK);
						file.delete();
						finish();
					}
				} else {
					// On failure the activity stays open with the text kept, so the user can
					// submit again.
					Toast.makeText(getApplicationContext(), "系统忙请稍后再试", Toast.LENGTH_SHORT).show();
					popWindow.dismiss();
				}
				break;
		}
	}

	@Override
	public void init() {
	}

	/**
	 * 检验内存卡是否存在
	 * 
	 * @return
	 */
	private boolean isExternalStorageWriteable() {
		boolean mExternalStorageWriteable;
		String state = Environment.getExternalStorageState();

		// Only MEDIA_MOUNTED counts; a read-only mount or a missing card makes the picture
		// features unavailable.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// We can read and write the media
			mExternalStorageWriteable = true;
		} else {
			// Something else is wrong. It may be one of many other states, but
			// all we need
			// to know is we can neither read nor write
			mExternalStorageWriteable = false;
		}
		return mExternalStorageWriteable;
	}

	/**
	 * 开启相机
	 * 
	 * @param file
	 */
	public void getPicFromCamera(String file) {

		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// EXTRA_OUTPUT makes the camera save its image to this file instead of returning it in the
		// result Intent, which is why onActivityResult reads the file.
		intent.putExtra(MediaStore.EXTRA_OUTPUT,
				Uri.fromFile(new File(file)));
		startActivityForResult(intent, PHOTOHRAPH);
	}

	/**
	 * 保存文件
	 * 
	 * @param filePath
	 * @param bitmap
	 */
	private void saveMyBitmap(String filePath, Bitmap bitmap) {

		File f = new File(filePath);
		try {
			// The result is ignored; FileOutputStream creates or truncates the file anyway.
			f.createNewFile();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		FileOutputStream fOut = null;
		try {
			fOut = new FileOutputStream(f);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return;
		}
		// PNG is lossless, so the quality value 100 has no effect on the output.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
		try {
			fOut.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			fOut.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * 图片按比例大小压缩方法
	 * 
	 * @param path
	 *            （根据路径获取图片并压缩）
	 * @return
	 */
	private Bitmap zoomBitmap(String path, int displayWidth, int disPlayHeight) {
		try {
			BitmapFactory.Options op = new BitmapFactory.Options();
			// 设置为true，不把图片读入内存，只返回该图片宽高等信息。
			op.inJustDecodeBounds = true;
			// With inJustDecodeBounds set, only outWidth and outHeight are filled in and no pixels
			// are loaded.
			BitmapFactory.decodeFile(path, op);
			int wRatio = (int) Math.ceil(op.outWidth / (double) displayWidth);
			int hRatio = (int) Math.ceil(op.outHeight / (double) disPlayHeight);
			// Sampling happens only when both sides are too large. For a 1000x600 image against
			// 250x250, wRatio is 4 and hRatio is 3, so inSampleSize is 4 and the image decodes at
			// about 250x150. A 1000x200 image gives hRatio 1 and decodes at full size.
			if (wRatio > 1 && hRatio > 1) {
				if (wRatio > hRatio) {
					op.inSampleSize = wRatio;
				} else {
					op.inSampleSize = hRatio;
				}
			}
			op.inJustDecodeBounds = false;
			return BitmapFactory.decodeFile(path, op);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
