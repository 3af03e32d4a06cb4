/*
 * Shows the tickets of one stored order as a swipeable gallery of barcodes, with the order's event
 * details above it. onCreate loads the order named by the "OrderID" extra, copies its tickets into
 * a list and makes a bitmap cache of the same size. The gallery adapter, the barcode cache and the
 * row of page dots all index by the ticket's position in that list. Each barcode is encoded the
 * first time its position is shown and then kept in the cache. The options menu offers help for a
 * past performance or a ticket transfer for an upcoming one, and a transfer that ends with OK or
 * first-user closes this screen with the same result code.
 */
package com.calberia.walletini.views;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.apps.analytics.easytracking.TrackedOrmLiteActivity;
import com.google.zxing.client.android.encode.ITFEncoder;
import com.google.zxing.client.android.encode.QRCodeEncoder;
import com.calberia.walletini.R;
import com.calberia.walletini.WalletiniHelpers;
import com.calberia.walletini.model.Event;
import com.calberia.walletini.model.Order;
import com.calberia.walletini.model.Performance;
import com.calberia.walletini.model.Ticket;
import com.calberia.walletini.model.Venue;
import com.calberia.walletini.widget.WalletiniCustomDialog;
import com.calberia.walletini.widget.WalletiniGallery;
import com.calberia.walletini.widget.WalletiniImageView;
import com.calberia.walletini.widget.WalletiniTextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Show tickets to a user who purchased them.
 */
