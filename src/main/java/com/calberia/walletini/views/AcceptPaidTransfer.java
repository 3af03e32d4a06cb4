/*
 * Shows a payment screen for accepting a paid ticket transfer. It lists read-only summary rows,
 * the tickets, a price breakdown and card entry fields, followed by a pay button. onCreate loads
 * the transfer, its performance, event and tickets from the database. The list adapter builds each
 * row once, storing the card fields and the computed amounts in the activity's fields as it goes.
 * Pressing the button checks the card fields, asks for confirmation, shows a progress dialog and
 * sends the accept request with the activity's result receiver. The result then either finishes
 * the activity or shows an error.
 */
package com.calberia.walletini.views;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.apps.analytics.easytracking.TrackedOrmLiteListActivity;
import com.googlecode.android.widgets.DateSlider.DateSlider;
import com.googlecode.android.widgets.DateSlider.MonthYearDateSlider;
import com.calberia.walletini.R;
import com.calberia.walletini.WalletiniHelpers;
import com.calberia.walletini.logic.DatabaseHelper;
import com.calberia.walletini.logic.HTTPRequestsManager;
import com.calberia.walletini.logic.WalletiniResultReceiver;
import com.calberia.walletini.model.Event;
import com.calberia.walletini.model.Performance;
import com.calberia.walletini.model.Ticket;
import com.calberia.walletini.model.Transfer;
import com.calberia.walletini.widget.WalletiniCustomDialog;
import com.calberia.walletini.widget.WalletiniTextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class AcceptPaidTransfer extends TrackedOrmLiteListActivity
	implements View.OnClickListener, WalletiniResultReceiver.Receiver {
	/**
	 * Receives the outcome of the accept request; the activity attaches itself as the receiver in
	 * onCreate and onResume and detaches in onPause.
	 */
	public WalletiniResultReceiver resultReceiver;
	/**
	 * Position in ticketsList of the next ticket row to fill; the adapter advances it each time it
	 * inflates a new ticket row, so tickets are assigned in the order their rows are created.
	 */
	private int ticketIndex = 0;
	private Event event;
	private Performance performance;
	private EditText cardNumberEditText;
	private EditText cardExpDateEditText;
	private EditText cardSecureCodeEditText;
	private List<Ticket> ticketsList;
	private ProgressDialog dialog;
	private String transferID;
	private Transfer transfer;
	/**
	 * The four amounts below are written by the adapter when it first builds the matching price
	 * rows, not in onCreate.
	 */
	private double amountRequested;
	private double creditCardFee;
	private double totalPrice;
	private double walletiniTransferFee;
	/**
	 * Fixed in onCreate from the ticket list size; the adapter's row count and every row position
	 * after the tickets are offset by it.
	 */
	private int numberOfTickets;
	/**
	 * Kept so showCardExpDateSlider can tell whether a slider is already on screen.
	 */
	private MonthYearDateSlider expDateDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The Handler is created on the thread running onCreate, so results are delivered on the
		// UI thread where the views and dialog can be touched.
		this.resultReceiver = new WalletiniResultReceiver(new Handler());
		this.resultReceiver.setReceiver(this);
		setContentView(R.layout.list_and_title);
		((WalletiniTextView)this.findViewById(R.id.navigationTitle)).setText(R.string.payment_for_transfer);
		// The transfer ID comes from the launching intent and is also sent with the accept request
		// in onClick.
		this.transferID = this.getIntent().getExtras().getString("TransferID");
		this.transfer = this.getHelper().getTransferByID(this.transferID);
		this.performance = this.transfer.getPerformance();
		this.event = this.performance.getEvent();
		this.ticketsList = ((DatabaseHelper)this.getHelper()).getTicketsForTransfer(this.transfer);
		// Must be set before the adapter is attached, since getCount and every position test read
		// it.
		this.numberOfTickets = this.ticketsList.size();

		this.setListAdapter(new PaymentForTransferRowBaseAdapter());
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Re-attached because onPause detaches the receiver.
		this.resultReceiver.setReceiver(this);
		// A result that is held as pending while no receiver was attached is handled now, then
		// reset so a later resume does not handle it again.
		if (this.resultReceiver.getPendingResultCode() != WalletiniResultReceiver.REQUEST_STATUS_NONE) {
			this.handleResult(resultReceiver.getPendingResultCode(), this.resultReceiver.getPendingResultData());
			this.resultReceiver.resetPendingResult();
		}
	}
	
	@Override
	public void onPause() {
		// Detached before pausing so no result is handled while the activity is not in the
		// foreground.
		this.resultReceiver.setReceiver(null);
		super.onPause();
	}
	
	@Override
	public void onReceiveResult(int resultCode, Bundle resultData) {
		this.handleResult(resultCode, resultData);
	} 
	
	/**
	 * Shared by live and pending results. It dismisses the progress dialog that onClick shows
	 * before sending the request; codes other than finished and error only dismiss it.
	 */
	private void handleResult(int resultCode, Bundle resultData) {
		this.dialog.dismiss();
		switch(resultCode) {
			case WalletiniResultReceiver.REQUEST_STATUS_FINISHED:
				// Reports acceptance to the calling screen before closing this one.
				this.setResult(TransferDetail.RESULT_ACCEPTED);
				this.finish();
				break;
			case WalletiniResultReceiver.REQUEST_STATUS_ERROR:
				// The error text and the force-logout flag both come from the result bundle.
				WalletiniHelpers.openDialog(getString(R.string.oops), 
					resultData.getString("Error"), 
					resultData.getBoolean("ForceLogout"), 
					this, 
					null);
				break;
		}
	}
	
	private void showCardExpDateSlider()
	{
		// Opens a new slider only when none is showing, so a click and a focus change arriving
		// together do not stack two dialogs.
		if(this.expDateDialog == null || !this.expDateDialog.isShowing())
		{
			//try to hide keyboard
			InputMethodManager imm = (InputMethodManager)this.getSystemService(Activity.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(this.cardExpDateEditText.getWindowToken(), 0);

			Calendar now = Calendar.getInstance();
			DateSlider.OnDateSetListener callback = new DateSlider.OnDateSetListener() {
			    public void onDateSet(DateSlider view, Calendar selectedDate) {
			    	// Calendar months count from zero, hence the plus one; with a four-digit year
			    	// the text is always seven characters, two month digits, a slash and the year,
			    	// which onClick checks and splits.
			    	AcceptPaidTransfer.this.cardExpDateEditText.setText(String.format("%02d/%d",
			    			selectedDate.get(Calendar.MONTH) + 1, 
			    			selectedDate.get(Calendar.YEAR)));
			    	// After a date is picked, focus moves on to the secure code field and the
			    	// keyboard is forced open for it.
			    	AcceptPaidTransfer.this.cardSecureCodeEditText.requestFocus();
			    	InputMethodManager mgr = (InputMethodManager)AcceptPaidTransfer.this.getSystemService(Activity.INPUT_METHOD_SERVICE);
			    	mgr.toggleSoftInputFromWindow(AcceptPaidTransfer.this.cardSecureCodeEditText.getWindowToken(), InputMethodManager.SHOW_FORCED, 0);
			    }
			};
			
			expDateDialog = new MonthYearDateSlider(this, callback, now, now, null);
			expDateDialog.show();
		}
	}

	/**
	 * Watches the card number field and groups the typed digits with spaces.
	 */
	class CreditCardTextWatcher implements TextWatcher {
		/**
		 * Guards against re-entry: replacing or appending text inside afterTextChanged fires the
		 * watcher again, and this flag makes that nested call do nothing.
		 */
		boolean mEditing = false;
		// Set when an edit removes text, so a space the user deletes is not put back
		boolean deleting = false;

		public CreditCardTextWatcher() {
		}

		public synchronized void afterTextChanged(Editable s) {
			if (!mEditing) {
				mEditing = true;
				// Return the digit string
				String digits = s.toString().replaceAll("\\D ", "");

				try {
					s.replace(0, s.length(), digits);
					
					// While typing, a space is appended after each group of four digits, giving
					// "1234 5678 9012 3456 ".
					if(!deleting && (s.length() == 4 || s.length() == 9 || s.length() == 14 || s.length() == 19))
						s.append(" ");

				} catch (NumberFormatException nfe) {
					s.clear();
				}
				mEditing = false;
			}
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Only edits made by the user set the flag; the watcher's own replacements leave it
			// unchanged.
			if (!mEditing)
				deleting = count < before;
		}
	}
	
	/**
	 * Removes any non-digit from the secure code, with the same re-entry guard as the card number
	 * watcher.
	 */
	class SecureCodeTextWatcher implements TextWatcher {
		boolean mEditing = false;

		public SecureCodeTextWatcher() {
		}

		public synchronized void afterTextChanged(Editable s) {
			if (!mEditing) {
				mEditing = true;
				// Return the digit string
				String digits = s.toString().replaceAll("\\D", "");

				try {
					s.replace(0, s.length(), digits);

				} catch (NumberFormatException nfe) {
					s.clear();
				}
				mEditing = false;
			}
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
	}
	
	public void onClick(View v) {
		// Strips the grouping spaces, so the length test and the number sent to the server are
		// digits only.
		this.cardNumberEditText.setText(this.cardNumberEditText.getText().toString().replaceAll("\\D", ""));
		
		// Requires at least 15 card digits, at least 3 secure code digits (the field's filter caps
		// it at 4), and a complete seven-character expiry set by the slider.
		if(	this.cardNumberEditText.getText().toString().length() >= 15 &&
			this.cardSecureCodeEditText.getText().toString().length() >= 3 &&
			this.cardExpDateEditText.getText().toString().length() == 7) {
		
			// Runs only when the user confirms the two-button dialog; nothing is sent before that.
			DialogInterface.OnClickListener actionListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface d, int id) {
					String expDate = AcceptPaidTransfer.this.cardExpDateEditText.getText().toString();
					// Splits the slider's text into the two-digit month (characters 0 to 1) and
					// the four-digit year (characters 3 to 6).
					String expMonth = expDate.substring(0, 2);
					String expYear = expDate.substring(3, 7);
					// Stored in the field so handleResult can dismiss it when the result arrives.
					AcceptPaidTransfer.this.dialog = ProgressDialog.show(
							AcceptPaidTransfer.this, null,
							AcceptPaidTransfer.this.getString(R.string.accepting_transfer));
					HTTPRequestsManager.getInstance().acceptTransfer(
							AcceptPaidTransfer.this.transferID,
							AcceptPaidTransfer.this.cardNumberEditText.getText().toString(),
							expMonth,
							expYear,
							AcceptPaidTransfer.this.cardSecureCodeEditText.getText().toString(),
							AcceptPaidTransfer.this.resultReceiver);
				}
			};
			
			WalletiniHelpers.openTwoButtonsDialog(
					getString(R.string.transfer_title),
					getString(R.string.dialog_accept_transfer),
					this,
					actionListener);
		} else
			WalletiniHelpers.openDialog(getString(R.string.oops), "Your credit card data are incorrect.", false, this, null); 
	}
	
	

	/**
	 * Lays out 17 fixed rows plus one per ticket: rows 0 to 5 are the summary, rows 6 to 5+n the
	 * tickets, then amount, fee, card fee, total, payee, divider, description, card number,
	 * expiry, secure code and the pay button. Example: with two tickets there are 19 rows, tickets
	 * at 6 and 7, and the button at 18.
	 */
	private class PaymentForTransferRowBaseAdapter extends BaseAdapter {
		public int getCount() {
			return 17 + AcceptPaidTransfer.this.numberOfTickets;
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		@Override
		public boolean isEnabled(int position) {
			// No row is selectable; only the widgets inside rows react to input.
			return false;
		}
		
		@Override
		public int getViewTypeCount() {
			// Each position is its own view type, so the list only hands back a recycled view for
			// the same position. That lets each branch fill its row once, when v is null, and
			// reuse it unchanged.
			return this.getCount();
		}
		
		@Override
		public int getItemViewType(int position) {
			return position;
		}

		public View getView(int position, View v, ViewGroup parent) {
			if (position == 0) {
				if (v == null) {
					v = ((LayoutInflater) AcceptPaidTransfer.this
							.getSystemService(AcceptPaidTransfer.this.LAYOUT_INFLATER_SERVICE))
							.inflate(R.layout.section_title, null);
					WalletiniTextView sectionTitle = (WalletiniTextView) v.findViewById(R.id.sectionTitle);
					sectionTitle.setText("Transfer Summary:");
					sectionTitle.setVisibility(View.VISIBLE);
				}
			} else if (position == 1) {
				if (v == null) {
					v = ((LayoutInflater) AcceptPaidTransfer.this
							.getSystemService(AcceptPaidTransfer.this.LAYOUT_INFLATER_SERVICE))
							.inflate(R.layout.element_row_splitted_text, null);

					((WalletiniTextView) v.findViewById(R.id.leftText))
							.setText(new StringBuilder(AcceptPaidTransfer.this.getString(R.string.event))
							.append(":").toString());
					((WalletiniTextView) v.findViewById(R.id.rightText))
							.setText(AcceptPaidTransfer.this.event.getTitle());
				}
			} else if(position == 2) {
				if (v == null) {
					v = ((LayoutInflater) AcceptPaidTransfer.this
							.getSystemService(AcceptPaidTransfer.this.LAYOUT_INFLATER_SERVICE))
							.inflate(R.layout.element_row_splitted_text, null);
					SimpleDateFormat dateFormatter = new SimpleDateFormat("EEE MMM d, yyyy @ h:mma");
					dateFormatter.setTimeZone(TimeZone.getTimeZone(AcceptPaidTransfer.this.event.getTimezone())); //set the date correctly...

					((WalletiniTextView) v.findViewById(R.id.leftText))
							.setText(new StringBuilder(AcceptPaidTransfer.this.getString(R.string.date))
							.append(":").toString());
					((WalletiniTextView) v.findViewById(R.id.rightText))
							.setText(dateFormatter.format(
									AcceptPaidTransfer.this.performance.getDate()));
				}
			} else if (position == 3) {
				if (v == null) {
					v = ((LayoutInflater) AcceptPaidTransfer.this
							.getSystemService(AcceptPaidTransfer.this.LAYOUT_INFLATER_SERVICE))
							.inflate(R.layout.element_row_splitted_text, null);

					((WalletiniTextView) v.findViewById(R.id.leftText))
							.setText(new StringBuilder(AcceptPaidTransfer.this.getString(R.string.venue))
							.append(":").toString());
					((WalletiniTextView) v.findViewById(R.id.rightText))
							.setText(AcceptPaidTransfer.this.event.getVenue().getName());
				}
			} else if (position == 4) {
				if (v == null) {
					v = ((LayoutInflater) AcceptPaidTransfer.this
							.getSystemService(AcceptPaidTransfer.this.LAYOUT_INFLATER_SERVICE))
							.inflate(R.layout.element_row_splitted_text, null);

					((ImageView) v.findViewById(R.id.dottedDivider))
							.setVisibility(View.GONE);
					((WalletiniTextView) v.findViewById(R.id.leftText))
							.setText(R.string.where);
					((WalletiniTextView) v.findViewById(R.id.rightText))
							.setText(AcceptPaidTransfer.this.event.getVenue().getCity());
				}
			} else if (position == 5) {
				if (v == null) {
					v = ((LayoutInflater) AcceptPaidTransfer.this
							.getSystemService(AcceptPaidTransfer.this.LAYOUT_INFLATER_SERVICE))
							.inflate(R.layout.element_row_splitted_text, null);

					((ImageView) v.findViewById(R.id.paperDivider))
							.setVisibility(View.VISIBLE);
					
					((WalletiniTextView) v.findViewById(R.id.leftText))
						.setText(R.string.number_of_tickets);
					((WalletiniTextView) v.findViewById(R.id.rightText))
						.setText(AcceptPaidTransfer.this.numberOfTickets + "");
				}
			} else if (position == 6 + AcceptPaidTransfer.this.numberOfTickets) {
				if (v == null) {
					v = ((LayoutInflater) AcceptPaidTransfer.this
							.getSystemService(AcceptPaidTransfer.this.LAYOUT_INFLATER_SERVICE))
							.inflate(R.layout.element_row_splitted_text, null);
					
					((ImageView) v.findViewById(R.id.paperDivider)).setVisibility(View.VISIBLE);
					((ImageView) v.findViewById(R.id.dottedDivider))
						.setVisibility(View.VISIBLE);
					
					((WalletiniTextView) v.findViewById(R.id.leftText))
						.setText(R.string.amount_requested_by_sender);
					// Later rows read this value, so the card fee and total rely on this row
					// having been built first.
					AcceptPaidTransfer.this.amountRequested = AcceptPaidTransfer.this.transfer.getPayment().doubleValue();
					((WalletiniTextView) v.findViewById(R.id.rightText))
						.setText(String.format("$%.2f", AcceptPaidTransfer.this.amountRequested));
				}
			} else if (position == 7 + AcceptPaidTransfer.this.numberOfTickets) {
				if (v == null) {
					v = ((LayoutInflater) AcceptPaidTransfer.this
							.getSystemService(AcceptPaidTransfer.this.LAYOUT_INFLATER_SERVICE))
							.inflate(R.layout.element_row_splitted_text, null);
					
					((WalletiniTextView) v.findViewById(R.id.leftText))
						.setText(R.string.transfer_fee);
					// The transfer fee is zero and shown as free; the total below still adds it.
					AcceptPaidTransfer.this.walletiniTransferFee = 0;
					
					((WalletiniTextView) v.findViewById(R.id.rightText))
						.setText(R.string.free);
				}
			} else if (position == 8 + AcceptPaidTransfer.this.numberOfTickets) {
				if (v == null) {
					v = ((LayoutInflater) AcceptPaidTransfer.this
							.getSystemService(AcceptPaidTransfer.this.LAYOUT_INFLATER_SERVICE))
							.inflate(R.layout.element_row_splitted_text, null);
					
					((ImageView) v.findViewById(R.id.dottedDivider)).setVisibility(View.VISIBLE);
					
					((WalletiniTextView) v.findViewById(R.id.leftText))
						.setText(R.string.credit_card_fee);
					// The card fee is 2.6 percent of the requested amount, rounded to two
					// decimals. Example: an amount of 50.00 gives 50 / 100 * 2.6 = 1.30.
					AcceptPaidTransfer.this.creditCardFee = WalletiniHelpers.roundTwoDecimals(AcceptPaidTransfer.this.amountRequested / 100 * 2.6);
					
					((WalletiniTextView) v.findViewById(R.id.rightText))
						.setText(String.format("$%.2f", AcceptPaidTransfer.this.creditCardFee));
				}
			} else if (position == 9 + AcceptPaidTransfer.this.numberOfTickets) {
				if (v == null) {
					v = ((LayoutInflater) AcceptPaidTransfer.this
							.getSystemService(AcceptPaidTransfer.this.LAYOUT_INFLATER_SERVICE))
							.inflate(R.layout.element_row_splitted_text, null);

					((WalletiniTextView) v.findViewById(R.id.leftText))
						.setText(R.string.total_amount);
					// Continuing the example, the total is 50.00 + 1.30 + 0 = 51.30.
					AcceptPaidTransfer.this.totalPrice = AcceptPaidTransfer.this.amountRequested
							+ AcceptPaidTransfer.this.creditCardFee
							+ AcceptPaidTransfer.this.walletiniTransferFee;
					((WalletiniTextView) v.findViewById(R.id.rightText))
							.setText(String.format("$%.2f", AcceptPaidTransfer.this.totalPrice));
				}
			} else if (position == 10 + AcceptPaidTransfer.this.numberOfTickets) {
				if (v == null) {
					v = ((LayoutInflater) AcceptPaidTransfer.this
							.getSystemService(AcceptPaidTransfer.this.LAYOUT_INFLATER_SERVICE))
							.inflate(R.layout.element_row_splitted_text, null);
					
					((ImageView) v.findViewById(R.id.dottedDivider)).setVisibility(View.GONE);
					
					((WalletiniTextView) v.findViewById(R.id.leftText))
						.setText(R.string.pay_to);
					((WalletiniTextView) v.findViewById(R.id.rightText))
						.setText(AcceptPaidTransfer.this.transfer
								.getUser().getUserNameString());
				}
			} else if (position == 11 + AcceptPaidTransfer.this.numberOfTickets) {
				if (v == null)
					v = ((LayoutInflater) AcceptPaidTransfer.this
							.getSystemService(AcceptPaidTransfer.this.LAYOUT_INFLATER_SERVICE))
							.inflate(R.layout.element_paper_divider, null);
			} else if (position == 12 + AcceptPaidTransfer.this.numberOfTickets) {
				if (v == null) {
					v = ((LayoutInflater) AcceptPaidTransfer.this
							.getSystemService(AcceptPaidTransfer.this.LAYOUT_INFLATER_SERVICE))
							.inflate(R.layout.row_text_and_paper, null);
					((TextView) v.findViewById(R.id.text))
							.setText(R.string.payment_description_text);
					((ImageView) v.findViewById(R.id.paperLine)).setVisibility(View.GONE);
					// The help icon in the description row opens a custom dialog.
					ImageView helpButton = (ImageView) v.findViewById(R.id.helpButton);
					helpButton.setVisibility(View.VISIBLE);
					helpButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							WalletiniCustomDialog sampleDialog = (new WalletiniCustomDialog(
									AcceptPaidTransfer.this, 14,
									AcceptPaidTransfer.this));
							sampleDialog.show();
						}
					});
				}
			} else if (position == 13 + AcceptPaidTransfer.this.numberOfTickets) {
				if (v == null) {
					v = ((LayoutInflater) AcceptPaidTransfer.this
							.getSystemService(AcceptPaidTransfer.this.LAYOUT_INFLATER_SERVICE))
							.inflate(R.layout.element_text_and_edittext, null);
					// The card field references are only set when their rows are built; onClick
					// reads them, and the button row comes after them in the list.
					AcceptPaidTransfer.this.cardNumberEditText = (EditText) v
							.findViewById(R.id.editText);
					((TextView) v.findViewById(R.id.description)).setText(R.string.credit_card_number);
					// Numeric input is set for the keyboard only. The field also accepts the
					// spaces with which the watcher below reformats the text.
					AcceptPaidTransfer.this.cardNumberEditText.setKeyListener(DigitsKeyListener.getInstance("0123456789 "));
					AcceptPaidTransfer.this.cardNumberEditText.setRawInputType(InputType.TYPE_CLASS_NUMBER);
					AcceptPaidTransfer.this.cardNumberEditText.addTextChangedListener(new CreditCardTextWatcher());
				}
			} else if (position == 14 + AcceptPaidTransfer.this.numberOfTickets) {
				if (v == null) {
					v = ((LayoutInflater) AcceptPaidTransfer.this
							.getSystemService(AcceptPaidTransfer.this.LAYOUT_INFLATER_SERVICE))
							.inflate(R.layout.element_text_and_edittext, null);
					AcceptPaidTransfer.this.cardExpDateEditText = (EditText) v
							.findViewById(R.id.editText);
					((TextView) v.findViewById(R.id.description)).setText(R.string.credit_card_exp);
					// Without a key listener the field cannot be typed into; its value comes only
					// from the slider, opened by a click or by gaining focus.
					AcceptPaidTransfer.this.cardExpDateEditText.setKeyListener(null);
					AcceptPaidTransfer.this.cardExpDateEditText.setOnClickListener(new View.OnClickListener() {
						public void onClick(View view) {
							AcceptPaidTransfer.this.showCardExpDateSlider();
						}
					});
					AcceptPaidTransfer.this.cardExpDateEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
						public void onFocusChange(View view, boolean hasFocus) {
							if(hasFocus)
								AcceptPaidTransfer.this.showCardExpDateSlider();
						}
					});
				}
			} else if (position == 15 + AcceptPaidTransfer.this.numberOfTickets) {
				if (v == null) {
					v = ((LayoutInflater) AcceptPaidTransfer.this
							.getSystemService(AcceptPaidTransfer.this.LAYOUT_INFLATER_SERVICE))
							.inflate(R.layout.element_text_and_edittext, null);
					AcceptPaidTransfer.this.cardSecureCodeEditText = (EditText) v
							.findViewById(R.id.editText);
					((TextView) v.findViewById(R.id.description)).setText(R.string.credit_card_secure);
					InputFilter[] FilterArray = new InputFilter[1];
					// Caps the secure code at four characters; onClick requires at least three.
					FilterArray[0] = new InputFilter.LengthFilter(4);
					AcceptPaidTransfer.this.cardSecureCodeEditText.setFilters(FilterArray);
					AcceptPaidTransfer.this.cardSecureCodeEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
					AcceptPaidTransfer.this.cardSecureCodeEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
					AcceptPaidTransfer.this.cardSecureCodeEditText.addTextChangedListener(new SecureCodeTextWatcher());
				}
			} else if(position == 16 + AcceptPaidTransfer.this.numberOfTickets) {
				if(v == null) {
					v = ((LayoutInflater) AcceptPaidTransfer.this
							.getSystemService(AcceptPaidTransfer.this.LAYOUT_INFLATER_SERVICE))
							.inflate(R.layout.element_green_button, null);
					
					Button done = (Button)v.findViewById(R.id.greenButton);
					done.setText(R.string.pay_and_accept_transfer);
					// The activity itself handles the button press in onClick.
					done.setOnClickListener(AcceptPaidTransfer.this);
				}
			} else {
				if (v == null) {
					v = ((LayoutInflater) AcceptPaidTransfer.this
							.getSystemService(AcceptPaidTransfer.this.LAYOUT_INFLATER_SERVICE))
							.inflate(R.layout.row_single_line_text, null);

					// the last element is without the dotted divider
					if (AcceptPaidTransfer.this.ticketIndex != AcceptPaidTransfer.this
							.numberOfTickets - 1)
						((ImageView) v.findViewById(R.id.dottedDivider))
								.setVisibility(View.VISIBLE);
					else
						((ImageView) v.findViewById(R.id.dottedDivider))
								.setVisibility(View.GONE);
					// fill the single text view with the ticket description
					((WalletiniTextView) v.findViewById(R.id.text))
							.setText(AcceptPaidTransfer.this.ticketsList.get(
									AcceptPaidTransfer.this.ticketIndex)
									.getDescription());
					// Advanced only when a new ticket row is inflated, since recycled ticket rows
					// come back already filled.
					AcceptPaidTransfer.this.ticketIndex++;
				}
			}
			// Every branch either reuses the recycled view or inflates and fills a new one, so a
			// view is always returned.
			return v;
		}
	}
}
