package com.calberia.walletini.logic;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

public abstract class WalletiniEntityAdapter<T> extends ArrayAdapter<T> {

	public WalletiniEntityAdapter(Context context, ArrayList<T> dataSource) {
		// The resource ID passed is not important, because it will be replaced by the inflated layouts
		super(context, 0, dataSource);
	}
	
	public void setDataSource(ArrayList<T> newDataSource) {
		clear();
		// A null or empty source leaves the adapter empty, because the clear above already ran.
		if (newDataSource == null || newDataSource.isEmpty()) return;
		for(T cur : newDataSource) {
			add(cur);
		}
	}

	/**
	 * This override will set the data source to null, this can be useful reclaiming memory on Activity's onDestroy()
	 */
	@Override
	public void notifyDataSetInvalidated() {
	    super.notifyDataSetInvalidated();
	    // Items are dropped after the invalidation callback, then listeners are told the set
	    // changed.
	    setDataSource(null);
	    notifyDataSetChanged();
	}
	
}
