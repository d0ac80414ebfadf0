/*
 * Searches the in-memory shop list MyService.list by keyword and region, then shows the names and
 * addresses that match. Each search replaces the list field and sets a new adapter on it, so the
 * click handler indexes the rows on screen and opens Near2Activity with that shop as a Data extra.
 * No database or network call is made here.
 */
package com.almefen.qcfw;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;

import java.util.ArrayList;
import java.util.Map;

/**
 * 查找商家
 */
public class Search1Activity extends Activity {

	EditText keyText;
	Spinner region;
	Button searchButton;
	ImageButton backButton;
	ListView listView;
	ArrayList<Map<String, String>> list = new ArrayList<Map<String, String>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search1);

		keyText = (EditText) findViewById(R.id.editText1);
		region = (Spinner) findViewById(R.id.spinner1);
		listView = (ListView) findViewById(R.id.listView1);

		searchButton = (Button) findViewById(R.id.button1);
		searchButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				String key = keyText.getText().toString().trim();
				// An empty or whitespace-only keyword shows a toast instead of running a search.
				if ("".equals(key)) {
					Toast toast = Toast.makeText(Search1Activity.this,
							R.string.qsrgjz, Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				} else {
					// Reassigning list before the adapter is built keeps click positions aligned
					// with the displayed results.
					list = search(key, region.getSelectedItem().toString());
					listView.setAdapter(new SimpleAdapter(Search1Activity.this,
							list, R.layout.search2, new String[] { "name", "add" },
							new int[] { R.id.textView1, R.id.textView2 }));
				}
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(Search1Activity.this, Near2Activity.class);
				Data data = new Data(list.get(position));
				Bundle bundle = new Bundle();
				bundle.putSerializable("data", data);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});

		// 返回主界面
		backButton = (ImageButton) findViewById(R.id.imageButton1);
		backButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent intent = new Intent(Search1Activity.this, MainActivity.class);
				startActivity(intent);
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
	 * 按关键字和区域在本地商家(MyService.initList读出的qcfwTab)中查找
	 */
	private ArrayList<Map<String, String>> search(String key, String region) {
		// Keeps a map only when its name contains key as a case-sensitive substring and its region
		// exactly equals the spinner text. For example, "auto" does not match "Auto Repair". The
		// returned list shares its map objects with MyService.list.
		ArrayList<Map<String, String>> list = new ArrayList<Map<String, String>>();
		for (Map<String, String> map : MyService.list) {
			if (map.get("name").contains(key) && region.equals(map.get("region"))) {
				list.add(map);
			}
		}
		return list;
	}
}
