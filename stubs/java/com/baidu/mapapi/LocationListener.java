// Stand-in for the LocationListener of the outside Baidu map SDK (not the real one).
package com.baidu.mapapi;

import android.location.Location;

public interface LocationListener {
	void onLocationChanged(Location location);
}
