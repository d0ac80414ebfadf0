/*
 * Shows the shops stored in collectTab as a list of name, address and phone, and opens the shop
 * detail screen for a tapped row. The table is read once in onCreate through the shared
 * MyService.db handle, so that handle must already be open when this screen starts.
 */
package com.almefen.qcfw;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.mobclick.android.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 我的收藏
 */
public class CollectActivity extends Activity {

	ListView listView;
	ImageButton backButton;
	ArrayList<Map<String, String>> list;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.collect);

		// 读取收藏的商家
		list = new ArrayList<Map<String, String>>();
		Cursor cursor = MyService.db.rawQuery("select * from collectTab", null);
		// Columns 1 to 8 fill the same keys that Data(Map) reads; column 0 is not copied.
		while (cursor.moveToNext()) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("id", cursor.getString(1));
			map.put("name", cursor.getString(2));
			map.put("add", cursor.getString(3));
			map.put("tel", cursor.getString(4));
			map.put("region", cursor.getString(5));
			map.put("img", cursor.getString(6));
			map.put("lat", cursor.getString(7));
			map.put("lon", cursor.getString(8));
			list.add(map);
		}
		cursor.close();

		listView = (ListView) findViewById(R.id.listView1);
		listView.setAdapter(new SimpleAdapter(this, list, R.layout.collect_1,
				new String[] { "name", "add", "tel" }, new int[] {
						R.id.textView1, R.id.textView2, R.id.textView3 }));
		// The row position indexes the same list the adapter shows, so the tapped map becomes a
		// Data object passed under the key "data".
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(CollectActivity.this, Near2Activity.class);
				Data data = new Data(list.get(position));
				Bundle bundle = new Bundle();
				bundle.putSerializable("data", data);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});

		// 返回主界面
		backButton = (ImageButton) findViewById(R.id.imageButton1);
		// Starts MainActivity as a new screen rather than finishing this one.
		backButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent intent = new Intent(CollectActivity.this, MainActivity.class);
				startActivity(intent);
			}
		});
	}

	/**
	 * MobclickAgent.onResume and onPause are called as a pair around each period in which the
	 * screen is visible.
	 */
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
