/*
 * Builds a read-only list screen from one Transfer loaded through the ORMLite helper, its tickets,
 * and a pending flag taken from status 'P'. The adapter draws three fixed rows and one row per
 * ticket. Only while pending, it adds an action row whose buttons lead to accept, refuse or
 * cancel. Simple actions go through confirmAndSend, which shows progress and starts a request; its
 * answer returns through the WalletiniResultReceiver into handleResult. Paid or will-call
 * acceptance goes through another screen, whose answer arrives in onActivityResult.
 */
package com.calberia.walletini.views;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.widget.TextView;

import com.google.android.apps.analytics.easytracking.TrackedOrmLiteListActivity;
import com.calberia.walletini.R;
import com.calberia.walletini.WalletiniHelpers;
import com.calberia.walletini.logic.HTTPRequestsManager;
import com.calberia.walletini.logic.WalletiniResultReceiver;
import com.calberia.walletini.model.Event;
import com.calberia.walletini.model.Performance;
import com.calberia.walletini.model.Ticket;
import com.calberia.walletini.model.Transfer;
import com.calberia.walletini.model.Venue;
import com.calberia.walletini.widget.WalletiniCustomDialog;
import com.calberia.walletini.widget.WalletiniImageView;
import com.calberia.walletini.widget.WalletiniTextView;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Shows one transfer (extra "TransferID"): the event, the other user, the payment and the tickets.
 * A pending incoming transfer can be accepted or refused, a pending outgoing one cancelled. The
 * result tells Transfers what happened: 100 accepted, 101 refused, 102 cancelled.
 */
public class TransferDetail extends TrackedOrmLiteListActivity implements WalletiniResultReceiver.Receiver {

	public static final int RESULT_ACCEPTED = 100;
	public static final int RESULT_REFUSED = 101;
	public static final int RESULT_CANCELLED = 102;

	private Transfer transfer;
	private List<Ticket> tickets;
	/**
	 * Fixed in onCreate; the screen finishes after any completed action, so it never needs
	 * refreshing.
	 */
	private boolean pending;
	/**
	 * Assigned only when confirmAndSend starts a request; handleResult dismisses it, which relies
	 * on a result coming only after a request from this screen.
	 */
	private ProgressDialog dialog;
	private WalletiniResultReceiver resultReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The Handler is created on the main thread here, so results are delivered on the UI
		// thread.
		resultReceiver = new WalletiniResultReceiver(new Handler());
		resultReceiver.setReceiver(this);
		setContentView(R.layout.list_and_title);
		((WalletiniTextView) findViewById(R.id.navigationTitle)).setText(R.string.transfer_detail_title);

