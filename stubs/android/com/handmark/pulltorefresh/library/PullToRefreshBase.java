/*
 * Stand-in for the pull-to-refresh library's PullToRefreshBase (not served by any registry), written
 * from what the screens call: a vertical layout holding a header row and the refreshable view.
 * Pulling down while the view is at its top calls the OnRefreshListener; setRefreshing and
 * onRefreshComplete drive the header.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calberia.walletini.R;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public interface OnRefreshListener {
		void onRefresh();
	}

	private static final int PULL_DISTANCE = 80;

	protected final T refreshableView;
	protected final View header;
	private OnRefreshListener onRefreshListener;
	private boolean refreshing;
	private float downY = -1;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		header = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_header, null);
		refreshableView = createRefreshableView(context, attrs);
		addRefreshableView(refreshableView);
		showHeader(false, R.string.pull_to_refresh_pull_label);
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	protected abstract void addRefreshableView(T view);

	/** True when a pull gesture may start: the view shows its first row. */
	protected abstract boolean isReadyForPull();

	public final T getRefreshableView() {
		return refreshableView;
	}

	public final void setOnRefreshListener(OnRefreshListener listener) {
		onRefreshListener = listener;
	}

	public final boolean isRefreshing() {
		return refreshing;
	}

	/**
	 * doScroll is ignored here; in the pull-to-refresh library, true also scrolls the widget so
	 * that the refreshing header comes into view.
	 */
	public final void setRefreshing(boolean doScroll) {
		refreshing = true;
		showHeader(true, R.string.pull_to_refresh_refreshing_label);
	}

	public final void onRefreshComplete() {
		refreshing = false;
		showHeader(false, R.string.pull_to_refresh_pull_label);
	}

	private void showHeader(boolean visible, int label) {
		((TextView) header.findViewById(R.id.pull_to_refresh_text)).setText(label);
		header.findViewById(R.id.pull_to_refresh_progress).setVisibility(refreshing ? VISIBLE : GONE);
		header.findViewById(R.id.pull_to_refresh_image).setVisibility(refreshing ? GONE : VISIBLE);
		for (int i = 0; i < ((LinearLayout) header).getChildCount(); i++)
			((LinearLayout) header).getChildAt(i).setVisibility(visible ? VISIBLE : GONE);
		if (visible)
			header.findViewById(refreshing ? R.id.pull_to_refresh_image : R.id.pull_to_refresh_progress).setVisibility(GONE);
	}

	/**
	 * A pull here only swaps the header's label and visibility, and every touch still goes on to
	 * the list; the library instead moves the widget with the finger and keeps a pull's moves from
	 * the list.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downY = !refreshing && isReadyForPull() ? event.getY() : -1;
			break;
		case MotionEvent.ACTION_MOVE:
			if (downY >= 0)
				showHeader(true, event.getY() - downY > PULL_DISTANCE ? R.string.pull_to_refresh_release_label : R.string.pull_to_refresh_pull_label);
			break;
		case MotionEvent.ACTION_UP:
			if (downY >= 0) {
				if (event.getY() - downY > PULL_DISTANCE) {
					setRefreshing(true);
					if (onRefreshListener != null)
						onRefreshListener.onRefresh();
				} else {
					showHeader(false, R.string.pull_to_refresh_pull_label);
				}
			}
			downY = -1;
			break;
		}
		return super.dispatchTouchEvent(event);
	}
}
