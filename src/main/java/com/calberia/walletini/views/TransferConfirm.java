/*
 * Shows a ticket-transfer confirmation screen built from the "Transfer" bundle in the launching
 * intent, which holds the order ID, ticket IDs, recipient and amount. The inner adapter lays out a
 * fixed sequence of non-clickable rows: event details, a section title, the ticket count, one row
 * per ticket, the recipient and the payment. Paid transfers also get a disclaimer and three bank
 * rows read from the "UserData" preferences. Confirming opens a progress dialog and hands the
 * request to HTTPRequestsManager with this activity's result receiver. onReceiveResult then closes
 * that dialog and either shows the error or finishes with RESULT_OK; cancelling finishes with
 * RESULT_FIRST_USER.
 */
package com.calberia.walletini.views;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;

import com.google.android.apps.analytics.easytracking.TrackedOrmLiteListActivity;
import com.calberia.walletini.R;
import com.calberia.walletini.WalletiniHelpers;
import com.calberia.walletini.logic.HTTPRequestsManager;
import com.calberia.walletini.logic.WalletiniResultReceiver;
import com.calberia.walletini.model.Event;
import com.calberia.walletini.model.Order;
import com.calberia.walletini.model.Performance;
import com.calberia.walletini.model.Ticket;
import com.calberia.walletini.model.Venue;
import com.calberia.walletini.widget.WalletiniImageView;
import com.calberia.walletini.widget.WalletiniTextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.TimeZone;

/**
 * 
 * Transfer confirmation screen. Displays information about the event, payment
 * information and buttons to send the transfer request.
 * 
 */
public class TransferConfirm extends TrackedOrmLiteListActivity implements WalletiniResultReceiver.Receiver {
	/**
	 * Order looked up by the bundle's "OrderID"; row 0 reads its performance, event and venue, and
	 * the transfer request sends its order ID.
	 */
	private Order order;
	/**
	 * Bank fields are loaded from preferences inside getView on every paid-transfer call, before
	 * the bank rows are built. Free transfers leave them unset because those rows are never
	 * reached.
	 */
	private String accountNumber;
	private String routingNumber;
	private String bankAccountName;
	/**
	 * Length of the "Tickets" array; all row positions after the ticket rows are offsets from this
	 * value.
	 */
	private int numberOfTickets;
	private Bundle transfer;
	/**
	 * Created only when the transfer is confirmed, so it exists by the time onReceiveResult
	 * dismisses it.
	 */
	private ProgressDialog dialog;
	private WalletiniResultReceiver resultReceiver;

	/**
	 * The deprecated call is Resources.getDrawable(int), used for the default showbill image.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The Handler is bound to the main thread's looper because onCreate runs there, so results
		// reach onReceiveResult on the UI thread.
		resultReceiver = new WalletiniResultReceiver(new Handler());
		resultReceiver.setReceiver(this);
		setContentView(R.layout.list_and_title);
		// Every later lookup reads this bundle, so a missing "Transfer" extra or "Tickets" array
		// stops creation here.
		transfer = getIntent().getExtras().getBundle("Transfer");
		numberOfTickets = transfer.getStringArray("Tickets").length;
		order = getHelper().getOrderByID(transfer.getString("OrderID"));
		((WalletiniTextView) findViewById(R.id.navigationTitle)).setText(R.string.transfer_title);
		setListAdapter(new SelectReceiverRowAdapter());
	}

	@Override
	public void onReceiveResult(final int resultCode, final Bundle resultData) {
		// Every result code dismisses the progress dialog; only error and finished codes take
		// further action.
		dialog.dismiss();
		switch(resultCode) {
		case WalletiniResultReceiver.REQUEST_STATUS_ERROR:
			// The "ForceLogout" flag from the result is passed on to the helper dialog together
			// with the error text.
			WalletiniHelpers.openDialog(getString(R.string.oops), resultData.getString("Error"),
					resultData.getBoolean("ForceLogout"), TransferConfirm.this, null);
			break;
		case WalletiniResultReceiver.REQUEST_STATUS_FINISHED:
			// RESULT_OK tells the caller the transfer went through, as distinct from
			// RESULT_FIRST_USER on cancel.
			setResult(RESULT_OK);
			finish();
			break;
		}
	}

	/**
	 * Positions 0 to 2 are fixed rows, tickets fill 3 to n+2, and n+3 to n+9 are receiver,
	 * payment, disclaimer, account name, account number, routing number and buttons.
	 */
	private class SelectReceiverRowAdapter extends BaseAdapter {