		// Throws NullPointerException if the activity was started without extras; the ID must name
		// a stored transfer.
		transfer = getHelper().getTransferByID(getIntent().getExtras().getString("TransferID"));
		tickets = getHelper().getTicketsForTransfer(transfer);
		// Status is one character: 'P' means pending, and the status row also reads 'A' and 'R'.
		pending = transfer.getStatus() == 'P';
		setListAdapter(new TransferRowAdapter());
	}

	@Override
	public void onResume() {
		super.onResume();
		// onPause detaches the receiver, so no result is handled while this screen is in the
		// background; resuming attaches it again.
		resultReceiver.setReceiver(this);
		// A result that arrived while paused is handled once here
		if (resultReceiver.getPendingResultCode() != WalletiniResultReceiver.REQUEST_STATUS_NONE) {
			handleResult(resultReceiver.getPendingResultCode(), resultReceiver.getPendingResultData());
			// Reset after handling, so a later resume does not repeat the same finish or error
			// dialog.
			resultReceiver.resetPendingResult();
		}
	}

	@Override
	public void onPause() {
		resultReceiver.setReceiver(null);
		super.onPause();
	}

	@Override
	public void onReceiveResult(int resultCode, Bundle resultData) {
		handleResult(resultCode, resultData);
	}

	private void handleResult(int resultCode, Bundle resultData) {
		dialog.dismiss();
		if (resultCode == WalletiniResultReceiver.REQUEST_STATUS_FINISHED) {
			// Any action other than accept or refuse, including ACTION_CANCEL_TRANSFER, is
			// reported as cancelled.
			switch (resultData.getInt("actionType")) {
			case HTTPRequestsManager.ACTION_ACCEPT_TRANSFER:
				setResult(RESULT_ACCEPTED);
				break;
			case HTTPRequestsManager.ACTION_REFUSE_TRANSFER:
				setResult(RESULT_REFUSED);
				break;
			default:
				setResult(RESULT_CANCELLED);
				break;
			}
			finish();
		} else {
			// On failure the screen stays open; with ForceLogout set, pressing Ok also logs out.
			WalletiniHelpers.openDialog(getString(R.string.oops), resultData.getString("Error"), resultData.getBoolean("ForceLogout"), this, null);
		}
	}

	/**
	 * requestCode is not checked, so any child screen that returns 100 finishes this one. Any
	 * other code, such as Back from those screens, leaves this screen open.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The accept screens report an accepted transfer with 100
		if (resultCode == RESULT_ACCEPTED) {
			setResult(RESULT_ACCEPTED);
			finish();
		}
	}

	private boolean hasWillCallTicket() {
		// Returns at the first will-call ticket; an empty ticket list gives false.
		for (Ticket ticket : tickets)
			if (ticket.getDeliveryType() == Ticket.DELIVERY_TYPE_WILL_CALL)
				return true;
		return false;
	}

	/**
	 * A paid transfer needs a complete profile first (EditUserInfo), a free will-call one the
	 * patron's names (AcceptWillCallTransfer); any other free one is accepted after a confirmation.
	 */
	private void accept() {
		// Any amount above zero, even 0.01, means the receiver pays and takes this branch. Exactly
		// 0 falls through to the free cases.
		if (transfer.getPayment().doubleValue() > 0) {
			Intent editUserInfo = new Intent(this, EditUserInfo.class);
			editUserInfo.putExtra("AcceptingTransfer", true);
			editUserInfo.putExtra("WillCall", hasWillCallTicket());
			editUserInfo.putExtra("TransferID", transfer.getTransferID());
			// Both accept screens use request code 6; their answer is read in onActivityResult.
			startActivityForResult(editUserInfo, 6);
		} else if (hasWillCallTicket()) {
			Intent willCall = new Intent(this, AcceptWillCallTransfer.class);
			willCall.putExtra("FreeTransfer", true);
			willCall.putExtra("TransferID", transfer.getTransferID());
			startActivityForResult(willCall, 6);
		} else {
			// Only a free transfer with no will-call ticket is accepted straight from here.
			confirmAndSend(R.string.dialog_accept_transfer, R.string.accepting_transfer, HTTPRequestsManager.ACTION_ACCEPT_TRANSFER);
		}
	}

	private void confirmAndSend(int question, final int progress, final int action) {
		DialogInterface.OnClickListener send = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface d, int id) {
				// Kept in the field so handleResult, which runs later on the UI thread, can
				// dismiss it.
				dialog = ProgressDialog.show(TransferDetail.this, null, getString(progress));
				HTTPRequestsManager requests = HTTPRequestsManager.getInstance();
				// The four nulls leave out acceptTransfer's extra details; only a free transfer
				// without a will-call ticket reaches this path.
				if (action == HTTPRequestsManager.ACTION_ACCEPT_TRANSFER)
					requests.acceptTransfer(transfer.getTransferID(), null, null, null, null, resultReceiver);
				else if (action == HTTPRequestsManager.ACTION_REFUSE_TRANSFER)
					requests.refuseTransfer(transfer.getTransferID(), resultReceiver);
				else
					requests.cancelTransfer(transfer.getTransferID(), resultReceiver);
			}
		};
		// Nothing is sent until the positive button is pressed; the negative button only closes.
		WalletiniHelpers.openTwoButtonsDialog(getString(R.string.transfer_title), getString(question), this, send);
	}

	private void showHelp() {
		// Help dialog type: 13 for any outgoing transfer, 12 for a paid incoming one, 11 for a
		// free incoming one. For example, incoming with payment 5.00 gives 12.
		int type = !transfer.isIncoming() ? 13 : transfer.getPayment().doubleValue() > 0 ? 12 : 11;
		Map<String, String> params = new HashMap<String, String>();
		params.put("sender", transfer.getUser().getUserNameString());
		params.put("numberOfTickets", String.valueOf(tickets.size()));
		// The event title is stored as HTML and is reduced to plain text before it is passed.
		params.put("event", Html.fromHtml(transfer.getPerformance().getEvent().getTitle()).toString());
		new WalletiniCustomDialog(this, type, this, params).show();
	}

	/**
	 * Rows: 0 event, 1 other user, 2 payment and status, one row a ticket, then the buttons of a
	 * pending transfer. Each position is its own view type, so rows are filled when inflated.
	 */
	private class TransferRowAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Three fixed rows, one per ticket, plus the action row while pending: two tickets
			// while pending gives 6, positions 0 to 5.
			return 3 + tickets.size() + (pending ? 1 : 0);
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public boolean isEnabled(int position) {
			// No row is selectable; only the buttons inside rows react to taps.
			return false;
		}

		@Override
		public int getViewTypeCount() {
			// Matches getItemViewType, which returns the position, so every row is its own
			// recycling type.
			return getCount();
		}

		@Override
		public int getItemViewType(int position) {
			return position;
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			// Because each position is its own type, a recycled view always comes from the same
			// position and can be returned unchanged.
			if (v != null)
				return v;
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if (position == 0) {
				v = inflater.inflate(R.layout.row_performance, null);
				v.findViewById(R.id.arrowPerformance).setVisibility(View.GONE);
				Performance performance = transfer.getPerformance();
				Event event = performance.getEvent();
				Venue venue = event.getVenue();
				SimpleDateFormat dateFormatter = new SimpleDateFormat("EEE MMM d, yyyy @ h:mma");
				// Dates are shown in the event's time zone, not the device's; an unknown zone ID
				// makes TimeZone fall back to GMT.
				dateFormatter.setTimeZone(TimeZone.getTimeZone(event.getTimezone()));
				Bitmap showbill = event.getShowbill();
				if (showbill != null)
					((WalletiniImageView) v.findViewById(R.id.picture)).setImageBitmap(showbill);
				else
					((WalletiniImageView) v.findViewById(R.id.picture)).setImageDrawable(getResources().getDrawable(R.drawable.no_showbill));
				((WalletiniTextView) v.findViewById(R.id.performanceTitle)).setText(Html.fromHtml(event.getTitle()));
				((WalletiniTextView) v.findViewById(R.id.performanceLabel1)).setText(dateFormatter.format(performance.getDate()));
				((WalletiniTextView) v.findViewById(R.id.performanceLabel2)).setText(venue.getOrganizationName());
				((WalletiniTextView) v.findViewById(R.id.performanceLabel3)).setText(venue.getName());
				((WalletiniTextView) v.findViewById(R.id.performanceLabel4)).setText(venue.getCity() + ", " + venue.getState());
			} else if (position == 1) {
				v = inflater.inflate(R.layout.user_transfer_row, null);
				((TextView) v.findViewById(R.id.operationText)).setText(transfer.isIncoming() ? R.string.transfer_from_title : R.string.transfer_to_title);
				((TextView) v.findViewById(R.id.usersName)).setText(transfer.getUser().getUserNameString());
			} else if (position == 2) {
				v = inflater.inflate(R.layout.row_transfer_status, null);
				String payment;
				// Exactly 0 selects the free wording; any other amount is shown with two decimals,
				// so 12.5 appears as $12.50.
				if (transfer.getPayment().doubleValue() == 0)
					payment = getString(transfer.isIncoming() ? R.string.received_free_transfer : R.string.sent_free_transfer);
				else
					payment = getString(R.string.payment_requested, String.format("$%.2f", transfer.getPayment().doubleValue()));
				// Pending and any other status add no second line.
				if (transfer.getStatus() == 'A')
					payment += "\n" + getString(R.string.accepted);
				else if (transfer.getStatus() == 'R')
					payment += "\n" + getString(R.string.refused);
				((TextView) v.findViewById(R.id.paymentInfo)).setText(payment);
				ImageView help = (ImageView) v.findViewById(R.id.helpButton);
				help.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						showHelp();
					}
				});
			} else if (position < 3 + tickets.size()) {
				v = inflater.inflate(R.layout.row_two_line_text, null);
				Ticket ticket = tickets.get(position - 3);
				((TextView) v.findViewById(R.id.rowTitle)).setText(ticket.getDescription());
				((TextView) v.findViewById(R.id.rowSubTitle)).setText(ticket.getType() + " $" + ticket.getPrice());
			} else if (transfer.isIncoming()) {
				// Reached only for the last position, which exists only while pending; an incoming
				// transfer gets both refuse and accept.
				v = inflater.inflate(R.layout.element_two_buttons, null);
				Button refuse = (Button) v.findViewById(R.id.redButton);
				refuse.setText("Refuse");
				refuse.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						confirmAndSend(R.string.dialog_refuse_transfer, R.string.refusing_transfer, HTTPRequestsManager.ACTION_REFUSE_TRANSFER);
					}
				});
				Button accept = (Button) v.findViewById(R.id.greenButton);
				accept.setText(R.string.accept);
				accept.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						accept();
					}
				});
			} else {
				// An outgoing pending transfer offers only cancel.
				v = inflater.inflate(R.layout.element_red_button, null);
				Button cancel = (Button) v.findViewById(R.id.redButton);
				cancel.setText(R.string.button_transfer_cancel);
				cancel.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						confirmAndSend(R.string.dialog_cancel_transfer, R.string.cancelling_transfer, HTTPRequestsManager.ACTION_CANCEL_TRANSFER);
					}
				});
			}
			return v;
		}
	}
}
