/*
 * The host's part, for the start command and the tests: Robolectric stands for the phone. It brings up the
 * server replacement (AppServer), starts the app's launcher, creates each service the app starts (Robolectric
 * does not), runs the main looper, hands on GPS fixes the Android way and the results of finished screens.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.almefen.qcfw.LoadActivity;
import com.almefen.qcfw.MainActivity;
import com.almefen.qcfw.MyService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

public class AppHost {
	private static final List<Service> services = new ArrayList<Service>();
	private static final List<Activity> screens = new ArrayList<Activity>();
	private static Application app;

	public static void startServer() {
		AppServer.start(System.getProperty("qcfw.data", "stubs/data/example.json"));
	}

	/** Opens the launcher as a user does and returns the home screen it goes on to. */
	public static MainActivity launch() {
		startServer();
		newProcess();
		createStartedServices();
		screens.add(Robolectric.buildActivity(LoadActivity.class).setup().get());
		createStartedServices();
		return next(MainActivity.class);
	}

	/** The tests share one JVM: a launch starts as a new process would, with no position known yet. */
	private static void newProcess() {
		try {
			for (String f : new String[] { "lat", "lon", "minDisMap", "resultList", "flag", "dbservice", "db" }) {
				java.lang.reflect.Field field = MyService.class.getDeclaredField(f);
				field.setAccessible(true);
				field.set(null, f.equals("flag") ? (Object) true : f.startsWith("l") ? "" : null);
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Creates the services the app has started since the last call; the screens and services of an earlier run are destroyed. */
	public static void createStartedServices() {
		Application now = RuntimeEnvironment.getApplication();
		if (now != app) {
			for (Activity a : screens) {
				if (!a.isDestroyed()) {
					new Instrumentation().callActivityOnDestroy(a);
				}
			}
			for (Service s : services) {
				s.onDestroy();
			}
			screens.clear();
			services.clear();
			app = now;
			Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
		}
		Intent intent;
		while ((intent = shadowOf(now).getNextStartedService()) != null) {
			try {
				Class<? extends Service> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
				boolean running = false;
				for (Service s : services) {
					running |= s.getClass() == c;
				}
				if (!running) {
					services.add(Robolectric.buildService(c, intent).create().get());
				}
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** Waits for the app to start a screen of that class, and opens it with the intent it was given. */
	public static <T extends Activity> T next(Class<T> c) {
		final Application a = RuntimeEnvironment.getApplication();
		final Intent[] found = new Intent[1];
		idleUntil(new BooleanSupplier() {
			public boolean getAsBoolean() {
				Intent i = shadowOf(a).getNextStartedActivity();
				if (i != null && i.getComponent() != null && i.getComponent().getClassName().equals(c.getName())) {
					found[0] = i;
				}
				return found[0] != null;
			}
		});
		T activity = Robolectric.buildActivity(c, found[0]).setup().get();
		screens.add(activity);
		createStartedServices();
		return activity;
	}

	/** The phone's media store, as far as the app uses it: an old app's camera hand-off has the output file scanned. */
	public static class Media extends ContentProvider {
		public boolean onCreate() { return true; }
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle b = new Bundle();
			b.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return b;
		}
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	/** Hands the result of a finished screen to the screen that started it for a result. */
	public static void returnResult(Activity finished, Activity caller) {
		ShadowActivity s = shadowOf(finished);
		shadowOf(caller).receiveResult(finished.getIntent(), s.getResultCode(), s.getResultIntent());
		idle();
	}

	/** A GPS fix, as the device's location service delivers it. */
	public static void gps(double lat, double lon) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).simulateLocation(l);
		idle();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds (background threads of the app post to it), 20 s at most. */
	public static void idleUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("the app did not get there in time");
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
