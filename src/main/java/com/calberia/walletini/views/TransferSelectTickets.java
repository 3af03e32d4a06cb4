/*
 * Shows one stored order as a list where the user picks which of its tickets to transfer, then
 * hands the picks to TransferToWho. onCreate loads the order from the database by the "OrderID"
 * extra and copies its tickets; the inner adapter lays out three header rows, one row per ticket
 * and a Next button row. Clicks on ticket rows toggle ticket IDs in ticketsToTransfer and restyle
 * the row in place. Next sends the sorted IDs onward, and a matching result from TransferToWho is
 * passed back up before this screen finishes.
 */
package com.calberia.walletini.views;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.apps.analytics.easytracking.TrackedOrmLiteListActivity;
import com.calberia.walletini.R;
import com.calberia.walletini.model.Event;
import com.calberia.walletini.model.Order;
import com.calberia.walletini.model.Performance;
import com.calberia.walletini.model.Ticket;
import com.calberia.walletini.model.Venue;
import com.calberia.walletini.widget.WalletiniCustomDialog;
import com.calberia.walletini.widget.WalletiniImageView;
import com.calberia.walletini.widget.WalletiniTextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.TimeZone;

public class TransferSelectTickets extends TrackedOrmLiteListActivity{

	private Order order;
	
	/**
	 * Copy of the order's tickets; list position p shows ticketsList.get(p - 3).
	 */
	private ArrayList<Ticket> ticketsList;
	/**
	 * IDs of the selected tickets, with no duplicates because a click on a selected ticket removes
	 * its ID; an empty list dims the Next button and blocks moving on.
	 */
	private ArrayList<String> ticketsToTransfer;
	
	/**
	 * List position of the Next button, right after the last ticket row.
	 */
	private int buttonPosition;
	/**
	 * Holds the Next button despite its name; it stays null until the adapter first builds the
	 * button row, so every use outside the adapter checks for null.
	 */
	private Button logoutButton = null;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Get data from intent extra
		setContentView(R.layout.list_and_title);
		Bundle extra = getIntent().getExtras();

		// Get the order from DB
		order = getHelper().getOrderByID(extra.getString("OrderID"));

		((WalletiniTextView) findViewById(R.id.navigationTitle)).setText(R.string.transfer_title);
		// With 2 tickets, the tickets sit at positions 3 and 4, so the button lands at 5.
		buttonPosition = order.getTickets().size()+3;
		
		ticketsList = new ArrayList<Ticket>(order.getTickets());
		ticketsToTransfer = new ArrayList<String>();

