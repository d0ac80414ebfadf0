/*
 * Shows one dealer's details, passed in as a serialized Data under "data", and a pageable list of
 * its reviews fetched over HTTP. Background threads fetch reviews and post messages to myHandler,
 * which attaches or refreshes the adapter on the UI thread. Message 2 installs a freshly built
 * adapter, and message 3 refreshes it after a page is appended. The buttons save the dealer to
 * collectTab through MyService.db, dial its number, show it on a map, open the review screen, or
 * open the correction screen after a login check. Returning from the review screen with result 1
 * reloads the first page.
 */
package com.almefen.qcfw;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.almefen.image.AsyncImageLoader;
import com.almefen.util.HttpQuery;
import com.almefen.view.LoginActivity;
import com.mobclick.android.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

/**
 * 
 * 商家详情页
 * 
 */
public class Near2Activity extends Activity {
	TextView strLoad;
	TextView name1;
	TextView name2;// 商家名称
	TextView add;// 地址
	TextView tele;// 电话

	ImageButton pjButton;// 评价
	ImageButton teleButton;// 电话
	ImageButton mapButton;// 地图
	ImageButton backButton;// 返回

	Button collectButton;// 收藏
	Button wanShanButton; // 完善/纠错
	Button jiazaiButton; // 加载更多评价

	ImageView imgView;// 公司LOGO
	ArrayList<Map<String, String>> pjList;// 评价列表
	ListView listView;
	/**
	 * Cleared when a load-more page brings fewer than 20 reviews, which keeps the load-more button
	 * hidden; reset to true when the list is reloaded after a new review.
	 */
	boolean jiazaiFlag = true; // 加载更多按钮更新

	private AsyncImageLoader asyncImageLoader = new AsyncImageLoader();
	Data data;// 商家数据

