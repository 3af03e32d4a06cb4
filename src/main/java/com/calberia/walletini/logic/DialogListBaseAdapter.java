/*
 * Fills a dialog's list from two parallel arrays. Each row of the dialog_row layout shows the name
 * at its index in the first array and a drawable looked up by name at the same index in the
 * second. Row views are inflated once and then reused, so every per-row setting is applied again
 * on each getView call.
 */
package com.calberia.walletini.logic;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calberia.walletini.R;
import com.calberia.walletini.Walletini;

public class DialogListBaseAdapter extends BaseAdapter {

	private Context context;
	
	/**
	 * Row labels. Its length is the row count, and iconNames must be at least as long because it
	 * is read at the same index.
	 */
	private String[] menuRowsNames;
	private String[] iconNames;

	// constructor
	public DialogListBaseAdapter(Context context, String[] value, String[] icons) {
		this.context = context;
		menuRowsNames = value;
		iconNames = icons;
	}
		
	@Override
	public int getCount() {
		return menuRowsNames.length;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		// The row position doubles as its ID.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// brand new, inflate
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.dialog_row, null);
		}

		// Set on every call, as a reused view may come from another row.
		if (position == menuRowsNames.length - 1) {
			// Hide the dotted divider on the last row
			((ImageView) convertView.findViewById(R.id.dottedDivider)).setVisibility(View.GONE);
		} else {
			((ImageView) convertView.findViewById(R.id.dottedDivider)).setVisibility(View.VISIBLE);
		}
		
		// A null name leaves the row's text and icon untouched, which on a reused view means the
		// previous row's content stays shown.
		if(menuRowsNames[position] != null) {
			TextView tv = (TextView) convertView.findViewById(R.id.text);
			if(tv != null) {
				// getIdentifier finds the icon among the app's drawables by its name in iconNames;
				// an unknown name gives 0.
				tv.setText(menuRowsNames[position]);
				((ImageView) convertView.findViewById(R.id.icon)).setImageResource(Walletini.getAppContext().getResources()
		                .getIdentifier(iconNames[position], "drawable", Walletini.getAppContext().getPackageName()));
			}
		}

		return convertView;
	}
}