		// Set listAdapter
		setListAdapter(new SelectTicketsRowAdapter());
		
	}
	
	

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		// isEnabled only lets ticket rows be clicked, so position 3 maps to index 0, position 4 to
		// index 1, and so on.
		int fixed_position = position-3;
		String currentTicketID = ticketsList.get(fixed_position).getTicketID();
		
		
		ImageView ticketsIcon =  (ImageView) v.findViewById(R.id.icon);		
		WalletiniTextView descriptionTitle = (WalletiniTextView) v.findViewById(R.id.rowTitle);
		WalletiniTextView descriptionSubTitle = (WalletiniTextView) v.findViewById(R.id.rowSubTitle);
		
		// setTextAppearance applies the style's text attributes, so the custom typefaces are set
		// again after each style swap below.
		Typeface museo700 = Typeface.createFromAsset(getAssets(), "fonts/MuseoSans700.otf");
		Typeface museo500 = Typeface.createFromAsset(getAssets(), "fonts/MuseoSans500.otf");
		
		// Transfer status is not "pending"
		if(!ticketsList.get(fixed_position).isPendingForTransfer() && ticketCanBeTransferred(ticketsList.get(fixed_position))){
			if(ticketsToTransfer.contains(currentTicketID)){
				//The ticket has already been choosen	
				ticketsToTransfer.remove(currentTicketID);
				v.setBackgroundColor(Color.TRANSPARENT);			
				ticketsIcon.setImageResource(R.drawable.checkbox_not_selected);
				descriptionTitle.setTextAppearance(getApplicationContext(), R.style.standardText);
				descriptionTitle.setTypeface(museo700);
				descriptionSubTitle.setTextAppearance(getApplicationContext(), R.style.standardText);
				descriptionSubTitle.setTypeface(museo500);
			}else{
				ticketsToTransfer.add(currentTicketID);
				v.setBackgroundResource(R.drawable.list_item_selected);
				ticketsIcon.setImageResource(R.drawable.checkbox_selected);
				descriptionTitle.setTextAppearance(getApplicationContext(), R.style.standardTextRed);
				descriptionTitle.setTypeface(museo700);
				descriptionSubTitle.setTextAppearance(getApplicationContext(), R.style.standardTextRed);
				descriptionSubTitle.setTypeface(museo500);
			}
		}else{
			// Blocked rows change nothing; only delivery type 1 gets a toast, and the other
			// blocked rows ignore the click silently.
			if(ticketsList.get(fixed_position).getDeliveryType()==1){
				Toast.makeText(this, "The transfer of nominal tickets will be implemented soon", Toast.LENGTH_SHORT).show();
			}
		}
		
		// Keeps the Next button at alpha 80 (dimmed) with no selection and at 255 (opaque)
		// otherwise, matching the rule used when the button row is built.
		if(logoutButton!=null){
			if(ticketsToTransfer.size()==0){
				logoutButton.getBackground().setAlpha(80);
			}else{
				logoutButton.getBackground().setAlpha(255);
			}
		}
		
	}
	
	

	
	/**
	 * Builds rows by position: 0 is the performance header, 1 the section title with the step
	 * label, 2 the help row, 3 to buttonPosition-1 the tickets, and buttonPosition the Next
	 * button.
	 */
	private class SelectTicketsRowAdapter extends BaseAdapter {
		
		@Override
		public int getCount() {
			// Adds the three header rows and the one button row to the ticket count, so 2 tickets
			// give 6 rows.
			return order.getTickets().size()+4;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		/**
		 * Disables the header rows and the button row, so the button's own click listener handles
		 * taps there and onListItemClick only ever gets ticket rows.
		 */
		public boolean isEnabled(int position) {
			if ((position < 3) || (position == buttonPosition)){
				return false;
			}
			
			return true;
		}
		
		

		@Override
		public View getView(int position, View v, ViewGroup parent) {

			if(position==0){
				if (v == null) {
		            LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		            v = vi.inflate(R.layout.row_performance, null);				
		            ((ImageView) v.findViewById(R.id.dottedDivider)).setVisibility(View.VISIBLE);
		            ((ImageView) v.findViewById(R.id.arrowPerformance)).setVisibility(View.GONE);
			
					SimpleDateFormat dateFormatter = new SimpleDateFormat("EEE MMM d, yyyy @ h:mma", Locale.getDefault());
					
					Performance performance = order.getPerformance();
					Event event = performance.getEvent();
					Venue venue = event.getVenue();
					
					// The dates must be set in the right time zone
					dateFormatter.setTimeZone(TimeZone.getTimeZone(event.getTimezone()));
					
					Bitmap sb = event.getShowbill();
					if (sb != null) {
						((WalletiniImageView) v.findViewById(R.id.picture)).setImageBitmap(sb);
					} else {
						((WalletiniImageView) v.findViewById(R.id.picture)).setImageDrawable(getResources().getDrawable(R.drawable.no_showbill));
					}					// Performance's main data
					((WalletiniTextView) v.findViewById(R.id.performanceTitle)).setText(Html.fromHtml(event.getTitle()));
					((WalletiniTextView) v.findViewById(R.id.performanceLabel1)).setText(dateFormatter.format(performance.getDate()));
					
					
					// Venue's main data
					((WalletiniTextView) v.findViewById(R.id.performanceLabel2)).setText(venue.getOrganizationName());
					((WalletiniTextView) v.findViewById(R.id.performanceLabel3)).setText(venue.getName());
					((WalletiniTextView) v.findViewById(R.id.performanceLabel4)).setText(venue.getAddress());
					
					// Missing parts become empty strings: city "Austin" with state "TX" prints
					// "Austin, TX", while city alone prints just "Austin".
					String city = (venue.getCity() == null) ? "" : venue.getCity().trim();
					String state = (venue.getState() == null) ? "" : venue.getState().trim();
					String coma = (city.length() == 0 || state.length() == 0) ? "" : ", ";  // The coma is printed only if there are really data
					((WalletiniTextView) v.findViewById(R.id.performanceLabel5)).setText(city + coma + state);
					
							
					((ImageView) v.findViewById(R.id.dottedDivider)).setVisibility(View.GONE);
					
				}
			}else if(position==1){
				if (v == null) {
		            LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		            v = vi.inflate(R.layout.section_title_and_steps, null);
		            
		            WalletiniTextView divider = (WalletiniTextView) v.findViewById(R.id.sectionTitle);
					divider.setText(R.string.which_tickets);
					divider.setVisibility(View.VISIBLE);
					

		            ((WalletiniTextView) v.findViewById(R.id.step)).setText(getString(R.string.step_one));
		            
				}
			}else if(position==2){
				if (v == null) {
		            LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		            v = vi.inflate(R.layout.row_text_and_paper, null);
					ImageView learnMoreButton = (ImageView) v.findViewById(R.id.helpButton);
					learnMoreButton.setVisibility(View.VISIBLE);
					learnMoreButton.setOnClickListener(new View.OnClickListener() {

						public void onClick(View v) {
							WalletiniCustomDialog  sampleDialog = new WalletiniCustomDialog(TransferSelectTickets.this, 4, TransferSelectTickets.this);
							sampleDialog.show();
						}
					});
		            
				}
			}else if(position==buttonPosition){
				if (v == null) {
		            LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		            v = vi.inflate(R.layout.element_green_button, null);
		            
		            
					((ImageView) v.findViewById(R.id.paperLine)).setVisibility(View.VISIBLE);
					logoutButton 		= (Button) v.findViewById(R.id.greenButton);
					logoutButton.setText(getString(R.string.next_button));
					
					// Sets the button's starting dim state from whatever was selected when the row
					// was built.
					if(ticketsToTransfer.size()==0){
						logoutButton.getBackground().setAlpha(80);
					}else{
						logoutButton.getBackground().setAlpha(255);
					}
					logoutButton.setOnClickListener(new View.OnClickListener() {
							
							public void onClick(View v) {
								// Sorts the IDs as strings before sending them; the request code 3
								// is the one onActivityResult checks for.
								if(ticketsToTransfer.size()!=0){
									Collections.sort(ticketsToTransfer);
									String regExpressionSelected[] = ticketsToTransfer.toArray(new String[ticketsToTransfer.size()]);
									
									Bundle transfer = new Bundle();
									transfer.putString("OrderID", order.getOrderID());
									transfer.putStringArray("Tickets", regExpressionSelected);
									Intent transferToWho = new Intent(TransferSelectTickets.this, TransferToWho.class)
									.putExtra("Transfer", transfer);
									startActivityForResult(transferToWho, 3);
									
								}else{
									Toast.makeText(TransferSelectTickets.this, R.string.error_select_tickets_toast, Toast.LENGTH_SHORT).show();
								}
							}
						});
				}
				
			}else{
				// Ticket rows take their data from ticketsList through ticketIndex, which follows
				// position: position 3 is ticket 0, as in onListItemClick.
				if (v == null) {
		            LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		            v = vi.inflate(R.layout.element_transferable_tickets, null);
				
					final int ticketIndex = position - 3;
					Ticket currentTicket = ticketsList.get(ticketIndex);
					if(position==3){
						((ImageView) v.findViewById(R.id.dottedDivider)).setVisibility(View.GONE);
					}
					
					// A pending ticket shows the label with its layout text, and the delivery-type
					// checks below may replace that text.
					if(currentTicket.isPendingForTransfer()){
						((WalletiniTextView) v.findViewById(R.id.pendingLabel)).setVisibility(View.VISIBLE);
					}
						
					// These are the same delivery types that ticketCanBeTransferred rejects, so
					// every row that ignores clicks for its delivery type also shows a reason.
					int deliveryType = currentTicket.getDeliveryType();
					if(deliveryType==4){
						((WalletiniTextView) v.findViewById(R.id.pendingLabel)).setVisibility(View.VISIBLE);
						((WalletiniTextView) v.findViewById(R.id.pendingLabel)).setText(R.string.transfer_shipped);
					}else if(deliveryType==Ticket.DELIVERY_TYPE_WILL_CALL){
						((WalletiniTextView) v.findViewById(R.id.pendingLabel)).setVisibility(View.VISIBLE);
						((WalletiniTextView) v.findViewById(R.id.pendingLabel)).setText(R.string.transfer_will_call);
					}else if(deliveryType==Ticket.DELIVERY_TYPE_AT_DOOR_SALE){		
						((WalletiniTextView) v.findViewById(R.id.pendingLabel)).setVisibility(View.VISIBLE);
						((WalletiniTextView) v.findViewById(R.id.pendingLabel)).setText(R.string.transfer_at_door);
					}
					
					((ImageView) v.findViewById(R.id.icon)).setImageResource(R.drawable.checkbox_not_selected);
					((WalletiniTextView) v.findViewById(R.id.rowTitle)).setText(currentTicket.getDescription());
					((WalletiniTextView) v.findViewById(R.id.rowSubTitle)).setText(currentTicket.getType()+" $"+currentTicket.getPrice());
				}
					
			}
			
			return v;
		}
		
		  /**
		   * Giving each position its own view type means a recycled view only comes back at the
		   * position that built it. That is why rows are filled in only when v is null, and why
		   * the selection look set in onListItemClick is kept.
		   */
		  @Override
		    public int getViewTypeCount() {
			  return getCount();
		    }

		    @Override
		    public int getItemViewType(int position) {
		        return 	position;	
		    }
	}

	// Shipped (4), will-call (1) and at-door (3) tickets cannot be transferred
	private boolean ticketCanBeTransferred(Ticket ticket){
		// onListItemClick uses this check together with the pending flag to decide whether a click
		// toggles selection.
		int deliveryType = ticket.getDeliveryType();
		if(deliveryType==4 || deliveryType==Ticket.DELIVERY_TYPE_WILL_CALL || deliveryType==Ticket.DELIVERY_TYPE_AT_DOOR_SALE){
			return false;
		}
		
		return true;
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only results from TransferToWho (request 3) that end with RESULT_OK or RESULT_FIRST_USER
		// are passed up to the caller before closing; any other result leaves this screen open
		// with its current selection.
		if(requestCode==3 && (resultCode==RESULT_OK || resultCode==RESULT_FIRST_USER)){
			setResult(resultCode);
			finish();
		}
		
		
	}
	
}
