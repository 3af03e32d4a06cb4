/*
 * Shows one stored order as a menu list of nine rows, or six once the performance has started: a
 * performance summary, a ticket-count button, and rows that open a venue map, ticket transfer, a
 * calendar entry, the receipt, ticket buying, a greyed Facebook row and a tweet screen. onCreate
 * loads the order from the "OrderID" extra and sets pastEvent, which the adapter and
 * onListItemClick both read. For past events both remap visible positions 3, 4 and 5 to full-menu
 * positions 5, 7 and 8, so the two remappings must stay identical. Screens opened for a result use
 * request codes 0, 3 and 14, which onActivityResult matches.
 */
package com.calberia.walletini.views;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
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
import com.calberia.walletini.WalletiniHelpers;
import com.calberia.walletini.model.Event;
import com.calberia.walletini.model.Order;
import com.calberia.walletini.model.Performance;
import com.calberia.walletini.model.Venue;
import com.calberia.walletini.widget.WalletiniImageView;
import com.calberia.walletini.widget.WalletiniTextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * OrderDetail is the launch point for viewing an Order's tickets. OrderDetail
 * provides a menu of options relating to the Order's performance including
 * viewing maps, transferring tickets, adding to the calendar, viewing the
 * receipt, and viewing/buying tickets.
 */
@SuppressWarnings("unused")
public class OrderDetail extends TrackedOrmLiteListActivity {

	/**
	 * Order object
	 */
	private Order order;

	/**
	 * Denotes whether this Order references a past event. If the Order is for a
	 * past event then all menu options will be the same as a regular Order
	 * except "More Tickets", "Add to Calendar", and "Transfer Tickets" are
	 * not shown
	 */
	private boolean pastEvent = false;

