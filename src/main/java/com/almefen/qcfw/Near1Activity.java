/*
 * Lists nearby shops by name, address and distance, using the maps returned by
 * MyService.getResultList(). A null result means no position was available, and only a toast is
 * shown. Tapping a row opens Near2Activity with that shop as a Data extra.
 */
package com.almefen.qcfw;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;

import java.util.ArrayList;
import java.util.Map;

/**
 * 附近商家列表
 */
public class Near1Activity extends Activity {

	ListView listView;
	ImageButton backButton;
	ArrayList<Map<String, String>> list;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.near1);

		listView = (ListView) findViewById(R.id.listView1);
		list = MyService.getResultList();
		// When no adapter is set the list stays empty, so the click listener below never runs
		// against a null list.
		if (list == null) {
			Toast toast = Toast.makeText(Near1Activity.this,
					"暂时无法获得您的位置信息！", Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		} else {
			listView.setAdapter(new SimpleAdapter(this, list, R.layout.near1_1,
					new String[] { "name", "add", "dis" }, new int[] {
							R.id.textView1, R.id.textView2, R.id.textView3 }));
		}
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(Near1Activity.this, Near2Activity.class);
				Data data = new Data(list.get(position));
				Bundle bundle = new Bundle();
				bundle.putSerializable("data", data);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});

		// 返回主界面
		backButton = (ImageButton) findViewById(R.id.imageButton1);
		// Opens MainActivity as a new screen instead of finishing this one.
		backButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent intent = new Intent(Near1Activity.this, MainActivity.class);
				startActivity(intent);
			}
		});
	}

	/**
	 * Analytics session call, paired with the one in onPause.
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
