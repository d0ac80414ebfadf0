/*
 * Shows the app's version name and keeps the local shop database in step with a server. Pressing
 * the update button shows a progress dialog, then a background thread compares the server's data
 * version with the one saved in preferences. If the server's is newer, it fetches the changed shop
 * records, rewrites each one in MyService.db and reloads MyService's in-memory list. Only then
 * does it save the new version. Every outcome goes back through myHandler as a message code, so
 * the dialog and toasts are handled on the UI thread. The other buttons open the main screen or
 * hand a download address to the system viewer.
 */
package com.almefen.qcfw;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.almefen.util.HttpQuery;
import com.mobclick.android.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

/**
 * about画面的activity
 */
public class AboutActivity extends Activity {
	
	/**
	 * Created by handler code 1 and dismissed by codes 2 to 4; it is null until the update button
	 * is first pressed.
	 */
	ProgressDialog pd;
	
	Button updateButton;
	
	ImageButton backButton,azButton,az_qc4s_Button,az_jyz_Button;
	
	SharedPreferences sp;
	
	// 版本号
	int version=1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.about);
		
		TextView tv=(TextView)findViewById(R.id.textView3);
		String code="版本号     : "+getVerCode(this);
		tv.setText(code);
		
		sp=getSharedPreferences("qcfw", Activity.MODE_PRIVATE);
		// Data version saved after the last successful update, defaulting to 1; getUpdateList
		// sends it to the server to ask for newer records.
		version = sp.getInt("version", 1);
		
			updateButton = (Button) findViewById(R.id.button1);
			updateButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// Code 1 opens the progress dialog before any network work starts; the worker
					// thread always ends by posting 2, 3 or 4, each of which closes it.
					Message msg=new Message();
					msg.what=1;
					myHandler.sendMessage(msg);
					
					new Thread(){
						@Override
						public void run() {
							// 获取服务器上数据库版本号
							String version_DB=getDBVersion();
							
							// No answer from the server counts as failure (code 3), and the stored
							// version stays as it was.
							if(version_DB==null){
								Message msg=new Message();
								msg.what=3;
								myHandler.sendMessage(msg);
							}else{
								
								// A server version no greater than the local one means the data is
								// current, for example server "5" against local 5 gives code 4.
								if(Integer.parseInt(version_DB)<=version){
									Message msg=new Message();
									msg.what=4;
									myHandler.sendMessage(msg);
								}else{
									
									// For example, with server 6 and local 5, this asks for the
									// records changed since version 5.
									ArrayList<Map<String,String>> list=getUpdateList();
									if(list!=null&&list.size()>0){
										// 更新本地数据库
										Map<String,String> map=new HashMap<String,String>();
										for(int i=0;i<list.size();i++){
											map=list.get(i);
											
											// Rows matching this shop id are removed first, so a
											// changed shop is replaced rather than added twice; a
											// new shop has nothing to remove.
											deleteData(MyService.db,map.get("shopId"));
											
											insertData(MyService.db,map.get("shopId"),map.get("name"),map.get("address"),
													map.get("tel"),map.get("region"),map.get("img"),map.get("lat"),map.get("lon"));
										}
										// 更新内存中list
										MyService.initList();
									}
									// An empty or unparseable list reports failure without saving
									// the version, so the next press asks again from the same
									// version.
									if(list==null||list.size()==0){
										Message msg=new Message();
										msg.what=3;
										myHandler.sendMessage(msg);
									}else{
										// 存储下成功更新的版本号
										SharedPreferences.Editor editor=sp.edit();
										// Saved only after the rows are written; the field is
										// updated as well, so later requests in this activity
										// start from the new version.
										editor.putInt("version", Integer.parseInt(version_DB));
										editor.commit();
										version=Integer.parseInt(version_DB);
										
										Message msg=new Message();
										msg.what=2;
										myHandler.sendMessage(msg);
									}
								}
							}
						}
					}.start();
					
				}
			});
			
			backButton=(ImageButton)findViewById(R.id.imageButton1);
			backButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					// Opens MainActivity as a new screen rather than finishing this one.
					Intent intent=new Intent(AboutActivity.this,MainActivity.class);
					startActivity(intent);
				}
			});
			
			azButton=(ImageButton)findViewById(R.id.imageButton2);
			azButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// ACTION_VIEW on a web address leaves the download to whichever app handles
					// the link.
					Intent intent=new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.downloads.example/app_market.apk"));
					startActivity(intent);
				}
			});
			
			az_qc4s_Button=(ImageButton)findViewById(R.id.imageButton3);
			az_qc4s_Button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent=new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.downloads.example/4s_app_market.apk"));
					startActivity(intent);
				}
			});
			
			az_jyz_Button=(ImageButton)findViewById(R.id.imageButton4);
			az_jyz_Button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent=new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.downloads.example/jiayouzhan_app_market.apk"));
					startActivity(intent);
				}
			});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Analytics session tracking, paired with the call in onPause.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * Created on the main thread, so handleMessage runs on the UI thread even though the worker
	 * thread posts to it: 1 shows the dialog, 2 means done, 3 failed, 4 already current.
	 */
	Handler myHandler=new Handler(){
		Toast toast;
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
			case 1:
				// A new dialog is made on each press, and the next closing message dismisses the
				// latest one.
				pd=new ProgressDialog(AboutActivity.this);
				pd.setMessage("本地数据库更新中...");
				pd.show();
				break;
			case 2:
				if(pd!=null){
					if(pd.isShowing()){
						pd.dismiss();
					}
				}
				toast=Toast.makeText(AboutActivity.this, "更新完成！", Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				break;
			case 3:
				if(pd!=null){
					if(pd.isShowing()){
						pd.dismiss();
					}
				}
				toast=Toast.makeText(AboutActivity.this, "更新失败！", Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				break;
			case 4:
				if(pd!=null){
					if(pd.isShowing()){
						pd.dismiss();
					}
				}
				toast=Toast.makeText(AboutActivity.this, "已经是最新数据！", Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				break;
			}
		}
	};
	
	/**获取服务器上数据库版本号*/
	public String getDBVersion(){
		Map<String,String> map=new HashMap<String,String>();
		// The response body itself is taken as the version number string; the caller treats null
		// as failure.
		String info=HttpQuery.httpGetQuery(Util.url, "version", map);
		return info;
	}
	
	/**从服务器获取更新数据列表*/
	public ArrayList<Map<String,String>> getUpdateList(){
		ArrayList<Map<String,String>> list=new ArrayList<Map<String,String>>();
		
		Map<String,String> map=new HashMap<String,String>();
		// Sends the local version so the server can return only the records newer than it.
		map.put("version", String.valueOf(version));
		String info=HttpQuery.httpGetQuery(Util.url, "update", map);
		if(info!=null){
			try{
				// Expects an array of objects, each holding eight string fields; getString throws
				// when a field is absent.
				JSONArray jArray=new JSONArray(info);
				if(jArray!=null){
					for(int i=0;i<jArray.length();i++){
						String shopId=jArray.getJSONObject(i).getString("shopId");
						String name=jArray.getJSONObject(i).getString("name");
						String address=jArray.getJSONObject(i).getString("address");
						String tel=jArray.getJSONObject(i).getString("tel");
						String region=jArray.getJSONObject(i).getString("region");
						String img=jArray.getJSONObject(i).getString("img");
						String lat=jArray.getJSONObject(i).getString("lat");
						String lon=jArray.getJSONObject(i).getString("lon");
						
						Map<String,String> map2=new HashMap<String,String>();
						map2.put("shopId", shopId);
						map2.put("name", name);
						map2.put("address", address);
						map2.put("tel", tel);
						map2.put("region", region);
						map2.put("img", img);
						map2.put("lat", lat);
						map2.put("lon", lon);
						list.add(map2);
					}
				}
			}catch(Exception e){
				e.printStackTrace();
				// Any parse error throws away the partly built list, so the caller gets an empty
				// list and reports failure instead of applying half an update.
				list.clear();
			}
			System.out.println("update  list=="+list.size());
		}
		return list;
	}
	
	private void insertData(SQLiteDatabase db,String id,String name,String add,String tel,
			String region,String img,String lat,String lon){ 
		// The null first value lets SQLite assign the row key; the eight values follow in the
		// table's column order.
		db.execSQL("insert into qcfwTab values(null,?,?,?,?,?,?,?,?)",
				new String[]{id,name,add,tel,region,img,lat,lon});
	}
	
	private void deleteData(SQLiteDatabase db,String shopId){
		db.execSQL("delete from qcfwTab where id = ?", new String[]{shopId});
	}
	
	public static String getVerCode(Context context) {
		String verName="";
		try{
		// Gives versionName, or an empty string when the package is not found.
		verName = context.getPackageManager()
				.getPackageInfo("com.almefen.qcfw", 0).versionName;
		}catch(PackageManager.NameNotFoundException e){
			
		}
		return verName;
	}

}
