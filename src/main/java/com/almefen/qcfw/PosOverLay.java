/*
 * Map overlay that marks one geographic point with a bitmap and a red text label, reusing a single
 * Paint for every draw.
 */
package com.almefen.qcfw;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.Overlay;
import com.baidu.mapapi.Projection;

/**
 * 标记图层
 * **/
public class PosOverLay extends Overlay {
	GeoPoint gp;
	Bitmap posBitmap;
	String text;
	Paint paint = new Paint();

	// t是提示标注要显示的文字
	public PosOverLay(GeoPoint gp, Bitmap posBitmap2, String t) {
		this.gp = gp;
		this.posBitmap = posBitmap2;
		this.text = t;
	}

	public void draw(Canvas canvas, MapView mapView,
			boolean shadow) {
		// Draws only in the non-shadow pass. The bitmap is centred on the projected pixel, and the
		// label's baseline sits at the bitmap's height minus 10 px above that pixel. For example,
		// a 40 px tall bitmap at y 300 spans 280 to 320, and its text baseline is at 270.
		if (!shadow) {
			Projection proj = mapView.getProjection();
			Point p = new Point();
			proj.toPixels(gp, p);

			canvas.drawBitmap(posBitmap, p.x - posBitmap.getWidth() / 2,
					p.y - posBitmap.getHeight() / 2, null);
			paint.setColor(Color.RED);
			paint.setTextSize(20);
			paint.setTextAlign(Paint.Align.CENTER);
			canvas.drawText(text, p.x, p.y - posBitmap.getHeight() + 10,
					paint);

		}
	}
}