	/**
	 * Called when the activity is first created. This is where you should do
	 * all of your normal static set up: create views, bind data to lists, and
	 * so on. This method is passed a Bundle object containing the activity's
	 * previous state, if that state was captured. Always followed by onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.list_and_title);

		((WalletiniTextView) findViewById(R.id.navigationTitle))
				.setText(R.string.order_title);

		// Precondition: the launching intent must carry extras, since getExtras() returns null
		// when there are none and this line would then throw.
		String orderID = getIntent().getExtras().getString("OrderID");

		// Every row and click handler dereferences order without a null check, so the ID must
		// resolve to a stored order.
		order = getHelper().getOrderByID(orderID);

		Date now = Calendar.getInstance().getTime();

		// Date.before is strict and uses the device clock, so a performance that began one minute
		// ago already counts as past and loses its transfer, calendar and more-tickets rows.
		if (order.getPerformance().getDate().before(now)) {
			pastEvent = true;
		}

		// getCount reads pastEvent, so pastEvent must be settled before the adapter is attached.
		setListAdapter(new OrderRowAdapter());

	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {

		if (pastEvent) { // past events hide the transfer, calendar and more
							// tickets rows, so map the visible position to
							// the full menu position
			if (position == 3) {
				// Example: for a past event the fourth visible row (position 3) is the receipt, so
				// it runs case 5; positions 0 to 2 keep their meaning in both layouts.
				position = 5; // order receipt
			} else if (position == 4) {
				position = 7; // facebook
			} else if (position == 5) {
				position = 8; // twitter
			}
		}

		// Positions 0, 2 and 7 have no action here, matching isEnabled, which makes those rows
		// unselectable.
		switch (position) {

		// Navigation row
		case 1:

			Venue venue = order.getPerformance().getEvent().getVenue();

			// Don't try and view maps for Venue's without coordinates
			if (venue.getLatitude() == null || venue.getLongitude() == null) {
				Toast.makeText(this, R.string.toast_directions_not_available,
						Toast.LENGTH_SHORT).show();
			} else {
				// Map view
				Intent viewMap = new Intent(this, VenueMap.class);
				// Only the venue ID travels in the intent, not the venue object.
				viewMap.putExtra("VenueID", venue.getVenueID());
				startActivity(viewMap);
			}

			break;

		// Ticket and Barcode
		case 2:
			// Disabled - Not an actual selectable row
			break;

		// Transfer Ticket
		case 3:
			// Transfer Tickets
			Intent transferTickets = new Intent(this,
					TransferSelectTickets.class);
			transferTickets.putExtra("OrderID", order.getOrderID());
			// Request code 3 tells onActivityResult to show the transfer confirmation dialog on
			// success.
			startActivityForResult(transferTickets, 3);

			break;

		// Add to Calendar
		case 4:

			// The listener is handed to openTwoButtonsDialog; the calendar intent is built only
			// when it invokes onClick.
			DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {

					// ACTION_EDIT on the event item type asks a calendar app to open a prefilled
					// event editor, leaving the user to save it.
					Intent intent = new Intent(Intent.ACTION_EDIT);
					intent.setType("vnd.android.cursor.item/event");
					intent.putExtra("beginTime", order.getPerformance()
							.getDate().getTime());
					intent.putExtra("allDay", false);
					intent.putExtra("eventLocation", order.getPerformance()
							.getEvent().getVenue().getAddress());
					// The end is the start plus 60 * 60 * 1000 = 3,600,000 ms, so every entry is
					// exactly one hour long.
					intent.putExtra("endTime", order.getPerformance().getDate()
							.getTime() + 60 * 60 * 1000);
					intent.putExtra("title", order.getPerformance().getEvent()
							.getTitle());
					startActivity(intent);

					dialog.cancel();
				}
			};

			WalletiniHelpers.openTwoButtonsDialog(
					getString(R.string.add_to_calendar_dialog_title),
					getString(R.string.add_to_calendar_dialog_description),
					this, positiveListener);

			break;

		// Order Receipt
		case 5:

			// Display the order receipt
			Intent orderReceipt = new Intent(this, OrderReceipt.class);
			orderReceipt.putExtra("OrderID", order.getOrderID());
			// ImportID is passed only for imported orders; OrderReceipt switches from the receipt
			// page to the imported PDF when it is present.
			String importID = order.getImportID();
			if (importID != null)
				orderReceipt.putExtra("ImportID", importID);
			startActivity(orderReceipt);

			break;

		// More Tickets
		case 6:

			// Show standard ticket buying page in WebView for this Performance.
			Intent buyMoreTickets = new Intent(this, ITLWebView.class);
			String perfomanceID = order.getPerformance().getPerformanceID();
			buyMoreTickets.putExtra("PerformanceID", perfomanceID);
			// Request code 0: a RESULT_OK return from this screen also closes the order screen.
			startActivityForResult(buyMoreTickets, 0);

			break;

		// Facebook
		case 7:
			// Disabled - Not an actual selectable row

			break;

		// Tweet!
		case 8:

			// Start Tweet Activity
			Intent tweetIntent = new Intent(this, Tweet.class);
			tweetIntent.putExtra("OrderID", order.getOrderID());
			// Request code 14 makes onActivityResult show a toast once the tweet is posted.
			startActivityForResult(tweetIntent, 14);

			break;
		}
	}

	/**
	 * Handles return result from launched events
	 * 
	 * @param requestCode
	 *            => code sent to child when launched
	 * @param resultCode
	 *            => code sent from child when returning
	 * @param data
	 *            => associated data passed in return
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Codes must match those used in onListItemClick: 0 for more tickets, 3 for transfer, 14
		// for tweet; any other code is ignored.
		switch (requestCode) {

		// More Tickets
		case 0:

			// Passing RESULT_OK upward and finishing hands control back to whatever opened this
			// screen after a purchase.
			if (resultCode == Activity.RESULT_OK) {
				// User completed buying more tickets
				setResult(Activity.RESULT_OK);
				finish();
			}

			break;

		// Transfer Tickets
		case 3:

			if (resultCode == Activity.RESULT_OK) {
				// Transfer successful
				WalletiniHelpers.openDialog(null,
						getString(R.string.transfer_confirmed), false, this,
						null);

			}

			break;

		// Tweet
		case 14:

			if (resultCode == Activity.RESULT_OK) {
				// Tweet posted
				Toast.makeText(this, getString(R.string.tweet_posted),
						Toast.LENGTH_SHORT).show();
			}

			break;
		}
	}

	/**
	 * Define the custom row adapter for the menu rows
	 */
	@SuppressWarnings("synthetic-access")
	private class OrderRowAdapter extends BaseAdapter {

		/**
		 * These constants are the view types from getItemViewType; ListView recycles views per
		 * type, so they must stay within 0 to getViewTypeCount() - 1.
		 */
		private final int TYPE_PERFORMANCE_DESCRIPTION = 0;

		private final int TYPE_ICON_AND_TEXT = 1;

		private final int TYPE_BUTTON = 2;

