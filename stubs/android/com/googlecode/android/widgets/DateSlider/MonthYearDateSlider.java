/*
 * Stand-in for the DateSlider library's MonthYearDateSlider (not served by any registry): a small
 * month and year picker, two number pickers in the month_year_date_slider layout, with Ok and
 * Cancel buttons.
 */
package com.googlecode.android.widgets.DateSlider;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.calberia.walletini.R;

import java.util.Calendar;

public class MonthYearDateSlider extends DateSlider {

	private static final int YEARS_SHOWN = 20;

	private NumberPicker monthPicker;
	private NumberPicker yearPicker;

	public MonthYearDateSlider(Context context, OnDateSetListener listener, Calendar initialTime, Calendar minTime, Calendar maxTime) {
		super(context, listener, initialTime, minTime, maxTime);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.month_year_date_slider);
		LinearLayout container = (LinearLayout) findViewById(R.id.dateSliderContainer);

		int firstYear = (minTime != null ? minTime : time).get(Calendar.YEAR);
		monthPicker = new NumberPicker(getContext());
		monthPicker.setMinValue(1);
		monthPicker.setMaxValue(12);
		monthPicker.setValue(time.get(Calendar.MONTH) + 1);
		yearPicker = new NumberPicker(getContext());
		yearPicker.setMinValue(firstYear);
		yearPicker.setMaxValue(maxTime != null ? maxTime.get(Calendar.YEAR) : firstYear + YEARS_SHOWN);
		yearPicker.setValue(time.get(Calendar.YEAR));
		NumberPicker.OnValueChangeListener changed = new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldValue, int newValue) {
				select(yearPicker.getValue(), monthPicker.getValue());
			}
		};
		monthPicker.setOnValueChangedListener(changed);
		yearPicker.setOnValueChangedListener(changed);
		container.addView(monthPicker);
		container.addView(yearPicker);

		findViewById(R.id.dateSliderOkButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirm();
			}
		});
		findViewById(R.id.dateSliderCancelButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		showTitle();
	}

	/** Chooses a month (1-12) of a year. */
	public void select(int year, int month) {
		Calendar chosen = (Calendar) time.clone();
		chosen.set(Calendar.DAY_OF_MONTH, 1);
		chosen.set(Calendar.YEAR, year);
		chosen.set(Calendar.MONTH, month - 1);
		setTime(chosen);
		if (monthPicker != null) {
			monthPicker.setValue(time.get(Calendar.MONTH) + 1);
			yearPicker.setValue(time.get(Calendar.YEAR));
			showTitle();
		}
	}

	private void showTitle() {
		((TextView) findViewById(R.id.dateSliderTitleText)).setText(String.format("%02d / %d", time.get(Calendar.MONTH) + 1, time.get(Calendar.YEAR)));
	}
}
