/*
 * Step two of a ticket transfer, where the user picks who receives the order by email. onCreate
 * reads the "Transfer" bundle from the intent, looks up the order by its "OrderID", fills a fixed
 * four-row list and starts a background task that loads contact emails for autocomplete. The task
 * and the email row share contactsLoaded and recipientEmail, so the suggestions reach the field
 * whichever finishes first. A valid email is put into the bundle as "Recipient" and passed to
 * TransferPaymentInfo under request code 3. A contact chosen from the picker (request code 16)
 * fills the field.
 */
package com.calberia.walletini.views;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.google.android.apps.analytics.easytracking.TrackedOrmLiteListActivity;
import com.calberia.walletini.R;
import com.calberia.walletini.Walletini;
import com.calberia.walletini.WalletiniHelpers;
import com.calberia.walletini.model.Event;
import com.calberia.walletini.model.Order;
import com.calberia.walletini.model.Performance;
import com.calberia.walletini.model.Venue;
import com.calberia.walletini.widget.WalletiniAutoCompleteTextView;
import com.calberia.walletini.widget.WalletiniCustomDialog;
import com.calberia.walletini.widget.WalletiniImageView;
import com.calberia.walletini.widget.WalletiniTextView;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class TransferToWho extends TrackedOrmLiteListActivity implements OnClickListener {
	/**
	 * The same bundle instance travels to the next step; each tap on Next overwrites its
	 * "Recipient" entry before sending it on.
	 */
	private Bundle transfer;
	private WalletiniAutoCompleteTextView recipientEmail;
	/**
	 * Built and filled on the background thread in DownloadContacts; it is only attached to the
	 * field on the UI thread, after contactsLoaded is set.
	 */
	private ArrayAdapter<String> autoCompleteAdapter;
	/**
	 * Only the display name and email columns are read back from this query; the contact id is
	 * fetched but unused.
	 */
	private static final String[] PROJECTION = new String[] {
	    ContactsContract.CommonDataKinds.Email.CONTACT_ID,
	    ContactsContract.Contacts.DISPLAY_NAME,
	    ContactsContract.CommonDataKinds.Email.DATA
	};

	private Order order;
	private Button nextButton;
	/**
	 * Starts false, so the Next button is first drawn faded (alpha 80) until the watcher sees a
	 * valid address.
	 */
	private Boolean isValidEmail=false;
	private boolean contactsLoaded;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_and_title);
		// Requires a "Transfer" bundle holding an "OrderID" in the intent extras; without them
		// this line or the next throws a NullPointerException.
		transfer = getIntent().getExtras().getBundle("Transfer");
		order = getHelper().getOrderByID(transfer.getString("OrderID"));
		((WalletiniTextView) findViewById(R.id.navigationTitle)).setText(R.string.transfer_title);
		getListView().setSelector(android.R.color.transparent);
		
		setListAdapter(new SelectReceiverRowAdapter());
		// The string argument is never read by doInBackground; the task only needs to be started
		// once per activity creation.
		DownloadContacts task= new DownloadContacts();
		task.execute("");
	}
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {		
		InputMethodManager imm = (InputMethodManager)getSystemService(
			      INPUT_METHOD_SERVICE);
		// Any row tap just dismisses the soft keyboard; rows have no other click behaviour.
		imm.hideSoftInputFromWindow(l.getWindowToken(), 0);
		
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 3 comes back from the payment-info step started in onClick, code 16 from the
		// contact picker opened by the phone book icon.
		switch(requestCode){
		case 3:
			// Either result passes the same code up to this screen's caller and closes it, so the
			// whole transfer chain unwinds; any other result, such as a cancel, leaves the user
			// here to change the recipient.
			if(resultCode == Activity.RESULT_OK || resultCode == RESULT_FIRST_USER){
				setResult(resultCode);
				finish();
			}
			break;
		case 16:
			if (resultCode==Activity.RESULT_OK) {
				try {
					Uri result = data.getData();
					// The picked contact URI ends in the contact id, which is then matched against
					// the email rows' CONTACT_ID.
					String id = result.getLastPathSegment();
					Cursor c = getContentResolver().
					query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
								null,
								ContactsContract.CommonDataKinds.Email.CONTACT_ID +"=?",
								new String[] { id }, 
								null);
					int emailIdx = c.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);
					String email="";
					try {
						// Try to get the email
						if (c.moveToFirst()) {
							// Only the first email row is used when a contact has several
							// addresses.
							email = c.getString(emailIdx);
							this.recipientEmail.setText(email);
						}
					} finally {
						if(c!=null)
							c.close();
					}
					// email stays empty when the contact has no email row, so the user gets a
					// toast and the field keeps its old text.
					if(email.length()==0){
						Toast.makeText(this, R.string.contact_has_no_email, Toast.LENGTH_LONG).show();
					}
				}catch(Exception e){
					// Any failure here, including a null data intent, is logged and otherwise
					// ignored.
					WalletiniHelpers.logException(e);
				};
			} 
		break;
		}
	}
	
	public void onClick(View v) {
		
		String recipEmail = recipientEmail.getText().toString();
		
		// Also reached from the email field's Done or Enter key, where v is the text view; v
		// itself is not read.
		if (WalletiniHelpers.isValidEmail(recipEmail)) {
			Intent nextStep = new Intent(this, TransferPaymentInfo.class);
			transfer.putString("Recipient", recipEmail);
			nextStep.putExtra("Transfer", transfer);
			startActivityForResult(nextStep, 3);
		}else {
			Toast.makeText(this, getString(R.string.error_enter_valid_email), Toast.LENGTH_LONG).show();
		}
	}
	private class SelectReceiverRowAdapter extends BaseAdapter {
		@Override
		public int getViewTypeCount() {
	    	return 4;
	    }

		private final int TYPE_PERFORMANCE_DETAIL = 0;
		private final int TYPE_TITLE = 1;
		private final int TYPE_PHONE_BOOK = 2;
		private final int TYPE_BUTTON = 3;

	    @Override
	    public int getItemViewType(int position) {
	    	// Each position gets its own type, so the list only recycles a view back into the same
	    	// position and the fill-once-on-inflate logic in getView stays correct.
	    	switch(position) {
	    		case 0:
	    			return TYPE_PERFORMANCE_DETAIL;
	    		case 1:
	    			return TYPE_TITLE;
	    		case 2:
					return TYPE_BUTTON;
	    		default:
	    			return TYPE_PHONE_BOOK;
	    	}
	    }	
	    
		@Override
		public int getCount() {
			return 4;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View currentView, ViewGroup parent) {
			// Rows 0, 1 and 3 are filled only when inflated; a recycled view already carries their
			// content because of the one-type-per-position mapping.
			View v = currentView;
			switch(position) {
    			case 0:
    				if (v == null) {
    			        LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    			        v = vi.inflate(R.layout.row_performance, null);

    			        ImageView diag = (ImageView) v.findViewById(R.id.dottedDivider);
    			        diag.setVisibility(View.VISIBLE);

    			        diag = (ImageView) v.findViewById(R.id.arrowPerformance);
    			        diag.setVisibility(View.GONE);
    			        
    			        // Formats as abbreviated weekday, month, day, year, then "@" and the
    			        // 12-hour time with AM/PM marker.
    			        SimpleDateFormat dfd = new SimpleDateFormat("EEE MMM d, yyyy @ h:mma");
    					
    					Performance perf = order.getPerformance();
    					
    					Event event = perf.getEvent();
    					Venue venue = event.getVenue();

    					// Uses the event's own timezone so the time shown is local to the event,
    					// not to the device.
    					dfd.setTimeZone(TimeZone.getTimeZone(event.getTimezone()));
    					
    					Bitmap showbill = event.getShowbill();
    					if (showbill != null ) {
    						((WalletiniImageView) v.findViewById(R.id.picture)).setImageBitmap(showbill);
    					} else {
    						((WalletiniImageView) v.findViewById(R.id.picture)).setImageDrawable(getResources().getDrawable(R.drawable.no_showbill));
    					}
    					
    					((WalletiniTextView) v.findViewById(R.id.performanceTitle)).setText(Html.fromHtml(event.getTitle()));
    					((WalletiniTextView)v.findViewById(R.id.performanceLabel1)).setText(dfd.format(perf.getDate()));
    					((WalletiniTextView)v.findViewById(R.id.performanceLabel2)).setText(venue.getOrganizationName());
    					((WalletiniTextView)v.findViewById(R.id.performanceLabel3)).setText(venue.getName());
    					((WalletiniTextView)v.findViewById(R.id.performanceLabel4)).setText(venue.getAddress());

    					// Trimming plus the junction keeps a lone value clean: city "Springfield "
    					// and state "IL" give "Springfield, IL"; an empty state gives just
    					// "Springfield", and both empty give "".
    					String city = (venue.getCity() == null) ? "" : venue.getCity().trim();
    					String state = (venue.getState() == null) ? "" : venue.getState().trim();
    					String junction = (city.length() == 0 || state.length() == 0) ? "" : ", ";

    					((WalletiniTextView)v.findViewById(R.id.performanceLabel5)).setText(
    								city + junction + state);

    					diag = (ImageView) v.findViewById(R.id.dottedDivider);
    			        diag.setVisibility(View.GONE);
    				}
    				break;
    			case 1:
    				if (v == null) {
    			        LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    			        v = vi.inflate(R.layout.section_title_and_steps, null);

    			        WalletiniTextView sectionTitle = (WalletiniTextView)v.findViewById(R.id.sectionTitle);
    			        sectionTitle.setText(R.string.to_who);
    			        sectionTitle.setVisibility(View.VISIBLE);

    			        WalletiniTextView step = (WalletiniTextView)v.findViewById(R.id.step);
    			        step.setText(getString(R.string.step_two));
    				}
    				break;

    			case 2:
    				
    				if (v == null) {
    			        LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    			        v = vi.inflate(R.layout.element_contact_book, null);
    			        
    			        ImageButton phoneBookIcon = (ImageButton) v.findViewById(R.id.phoneBookIcon);
    			        phoneBookIcon.setOnClickListener(new View.OnClickListener() {
    						
    						@Override
    						public void onClick(View v) {
    							Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
    				            // The result arrives in onActivityResult under code 16.
    				            startActivityForResult(intent, 16);
    						}
    					});
    			        
    			        ImageView helpButton = (ImageView)v.findViewById(R.id.helpButton);

    			        helpButton.setVisibility(View.VISIBLE);
    			        helpButton.setOnClickListener(new View.OnClickListener() {
							
							public void onClick(View v) {
								WalletiniCustomDialog w= new WalletiniCustomDialog(TransferToWho.this,5,TransferToWho.this);
								w.show();
							}
						});
    			        
    				}
    				
					// This runs on every getView call, not only on inflation, so the field always
					// points at the row currently shown. The contacts go to it here once loaded, or
					// in DownloadContacts.onPostExecute if it is already shown.
					recipientEmail = (WalletiniAutoCompleteTextView) v.findViewById(R.id.emailField);
					recipientEmail.setHint(R.string.auto_complete);
					if (contactsLoaded)
						recipientEmail.setAdapter(autoCompleteAdapter);
					
					recipientEmail.setImeOptions(EditorInfo.IME_ACTION_DONE);
					recipientEmail.setOnEditorActionListener(new OnEditorActionListener() {
						
						public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
							boolean handled =  false;
							// Both the Done action and a hardware Enter key (once, on key down) hide the
							// keyboard and run the same check as the Next button.
							if (actionId == EditorInfo.IME_ACTION_DONE
									|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
				                InputMethodManager imm = (InputMethodManager)getSystemService(
									      INPUT_METHOD_SERVICE);
								imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
								// The anonymous listener has no onClick of its own, so this calls
								// the activity's onClick, giving the same validation and
								// navigation as the Next button.
								onClick(v);
								// Returning true consumes the action so the default Done behaviour
								// does not also run.
								handled = true;
								
				            }
							return handled;
						}
					});
					recipientEmail.addTextChangedListener(new EmailTextWatcher());
					break;
    			case 3:
    				//make green button item
    				if (v == null){
    			        LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    			        v = vi.inflate(R.layout.element_green_button, null);

    			        ImageView diag = (ImageView) v.findViewById(R.id.paperLine);
				        diag.setVisibility(View.VISIBLE);

				        // Kept in a field so EmailTextWatcher can change its alpha as the text
				        // changes.
				        nextButton = (Button)v.findViewById(R.id.greenButton);
    			        nextButton.setText(getString(R.string.next_button));
    			        nextButton .setOnClickListener(TransferToWho.this);
    			        // 255 is fully opaque and 80 faded; the initial state comes from whatever
    			        // was typed before this row was inflated.
    			        nextButton.getBackground().setAlpha(isValidEmail ? 255 : 80);
	    			}
	    			break;
			}
    		return v;
		}
	}

	class EmailTextWatcher implements TextWatcher{
		public synchronized void afterTextChanged(Editable s) {
			// nextButton is assigned only when row 3 is inflated, which then reads isValidEmail.
			isValidEmail=WalletiniHelpers.isValidEmail(s.toString());
			if (nextButton == null)
				return;
			
			if(isValidEmail){
				nextButton.getBackground().setAlpha(255);
			}else{
				nextButton.getBackground().setAlpha(80);
			}
			// Forces the background drawable to redraw with the new alpha.
			nextButton.getBackground().invalidateSelf();
		}
		public void beforeTextChanged(CharSequence s, int start, int count,int after) {	}
		public void onTextChanged(CharSequence s, int start, int before, int count) {	}
	}

	private class DownloadContacts extends AsyncTask<String, Void, String> {
	    @Override
	    protected String doInBackground(String... urls) {
	    	// Uses the application context because the adapter is built off the UI thread before
	    	// it is attached to the field.
	    	autoCompleteAdapter=new ArrayAdapter<String>(Walletini.getAppContext(),R.layout.autocomplete_list_item);
	    	 ContentResolver cr = getContentResolver();
	         Cursor cursor = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
	         PROJECTION,null, null, null);
	         
	         if (cursor == null) {
	        	 return null;
	         } else {
	        	 try {
		            int name = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
		            int email = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);
		               while (cursor.moveToNext()) {
		            	   String currentName = cursor.getString(name);
		            	   String currentEmail = cursor.getString(email);
		            	   
		            	   // Rows with an empty address are skipped and add no suggestion.
		            	   if (currentEmail.length() > 0) {
		            		   
		            		   if (!currentName.equals(currentEmail)) {
		            			   autoCompleteAdapter.remove(currentName + " " + currentEmail);
			            		   autoCompleteAdapter.add(currentName + " " + currentEmail);
		            		   } else {
		            			   autoCompleteAdapter.remove(currentEmail);
			            		   autoCompleteAdapter.add(currentEmail);
		            		   }
		            	   }
		            	   
		               }
	            } finally {
	               cursor.close();
	            }
	         }
	         // The result is always null; onPostExecute does not read it.
	         return null;
	    }
	    
	    @Override
	    protected void onPostExecute(String result) {
	    	// Runs on the UI thread. If the email row is bound later, getView sees this flag and
	    	// attaches the adapter; if it is already shown, it is attached below. A null cursor
	    	// still ends here with an empty adapter.
	    	contactsLoaded = true;
	    	if (recipientEmail != null)
	    		recipientEmail.setAdapter(autoCompleteAdapter);
	    }
	}
}
