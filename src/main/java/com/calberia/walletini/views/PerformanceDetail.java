/*
 * Shows one performance, looked up by the "PerformanceID" intent extra, as a fixed five-row list:
 * a detail row with showbill, date and venue, then a prices row, a buy-tickets button, a
 * directions row and the event description. The inner adapter builds each row from its position.
 * The activity's click handler and the adapter's isEnabled both treat position 3 as the only
 * tappable row, and that row opens the venue map. The buy button starts the purchase web view with
 * request code 0. onActivityResult checks for that same code to pass RESULT_OK back to this
 * activity's caller and close.
 */
package com.calberia.walletini.views;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.apps.analytics.easytracking.TrackedOrmLiteListActivity;
import com.calberia.walletini.R;
import com.calberia.walletini.model.Event;
import com.calberia.walletini.model.Performance;
import com.calberia.walletini.model.Venue;
import com.calberia.walletini.widget.WalletiniImageView;
import com.calberia.walletini.widget.WalletiniTextView;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class PerformanceDetail extends TrackedOrmLiteListActivity
{
	private Performance performance;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.list_and_title);
		
		((WalletiniTextView) findViewById(R.id.navigationTitle)).setText(R.string.performance_title);
		
		Bundle extras = getIntent().getExtras();
		// Loaded before the adapter is set because every row the adapter builds reads this field.
		performance = getHelper().getPerformanceByID(extras.getString("PerformanceID"));
		
		setListAdapter(new PerformanceDetailRowAdapter());
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		// Positions match the adapter's rows, and the adapter enables only position 3, the
		// directions row, so that is the one case handled.
		switch (position)
		{
			case 3:// Venue map
			{	
				Venue venue = performance.getEvent().getVenue();
	
				// The map screen opens only when both coordinates are stored; otherwise a short
				// toast says directions are unavailable.
				if (venue.getLatitude() != null && venue.getLongitude() != null)
				{
					Intent viewMap = new Intent(this, VenueMap.class);
					viewMap.putExtra("VenueID", venue.getVenueID());
					startActivity(viewMap);
				}
				else
					Toast.makeText(this, R.string.toast_directions_not_available, Toast.LENGTH_SHORT).show();
				
				break;
			}
			default:
				// Do nothing
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// If the user successfully completed a purchase then pass the result back and finish
		if (requestCode == 0 && resultCode == RESULT_OK)
		{
			// Request code 0 is the one the buy-tickets button uses, so this runs only after the
			// purchase web view reports success, and RESULT_OK is then handed on to whoever
			// started this screen.
			setResult(RESULT_OK);
			finish();
		}
	}
	
	/**
	 * Adapter for the performance detail rows. Elements can be of the following types:
	 * 
	 * - TYPE_PERFORMANCE_DETAIL - TYPE_ICON_AND_TEXT - TYPE_BUTTON - TYPE_DESCRIPTION
	 * 
	 */
	private class PerformanceDetailRowAdapter extends BaseAdapter
	{
		/**
		 * Different types of list items. Each type has its own Views.
		 */
		private final int TYPE_PERFORMANCE_DETAIL = 0;
		private final int TYPE_ICON_AND_TEXT = 1;
		private final int TYPE_BUTTON = 2;
		private final int TYPE_DESCRIPTION = 3;

		@Override
		public int getCount()
		{
			// The row count is fixed at five: detail, prices, buy button, directions and
			// description, at positions 0 to 4.
			return 5;
		}

		@Override
		public Object getItem(int position)
		{
			// Rows are built from the performance field rather than from items, so no item objects
			// or IDs are supplied.
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}

		@Override
		public boolean isEnabled(int position)
		{
			// Disabled rows ignore taps and show no press highlight; position 3 is the only
			// enabled row, matching onListItemClick.
			boolean enabled = false;

			switch (position)
			{
				case 3: // Directions
					enabled = true;
					break;
			}

			return enabled;
		}

		@Override
		public View getView(int position, View v, ViewGroup parent)
		{
			switch (position)
			{
				case 0:
				{
					// Content is filled in only when the view is first inflated. Position 0 is the
					// only row of type TYPE_PERFORMANCE_DETAIL, so a recycled view passed in here
					// already shows this performance.
					if (v == null) // Performance row
					{
						v = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
								R.layout.row_performance, null);
						
						SimpleDateFormat dateFormatter = new SimpleDateFormat("EEE MMM d, yyyy @ h:mma");
						Event event = performance.getEvent();
						Venue venue = event.getVenue();
						// Uses the event's own time zone rather than the device's, so the pattern
						// yields weekday, month, day and year, then 12-hour time with an AM/PM
						// marker, in the event's local time.
						dateFormatter.setTimeZone(TimeZone.getTimeZone(event.getTimezone()));
						Bitmap showbill = event.getShowbill();

						// Event picture
						if (showbill != null)
							((WalletiniImageView) v.findViewById(R.id.picture)).setImageBitmap(showbill);

						else
							((WalletiniImageView) v.findViewById(R.id.picture)).setImageDrawable(getResources().getDrawable(R.drawable.no_showbill));

						// Hide the arrow and show the divider
						((ImageView) v.findViewById(R.id.arrowPerformance)).setVisibility(View.GONE);
						((ImageView) v.findViewById(R.id.dottedDivider)).setVisibility(View.VISIBLE);
						
						((WalletiniTextView) v.findViewById(R.id.performanceTitle)).setText(Html.fromHtml(event.getTitle()));
						((WalletiniTextView) v.findViewById(R.id.performanceLabel1)).setText(dateFormatter.format(performance.getDate()));
						((WalletiniTextView) v.findViewById(R.id.performanceLabel2)).setText(venue.getOrganizationName());
						((WalletiniTextView) v.findViewById(R.id.performanceLabel3)).setText(venue.getName());
						((WalletiniTextView) v.findViewById(R.id.performanceLabel4)).setText(new StringBuilder(String.valueOf(venue.getCity())).append(", ").append(venue.getState()).toString());
						
						// Show distance if known
						Double distance = venue.getDistance();
						
						// When the venue has no distance, label 5 keeps whatever the layout
						// supplies.
						if (distance != null)
							((WalletiniTextView) v.findViewById(R.id.performanceLabel5)).setText("Distance: " + distance + " miles");
					}
					break;
				}
				case 1:
					// This row shares its view type with position 3, so the view may arrive from
					// either row, and every field it shows is set on each call.
					if (v == null) // Prices row
						v = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.element_icon_text, null);
					
					// A recycled directions row leaves its arrow and lines behind
					((ImageView) v.findViewById(R.id.paperLine)).setVisibility(View.GONE);
					((ImageView) v.findViewById(R.id.dottedDividerElementIconText)).setVisibility(View.GONE);
					((ImageView) v.findViewById(R.id.arrowElementIconText)).setVisibility(View.GONE);
					TextView priceText = (TextView) v.findViewById(R.id.text);
					priceText.setText("Prices: " + performance.getPriceRange());
					priceText.setTextColor(getResources().getColor(R.color.textGray));
					((ImageView) v.findViewById(R.id.icon)).setImageResource(R.drawable.image_tickets);
					break;
				case 2: // Buy tickets buttons
					if (v == null)
						v = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.element_red_button, null);
					
					// Torn paper effect
					((ImageView) v.findViewById(R.id.paperLine)).setVisibility(View.VISIBLE);

					Button buyTickets = (Button) v.findViewById(R.id.redButton);
					
					// With tickets available, the button launches the purchase web view for a
					// result; otherwise it reads sold out and is made unclickable.
					if (performance.getAvailableTickets() > 0)
					{
						buyTickets.setText(R.string.buy_tickets_button);
						// Start the Walletini Web View activity so the user can make her purchase
						buyTickets.setOnClickListener(new View.OnClickListener()
							{
								public void onClick(View v)
								{
									Intent buyMoreTickets = new Intent(PerformanceDetail.this, ITLWebView.class);
									buyMoreTickets.putExtra("PerformanceID", performance.getPerformanceID());
									// Request code 0 is what onActivityResult checks to detect a
									// completed purchase.
									startActivityForResult(buyMoreTickets, 0);
								}
							}
						);
					}
					else
					{
						buyTickets.setText(R.string.sold_out);
						buyTickets.setClickable(false);
					}
					break;
				case 3: // Directions
					if (v == null)
						v = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.element_icon_text, null);
					
					// Torn paper effect
					((ImageView) v.findViewById(R.id.paperLine)).setVisibility(View.VISIBLE);
					((ImageView) v.findViewById(R.id.dottedDividerElementIconText)).setVisibility(View.VISIBLE);
					
					((TextView) v.findViewById(R.id.text)).setText(getResources().getStringArray(R.array.order_menu)[0]); // Directions string
					((ImageView) v.findViewById(R.id.arrowElementIconText)).setVisibility(View.VISIBLE);
					((ImageView) v.findViewById(R.id.icon)).setImageResource(R.drawable.image_map);
					break;
				default:
					if (v == null)
					{
						v = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.element_text_description, null);
					}

					// The description view gets text only when the description is non-empty, so an
					// empty one leaves the layout's default text.
					if (performance.getEvent().getDescription().length() != 0)
						((TextView) v.findViewById(R.id.text)).setText(Html.fromHtml(performance.getEvent().getDescription()));
					
					break;
			}
			
			return v;
		}

		@Override
		public int getViewTypeCount()
		{
			return 4;
		}

		@Override
		public int getItemViewType(int position)
		{
			int type;
			
			// Maps positions to the four types counted by getViewTypeCount: 0 is detail, 1 and 3
			// are icon-and-text, 4 is description, and the default, reached only by position 2, is
			// button. Each value must stay in the range 0 to getViewTypeCount() - 1 for ListView
			// view recycling.
			switch (position)
			{
				case 0:
					type = TYPE_PERFORMANCE_DETAIL;
					break;
				case 1:
				case 3:
					type = TYPE_ICON_AND_TEXT;
					break;
				case 4:
					type = TYPE_DESCRIPTION;
					break;
				default:
					type = TYPE_BUTTON;
					break;
			}
			
			return type;
		}
	}
}
