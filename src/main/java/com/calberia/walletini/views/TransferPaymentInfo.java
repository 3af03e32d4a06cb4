/*
 * Lets the sender of a ticket transfer choose whether the recipient must pay them back, and how
 * much. onCreate reads the "Transfer" bundle from the launching intent, adds up the ticket prices
 * and installs a fixed four-row adapter. Row 2 builds the price field, radio group and currency
 * watcher, which write the shared fields paybackAmount and requestingPayment. The Next row reads
 * those fields, stores "Amount" into the same bundle and starts either EditUserPaymentInfo or
 * TransferConfirm with request code 3. onActivityResult passes an OK or first-user result back to
 * the caller and closes this screen.
 */
package com.calberia.walletini.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.apps.analytics.easytracking.TrackedOrmLiteListActivity;
import com.calberia.walletini.R;
import com.calberia.walletini.WalletiniHelpers;
import com.calberia.walletini.model.Event;
import com.calberia.walletini.model.Order;
import com.calberia.walletini.model.Performance;
import com.calberia.walletini.model.Ticket;
import com.calberia.walletini.model.Venue;
import com.calberia.walletini.widget.WalletiniCustomDialog;
import com.calberia.walletini.widget.WalletiniImageView;
import com.calberia.walletini.widget.WalletiniTextView;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

//==============================================================================================================================================
//MAIN CLASS -----------------------------------------------------------------------------------------------------------------------------------
//==============================================================================================================================================

public class TransferPaymentInfo extends TrackedOrmLiteListActivity {

	
	//CLASS MEMBERS ----------------------------------------------------------------------------------------	

	private int ticketIndex = 0;
	/**
	 * Stays null until the pay-back row is inflated, so any use outside that row must check for
	 * null first, as onListItemClick does.
	 */
	private EditText price = null;
	/**
	 * Sum of the whole-unit part of each ticket price, e.g. tickets priced 12.50 and 7.99 give 19;
	 * it is the default pay-back amount.
	 */
	private double totalValue;
	TextView paybackInstructions;
	private Order order;
	/**
	 * Bundle taken from the launching intent; "Amount" is written into this same object before it
	 * is forwarded to the next screen.
	 */
	private Bundle transfer;
	private int numberOfTickets;
	/**
	 * Amount in currency units, first set from totalValue when row 2 is built, then updated by
	 * CurrencyTextWatcher on every edit.
	 */
	private double paybackAmount;
	/**
	 * Starts false, so if the radio group is never touched, Next treats the transfer as free and
	 * goes to TransferConfirm.
	 */
	private boolean requestingPayment;
	
	/**
	 * Assigned only when row 2 is inflated; the radio listener relies on them being set by then.
	 */
	RadioButton freeRadio;
	RadioButton paidRadio;
	RadioGroup radioGroupFreeOrPaid;
		
		
		
