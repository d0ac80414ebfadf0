// Stand-in for the MapController of the outside Baidu map SDK (not the real one):
// keeps the centre and zoom the map view is drawn around.
package com.baidu.mapapi;

public class MapController {
	private MapView view;
	GeoPoint centre = new GeoPoint(0, 0);
	int zoom = 12;

	MapController(MapView view) {
		this.view = view;
	}

	public int setZoom(int zoom) {
		this.zoom = zoom;
		view.invalidate();
		return zoom;
	}

	public void animateTo(GeoPoint point) {
		centre = point;
		view.invalidate();
	}
}
