// Stand-in for the Projection of the outside Baidu map SDK (not the real one):
// a linear mapping around the controller's centre (view centre) and zoom, 2^(20 - zoom) E6 units a pixel.
package com.baidu.mapapi;

import android.graphics.Point;

public class Projection {
	private MapView view;

	Projection(MapView view) {
		this.view = view;
	}

	private int scale() {
		return 1 << (20 - view.getController().zoom);
	}

	public GeoPoint fromPixels(int x, int y) {
		GeoPoint c = view.getController().centre;
		int s = scale();
		return new GeoPoint(c.getLatitudeE6() - (y - view.getHeight() / 2) * s,
				c.getLongitudeE6() + (x - view.getWidth() / 2) * s);
	}

	public Point toPixels(GeoPoint point, Point out) {
		GeoPoint c = view.getController().centre;
		int s = scale();
		if (out == null) {
			out = new Point();
		}
		out.x = view.getWidth() / 2 + (int) Math.round((point.getLongitudeE6() - c.getLongitudeE6()) / (double) s);
		out.y = view.getHeight() / 2 - (int) Math.round((point.getLatitudeE6() - c.getLatitudeE6()) / (double) s);
		return out;
	}
}
