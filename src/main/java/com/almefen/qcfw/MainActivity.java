/*
 * Home screen: image buttons open other activities, a panel shows the nearest merchant from
 * MyService, and myHandler drives a progress dialog and toasts. onCreate wires the buttons, shows
 * the dialog with message 1, then starts a thread that polls MyService every 2 seconds; when the
 * user's position strings change it copies the nearest-merchant map into miniDisMap and posts
 * message 2 to fill the panel, and after 10 polls with no map it posts message 4. The discussion
 * button starts MainService and loads a forum list on a worker thread, replying with message 3 or
 * 5. onDestroy stops both services and sets quiet to end polling.
 */
package com.almefen.qcfw;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.almefen.dto.CommonParam;
import com.almefen.service.ForumService;
import com.almefen.service.MainService;
import com.almefen.service.Task;
import com.almefen.view.ForumListActivity;
import com.mobclick.android.MobclickAgent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainActivity extends Activity {
	ImageButton quitButton, nearButton,collectButton,aboutButton,discountButton,searchButton,
	mapButton,dialButton;
	LinearLayout layout_near,layout_search,layout_collect,layout_about,layout_talk,
	layout_info;
	TextView text_collect,text_about;
	ProgressDialog pd;
	/**
	 * Volatile because onDestroy writes it on the UI thread while the polling thread reads it.
	 */
	volatile boolean quiet = false;
	/**
	 * Written by the polling thread and read by the map button on the UI thread; it starts true so
	 * the map is refused until a merchant map has arrived.
	 */
	boolean noLocation = true;
	/**
	 * Consecutive polls that found no merchant map; reset to 0 as soon as one appears.
	 */
	int count = 0;
	/**
	 * Snapshot handed from the polling thread to message 2, which reads its "tel", "name", "add"
	 * and "dis" entries.
	 */
	Map<String, String> miniDisMap;
	TextView telephoneNum, nameText, addText, distanceText;
	String lat_me = "";
	String lon_me = "";

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		MobclickAgent.update(this);
		layout_near=(LinearLayout)findViewById(R.id.linearLayout6);
		layout_search=(LinearLayout)findViewById(R.id.linearLayout7);
		layout_collect=(LinearLayout)findViewById(R.id.linearLayout11);
		layout_about=(LinearLayout)findViewById(R.id.linearLayout12);
		layout_talk=(LinearLayout)findViewById(R.id.linearLayout9);
		layout_info=(LinearLayout)findViewById(R.id.linearLayout10);
		text_collect=(TextView)findViewById(R.id.textView12);
		text_about=(TextView)findViewById(R.id.textView13);
		nearButton = (ImageButton) findViewById(R.id.imageButton1);
		nearButton.setOnClickListener(new OnClickListener() {

					public void onClick(View v) {
						Intent intent = new Intent(MainActivity.this,
								Near1Activity.class);
						startActivity(intent);
					}

				});
		// Swaps the row background on press and release and returns false so the click listener
		// still receives the event and opens the screen.
		nearButton.setOnTouchListener(new OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction()==MotionEvent.ACTION_DOWN){
					layout_near.setBackgroundResource(R.drawable.shape_011);
				}
				if(event.getAction()==MotionEvent.ACTION_UP){
					layout_near.setBackgroundResource(R.drawable.shape_01) ;
				}
			
				return false;
			
			}

		});
		searchButton = (ImageButton) findViewById(R.id.imageButton2);
		searchButton.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				Intent intent = new Intent(MainActivity.this,
						Search1Activity.class);
				startActivity(intent);
			}

		});
		searchButton.setOnTouchListener(new OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction()==MotionEvent.ACTION_DOWN){
					layout_search.setBackgroundResource(R.drawable.shape_011);
				}
				if(event.getAction()==MotionEvent.ACTION_UP){
					layout_search.setBackgroundResource(R.drawable.shape_01) ;
				}
				return false;
			}

		});
		collectButton=(ImageButton)findViewById(R.id.imageButton4);
		collectButton.setOnClickListener(new OnClickListener(){

			public void onClick(View v) {
				Intent intent=new Intent(MainActivity.this,CollectActivity.class);
				startActivity(intent);
				
			}
			
		});
		collectButton.setOnTouchListener(new OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction()==MotionEvent.ACTION_DOWN){
					layout_collect.setBackgroundResource(R.drawable.shape_011);
				}
				if(event.getAction()==MotionEvent.ACTION_UP){
					layout_collect.setBackgroundResource(R.drawable.shape_01) ;
				}
				return false;
			}

		});
		// Returns true, consuming the touch, so the text view never gets a click event and starts
		// the activity itself on ACTION_UP.
		text_collect.setOnTouchListener(new OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction()==MotionEvent.ACTION_DOWN){
					layout_collect.setBackgroundResource(R.drawable.shape_011);
				}
				if(event.getAction()==MotionEvent.ACTION_UP){
					layout_collect.setBackgroundResource(R.drawable.shape_01) ;
					Intent intent=new Intent(MainActivity.this,CollectActivity.class);
					startActivity(intent);
				}
				return true;
			}

		});
		aboutButton=(ImageButton)findViewById(R.id.imageButton5);
		aboutButton.setOnClickListener(new OnClickListener(){

			public void onClick(View v) {
				Intent intent=new Intent(MainActivity.this,AboutActivity.class);
				startActivity(intent);
				
			}
			
		});
		aboutButton.setOnTouchListener(new OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction()==MotionEvent.ACTION_DOWN){
					layout_about.setBackgroundResource(R.drawable.shape_011);
				}
				if(event.getAction()==MotionEvent.ACTION_UP){
					layout_about.setBackgroundResource(R.drawable.shape_01) ;
				}
				return false;
			}

		});
		text_about.setOnTouchListener(new OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction()==MotionEvent.ACTION_DOWN){
					layout_about.setBackgroundResource(R.drawable.shape_011);
				}
				if(event.getAction()==MotionEvent.ACTION_UP){
					layout_about.setBackgroundResource(R.drawable.shape_01) ;
					Intent intent=new Intent(MainActivity.this,AboutActivity.class);
					startActivity(intent);
				}
				return true;
			}

		});
		discountButton=(ImageButton)findViewById(R.id.imageButton3);
		discountButton.setOnClickListener(new OnClickListener(){

			public void onClick(View v) {
				Intent intent = new Intent(MainActivity.this,
						MainService.class);
				startService(intent);

				//显示progressbar
				Message msg=new Message();
				msg.what=1;
				myHandler.sendMessage(msg);
				new Thread(){
					@Override
					public void run() {
						String fid="36";
						Map param=new HashMap();
						param.put("fid", fid);
						// The forum list is fetched on this worker thread and returned directly by
						// getForumList, keeping the request off the UI thread.
						Task task=new Task(13,param);
						List list=ForumService.getInstance().getForumList(task);
						// A null or empty result is reported as a network problem through message
						// 5.
						if(list!=null && list.size()>0 ){
							// The list goes through a static field rather than the intent, so it
							// must be assigned before startActivity for ForumListActivity to find
							// it.
							ForumListActivity.forumList=list;
							Intent intent=new Intent(MainActivity.this,ForumListActivity.class);
							intent.putExtra("sectionid", fid);
							intent.putExtra("fid", fid);
							CommonParam.publicName="汽车服务讨论区";
							startActivity(intent);

							//取消progressbar
							Message msg=new Message();
							msg.what=3;
							myHandler.sendMessage(msg);
						}else{

							//取消progressbar
							Message msg=new Message();
							msg.what=5;
							myHandler.sendMessage(msg);
						}						
					}
				}.start();
			}
			
		});
		discountButton.setOnTouchListener(new OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction()==MotionEvent.ACTION_DOWN){
					layout_talk.setBackgroundResource(R.drawable.shape_011);
				}
				if(event.getAction()==MotionEvent.ACTION_UP){
					layout_talk.setBackgroundResource(R.drawable.shape_01) ;
				}
				return false;
			}

		});
		quitButton = (ImageButton) findViewById(R.id.imageButton8);
		quitButton.setOnClickListener(new OnClickListener() {

			public void onClick(View view) {
				AlertDialog.Builder builder=new AlertDialog.Builder(MainActivity.this);
				builder.setTitle("提示!");
				builder.setMessage("退出账号？");
				builder.setPositiveButton("确定",new DialogInterface.OnClickListener(){

					public void onClick(DialogInterface dialog, int which) {
						
						// Removing the stored username hides the quit button; onResume shows it
						// again only while a non-empty username is stored.
						MyService.dbservice.removeConfigItem("username");
						quitButton.setVisibility(View.GONE);
						
						}
					
				});
				builder.setNegativeButton("取消",null);
				builder.create().show();

			}
		});

		telephoneNum = (TextView) findViewById(R.id.textView7);
		nameText = (TextView) findViewById(R.id.textView2);
		addText = (TextView) findViewById(R.id.textView5);
		distanceText = (TextView) findViewById(R.id.textView8);
		nameText.setOnClickListener(new OnClickListener(){

			public void onClick(View v) {
				// The name stays empty until message 2 fills it, so taps before a merchant is
				// shown do nothing.
				if(!"".equals(nameText.getText().toString().trim())){
					Intent intent=new Intent(MainActivity.this,Near2Activity.class);
					// Fields are read again from MyService's current map, not from miniDisMap, so
					// they may belong to a newer merchant than the one displayed.
					Data data=new Data(MyService.getMinDisMap().get("id"),MyService.getMinDisMap().get("name"),MyService.getMinDisMap().get("add"),
							MyService.getMinDisMap().get("tel"),MyService.getMinDisMap().get("region"),MyService.getMinDisMap().get("img"),
							MyService.getMinDisMap().get("lat"),MyService.getMinDisMap().get("lon"));
					Bundle bundle=new Bundle();
					bundle.putSerializable("data", data);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			}
			
		});
		nameText.setOnTouchListener(new OnTouchListener(){

			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction()==MotionEvent.ACTION_DOWN){
					layout_info.setBackgroundResource(R.drawable.shape_011);
				}
				if(event.getAction()==MotionEvent.ACTION_UP){
					layout_info.setBackgroundResource(R.drawable.shape_01) ;
				}
				return false;
			}

			
		});
		dialButton=(ImageButton)findViewById(R.id.imageButton7);
		dialButton.setOnClickListener(new OnClickListener(){

			public void onClick(View v) {
				// ACTION_DIAL opens the dialer with the number filled in; it does not place the
				// call.
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri
						.parse("tel:" + telephoneNum.getText().toString()));
				startActivity(intent);
			}
			
		});
		mapButton=(ImageButton)findViewById(R.id.imageButton6);
		mapButton.setOnClickListener(new OnClickListener(){

			public void onClick(View v) {
				if(noLocation){
					Toast.makeText(MainActivity.this, "无地图信息！"	, Toast.LENGTH_SHORT).show();
				}else{
					Intent intent=new Intent(MainActivity.this,LocationMap.class);
					Bundle bundle=new Bundle();
					// Same "latlon" key and order, latitude first, that LocationMap reads.
					bundle.putStringArray("latlon", new String[]{MyService.getMinDisMap().get("lat"),MyService.getMinDisMap().get("lon")});
					intent.putExtras(bundle);
					startActivity(intent);
				}
			}
			
		});
		// Shows the progress dialog until the polling thread's first message 2 or 4 dismisses it.
		Message msg=new Message();
		msg.what=1;
		myHandler.sendMessage(msg);
		// Poll the service every 2 seconds for the nearest merchant
		new Thread() {
			@Override
			public void run() {
				while (!quiet) {
					// With no map, count rises each poll: at 10 noLocation is set and message 4
					// shows the toast once; after 301 count goes back to 0, so the toast repeats
					// roughly every 301 polls, about 10 minutes at 2 seconds each.
					if (MyService.getMinDisMap() == null) {
						count++;
						if(count>=10){
							noLocation=true;
							if(count>300){
								count=0;
							}
							if(count==10){
						
								Message msg=new Message();
								msg.what=4;
								myHandler.sendMessage(msg);
							}
						}
					}else{
						noLocation=false;
						count=0;
						// The panel is refreshed only when MyService's position strings differ
						// from the ones last shown.
						if(MyService.getLat().equals(lat_me)&&MyService.getLon().equals(lon_me)){
						}else{
							lat_me=MyService.getLat();
							lon_me=MyService.getLon();
							// Assigned before the message is sent so the handler reads the map
							// that matches this position.
							miniDisMap=MyService.getMinDisMap();
							//更新商家ui
							Message msg=new Message();
							msg.what=2;
							myHandler.sendMessage(msg);
						}
					}
					try {
						Thread.sleep(2000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}.start();
	}



	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		// The back key is consumed and only confirming the dialog finishes the activity; other
		// keys keep default handling.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			AlertDialog.Builder alert_builder = new AlertDialog.Builder(this);
			alert_builder.setTitle("提示!");
			alert_builder.setMessage("退出天津汽车服务商家大全？");
			alert_builder.setPositiveButton("确定",new DialogInterface.OnClickListener(){

				public void onClick(DialogInterface dialog, int which) {
					MainActivity.this.finish();
					
				}
				
			});
			alert_builder.setNegativeButton("取消", new DialogInterface.OnClickListener(){

				public void onClick(DialogInterface dialog, int which) {
					
				}
				
			});
			alert_builder.create().show();
			ret = true;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		MyService.flag = true;
		// Config item read twice; the quit button appears only for a non-null, non-empty username.
		if(MyService.dbservice.getConfigItem("username")!=null&&!MyService.dbservice.getConfigItem("username").equals("")){
			quitButton.setVisibility(View.VISIBLE);
		}

	}
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	@Override
	protected void onStop() {
		super.onStop();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();	
		Intent intent = new Intent(MainActivity.this,
		MyService.class);
		stopService(intent);
		quiet=true;
		// Dismissed here so the dialog is not left attached to a destroyed activity.
		if (pd != null && pd.isShowing()) {
			pd.dismiss();
		}
		intent=new Intent(MainActivity.this,MainService.class);
		stopService(intent);
	}

	/**
	 * Message codes: 1 shows a new progress dialog, 2 fills the merchant panel from miniDisMap, 3
	 * only dismisses the dialog, 4 shows the no-location toast and 5 the network toast; 2 to 5 all
	 * dismiss any dialog still showing.
	 */
	Handler myHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
			case 1:
				pd=new ProgressDialog(MainActivity.this);
				pd.setMessage("数据加载中...");
				pd.show();
				break;
			case 2:
				telephoneNum.setText(miniDisMap.get("tel"));
//			商家名称
			nameText.setText(miniDisMap.get("name"));
//			商家地址
			addText.setText(miniDisMap.get("add"));
//			离当前位置的距离
			distanceText.setText(miniDisMap.get("dis") + "米");
			// The "dis" value is shown with a metre suffix appended, so MyService must supply it
			// in metres.
			if (pd != null && pd.isShowing()) {
				pd.dismiss();
			}
			break;
			case 3: //成功获取list
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}
				break;
			case 4://无定位信息
				Toast toast = Toast.makeText(MainActivity.this,
						"暂时无法获得您的位置信息！", Toast.LENGTH_SHORT);
				// Gravity CENTER with zero offsets puts the toast in the middle of the screen
				// instead of its default position.
				toast.setGravity(Gravity.CENTER,0,0);
				toast.show();
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}
				break;
			case 5://网络异常
				Toast toast2 = Toast.makeText(MainActivity.this,
						"请检查联网状态！", Toast.LENGTH_SHORT);
				toast2.setGravity(Gravity.CENTER,0,0);
				toast2.show();
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}
				break;
			}
		}
	};
}
