package com.almefen.qcfw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	@Test
	public void launcherOpensHomeWithNearestMerchant() {
		MainActivity main = AppHost.launch();
		assertTrue(main.getDatabasePath("qcfw.db").exists());
		AppHost.gps(39.121, 117.2054);
		final TextView name = (TextView) main.findViewById(R.id.textView2);
		AppHost.idleUntil(() -> name.getText().length() > 0);
		assertEquals("津门汽车维修中心", name.getText().toString());
	}
}
