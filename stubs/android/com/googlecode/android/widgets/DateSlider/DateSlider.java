/*
 * Stand-in for the DateSlider library's DateSlider (not served by any registry): a dialog that
 * lets the user pick a date between a minimum and a maximum and reports it to its listener.
 */
package com.googlecode.android.widgets.DateSlider;

import android.app.Dialog;
import android.content.Context;

import com.calberia.walletini.R;

import java.util.Calendar;

public abstract class DateSlider extends Dialog {

	public interface OnDateSetListener {
		void onDateSet(DateSlider view, Calendar selectedDate);
	}

	protected final OnDateSetListener onDateSetListener;
	protected final Calendar time;
	protected final Calendar minTime;
	protected final Calendar maxTime;

	public DateSlider(Context context, OnDateSetListener listener, Calendar initialTime, Calendar minTime, Calendar maxTime) {
		super(context);
		onDateSetListener = listener;
		time = (Calendar) initialTime.clone();
		this.minTime = minTime;
		this.maxTime = maxTime;
		setTitle(R.string.dateSliderTitle);
	}

	/** Keeps the chosen time within the minimum and the maximum. */
	protected void setTime(Calendar newTime) {
		if (minTime != null && newTime.before(minTime))
			newTime = (Calendar) minTime.clone();
		if (maxTime != null && newTime.after(maxTime))
			newTime = (Calendar) maxTime.clone();
		time.setTimeInMillis(newTime.getTimeInMillis());
	}

	protected void confirm() {
		if (onDateSetListener != null)
			onDateSetListener.onDateSet(this, (Calendar) time.clone());
		dismiss();
	}
}