	ProgressDialog pd;
	myAdapter adapter;

	Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Views are only touched here on the UI thread; the worker threads set pjList and
			// adapter and then send what 2 or 3.
			switch (msg.what) {
			case 1:
				pd = new ProgressDialog(Near2Activity.this);
				pd.setMessage("数据加载中...");
				pd.show();
				break;
			case 2:
				listView.setAdapter(adapter);
				strLoad.setVisibility(View.GONE);
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}
				break;
			case 3:
				strLoad.setVisibility(View.GONE);
				jiazaiButton.setEnabled(true);
				// The load-more thread has replaced pjList with a longer list, so the adapter's
				// list is swapped before notifyDataSetChanged.
				adapter.list = pjList;
				adapter.notifyDataSetChanged();
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}
				break;
			}
		};
	};

	/**
	 * 方法名称：onCreate 作用：根据Data对象更新界面控件，显示商家信息
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.near2);
		// 接收商家信息
		Intent intent = getIntent();
		data = (Data) intent.getExtras().getSerializable("data");
		// 后台加载评价列表
		Thread thread = new Thread() {
			public void run() {

				// Runs off the UI thread because getPingJiaList makes a blocking HTTP request; the
				// adapter is created here but attached only in the handler.
				pjList = getPingJiaList(data.getId());
				adapter = new myAdapter(Near2Activity.this, pjList);
				Message msg = new Message();
				msg.what = 2;
				myHandler.sendMessage(msg);
			}
		};
		thread.start();

		// 加载更多评价按钮
		jiazaiButton = (Button) findViewById(R.id.button3);
		jiazaiButton.setVisibility(View.GONE);
		jiazaiButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				strLoad.setVisibility(View.VISIBLE);
				jiazaiButton.setEnabled(false);

				Thread thread = new Thread() {
					public void run() {
						// Pages by passing the time of the last loaded review as timefrom. For
						// example, with 20 reviews loaded and 7 returned, newSize minus oldSize is
						// 7, which is below 20, so jiazaiFlag turns false and the button stays
						// hidden.
						int oldSize = pjList.size();
						pjList = getPingJiaList_2(data.getId(),
								pjList.get(pjList.size() - 1).get("time"));
						int newSize = pjList.size();
						if (newSize - oldSize < 20) {
							jiazaiFlag = false;
						}
						Message msg = new Message();
						msg.what = 3;
						myHandler.sendMessage(msg);
					}
				};
				thread.start();

			}
		});

		// 评价列表
		listView = (ListView) findViewById(R.id.listView1);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// The button appears only when more pages may exist, at least 20 reviews are
				// loaded, and the last row is visible. For example, firstVisibleItem 12 plus
				// visibleItemCount 8 equals totalItemCount 20, so it shows.
				if (jiazaiFlag && totalItemCount >= 20 && (firstVisibleItem + visibleItemCount) == totalItemCount) {
					jiazaiButton.setVisibility(View.VISIBLE);
				} else {
					jiazaiButton.setVisibility(View.GONE);
				}

			}
		});

		name1 = (TextView) findViewById(R.id.textView1);
		name2 = (TextView) findViewById(R.id.textView2);
		name2.setText(data.getName());
		add = (TextView) findViewById(R.id.textView4);
		add.setText(data.getAdd());
		tele = (TextView) findViewById(R.id.textView6);
		tele.setText(data.getTele());

		strLoad = (TextView) findViewById(R.id.textView8);
		strLoad.setVisibility(View.VISIBLE);

		// 显示缩略图
		imgView = (ImageView) findViewById(R.id.imageView2);
		String str = data.getImg();
		// An empty URL or either of the Util placeholder URLs gets the bundled default image
		// instead of a download.
		if ("".equals(str) || Util.picUrl.equals(str) ||
				Util.picUrl2.equals(str)) {
			imgView.setImageResource(R.drawable.moren);
		} else {
			// loadDrawable returns a cached drawable at once when it has one; otherwise the
			// callback sets the image when the download finishes.
			Drawable cachedImage = asyncImageLoader.loadDrawable(
					str,
					imgView,
					new AsyncImageLoader.ImageCallback() {

						public void imageLoaded(Drawable imageDrawable,
								ImageView imageView, String imageUrl) {
							if (imageView != null) {
								imageView.setImageDrawable(imageDrawable);
							}
						}
					}, Near2Activity.this);
			if (cachedImage != null) {
				imgView.setImageDrawable(cachedImage);
			}
		}

		// 返回主界面
		backButton = (ImageButton) findViewById(R.id.imageButton1);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Starts MainActivity as a new screen rather than finishing this one.
				Intent intent = new Intent(Near2Activity.this,
						MainActivity.class);
				startActivity(intent);
			}
		});

		// 收藏该商家
		collectButton = (Button) findViewById(R.id.button1);
		collectButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				boolean flag = false;
				SQLiteDatabase sqlite = MyService.db;
				// Looks the dealer up by its id; if a row exists, its column 1 (the stored id)
				// becomes idd, which updateData uses in its where clause to overwrite that row.
				Cursor cursor = sqlite.rawQuery(
						"select * from collectTab where id like ?",
						new String[] { data.getId() });
				if (cursor != null && cursor.getCount() > 0) {
					flag = true;
					cursor.moveToNext();
				}
				final String idd = flag ? cursor.getString(1) : null;
				cursor.close();
				// An existing entry is overwritten only after the user confirms; a new entry is
				// inserted at once and confirmed with a dialog.
				if (flag) {
					AlertDialog.Builder dialog = new AlertDialog.Builder(Near2Activity.this);
					dialog.setTitle("提示");
					dialog.setMessage("该商家已收藏,是否覆盖？");
					dialog.setPositiveButton("覆盖",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialogInterface,
										int which) {
									updateData(MyService.db, data.getId(),
											data.getName(), data.getAdd(),
											data.getTele(), data.getRegion(),
											data.getImg(), data.getLat(),
											data.getLon(), idd);
								}
							});

					dialog.setNegativeButton("取消", null);
					dialog.create().show();
				} else {
					insertData(MyService.db, data.getId(), data.getName(),
							data.getAdd(), data.getTele(), data.getRegion(),
							data.getImg(), data.getLat(), data.getLon());

					AlertDialog.Builder dialog = new AlertDialog.Builder(Near2Activity.this);
					dialog.setTitle("提示");
					dialog.setMessage("收藏成功！");
					dialog.setPositiveButton("确定", null);

					dialog.create().show();
				}
			}
		});

		// 拨打电话
		teleButton = (ImageButton) findViewById(R.id.imageButton3);
		teleButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 调起拨号
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"
						+ tele.getText().toString()));
				startActivity(intent);
			}

		});

		// 点击评价按钮
		pjButton = (ImageButton) findViewById(R.id.imageButton4);
		pjButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Near2Activity.this,
						Near3Activity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("data", data);
				intent.putExtras(bundle);
				// Request code 1 is what onActivityResult checks before reloading the reviews.
				startActivityForResult(intent, 1);
			}
		});

		// 地图显示该商家
		mapButton = (ImageButton) findViewById(R.id.imageButton2);
		mapButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only lat is checked; when it is empty, a toast is shown instead of opening the
				// map.
				if ("".equals(data.getLat())) {
					Toast.makeText(Near2Activity.this, "无地图信息！",
							Toast.LENGTH_SHORT).show();
				} else {
					Intent intent = new Intent(Near2Activity.this,
							LocationMap.class);
					Bundle bundle = new Bundle();
					bundle.putStringArray("latlon", new String[] {
							data.getLat(), data.getLon() });
					intent.putExtras(bundle);
					startActivity(intent);
				}
			}
		});

		// 完善纠错
		wanShanButton = (Button) findViewById(R.id.button2);
		wanShanButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Without a stored username the user is sent to log in; this screen is not
				// reopened afterwards.
				if (MyService.dbservice.getConfigItem("username") == null
						|| MyService.dbservice
								.getConfigItem("username").equals("")) {
					userLogin();
				} else {
					Intent intent = new Intent(Near2Activity.this,
							WanShanActivity.class);
					Bundle bundle = new Bundle();
					bundle.putSerializable("data", data);
					intent.putExtras(bundle);
					startActivity(intent);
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

	/**
	 * 
	 * 方法名称：userLogin 作用：调起登录界面
	 * 
	 */
	public void userLogin() {
		Intent intent = new Intent(this, LoginActivity.class);
		intent.putExtra("fid", "");
		intent.putExtra("type", "");
		startActivity(intent);
	}

	/**
	 * 
	 * 方法名称：insertData 作用：将商家信息插入数据库
	 * 
	 */
	private void insertData(SQLiteDatabase db, String id, String name,
			String add, String tele, String region, String img, String lat,
			String lon) {
		// The first column gets null, and the eight values fill the remaining columns in this
		// order.
		String sql = "insert into collectTab values(null,?,?,?,?,?,?,?,?)";
		db.execSQL(
				sql,
				new String[] { id, name, add, tele, region, img, lat, lon });
	}

	/**
	 * 
	 * 方法名称：updateData 作用：更新商家数据库信息
	 * 
	 */
	private void updateData(SQLiteDatabase db, String id, String name,
			String add, String tele, String region, String img, String lat,
			String lon, String idd) {
		// Overwrites every column of the row whose id equals idd with the current dealer data.
		String sql = "update collectTab set id=?,name=?,address=?,tel=?,region=?,img=?,lat=?,lon=?  where id=?";
		db.execSQL(sql, new String[] { id, name, add, tele, region, img, lat,
				lon, idd });
	}

	/**
	 * 
	 * 方法名称：getPingJiaList 作用：获取商家评价信息
	 * 
	 */
	public ArrayList<Map<String, String>> getPingJiaList(String id) {
		ArrayList<Map<String, String>> list = new ArrayList<Map<String, String>>();
		Map<String, String> map2 = new HashMap<String, String>();
		// The first page is requested with a fixed timefrom of 3000, while later pages pass the
		// last review's time.
		map2.put("timefrom", "3000");
		map2.put("shopId", id);
		String str = HttpQuery.httpGetQuery(Util.url, "pingjiaselect", map2);
		// Any network or parse error is only printed, so the method returns the reviews parsed
		// before the failure, possibly none.
		try {
			JSONArray array = new JSONArray(str);
			if (array != null) {
				for (int i = 0; i < array.length(); i++) {
					String user = array.getJSONObject(i).getString("user");
					String time = array.getJSONObject(i).getString("time");
					String content = array.getJSONObject(i).getString("content");
					Map<String, String> map = new HashMap<String, String>();
					map.put("user", user);
					map.put("time", time);
					map.put("content", content);
					list.add(map);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * 
	 * 方法名称：getPingJiaList_2 作用：获取商家评价信息
	 * 
	 */
	public ArrayList<Map<String, String>> getPingJiaList_2(String id,
			String timefrom) {
		// Starts from a copy of the current pjList, so the result is the old reviews plus the new
		// page; on failure it is just the copy.
		ArrayList<Map<String, String>> list = new ArrayList<Map<String, String>>(pjList);
		Map<String, String> map2 = new HashMap<String, String>();
		map2.put("timefrom", timefrom);
		map2.put("shopId", id);
		String str = HttpQuery.httpGetQuery(Util.url, "pingjiaselect", map2);
		try {
			JSONArray array = new JSONArray(str);
			if (array != null) {
				for (int i = 0; i < array.length(); i++) {
					String user = array.getJSONObject(i).getString("user");
					String time = array.getJSONObject(i).getString("time");
					String content = array.getJSONObject(i).getString("content");
					Map<String, String> map = new HashMap<String, String>();
					map.put("user", user);
					map.put("time", time);
					map.put("content", content);
					list.add(map);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * 方法名称：onActivityResult 
	 * 作用：接收评价界面回传数据，更新评价列表
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent intent) {
		// Only a result code of 1 from the review screen opened with request 1 triggers a reload;
		// the reload replaces the list with the first page and re-enables paging.
		if (requestCode == 1 && resultCode == 1) {

			strLoad.setVisibility(View.VISIBLE);
			Thread thread = new Thread() {
				@Override
				public void run() {
					pjList = getPingJiaList(data.getId());
					adapter = new myAdapter(Near2Activity.this, pjList);
					jiazaiFlag = true;
					Message msg = new Message();
					msg.what = 2;
					myHandler.sendMessage(msg);
				}
			};
			thread.start();
		}
	}

	/**
	 * 
	 * 名称：myAdapter 作用：评价列表适配器
	 * 
	 */
	class myAdapter extends BaseAdapter {

		public myAdapter(Context context, ArrayList<Map<String, String>> list) {
			this.context = context;
			this.list = list;
		}

		private Context context;
		private ArrayList<Map<String, String>> list;

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Returns null when the list is empty or the position is negative; otherwise it reuses
			// convertView and sets the user and time on the first line and the content on the
			// second.
			if (position < 0 || list.size() <= 0) {
				return null;
			}
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.near2_1, null);
			}
			TextView tv1 = (TextView) convertView.findViewById(R.id.textView1);
			TextView tv2 = (TextView) convertView.findViewById(R.id.textView2);
			Map<String, String> map = list.get(position);
			tv1.setText(map.get("user") + " " + map.get("time"));
			tv2.setText(map.get("content"));
			return convertView;
		}

	}
}
