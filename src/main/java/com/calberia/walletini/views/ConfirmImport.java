/*
 * Shows imported ticket data, passed in as a JSON string extra, as a read-only list, and lets the
 * user either confirm the import or report it as inaccurate. onCreate parses the extra once. The
 * inner adapter then reads that JSON on every getView to fill fixed order, venue and event rows,
 * five rows per ticket and a closing button row. Either button shows a progress dialog and sends
 * the data through HTTPRequestsManager with the activity's result receiver; handleResult then
 * closes the dialog and either finishes the screen or shows an error. The receiver is attached in
 * onCreate and onResume and detached in onPause, and onResume handles any result left pending.
 */
package com.calberia.walletini.views;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.apps.analytics.easytracking.TrackedListActivity;
import com.calberia.walletini.R;
import com.calberia.walletini.WalletiniHelpers;
import com.calberia.walletini.logic.HTTPRequestsManager;
import com.calberia.walletini.logic.WalletiniResultReceiver;
import com.calberia.walletini.widget.WalletiniCustomDialog;
import com.calberia.walletini.widget.WalletiniTextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfirmImport extends TrackedListActivity implements WalletiniResultReceiver.Receiver, View.OnClickListener
{
	/**
	 * Whole import payload; the adapter reads order, venue, event and per-ticket fields from it
	 * each time a row is rendered.
	 */
	private JSONObject parsedData;
	/**
	 * Length of the Tickets array, set once in onCreate; getCount, getItemViewType and getView all
	 * derive row positions from it.
	 */
	private int ticketsNumber;
	/**
	 * Created in onClick and dismissed first thing in handleResult, so a result is expected only
	 * after one of the buttons was pressed.
	 */
	private ProgressDialog dialog;
	private WalletiniResultReceiver resultReceiver;
	/**
	 * Set only by the confirm button; handleResult uses it to choose between a success dialog and
	 * an immediate finish, and clears it on error.
	 */
	boolean confirmed;

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        // set up result receiver
    	resultReceiver = new WalletiniResultReceiver(new Handler());
    	resultReceiver.setReceiver(this);
    	
    	// If parsing fails the exception is only logged and ticketsNumber keeps its default of 0,
    	// so the list has just the fixed rows and the button row.
    	try
		{
			//retrieve, parse data from intent
    		String dataAsString = this.getIntent().getStringExtra("ParsedData");
			parsedData = new JSONObject(dataAsString);
			// Counting tickets here fixes the list length for the activity's lifetime; see
			// getCount.
			ticketsNumber = parsedData.getJSONArray("Tickets").length();
		} 
    	catch (JSONException e) 
		{
			WalletiniHelpers.logException(e);
		}
		
    	
        // set the UI
        setContentView(R.layout.list_and_title);
        
        final WalletiniTextView navigationTitle = (WalletiniTextView) findViewById(R.id.navigationTitle);
        navigationTitle.setText(R.string.confirm_import_title);
        
        // Set after parsing because the adapter's row count depends on ticketsNumber.
        setListAdapter(new ConfirmImportAdapter());
        
    }
    
    @Override
    public void onResume() 
    {
		super.onResume();
		
		// set up result receiver
		resultReceiver.setReceiver(this);
		// A result the receiver holds as pending is handled once here and then reset, so a later
		// resume does not repeat the dialog or the finish.
		if (resultReceiver.getPendingResultCode() != WalletiniResultReceiver.REQUEST_STATUS_NONE)
		{
			handleResult(resultReceiver.getPendingResultCode(), resultReceiver.getPendingResultData());
			resultReceiver.resetPendingResult();
		}
    }
    
    public void onPause() 
	{
		// Detaching keeps results from reaching a paused activity; onResume re-attaches and picks
		// up anything left pending.
		resultReceiver.setReceiver(null);
		super.onPause();
	}
    
    public void onDestroy() 
    {
    	resultReceiver = null;
		super.onDestroy();
	}
    
    @Override
    public void onBackPressed() 
    {
    	// super is not called, so Back never leaves this screen; it only shows the toast, and the
    	// user must press one of the two buttons.
    	Toast.makeText(this, getString(R.string.cancel_import), Toast.LENGTH_SHORT).show();
    }

	@Override
	public void onReceiveResult(int resultCode, Bundle resultData) 
	{
		handleResult(resultCode, resultData);
	}

	/**
	 * Shared by live delivery (onReceiveResult) and pending delivery (onResume). A finished
	 * request closes the screen with a fade, showing a success dialog first only when confirmed is
	 * set. Any other code shows the server's Error text and passes the ForceLogout flag to the
	 * dialog helper.
	 */
	private void handleResult(int resultCode, Bundle resultData) 
	{
		dialog.dismiss();
		
		if (resultCode == WalletiniResultReceiver.REQUEST_STATUS_FINISHED)
		{
			DialogInterface.OnClickListener customListener = new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int id) 
				{
					dialog.cancel();
					ConfirmImport.this.finish();
					ConfirmImport.this.overridePendingTransition(R.anim.still, R.anim.fadeout);
				}
			};
			
			// The report button leaves confirmed false, so that path finishes without a success
			// message.
			if (confirmed)
			{
				WalletiniHelpers.openDialog(null, getString(R.string.successfully_imported), false, ConfirmImport.this, customListener);
			}
			else 
			{
				finish();
				overridePendingTransition(R.anim.still, R.anim.fadeout);
			}
			
		}
		else
		{
			// Clearing the flag means a later successful report request after a failed confirm is
			// not shown as a successful import.
			confirmed = false;
			WalletiniHelpers.openDialog(getString(R.string.oops), resultData.getString("Error"), resultData.getBoolean("ForceLogout"), ConfirmImport.this, null);
		}
    }

	/**
	 * Both buttons sit in the adapter's last row and are wired to this listener when that row is
	 * first inflated.
	 */
	@Override
	public void onClick(View v) 
	{
		switch (v.getId()) 
		{
			case R.id.inacurateOrMissingButton:
			{
				dialog = ProgressDialog.show(this, null, getString(R.string.canceling_import));
				// The report button sends the same payload with true as the flag argument and
				// leaves confirmed unchanged.
				HTTPRequestsManager.getInstance().confirmImport(parsedData, true, resultReceiver);
			}break;
			
			case R.id.greenButton:
			{
				dialog = ProgressDialog.show(this, null, getString(R.string.importing_tickets));
				// confirmed is set before the request starts so that handleResult picks the
				// success dialog when the result arrives.
				confirmed = true;
				HTTPRequestsManager.getInstance().confirmImport(parsedData, false, resultReceiver);
			}break;

			default:
				break;
		}
	}

	/**
	 * Builds the list from parsedData by position. Rows 0-9 are fixed: description, order title,
	 * buyer, order number, venue title, venue name, venue description, event title, event name and
	 * event date. Then come five rows per ticket (title, seat, price, fee, barcode), then one
	 * button row.
	 */
	private class ConfirmImportAdapter extends BaseAdapter
    {
		
		private final int DESCRIPTION = 0;
		private final int SECTION_TITLE = 1;
		private final int TEXT = 2;
		private final int BUTTON = 3;
    	
		private ConfirmImportAdapter()
        {
        }
        
        /**
         * No row is selectable; the help icon and the buttons still react through their own click
         * listeners.
         */
        @Override
        public boolean isEnabled(int position)
        {
            return false;
        }

        @Override
        public int getCount() 
        {
            //WARNING!! KEEP THIS NUMBER IN SINC WITH THE ACTUAL NUMBER OF ITEMS IN THE LIST!!!
            return 11 + 5*ticketsNumber;
        }

        /**
         * Maps positions to the four row types so convertView is recycled only between rows of the
         * same kind. For 2 tickets, section titles sit at 1, 4, 7, 10 and 15, and the button row
         * is at 20. The position < getCount() - 1 test keeps the last row from counting as a
         * ticket title when there are no tickets (position 10 of 11).
         */
        @Override
        public int getItemViewType(int position) 
        {
        	if (position == 0)
        		return this.DESCRIPTION;
        	else if (position == 1 || position == 4 || position == 7
        			|| (position >= 10 && position < getCount() - 1 && (position - 10) % 5 == 0))	// every ticket starts with a section title
        		return this.SECTION_TITLE;
        	else
        	{
        		if (position == getCount() - 1)
        			return this.BUTTON;
        		
        		return this.TEXT;
        	}
        }
        
        /**
         * Must equal the number of type constants that getItemViewType can return.
         */
        @Override
        public int getViewTypeCount()
        {
            return 4;
        }
        
        @Override
        public Object getItem(int position) 
        {
            return null;
        }

        @Override
        public long getItemId(int position) 
        {
            return 0;
        }

        /**
         * Rows of one type share recycled views, so each text row sets its divider visibility and
         * both labels on every call. The description and button rows are filled only when first
         * inflated, because their content never changes.
         */
        @Override
        public View getView(final int position, View v, ViewGroup parent) 
        {
    		// Tickets are numbered from 1. position/5 is already integer division, so positions
    		// 10-14 give 2 - 1 = 1 and positions 15-19 give 3 - 1 = 2: the ticket whose five rows
    		// contain the position.
    		int ticketNumber = 0;
        	if (position >= 10)
        		ticketNumber = ((int)Math.floor(position/5) - 1);
        	
        	if (position == 0)
            {
        		// description
                if (v == null) 
                {
                    // inflate the layout
                	LayoutInflater inflater = (LayoutInflater) ConfirmImport.this.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                	v = inflater.inflate(R.layout.row_text_and_paper, null);
                    
                	TextView description = (TextView) v.findViewById(R.id.text);
                	description.setText(R.string.confirm_import_description);
                	
                	(v.findViewById(R.id.paperLine)).setVisibility(View.GONE);
                	
                	// Only the description row shows the help icon, and tapping it opens a
                	// WalletiniCustomDialog.
                	ImageView learnMoreButton = (ImageView) v.findViewById(R.id.helpButton);
                	learnMoreButton.setVisibility(View.VISIBLE);
                	
                	learnMoreButton.setOnClickListener(new View.OnClickListener() {
						
						public void onClick(View v) 
						{
							WalletiniCustomDialog sampleDialog = new WalletiniCustomDialog(ConfirmImport.this, 15, ConfirmImport.this);
							sampleDialog.show();
						}
					});
                	
                }
                
            }
        	else if (position == 1)	// order
        	{
        		// inflate the layout
                if (v == null) 
                {
                	LayoutInflater inflater = (LayoutInflater) ConfirmImport.this.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                	v = inflater.inflate(R.layout.section_title, null);
                	// The section title is made visible when the row is inflated, and recycled
                	// title views keep that state.
                	v.findViewById(R.id.sectionTitle).setVisibility(View.VISIBLE);
                }
        		
        		WalletiniTextView text = (WalletiniTextView)v.findViewById(R.id.sectionTitle);
            	text.setText(R.string.order);
        		
        	}
        	else if (position == 2)	// buyer name
        	{
        		// inflate the layout
                if (v == null) 
                {
                	LayoutInflater inflater = (LayoutInflater) ConfirmImport.this.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                	v = inflater.inflate(R.layout.element_row_splitted_text, null);
                }
                
                // The dotted divider shows under a row that another row of the same block follows,
                // and is hidden on the block's last row.
                ImageView divider = (ImageView)v.findViewById(R.id.dottedDivider);
                divider.setVisibility(View.VISIBLE);
                
            	WalletiniTextView leftText = (WalletiniTextView)v.findViewById(R.id.leftText);
            	leftText.setText(ConfirmImport.this.getString(R.string.by) + ":");
            	WalletiniTextView rightText = (WalletiniTextView)v.findViewById(R.id.rightText);
            	rightText.setText(parsedData.optString("PatronName"));
            	
        	}
        	else if (position == 3)	// order number
        	{
        		// inflate the layout
                if (v == null) 
                {
                	LayoutInflater inflater = (LayoutInflater) ConfirmImport.this.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                	v = inflater.inflate(R.layout.element_row_splitted_text, null);
                }
                
                ImageView divider = (ImageView)v.findViewById(R.id.dottedDivider);
                divider.setVisibility(View.INVISIBLE);
                
            	WalletiniTextView leftText = (WalletiniTextView)v.findViewById(R.id.leftText);
            	leftText.setText(ConfirmImport.this.getString(R.string.number) + ":");
            	WalletiniTextView rightText = (WalletiniTextView)v.findViewById(R.id.rightText);
            	rightText.setText(parsedData.optString("OrderNumber"));
        	}
        	else if (position == 4)	// venue
        	{
        		// inflate the layout
                if (v == null) 
                {
                	LayoutInflater inflater = (LayoutInflater) ConfirmImport.this.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                	v = inflater.inflate(R.layout.section_title, null);
                	v.findViewById(R.id.sectionTitle).setVisibility(View.VISIBLE);
                }
        		
        		WalletiniTextView text = (WalletiniTextView)v.findViewById(R.id.sectionTitle);
            	text.setText(R.string.venue);
        	}
        	else if (position == 5)	// venue name
        	{
        		// inflate the layout
                if (v == null) 
                {
                	LayoutInflater inflater = (LayoutInflater) ConfirmImport.this.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                	v = inflater.inflate(R.layout.element_row_splitted_text, null);
                }
                
                ImageView divider = (ImageView)v.findViewById(R.id.dottedDivider);
                divider.setVisibility(View.VISIBLE);
                
            	WalletiniTextView leftText = (WalletiniTextView)v.findViewById(R.id.leftText);
            	leftText.setText(ConfirmImport.this.getString(R.string.name) + ":");
            	WalletiniTextView rightText = (WalletiniTextView)v.findViewById(R.id.rightText);
            	rightText.setText(parsedData.optString("VenueName"));
            	
        	}
        	else if (position == 6)	// venue description
        	{
        		// inflate the layout
                if (v == null) 
                {
                	LayoutInflater inflater = (LayoutInflater) ConfirmImport.this.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                	v = inflater.inflate(R.layout.element_row_splitted_text, null);
                }
                
                ImageView divider = (ImageView)v.findViewById(R.id.dottedDivider);
                divider.setVisibility(View.INVISIBLE);
                
            	WalletiniTextView leftText = (WalletiniTextView)v.findViewById(R.id.leftText);
            	leftText.setText(ConfirmImport.this.getString(R.string.description) + ":");
            	WalletiniTextView rightText = (WalletiniTextView)v.findViewById(R.id.rightText);
            	rightText.setText(parsedData.optString("VenueDescription"));
            	
        	}
        	else if (position == 7)	// event
        	{
        		// inflate the layout
                if (v == null) 
                {
                	LayoutInflater inflater = (LayoutInflater) ConfirmImport.this.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                	v = inflater.inflate(R.layout.section_title, null);
                	v.findViewById(R.id.sectionTitle).setVisibility(View.VISIBLE);
                }
                
                WalletiniTextView text = (WalletiniTextView)v.findViewById(R.id.sectionTitle);
            	text.setText(R.string.event);
            	
        		
        	}
        	else if (position == 8)	// event title
        	{
        		// inflate the layout
                if (v == null) 
                {
                	LayoutInflater inflater = (LayoutInflater) ConfirmImport.this.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                	v = inflater.inflate(R.layout.element_row_splitted_text, null);
                }
                
                ImageView divider = (ImageView)v.findViewById(R.id.dottedDivider);
                divider.setVisibility(View.VISIBLE);
                
            	WalletiniTextView leftText = (WalletiniTextView)v.findViewById(R.id.leftText);
            	leftText.setText(ConfirmImport.this.getString(R.string.title) + ":");
            	WalletiniTextView rightText = (WalletiniTextView)v.findViewById(R.id.rightText);
            	rightText.setText(parsedData.optString("EventTitle"));
            	
        	}
        	else if (position == 9)	// event date
        	{
        		// inflate the layout
                if (v == null) 
                {
                	LayoutInflater inflater = (LayoutInflater) ConfirmImport.this.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                	v = inflater.inflate(R.layout.element_row_splitted_text, null);
                }
                
                ImageView divider = (ImageView)v.findViewById(R.id.dottedDivider);
                divider.setVisibility(View.INVISIBLE);
                
            	WalletiniTextView leftText = (WalletiniTextView)v.findViewById(R.id.leftText);
            	leftText.setText(ConfirmImport.this.getString(R.string.date) + ":");
            	
            	// Uses the default locale and time zone, giving weekday, month, day and year, then
            	// '@' and the 12-hour time with AM/PM.
            	SimpleDateFormat formatter = new SimpleDateFormat("EEE MMM d, yyyy @ h:mma");
            	
            	long timestamp = parsedData.optLong("PerformanceDate");
            	
            	// The value is treated as seconds, while Date expects milliseconds, so 1500
            	// becomes 1,500,000; a missing key gives 0.
            	timestamp *= 1000;
            	
                Date localDate = new Date(timestamp);
            	WalletiniTextView rightText = (WalletiniTextView)v.findViewById(R.id.rightText);
            	rightText.setText(formatter.format(localDate));
            	
        	}
        	else if (position == 10 + 5*ticketsNumber)	// report inaccurate / confirm buttons
        	{
        		if (v == null) 
                {
        			LayoutInflater inflater = (LayoutInflater) ConfirmImport.this.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            		v = inflater.inflate(R.layout.element_vertical_buttons, null);
            		
            		Button inacurateOrMissingButton = (Button) v.findViewById(R.id.inacurateOrMissingButton);
            		inacurateOrMissingButton.setText(getString(R.string.report_inaccurate));
            		inacurateOrMissingButton.setOnClickListener(ConfirmImport.this);
            		
            		Button greenButton = (Button) v.findViewById(R.id.greenButton);
            		greenButton.setText(getString(R.string.confirm));
            		greenButton.setOnClickListener(ConfirmImport.this);
                }
        	}
        	else if (position ==  10 + 5*(ticketNumber - 1))	// ticket title
        	{
        		// inflate the layout
                if (v == null) 
                {
                	LayoutInflater inflater = (LayoutInflater) ConfirmImport.this.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                	v = inflater.inflate(R.layout.section_title, null);
                	v.findViewById(R.id.sectionTitle).setVisibility(View.VISIBLE);
                }
        		
        		WalletiniTextView text = (WalletiniTextView)v.findViewById(R.id.sectionTitle);
            	// Shows the 1-based number, so position 15 is labelled as ticket #2.
            	text.setText(ConfirmImport.this.getString(R.string.ticket)+"#"+ticketNumber);
        	}
        	else if (position ==  11 + 5*(ticketNumber - 1))	// ticket seat
        	{
        		// inflate the layout
                if (v == null) 
                {
                	LayoutInflater inflater = (LayoutInflater) ConfirmImport.this.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                	v = inflater.inflate(R.layout.element_row_splitted_text, null);
                }
                
                ImageView divider = (ImageView)v.findViewById(R.id.dottedDivider);
                divider.setVisibility(View.VISIBLE);
                
            	WalletiniTextView leftText = (WalletiniTextView)v.findViewById(R.id.leftText);
            	leftText.setText(ConfirmImport.this.getString(R.string.seat) + ":");
            	WalletiniTextView rightText = (WalletiniTextView)v.findViewById(R.id.rightText);
            	// The Tickets array is 0-based, hence ticketNumber - 1 as the index.
            	rightText.setText(((JSONObject)(parsedData.optJSONArray("Tickets").opt(ticketNumber-1))).optString("Description"));
        	}
        	else if (position ==  12 + 5*(ticketNumber - 1))	// ticket price
        	{
        		// inflate the layout
                if (v == null) 
                {
                	LayoutInflater inflater = (LayoutInflater) ConfirmImport.this.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                	v = inflater.inflate(R.layout.element_row_splitted_text, null);
                }
                
                ImageView divider = (ImageView)v.findViewById(R.id.dottedDivider);
                divider.setVisibility(View.VISIBLE);
                
            	WalletiniTextView leftText = (WalletiniTextView)v.findViewById(R.id.leftText);
            	leftText.setText(ConfirmImport.this.getString(R.string.price) + ":");
            	WalletiniTextView rightText = (WalletiniTextView)v.findViewById(R.id.rightText);
            	// The price is shown as stored, prefixed with a dollar sign and a space; the fee
            	// row below does the same.
            	rightText.setText("$ " + ((JSONObject)(parsedData.optJSONArray("Tickets").opt(ticketNumber-1))).optString("Price"));
        	}
        	else if (position ==  13 + 5*(ticketNumber - 1))	// ticket service fee
        	{
        		// inflate the layout
                if (v == null) 
                {
                	LayoutInflater inflater = (LayoutInflater) ConfirmImport.this.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                	v = inflater.inflate(R.layout.element_row_splitted_text, null);
                }
                
                ImageView divider = (ImageView)v.findViewById(R.id.dottedDivider);
                divider.setVisibility(View.VISIBLE);
                
            	WalletiniTextView leftText = (WalletiniTextView)v.findViewById(R.id.leftText);
            	leftText.setText(ConfirmImport.this.getString(R.string.fee) + ":");
            	WalletiniTextView rightText = (WalletiniTextView)v.findViewById(R.id.rightText);
            	rightText.setText("$ " + ((JSONObject)(parsedData.optJSONArray("Tickets").opt(ticketNumber-1))).optString("ServiceFee"));
        	}
        	else if (position ==  14 + 5*(ticketNumber - 1))	// ticket barcode
        	{
        		// inflate the layout
                if (v == null) 
                {
                	LayoutInflater inflater = (LayoutInflater) ConfirmImport.this.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                	v = inflater.inflate(R.layout.element_row_splitted_text, null);
                }
                
                ImageView divider = (ImageView)v.findViewById(R.id.dottedDivider);
                // Barcode ends its block, so its divider is hidden, as on the order number, venue
                // description and event date rows.
                divider.setVisibility(View.INVISIBLE);
                
            	WalletiniTextView leftText = (WalletiniTextView)v.findViewById(R.id.leftText);
            	leftText.setText(ConfirmImport.this.getString(R.string.barcode) + ":");
            	WalletiniTextView rightText = (WalletiniTextView)v.findViewById(R.id.rightText);
            	rightText.setText(((JSONObject)(parsedData.optJSONArray("Tickets").opt(ticketNumber-1))).optString("Barcode"));
        	}
        	
        	
            // A position outside 0 to getCount() - 1 matches no branch and returns the passed-in
            // view unchanged.
            return v;
        }


    }
    

	


}