	//METHODS ----------------------------------------------------------------------------------------------

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_and_title);
		
		//Bundle details
		this.transfer = this.getIntent().getExtras().getBundle("Transfer");
		
		//Get value of tickets (whole units of each ticket price)
		String[] tickets = transfer.getStringArray("Tickets");
		numberOfTickets = tickets.length;
		order = getHelper().getOrderByID(transfer.getString("OrderID"));
		for(int i=0; i<tickets.length; i++){
			Ticket t = getHelper().getTicketByID(tickets[i]);
			// intValue() drops the fractional part of each price before adding, so cents never
			// reach the total.
			this.totalValue += t.getPrice().intValue();
		}
		
		//navigation title
		WalletiniTextView titleText = (WalletiniTextView) findViewById(R.id.navigationTitle);
		titleText.setText(R.string.transfer_title);		
		
		//hide selectors
		getListView().setSelector(android.R.color.transparent);
		
		//Set List Adapter
		this.setListAdapter(new SelectReceiverRowAdapter());
	}
	
	//--------------------------------------------------------------------------------------------------
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) { 	//User clicks an element in the list
		// Tapping any row dismisses the keyboard opened for the price field.
		if(price!=null) { //If edit text box has been created
	        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	        imm.hideSoftInputFromWindow(price.getWindowToken(),0);
	    }
	}
	
	//--------------------------------------------------------------------------------------------------
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 3 is the request code the Next button uses; RESULT_OK or RESULT_FIRST_USER is
		// handed back unchanged and this screen closes, while any other result leaves the user
		// here to edit again.
		if(requestCode==3 && (resultCode==Activity.RESULT_OK || resultCode==Activity.RESULT_FIRST_USER)){
			setResult(resultCode);
			finish();
		}
	}
	
	//--------------------------------------------------------------------------------------------------
	
    class CurrencyTextWatcher implements TextWatcher { //Reformats field when edited to display currency format
    	/**
    	 * Guards against re-entry, because s.replace() below fires afterTextChanged again on the
    	 * same watcher.
    	 */
    	boolean mEditing = false;

    	public CurrencyTextWatcher() {}

    	public synchronized void afterTextChanged(Editable s) {
    		if (!mEditing) {
    			mEditing = true;

    			// All non-digits are stripped and the rest is read as cents, e.g. typing turns
    			// "$12.345" into "12345", then 123.45, then "$123.45" in the device locale's
    			// currency format.
    			String digits = s.toString().replaceAll("\\D", "");
    			NumberFormat nf = NumberFormat.getCurrencyInstance();
    			String formatted = "";
    			try {
    				formatted = nf.format(Double.parseDouble(digits)/100);
    				s.replace(0, s.length(), formatted);
    			} catch (NumberFormatException nfe) {
    				// An empty digit string makes parseDouble throw, so the field is cleared
    				// rather than shown as a zero amount.
    				s.clear();
    			}

    			mEditing = false;
    			String amountDigits = formatted.toString().replaceAll("\\D", "");
    			// Reads back from the formatted text: "$123.45" gives 12345, then 123.45; after a
    			// clear, formatted is still "" and the amount becomes 0.
    			paybackAmount = amountDigits.length()==0 ? 0 : Double.parseDouble(amountDigits)/100; //strip currency sign and divide by 100
    		}
    	}

    	public void  beforeTextChanged(CharSequence s, int start, int count, int after) {}

    	public void  onTextChanged (CharSequence s, int start, int before, int count) {}
    }	
	
	//==============================================================================================================================================
	//TransferPaymentInfo USER INTERFACE -----------------------------------------------------------------------------------------------------------
	//==============================================================================================================================================	
    private class SelectReceiverRowAdapter extends BaseAdapter {

		/**
		 * Four fixed rows: performance header, section title, pay-back controls and the Next
		 * button.
		 */
		@Override
		public int getCount() { return 4; }

		@Override
		public Object getItem(int position) { return null; }

		@Override
		public long getItemId(int position) { return 0; }
		
		/**
		 * Each position is its own view type, so a recycled convertView was always built for the
		 * same row; each branch builds its view only when convertView is null and otherwise
		 * returns it unchanged.
		 */
		@Override
		public int getViewTypeCount() { return getCount(); }

		@Override
		public int getItemViewType(int position) { return position; }
		
		
		
		//METHODS --------------------------------------------------------------------------------------------

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			
			
	        if(position == 0){ //------------------------------------------------------------------- Element Row Performance (Title) 
	            if (convertView == null) {
	            	
	            	//Inflate view
                	LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	                convertView = inflater.inflate(R.layout.row_performance, null);
	                
	            	//Use dotted line
	                ImageView dividerView = (ImageView) convertView.findViewById(R.id.dottedDivider);
	                // Shown here and hidden again at the end of this block, so the divider ends up
	                // hidden in this screen.
	                dividerView.setVisibility(View.VISIBLE);
	                
	                //Hide arrow
	                ImageView arrowView = (ImageView) convertView.findViewById(R.id.arrowPerformance);
	                arrowView.setVisibility(View.GONE);
	                
		            //Displays date as e.g. Thu Feb 23, 2012 @ 7:30PM
		        	final SimpleDateFormat dateFormatter = new SimpleDateFormat("EEE MMM d, yyyy @ h:mma");
					    	            
		            //Get event objects 
	            	final Performance performance = order.getPerformance();
	            	final Event event = performance.getEvent();
	            	final Venue venue = event.getVenue();
	            	// Dates are shown in the event's own time zone, not the device's.
	            	dateFormatter.setTimeZone(java.util.TimeZone.getTimeZone(event.getTimezone()));
	            	
	            	//Show Showbill
	            	Bitmap bm = event.getShowbill();
	            	// Falls back to a placeholder drawable when the event has no showbill bitmap.
	            	if(bm!=null) ((WalletiniImageView) convertView.findViewById(R.id.picture)).setImageBitmap(bm);
	            	else ((WalletiniImageView) convertView.findViewById(R.id.picture)).setImageDrawable(getResources().getDrawable(R.drawable.no_showbill));
	            	
		        	//Sets row info
		        	((WalletiniTextView) convertView.findViewById(R.id.performanceTitle)).setText(Html.fromHtml(event.getTitle()));
		    		((WalletiniTextView) convertView.findViewById(R.id.performanceLabel1)).setText(dateFormatter.format(performance.getDate()));
		    		((WalletiniTextView) convertView.findViewById(R.id.performanceLabel2)).setText(venue.getOrganizationName());
		    		((WalletiniTextView) convertView.findViewById(R.id.performanceLabel3)).setText(venue.getName());
		    		((WalletiniTextView) convertView.findViewById(R.id.performanceLabel4)).setText(venue.getAddress());	
		    		String city = (venue.getCity()==null)? "" : venue.getCity().trim();
		        	String state = (venue.getState()==null)? "" : venue.getState().trim();
		    		// The comma appears only when both parts are non-empty: "Austin" and "TX" give
		    		// "Austin, TX", while "Austin" and "" give "Austin".
		    		String comma = (city.length()==0||state.length()==0)? "" : ", ";
		    		((WalletiniTextView) convertView.findViewById(R.id.performanceLabel5)).setText(city+comma+state);	    
		    		
		    		//Hide dotted divider again
		    		ImageView performanceViewBackground = (ImageView) convertView.findViewById(R.id.dottedDivider);
		    		performanceViewBackground.setVisibility(View.GONE);
	            }
	        	
	        } else if(position == 1){ //-------------------------------------------------------------- Element Row Title 1
	            if (convertView == null) {

	            	//Inflate view
	            	LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	                convertView = inflater.inflate(R.layout.section_title_and_steps, null);

	                //Display section title
	                WalletiniTextView sectionTitle = (WalletiniTextView) convertView.findViewById(R.id.sectionTitle);
	                sectionTitle.setText(R.string.asking_payment);
	                sectionTitle.setVisibility(View.VISIBLE);
	                
	                //Set step number
	                WalletiniTextView row1Label = (WalletiniTextView) convertView.findViewById(R.id.step);
	                row1Label.setText(getString(R.string.step_three));
	            }
	        
	        } else if(position == 2){ //-------------------------------------------------------------- Element Row Pay Back
	        	if (convertView == null) {
	        		
	        		//Inflate new view
	        		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        			convertView = inflater.inflate(R.layout.element_row_pay_back, null);
        			
        			//Money formatter
        			NumberFormat nf = NumberFormat.getCurrencyInstance();
        			// The field starts at totalValue in the locale's currency format, e.g. 19
        			// becomes "$19.00".
        			String formatValueString = nf.format(totalValue);
        			
        			//Price text field
        			price = (EditText) convertView.findViewById(R.id.editPrice);
        			price.setText(formatValueString);
        			// Same digit-stripping rule as the watcher: "$19.00" gives 1900, then 19.0, so
        			// the default amount matches what is displayed.
        			paybackAmount = Double.parseDouble(formatValueString.toString().replaceAll("\\D", ""))/100; //strip currency sign and divide by 100
        			
        			//Pay back instructions
        			paybackInstructions = (TextView) convertView.findViewById(R.id.payback_instructions);
        			// The recipient's name from the bundle is inserted into the payment
        			// description text.
        			paybackInstructions.setText(String.format(getString(R.string.payment_description), transfer.getString("Recipient")));
        			
        			//Specify if transfers requires payment
        			freeRadio = (RadioButton)convertView.findViewById(R.id.radioBoxFree);
                	paidRadio = (RadioButton)convertView.findViewById(R.id.radioBoxPaid);
                	radioGroupFreeOrPaid = (RadioGroup) convertView.findViewById(R.id.radio);
                	// Free hides the price field and clears requestingPayment; paid is refused for
                	// an order with an import ID; otherwise the price field is shown with the
                	// keyboard and requestingPayment is set.
                	radioGroupFreeOrPaid.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
						public void onCheckedChanged(RadioGroup group, int checkedId) {
							if(checkedId==R.id.radioBoxFree) {
								freeRadio.setTextColor(getResources().getColor(R.color.walletiniRed));
								paidRadio.setTextColor(getResources().getColor(R.color.darkGray));
								price.setVisibility(View.GONE);
								InputMethodManager imm2 = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				                imm2.hideSoftInputFromWindow(price.getWindowToken(), 0);
				                requestingPayment = false;
							} else if(order.getImportID()!=null){
			    				// Explains why a paid transfer is not allowed for this order.
			    				WalletiniHelpers.openDialog(null, getString(R.string.paid_transfer), false, TransferPaymentInfo.this, null);
								// Checking Free here calls this listener again, and that call runs
								// the free branch, so the state and colours are reset.
								radioGroupFreeOrPaid.check(R.id.radioBoxFree);
							} else {
								freeRadio.setTextColor(getResources().getColor(R.color.darkGray));
								paidRadio.setTextColor(getResources().getColor(R.color.walletiniRed));
								price.setVisibility(View.VISIBLE);
								price.requestFocus();
				                InputMethodManager imm2 = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				                imm2.showSoftInput(price, 0);
				                requestingPayment = true;
							}
						}
                	});
        			
        			//Help button
        			ImageView helpButton = (ImageView) convertView.findViewById(R.id.helpButton);
        			helpButton.setVisibility(View.VISIBLE);
	                // The help button opens a custom dialog over this activity.
	                helpButton.setOnClickListener(new View.OnClickListener(){
	    				@Override
	    				public void onClick(View v) {
	        				WalletiniCustomDialog sampleDialog = new WalletiniCustomDialog(TransferPaymentInfo.this, 6, TransferPaymentInfo.this);
	        				sampleDialog.show();
	    				}
	                });
	                
        			//Add formatting to Price field
        			price.addTextChangedListener(new CurrencyTextWatcher());
        			
        		}
        	
	        } else { //------------------------------------------------------------------------------- Element Row Next Button
	        	if (convertView == null) {

	        		//Inflate new view
	                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    			convertView = inflater.inflate(R.layout.element_green_button, null);
	    			
	    			//Add paper line
	                ImageView paper = (ImageView) convertView.findViewById(R.id.paperLine);
	                paper.setVisibility(View.VISIBLE);
	    			
	                Button nextButton = (Button) convertView.findViewById(R.id.greenButton);
	                nextButton.setText(getString(R.string.next_button)); //Set button label
	                nextButton.setOnClickListener(new View.OnClickListener(){ //Button click listener
	    				@Override
	    				public void onClick(View v) {
	    					Intent intent;
	    					// A paid transfer needs an amount above zero; otherwise a toast is
	    					// shown and nothing is started.
	    					if(requestingPayment){
	    						if(paybackAmount>0){
	        						// Stored in the shared transfer bundle so that
	        						// EditUserPaymentInfo receives the amount along with the rest
	        						// of the transfer.
	        						transfer.putDouble("Amount", paybackAmount);
	        						intent = new Intent(TransferPaymentInfo.this, EditUserPaymentInfo.class);
	        	    				intent.putExtra("RequestingTransfer", true);
	    						} else {
	    							Toast.makeText(TransferPaymentInfo.this,R.string.error_select_amount_toast,Toast.LENGTH_SHORT).show();
	    							return;
	    						}
	    					} else {
	    						// Free transfers record an amount of 0 and go straight to
	    						// TransferConfirm.
	    						transfer.putDouble("Amount", 0);
	    						intent = new Intent(TransferPaymentInfo.this, TransferConfirm.class);
	    					}
	    					intent.putExtra("Transfer", transfer);
	    					// Request code 3 is the one onActivityResult checks before closing
	    					// this screen.
	    					startActivityForResult(intent, 3);
	    				}
	                });
	        	}
	        }
			return convertView;
		}
	}
}
