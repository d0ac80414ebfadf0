/*
 * Robolectric tests of first start: a launch with no database puts qcfw.db in place with six
 * shipped merchants, while a launch after rows were written keeps those rows and loads only them
 * into MyService.list.
 */
package com.almefen.qcfw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	@Test
	public void launcherPutsShippedDataInPlaceAndOpensHomeOnceServiceIsUp() {
		MainActivity main = AppHost.launch();
		assertTrue(main.getDatabasePath("qcfw.db").exists());
		assertEquals(6, MyService.list.size());
		assertEquals("022-27401002", MyService.list.get(1).get("tel"));
	}

	@Test
	public void launcherKeepsDataAlreadyInPlace() {
		SQLiteDatabase db = new DatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
		// Values are positional, so they must match qcfwTab's column count and order.
		db.execSQL("insert into qcfwTab values(null,'2001','已更新商户','','','和平区','','39.1','117.2')");
		db.close();
		AppHost.launch();
		assertEquals(1, MyService.list.size());
		assertEquals("已更新商户", MyService.list.get(0).get("name"));
	}
}