public class Tickets extends TrackedOrmLiteActivity {
	/**
	 * Copy of the order's tickets; gallery positions, barcode slots and page-dot ids all refer to
	 * indexes in this list.
	 */
	private ArrayList<Ticket> ticketsList;
	private WalletiniGallery gallery;
	private Order order;
	/**
	 * One slot per ticket, parallel to ticketsList; a slot stays null until getView encodes that
	 * ticket's barcode.
	 */
	private Bitmap[] barcodes;
	/**
	 * Width in pixels, used to size each barcode at width / 1.45, so a 720 px screen gives 496 px.
	 */
	private int screenWidth;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tickets);
		WindowManager window = getWindowManager();
		Display display = window.getDefaultDisplay();
		screenWidth = display.getWidth();
		// Lookup the selected Order to show its tickets
		order = getHelper().getOrderByID(getIntent().getExtras().getString("OrderID"));
		ticketsList = new ArrayList<Ticket>(order.getTickets());

		// Must exist before the adapter is set, since getView reads and fills it by position.
		barcodes = new Bitmap[ticketsList.size()];
		gallery = (WalletiniGallery) findViewById(R.id.qrGallery);
		gallery.setAdapter(new QRAdapter(this));
		// Runs after the gallery is assigned, because setupPage attaches the selection listener to
		// it.
		setupPage();
	}

	private void setupPage()
	{
		WalletiniTextView title = (WalletiniTextView)findViewById(R.id.navigationTitle);
		title.setText(R.string.tickets_title);

		ImageView img = (ImageView)findViewById(R.id.arrowPerformance);
		img.setVisibility(View.GONE);

		SimpleDateFormat formatter = new SimpleDateFormat("EEE MMM d, yyyy @ h:mma");;
		Performance performance = order.getPerformance();
		Event event = performance.getEvent();
		Venue venue = event.getVenue();
		// The performance date is shown in the event's own time zone rather than the device's; an
		// unknown zone ID makes TimeZone fall back to GMT.
		formatter.setTimeZone(TimeZone.getTimeZone(event.getTimezone()));

		Bitmap thumbnail = event.getShowbill();
		// Without a showbill image, a bundled placeholder drawable is shown instead.
		if(thumbnail != null)
		{
			WalletiniImageView picture = (WalletiniImageView)findViewById(R.id.picture);
			picture.setImageBitmap(thumbnail);
		}
		else{
			WalletiniImageView picture = (WalletiniImageView)findViewById(R.id.picture);
			picture.setImageDrawable(getResources().getDrawable(R.drawable.no_showbill));
		}
		ImageView imgPerformance = (ImageView)findViewById(R.id.arrowPerformance);
		imgPerformance.setVisibility(View.GONE);
		WalletiniTextView titleOrder = (WalletiniTextView)findViewById(R.id.orderTitle);
		titleOrder.setText(Html.fromHtml(event.getTitle()));

		WalletiniTextView date = (WalletiniTextView)findViewById(R.id.orderLabel1);
		date.setText(formatter.format(performance.getDate()));

		WalletiniTextView name = (WalletiniTextView)findViewById(R.id.orderLabel2);
		name.setText(venue.getName());

		// A null city or state becomes an empty string, and the comma appears only when both are
		// non-blank. For example, " Springfield " and null give "Springfield", while both present
		// give "Springfield, IL".
		String city = null;
		String state = null;
		String comma = "";
		if(venue.getCity() == null) city = "";
		else
			city = venue.getCity().trim();
		if(venue.getState() == null) state = "";
		else
			state = venue.getState().trim();
		if(city.length() != 0 && state.length() != 0)
			comma = ", ";

		WalletiniTextView location = (WalletiniTextView)findViewById(R.id.orderLabel3);
		location.setText(city + comma + state);

		int ticketsNumbers = order.getTickets().size();

		WalletiniTextView numTickets = (WalletiniTextView)findViewById(R.id.orderLabel4);
		// The count comes from the order's tickets: 1 gives "1    Ticket", and 3 gives "3
		// Tickets".
		numTickets.setText(ticketsNumbers+( ticketsNumbers >1?"   Tickets":"    Ticket"));

		LinearLayout linear = new LinearLayout(this);
		linear.setGravity(Gravity.CENTER);
		// Adds one dot per ticket and gives it an id equal to its position; the selection listener
		// below finds the dots again through these ids.
		for (int i = 0; i < ticketsList.size(); i++) {
			ImageView dot = new ImageView(this);
			dot.setImageResource(R.drawable.page_inactive);
			dot.setId(i);
			dot.setPadding(5, 10, 5, 0);
			linear.addView(dot);
		}
		LinearLayout parent = (LinearLayout) findViewById(R.id.parentLinear);
		parent.addView(linear);

		WindowManager.LayoutParams attributes = getWindow().getAttributes();
		// Sets this window to full brightness while the activity is shown.
		attributes.screenBrightness = 1.0f;
		getWindow().setAttributes(attributes);

		gallery.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int pos, long id) {
				// Resets every dot except the selected one to inactive, then marks the selected
				// position active.
				for(int i=0; i<ticketsList.size(); i++)
				{
					if(i != pos)
					{
						ImageView active = (ImageView) findViewById(i);
						active.setImageResource(R.drawable.page_inactive);
					}
				}
				ImageView inactive = (ImageView) findViewById(pos);
				inactive.setImageResource(R.drawable.page_active);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}});
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater  inflater = getMenuInflater();
		// Compares the performance date with the current time: a past performance gets the help
		// menu, and a current or future one gets the transfer menu.
		if(order.getPerformance().getDate().before(Calendar.getInstance().getTime()))
			inflater.inflate(R.menu.help_menu, menu);
		else
			inflater.inflate(R.menu.transfer_menu, menu);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.help:

			WalletiniCustomDialog customDialog = new WalletiniCustomDialog(this, 8,this);
			customDialog.show();
			return true;
		case R.id.transferTickets:

			Intent transferTickets = new Intent(this,TransferSelectTickets.class);
			transferTickets.putExtra("OrderID", order.getOrderID());
			// Opens the transfer screen for this order. onActivityResult below reacts to the
			// result code alone and ignores this request code.
			startActivityForResult(transferTickets,3);

			return true;
		default:
			return false;
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Passes a successful transfer result on to this activity's caller and closes the screen.
		// Any other code, such as RESULT_CANCELED, leaves it open.
		if(resultCode == RESULT_OK || resultCode == RESULT_FIRST_USER)
		{
			setResult(resultCode);
			finish();
		}
	}

	/**
	 * Gallery adapter whose item and id are both just the position; each page is built from
	 * ticketsList and the barcodes cache.
	 */
	private class QRAdapter extends BaseAdapter {
		private Context mContext;
		float velocityToRight;
		float velocityToLeft;

		public QRAdapter(Context c) {
			mContext = c;
			// The styled attributes are obtained and recycled straight away, without reading any
			// values.
			TypedArray attributes = mContext.obtainStyledAttributes(R.styleable.QRGallery);
			attributes.recycle();
		}

		public int getCount() {
			return ticketsList.size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(final int position, View convertView,ViewGroup parent) {
			View view = convertView;

			if (view == null) {
				LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = vi.inflate(R.layout.qr_gallery_item, null);
			}

			Bitmap qr = null;
			final Ticket t = ticketsList.get(position);
			Bitmap qrEntry = barcodes[position];
			
			// Encodes a barcode only on a cache miss. Orders without an import ID get a QR code of
			// "%ST" plus the encrypted ID, and imported orders get an ITF barcode of the bare ID.
			// If encoding throws, the error is logged, a null image is shown, and the empty slot
			// makes the next getView try again.
			if(qrEntry == null){
				if(order.getImportID()==null)
				{
					try {	
						QRCodeEncoder qrencoder = new QRCodeEncoder("%ST" +t.getEncryptedID(), (int) (screenWidth / 1.45));
						qr = qrencoder.encodeAsBitmap();
						barcodes[position] = qr;
						
					} catch (Exception e) { WalletiniHelpers.logException(e); }

				}else{
					try {	
						ITFEncoder itfCode = new ITFEncoder(t.getEncryptedID(), (int)(screenWidth/1.45));
						qr = itfCode.encodeAsBitmap();
						barcodes[position] = qr;
					} catch (Exception e) { WalletiniHelpers.logException(e); }
				}
			}else
				qr = qrEntry;

			ImageView qrCode = (ImageView)view.findViewById(R.id.qrCode);
			qrCode.setImageBitmap(qr);

			TextView section_row = (TextView)view.findViewById(R.id.secRowSeat);
			section_row.setText(t.getDescription());

			TextView ticketCodeType = (TextView)view.findViewById(R.id.ticketCodeType);

			StringBuilder textCode = new StringBuilder();
			
			// Builds the caption, for example "ABC123, Adult (2 of 3)". Will-call tickets show
			// "Will Call" instead of the ID, the type is added only for orders that were not
			// imported, and the "of" suffix appears only when there is more than one ticket.
			if(t.getDeliveryType() == Ticket.DELIVERY_TYPE_WILL_CALL){
				textCode.append("Will Call");
			}
			else{
				textCode.append(t.getEncryptedID());
			}

			if(order.getImportID() == null)
				textCode.append(", "+t.getType());			
			
			if(ticketsList.size()>1)
			{
				int thisTicketNo = position+1;
				int totalTickets =ticketsList.size();
				textCode.append(" ("+thisTicketNo+" of "+totalTickets+")");
			}			
			ticketCodeType.setText(textCode.toString());
			
			
			// A ticket that is pending transfer or is will-call shows the label and dims its code
			// to alpha 60 out of 255. A ticket that is both gets two lines of text.
			if(t.isPendingForTransfer() && t.getDeliveryType() != Ticket.DELIVERY_TYPE_WILL_CALL)
			{
				WalletiniTextView pendingLabel = (WalletiniTextView)view.findViewById(R.id.pendingLabel);
				pendingLabel.setVisibility(View.VISIBLE);
				qrCode.setAlpha(60);
			}
			
			else if(t.isPendingForTransfer() && t.getDeliveryType() == Ticket.DELIVERY_TYPE_WILL_CALL){
				
				WalletiniTextView pendingLabel = (WalletiniTextView)view.findViewById(R.id.pendingLabel);
				pendingLabel.setVisibility(View.VISIBLE);
				pendingLabel.setText(getString(R.string.will_call_ticket)+"\n"+getString(R.string.pending_for_transfer));
				qrCode.setAlpha(60);
				
			}
			else if(t.getDeliveryType() == Ticket.DELIVERY_TYPE_WILL_CALL){
				WalletiniTextView pendingLabel = (WalletiniTextView)view.findViewById(R.id.pendingLabel);
				pendingLabel.setVisibility(View.VISIBLE);
				pendingLabel.setText(getString(R.string.will_call_ticket));
				qrCode.setAlpha(60);
			}

			// Modifying the velocity according to the density of the screen
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			int densityDPI = metrics.densityDpi;

			// The fling speed depends on screen density: below 200 dpi it is 750, from 200 to 289
			// it is 1150, and otherwise 1850. For example, 240 dpi gives ±1150.
			if (densityDPI < 200) { // mdpi

				this.velocityToRight = 750.0f;
				this.velocityToLeft = -750.0f;

			}else if (densityDPI >= 200 && densityDPI < 290) { // hdpi

				this.velocityToRight = 1150.0f;
				this.velocityToLeft = -1150.0f;

			}else{ // xhdpi
				this.velocityToRight = 1850.0f;
				this.velocityToLeft = -1850.0f;
			}


			// The previous button is hidden on the first page. Elsewhere, a click flings with a
			// positive velocity to move back one page, but only when the current selection is past
			// the start.
			ImageButton left = (ImageButton)view.findViewById(R.id.previous);
			if (position != 0)
			{
				left.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int currentItem = gallery.getSelectedItemPosition();
						if (currentItem > 0)
							gallery.onFling(null, null, velocityToRight, 0);				}
				});
			}
			else
				left.setVisibility(View.GONE);

			// The next button is hidden on the last page. Elsewhere, a negative-velocity fling
			// moves forward one page while the selection is before the end.
			ImageButton right = (ImageButton)view.findViewById(R.id.next);
			if(position != ticketsList.size() - 1)
			{
				right.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int currentItem = gallery.getSelectedItemPosition();
						if (currentItem < gallery.getCount() - 1)
							gallery.onFling(null, null, velocityToLeft, 0);				}
				});
			}else
				right.setVisibility(View.GONE);

			return view;
		}
	}
}
