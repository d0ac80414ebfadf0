// Stand-in for the PullToRefreshListView of the outside android-pulltorefresh library (not the real one):
// a ListView with one header (list position 0); pulling it down calls the OnRefreshListener.
package com.markupartist.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Tracks touches: a move more than 50 pixels below the press, with position 0 first visible, arms
 * a refresh that release fires once, and every event still goes on to ListView.
 */
public class PullToRefreshListView extends ListView {
	private static final int PULL_DISTANCE = 50;
	private TextView header;
	private OnRefreshListener onRefreshListener;
	private float downY;
	private boolean pulled = false;

	public interface OnRefreshListener {
		void onRefresh();
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		header = new TextView(context);
		header.setText("下拉刷新");
		header.setPadding(0, 20, 0, 20);
		addHeaderView(header);
	}

	public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
		this.onRefreshListener = onRefreshListener;
	}

	public void onRefreshComplete() {
		header.setText("下拉刷新");
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downY = ev.getY();
			pulled = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (getFirstVisiblePosition() == 0 && ev.getY() - downY > PULL_DISTANCE) {
				pulled = true;
				header.setText("松开刷新");
			}
			break;
		case MotionEvent.ACTION_UP:
			if (pulled) {
				pulled = false;
				header.setText("正在刷新...");
				if (onRefreshListener != null) {
					onRefreshListener.onRefresh();
				}
			}
			break;
		}
		return super.dispatchTouchEvent(ev);
	}
}
