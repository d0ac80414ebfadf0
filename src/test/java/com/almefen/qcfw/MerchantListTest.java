/*
 * Robolectric tests of the three merchant lists reached from the home screen: nearby, keyword
 * search and collected. Rows are read through the adapter's own views and opened by item click,
 * returning the detail's data extra for checks. The nearby list needs a fix; without one it only
 * shows a toast.
 */
package com.almefen.qcfw;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import host.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MerchantListTest {
	MainActivity main;

	@Before
	public void setUp() {
		main = AppHost.launch();
	}

	static String name(ListView list, int i) {
		// Builds the row with no recycled view, so any position can be read, even one off screen.
		return ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.textView1)).getText().toString();
	}

	static Data open(ListView list, int i) {
		list.performItemClick(null, i, i);
		return (Data) AppHost.next(Near2Activity.class).getIntent().getSerializableExtra("data");
	}

	ListView nearby() {
		main.findViewById(R.id.imageButton1).performClick();
		return (ListView) AppHost.next(Near1Activity.class).findViewById(R.id.listView1);
	}

	@Test
	public void nearbyListShowsMerchantsNearestFirstAndOpensOne() {
		// Opened once before any fix, only for the toast.
		nearby();
		assertEquals("暂时无法获得您的位置信息！", ShadowToast.getTextOfLatestToast());
		AppHost.gps(39.121, 117.2054);
		ListView list = nearby();
		// Only four of the six shipped merchants are listed for this fix.
		assertEquals(4, list.getCount());
		assertEquals("河西轮胎专卖店", name(list, 1));
		assertEquals("南开快修养护站", open(list, 2).getName());
	}

	@Test
	public void searchFindsKeywordInRegionAndOpensResult() {
		// Two extra rows without coordinates; initList reloads MyService's list so the search sees
		// them.
		MyService.db.execSQL("insert into qcfwTab values(null,'3001','和平汽车配件城','','','和平区','','','')");
		MyService.db.execSQL("insert into qcfwTab values(null,'3002','和平洗车行','','','和平区','','','')");
		MyService.initList();
		main.findViewById(R.id.imageButton2).performClick();
		Search1Activity search = AppHost.next(Search1Activity.class);
		EditText key = (EditText) search.findViewById(R.id.editText1);
		ListView list = (ListView) search.findViewById(R.id.listView1);
		// A lone space counts as no keyword.
		key.setText(" ");
		search.findViewById(R.id.button1).performClick();
		assertEquals("请输入关键字", ShadowToast.getTextOfLatestToast());
		key.setText("汽车");
		search.findViewById(R.id.button1).performClick();
		// Two matches, the shipped merchant with picture 1001.jpg and 和平汽车配件城; 和平洗车行 lacks the
		// keyword.
		assertEquals(2, list.getCount());
		assertEquals("和平汽车配件城", name(list, 1));
		assertEquals(Util.url2 + "1001.jpg", open(list, 0).getImg());
	}

	@Test
	public void collectedMerchantsAreListedAndOpen() {
		AppHost.gps(39.121, 117.2054);
		ListView near = nearby();
		for (int i = 0; i < 2; i++) {
			near.performItemClick(null, i, i);
			// button1 on the detail is the collect button, so each pass collects one of the two
			// nearest merchants.
			AppHost.next(Near2Activity.class).findViewById(R.id.button1).performClick();
		}
		main.findViewById(R.id.imageButton4).performClick();
		ListView list = (ListView) AppHost.next(CollectActivity.class).findViewById(R.id.listView1);
		// Listed in the order collected: 津门 first, 河西 second.
		assertEquals(2, list.getCount());
		assertEquals("河西轮胎专卖店", name(list, 1));
		assertEquals("津门汽车维修中心", open(list, 0).getName());
	}
}
