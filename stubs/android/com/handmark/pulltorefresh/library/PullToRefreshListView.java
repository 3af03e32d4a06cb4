/*
 * Stand-in for the pull-to-refresh library's PullToRefreshListView (not served by any registry): its
 * inner ListView has the id android.R.id.list, so a ListActivity finds it, and one header row, so
 * list positions are one higher than adapter positions. An empty view given to the inner list is
 * placed inside this widget.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

public class PullToRefreshListView extends PullToRefreshBase<ListView> {

	public PullToRefreshListView(Context context) {
		this(context, null);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ListView createRefreshableView(Context context, AttributeSet attrs) {
		ListView listView = new ListView(context) {
			@Override
			public void setEmptyView(View emptyView) {
				if (emptyView.getParent() == null)
					PullToRefreshListView.this.addView(emptyView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				super.setEmptyView(emptyView);
			}
		};
		listView.setId(android.R.id.list);
		listView.addHeaderView(header, null, false);
		return listView;
	}

	@Override
	protected void addRefreshableView(ListView view) {
		addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/**
	 * Only the first visible position is checked, so a pull may start while row 0 is partly
	 * scrolled off; the library also requires that row's top to be in view.
	 */
	@Override
	protected boolean isReadyForPull() {
		return refreshableView.getVisibility() != VISIBLE || refreshableView.getFirstVisiblePosition() == 0;
	}
}
