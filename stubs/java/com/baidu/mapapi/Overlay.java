// Stand-in for the Overlay of the outside Baidu map SDK (not the real one): a layer the MapView draws.
package com.baidu.mapapi;

import android.graphics.Canvas;

public abstract class Overlay {

	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}
}