		public int getCount() {
			if (pastEvent) {
				// Nine rows are performance, map, tickets button, transfer, calendar, receipt,
				// more tickets, Facebook and tweet; past events drop transfer, calendar and more
				// tickets, leaving six.
				return 6; // three menu rows fewer for past events
			} else {
				return 9;
			}
		}

		public Object getItem(int position) {
			// Rows carry no data objects; clicks and rendering work purely by position.
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		@Override
		public boolean isEnabled(int position) {

			// The performance row, the tickets button row and the Facebook
			// row are not selectable
			boolean enabled = false;

			// Unlike getView, this tests visible positions: the Facebook row is visible position 4
			// for past events (mapped to 7) and 7 otherwise, so a past event's position 4 returns
			// false.
			if (position != 0 && position != 2) {
				if (pastEvent) {
					enabled = position != 4;
				} else {
					enabled = position != 7;
				}
			}

			return enabled;
		}

		/**
		 * Retrieve the view for each row
		 */
		public View getView(int position, View v, ViewGroup parent) {

			if (pastEvent) { // past events hide the transfer, calendar and
								// more tickets rows, so map the visible
								// position to the full menu position
				if (position == 3) {
					position = 5; // order receipt
				} else if (position == 4) {
					position = 7; // facebook
				} else if (position == 5) {
					position = 8; // twitter
				}
			}

			// A recycled icon-and-text row may be the greyed Facebook row or carry another row's lines
			if (v != null && getItemViewType(position) == TYPE_ICON_AND_TEXT) {
				((TextView) v.findViewById(R.id.text)).setTextColor(getResources().getColor(R.color.textGray));
				// Resetting text colour and both lines means rows that never set them, such as map
				// and tweet, don't keep grey text or lines from a recycled Facebook, transfer or
				// receipt row; each case re-shows what it needs.
				v.findViewById(R.id.paperLine).setVisibility(View.GONE);
				v.findViewById(R.id.dottedDividerElementIconText).setVisibility(View.GONE);
			}

			// Each case inflates its layout only when no view is recycled; because a position's
			// type never changes, a recycled view always has the matching layout.
			switch (position) {

			// Performance row
			case 0: {
				// The performance row is filled only on inflation; a recycled performance view
				// keeps its content, which still fits because the screen shows a single order.
				if (v == null) {
					LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					v = vi.inflate(R.layout.row_performance, null);

					// Show the dotted divider, hide the arrow image
					ImageView imageRight = (ImageView) v
							.findViewById(R.id.dottedDivider);
					imageRight.setVisibility(View.VISIBLE);
					imageRight = (ImageView) v
							.findViewById(R.id.arrowPerformance);
					imageRight.setVisibility(View.GONE);

					// Create date formatters
					SimpleDateFormat dateFormatter = new SimpleDateFormat(
							"EEE MMM d, yyyy @ h:mma", Locale.getDefault());

					// Grab objects
					Performance performance = order.getPerformance();
					Event event = performance.getEvent();
					Venue venue = event.getVenue();

					// Make sure the date is displayed in the event time zone
					dateFormatter
							.setTimeZone(TimeZone.getTimeZone(event.getTimezone()));

					// Load the image
					Bitmap showbill = event.getShowbill();
					// Events without a showbill bitmap get the bundled placeholder drawable.
					if (showbill != null) {
						((WalletiniImageView) v.findViewById(R.id.picture))
								.setImageBitmap(showbill);
					} else {
						((WalletiniImageView) v.findViewById(R.id.picture))
								.setImageDrawable(getResources().getDrawable(
										R.drawable.no_showbill));
					}

					// Set each label
					((WalletiniTextView) v.findViewById(R.id.performanceTitle))
							.setText(Html.fromHtml(event.getTitle()));
					((WalletiniTextView) v.findViewById(R.id.performanceLabel1))
							.setText(dateFormatter.format(performance.getDate()));
					((WalletiniTextView) v.findViewById(R.id.performanceLabel2))
							.setText(venue.getOrganizationName());
					((WalletiniTextView) v.findViewById(R.id.performanceLabel3))
							.setText(venue.getName());
					((WalletiniTextView) v.findViewById(R.id.performanceLabel4))
							.setText(venue.getAddress());

					// Check for leading/trailing whitespace
					String city = venue.getCity() == null ? ""
							: venue.getCity().trim();
					String state = venue.getState() == null ? ""
							: venue.getState().trim();
					// Example: city "Springfield " and state " IL" become "Springfield, IL"; with
					// a null city only "IL" shows, with no dangling comma.
					String separator = (city.length() == 0 || state.length() == 0) ? ""
							: ", ";

					((WalletiniTextView) v.findViewById(R.id.performanceLabel5))
							.setText(city + separator + state);
				}

				break;
			}

			// Map
			case 1: {
				if (v == null) {
					LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					v = vi.inflate(R.layout.element_icon_text, null);
				}

				TextView tv = (TextView) v.findViewById(R.id.text);
				// Row labels come from order_menu by index: 0 map, 1 transfer, 2 calendar, 3
				// receipt, 4 more tickets, 5 Facebook, 6 tweet, 7 receipt for imported orders;
				// reordering that array relabels these rows.
				tv.setText(getResources().getStringArray(R.array.order_menu)[0]);

				// Make sure the arrow image is enabled
				ImageView imageRight = (ImageView) v
						.findViewById(R.id.arrowElementIconText);
				imageRight.setVisibility(View.VISIBLE);

				ImageView imageIcon = (ImageView) v.findViewById(R.id.icon);
				imageIcon.setImageResource(R.drawable.image_map);

				break;
			}

			// Tickets
			case 2: {

				if (v == null) {
					LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					v = vi.inflate(R.layout.element_red_button, null);
				}
				// The listener is set on every call, replacing any left on a recycled button view.
				Button logoutButton = (Button) v.findViewById(R.id.redButton);

				// Create the label
				int numberTix = order.getTickets().size();
				String buttonLabel;
				// Example: one ticket gives "1 Ticket"; zero or three give "0 Tickets" and "3
				// Tickets".
				if (numberTix == 1) {
					buttonLabel = "1 " + "Ticket";
				} else {
					buttonLabel = numberTix + " " + "Tickets";
				}
				logoutButton.setText(buttonLabel);

				// Define the click event
				logoutButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {

						// Show the order's tickets on press
						Intent tix = new Intent(OrderDetail.this, Tickets.class);
						tix.putExtra("OrderID", order.getOrderID());
						startActivity(tix);
					}
				});

				break;
			}

			// Transfer
			case 3: {
				// As the first row under the tickets button, the transfer row shows the paper line
				// in the full menu.
				if (v == null) {
					LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					v = vi.inflate(R.layout.element_icon_text, null);
				}

				// Make sure the dotted line is shown.
				((ImageView) v.findViewById(R.id.paperLine))
						.setVisibility(View.VISIBLE);
				ImageView imageDividerDotted = (ImageView) v
						.findViewById(R.id.dottedDividerElementIconText);
				imageDividerDotted.setVisibility(View.VISIBLE);
				ImageView imageRight = (ImageView) v
						.findViewById(R.id.arrowElementIconText);
				imageRight.setVisibility(View.VISIBLE);

				ImageView imageIcon = (ImageView) v.findViewById(R.id.icon);
				imageIcon.setImageResource(R.drawable.image_transfer);

				TextView menuText = (TextView) v.findViewById(R.id.text);
				menuText.setText(getResources().getStringArray(R.array.order_menu)[1]);

				break;
			}

			// Add to Calendar
			case 4: {

				if (v == null) {
					LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					v = vi.inflate(R.layout.element_icon_text, null);
				}

				// Make sure the dotted line is shown.
				ImageView imageDividerDotted = (ImageView) v
						.findViewById(R.id.dottedDividerElementIconText);
				imageDividerDotted.setVisibility(View.VISIBLE);

				ImageView imageRight = (ImageView) v
						.findViewById(R.id.arrowElementIconText);
				imageRight.setVisibility(View.VISIBLE);

				ImageView imageIcon = (ImageView) v.findViewById(R.id.icon);
				imageIcon.setImageResource(R.drawable.image_calendar);
				TextView menuText = (TextView) v.findViewById(R.id.text);
				menuText.setText(getResources().getStringArray(R.array.order_menu)[2]);

				break;
			}

			// Order Receipt
			case 5: {

				if (v == null) {
					LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					v = vi.inflate(R.layout.element_icon_text, null);
				}
				// For past events the receipt row sits directly under the tickets button, so it
				// takes the paper line the transfer row shows otherwise.
				if (pastEvent) {
					// Make sure the paper line is shown
					ImageView imagepaperline = (ImageView) v
							.findViewById(R.id.paperLine);
					imagepaperline.setVisibility(View.VISIBLE);
				}

				// Make sure the dotted line is shown.
				ImageView imageDividerDotted = (ImageView) v
						.findViewById(R.id.dottedDividerElementIconText);
				imageDividerDotted.setVisibility(View.VISIBLE);

				ImageView imageRight = (ImageView) v
						.findViewById(R.id.arrowElementIconText);
				imageRight.setVisibility(View.VISIBLE);

				ImageView imageIcon = (ImageView) v.findViewById(R.id.icon);
				imageIcon.setImageResource(R.drawable.image_receipt);

				String orderReceiptString;

				// Imported orders use label index 7, matching the PDF view OrderReceipt opens when
				// an import ID is set.
				if (order.getImportID() == null) {
					orderReceiptString = getResources().getStringArray(R.array.order_menu)[3];
				} else {
					orderReceiptString = getResources().getStringArray(R.array.order_menu)[7];
				}

				TextView tv = (TextView) v.findViewById(R.id.text);
				tv.setText(orderReceiptString);

				break;
			}

			// More Tickets
			case 6: {

				if (v == null) {
					LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					v = vi.inflate(R.layout.element_icon_text, null);
				}

				// Make sure the dotted line is shown.
				ImageView imageDividerDotted = (ImageView) v
						.findViewById(R.id.dottedDividerElementIconText);
				imageDividerDotted.setVisibility(View.VISIBLE);
				ImageView imageRight = (ImageView) v
						.findViewById(R.id.arrowElementIconText);
				imageRight.setVisibility(View.VISIBLE);

				ImageView imageIcon = (ImageView) v.findViewById(R.id.icon);
				imageIcon.setImageResource(R.drawable.image_buymore);

				TextView tv = (TextView) v.findViewById(R.id.text);
				tv.setText(getResources().getStringArray(R.array.order_menu)[4]);

				break;
			}

			// Facebook
			case 7: {
				if (v == null) {
					LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					v = vi.inflate(R.layout.element_icon_text, null);
				}

				// Make sure the dotted line and arrow are shown.
				ImageView imageDividerDotted = (ImageView) v
						.findViewById(R.id.dottedDividerElementIconText);
				imageDividerDotted.setVisibility(View.VISIBLE);

				ImageView imageRight = (ImageView) v
						.findViewById(R.id.arrowElementIconText);
				imageRight.setVisibility(View.VISIBLE);

				ImageView imageIcon = (ImageView) v.findViewById(R.id.icon);
				imageIcon.setImageResource(R.drawable.image_facebook);

				TextView tv = (TextView) v.findViewById(R.id.text);

				// The Facebook row is shown greyed out
				tv.setText(getResources().getStringArray(R.array.order_menu)[5]);
				// This grey colour is undone by the reset at the top of getView when the view is
				// recycled for another row.
				tv.setTextColor(getResources().getColor(R.color.lightGray));
				break;
			}

			// Tweet!
			case 8: {

				if (v == null) {
					LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					v = vi.inflate(R.layout.element_icon_text, null);
				}
				// No dotted line on the last row.

				ImageView imageRight = (ImageView) v
						.findViewById(R.id.arrowElementIconText);
				imageRight.setVisibility(View.VISIBLE);

				ImageView imageIcon = (ImageView) v.findViewById(R.id.icon);
				imageIcon.setImageResource(R.drawable.image_twitter);

				TextView tv = (TextView) v.findViewById(R.id.text);
				// The tweet row is last in both layouts, so it leaves the dotted divider hidden by
				// the earlier reset.
				tv.setText(getResources().getStringArray(R.array.order_menu)[6]);

			}
				break;
			}

			return v;
		}

		@Override
		public int getViewTypeCount() {
			// Must cover all three type constants, or ListView's recycler cannot store their
			// views.
			return 3;
		}

		/**
		 * Handle different types of view resources based on position
		 */
		@Override
		public int getItemViewType(int position) {

			int viewType;

			// ListView passes visible positions while getView passes remapped ones; both give the
			// same type because only positions 0 and 2 differ and neither is ever remapped.
			switch (position) {
			case 0:
				viewType = TYPE_PERFORMANCE_DESCRIPTION;
				break;
			case 2:
				viewType = TYPE_BUTTON;
				break;
			default:
				viewType = TYPE_ICON_AND_TEXT;
				break;
			}

			return viewType;
		}
	}
}
