/*
 * The start command (see README): brings up the server replacement, starts the app from its launcher under
 * Robolectric, delivers the position given with -Dlat= -Dlon= as a GPS fix and prints what the home screen shows.
 */
package host;

import android.widget.TextView;

import com.almefen.qcfw.MainActivity;
import com.almefen.qcfw.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void run() {
		final MainActivity main = AppHost.launch();
		AppHost.gps(Double.parseDouble(System.getProperty("lat", "39.121")), Double.parseDouble(System.getProperty("lon", "117.205")));
		final TextView name = (TextView) main.findViewById(R.id.textView2);
		AppHost.idleUntil(() -> name.getText().length() > 0);
		System.out.println("商家名称: " + name.getText());
		System.out.println("地址: " + ((TextView) main.findViewById(R.id.textView5)).getText());
		System.out.println("电话: " + ((TextView) main.findViewById(R.id.textView7)).getText());
		System.out.println("距离: " + ((TextView) main.findViewById(R.id.textView8)).getText());
	}
}