		/**
		 * Paid transfers show every row up to n+9, so with 2 tickets there are 12 rows. Free
		 * transfers show n+6 rows (8 for 2 tickets), and getView moves the last position onto the
		 * buttons.
		 */
		@Override
		public int getCount() {
			//Depending if its a credit transfer or a free transfer, some details have to be shown
			return transfer.getDouble("Amount") > 0.0 ? numberOfTickets + 10 : numberOfTickets + 6;
		}

		/**
		 * Each position has its own view type, so a recycled view always comes from the same
		 * position. This lets rows 0, 1 and the ticket rows fill their content only when first
		 * inflated.
		 */
		@Override
		public int getViewTypeCount() {
			return getCount();
		}

		@Override
		public int getItemViewType(final int position) {
			// Position doubles as the type, keeping it within the 0..getCount()-1 range the list
			// requires.
			return position;
		}

		@Override
		public Object getItem(final int position) {
			return null;
		}

		@Override
		public long getItemId(final int position) {
			return 0;
		}

		@Override
		public boolean isEnabled(final int position) {
			// No row reacts to list selection; the only interaction is through the two buttons.
			return false;
		}

		@Override
		public View getView(int position, View v, final ViewGroup parent) {
			//Add bank account details if necessary
			if(transfer.getDouble("Amount") == 0.0) {
				//Free transfers skip the disclaimer and bank info and go straight to the buttons
				if(position == numberOfTickets + 5)
					position = numberOfTickets + 9;
			}
			else {
				try {
					final SharedPreferences userData = getSharedPreferences("UserData", Context.MODE_PRIVATE);
					bankAccountName = userData.getString("AccountName", "");
					accountNumber = userData.getString("BankAccount", "");
					routingNumber = userData.getString("RoutingNumber", "");
				} catch(RuntimeException e) {
					WalletiniHelpers.logException(e);
				}
			}
			if(position == 0) {
				//Title and event information
				if(v == null) {
					final LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					v = vi.inflate(R.layout.row_performance, null);
					((ImageView) v.findViewById(R.id.dottedDivider)).setVisibility(View.VISIBLE);
					((ImageView) v.findViewById(R.id.arrowPerformance)).setVisibility(View.GONE);
					// The date is formatted in the event's own time zone, not the device's, so the
					// shown time matches the venue.
					final SimpleDateFormat dateFormatter = new SimpleDateFormat("EEE MMM d, yyyy @ h:mma");
					final Performance performance = order.getPerformance();
					final Event event = performance.getEvent();
					final Venue venue = event.getVenue();
					dateFormatter.setTimeZone(TimeZone.getTimeZone(event.getTimezone()));
					final Bitmap showbill = event.getShowbill();
					//Show showbill if its available, else show default image
					if(showbill != null)
						((WalletiniImageView) v.findViewById(R.id.picture)).setImageBitmap(showbill);
					else
						((WalletiniImageView) v.findViewById(R.id.picture)).setImageDrawable(getResources().getDrawable(R.drawable.no_showbill));
					((WalletiniTextView) v.findViewById(R.id.performanceTitle)).setText(Html.fromHtml(event.getTitle()));
					((WalletiniTextView) v.findViewById(R.id.performanceLabel1)).setText(dateFormatter.format(performance.getDate()));
					((WalletiniTextView) v.findViewById(R.id.performanceLabel2)).setText(venue.getOrganizationName());
					((WalletiniTextView) v.findViewById(R.id.performanceLabel3)).setText(venue.getName());
					((WalletiniTextView) v.findViewById(R.id.performanceLabel4)).setText(venue.getAddress());
					// City and state are trimmed, and null becomes empty, before deciding whether
					// to join them.
					final String city = venue.getCity() == null ? "" : venue.getCity().trim();
					final String state = venue.getState() == null ? "" : venue.getState().trim();
					// The comma appears only when both parts are present: " Springfield " and "IL"
					// give "Springfield, IL", while an empty state gives just "Springfield".
					final String separator = city.length() != 0 && state.length() != 0 ? ", " : "";
					((WalletiniTextView) v.findViewById(R.id.performanceLabel5)).setText(city + separator + state);
					((ImageView) v.findViewById(R.id.dottedDivider)).setVisibility(View.GONE);
				}
			}
			else if(position == 1) {
				//Section title
				if(v == null) {
					final LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					v = vi.inflate(R.layout.section_title_and_steps, null);
					final WalletiniTextView titleText = (WalletiniTextView) v.findViewById(R.id.sectionTitle);
					titleText.setText(R.string.transfer_summary);
					titleText.setVisibility(View.VISIBLE);
					((WalletiniTextView) v.findViewById(R.id.step)).setText(getString(R.string.step_four));
				}
			}
			else if(position == 2) {
				//Number of tickets
				if(v == null) {
					final LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					v = vi.inflate(R.layout.element_row_splitted_text, null);
				}
				((ImageView) v.findViewById(R.id.dottedDivider)).setVisibility(View.VISIBLE);
				((WalletiniTextView) v.findViewById(R.id.leftText)).setText(R.string.number_of_tickets);
				((WalletiniTextView) v.findViewById(R.id.rightText)).setText("" + numberOfTickets);
			}
			else if(position == numberOfTickets + 3) {
				//Receiver
				if(v == null) {
					final LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					v = vi.inflate(R.layout.element_row_splitted_text, null);
				}
				((ImageView) v.findViewById(R.id.paperDivider)).setVisibility(View.VISIBLE);
				((ImageView) v.findViewById(R.id.dottedDivider)).setVisibility(View.VISIBLE);
				((WalletiniTextView) v.findViewById(R.id.leftText)).setText(R.string.transfer_to);
				((WalletiniTextView) v.findViewById(R.id.rightText)).setText(transfer.getString("Recipient"));
			}
			else if(position == numberOfTickets + 4) {
				//Payment required
				if(v == null) {
					final LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					v = vi.inflate(R.layout.element_row_splitted_text, null);
				}
				((WalletiniTextView) v.findViewById(R.id.leftText)).setText(R.string.payment_required);
				// A zero amount shows the free-transfer label. Any other amount is shown as
				// dollars to two decimals, for example 12.5 as "$12.50", and hides this row's
				// divider.
				final double amount = transfer.getDouble("Amount");
				if(amount == 0.0)
					((WalletiniTextView) v.findViewById(R.id.rightText)).setText(R.string.free_transfer);
				else {
					((WalletiniTextView) v.findViewById(R.id.rightText)).setText(String.format("$%.2f", amount));
					((ImageView) v.findViewById(R.id.dottedDivider)).setVisibility(View.GONE);
				}
			}
			else if(position == numberOfTickets + 5) {
				//Disclaimer
				if(v == null) {
					final LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					v = vi.inflate(R.layout.element_text_right, null);
				}
				((WalletiniTextView) v.findViewById(R.id.rightText)).setText(R.string.payment_price_disclaimer);
			}
			else if(position == numberOfTickets + 6) {
				//Bank account name
				if(v == null) {
					final LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					v = vi.inflate(R.layout.element_row_splitted_text, null);
				}
				((ImageView) v.findViewById(R.id.dottedDivider)).setVisibility(View.VISIBLE);
				((WalletiniTextView) v.findViewById(R.id.leftText)).setText(R.string.bank_account_name);
				((WalletiniTextView) v.findViewById(R.id.rightText)).setText(bankAccountName);
			}
			else if(position == numberOfTickets + 7) {
				//Account number
				if(v == null) {
					final LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					v = vi.inflate(R.layout.element_row_splitted_text, null);
				}
				((ImageView) v.findViewById(R.id.dottedDivider)).setVisibility(View.VISIBLE);
				((WalletiniTextView) v.findViewById(R.id.leftText)).setText(R.string.account_number_title);
				((WalletiniTextView) v.findViewById(R.id.rightText)).setText("****" +
						accountNumber.substring(accountNumber.length() - 4, accountNumber.length()));
			}
			else if(position == numberOfTickets + 8) {
				//Routing number
				if(v == null) {
					final LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					v = vi.inflate(R.layout.element_row_splitted_text, null);
				}
				((WalletiniTextView) v.findViewById(R.id.leftText)).setText(R.string.routing_number_title);
				((WalletiniTextView) v.findViewById(R.id.rightText)).setText("****" +
						routingNumber.substring(routingNumber.length() - 4, routingNumber.length()));
			}
			else if(position == numberOfTickets + 9) {
				//Cancel and complete buttons
				if(v == null) {
					final LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					v = vi.inflate(R.layout.element_two_buttons, null);
				}
				// The red button asks first; only the dialog's positive action finishes with
				// RESULT_FIRST_USER so the caller can tell a cancel from success.
				final Button cancelButton = (Button) v.findViewById(R.id.redButton);
				cancelButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						final DialogInterface.OnClickListener actionListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int id) {
								setResult(RESULT_FIRST_USER);
								finish();
							}
						};
						WalletiniHelpers.openTwoButtonsDialog(getString(R.string.transfer_title),
								getString(R.string.dialog_cancel_transfer), TransferConfirm.this, actionListener);
					}
				});
				final Button transferButton = (Button) v.findViewById(R.id.greenButton);
				transferButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						//Ask for transfer confirmation
						final DialogInterface.OnClickListener actionListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface d, final int id) {
								// The dialog parameter is named d so that this assignment sets the
								// activity's dialog field, which onReceiveResult later dismisses.
								dialog = ProgressDialog.show(TransferConfirm.this, null, "Transferring tickets...");
								// The ticket ID array is copied into a new ArrayList, and the
								// order ID, recipient and amount come straight from the transfer
								// bundle.
								HTTPRequestsManager.getInstance().requestTransfer(order.getOrderID(),
										new ArrayList<String>(Arrays.asList(transfer.getStringArray("Tickets"))),
										transfer.getString("Recipient"), transfer.getDouble("Amount"), resultReceiver);
							}
						};
						WalletiniHelpers.openTwoButtonsDialog(getString(R.string.transfer_title),
								getString(R.string.dialog_confirm_transfer), TransferConfirm.this, actionListener);
					}
				});
			}
			else {
				//Tickets affected
				if(v == null) {
					final LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					// Any position not matched above is a ticket row, which can only be 3 through
					// n+2.
					v = vi.inflate(R.layout.row_single_line_text, null);
					// Ticket rows start at position 3, which shows the first ticket.
					final int ticketIndex = position - 3;
					// Every ticket row but the last shows a divider. With 3 tickets, positions 3
					// and 4 get one and position 5 does not.
					if(ticketIndex != numberOfTickets - 1)
						((ImageView) v.findViewById(R.id.dottedDivider)).setVisibility(View.VISIBLE);
					// Ticket rows are filled only at inflation, each with its own position's ticket.
					final Ticket ticket = getHelper().getTicketByID(transfer.getStringArray("Tickets")[ticketIndex]);
					((WalletiniTextView) v.findViewById(R.id.text)).setText(ticket.getDescription());
				}
			}
			// The fixed rows 0 and 1 and the ticket rows are not refilled on reuse. The
			// view-type-per-position scheme guarantees a reused view already holds the right
			// content.
			return v;
		}
	}
}
