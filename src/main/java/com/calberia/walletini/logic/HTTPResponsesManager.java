/*
 * Turns the server's parsed JSON replies into local state on the device. Each did… handler takes
 * one response and writes profile fields to the "UserData" shared preferences, stores venues,
 * events, performances, orders, tickets, transfers, users and locations through one shared
 * DatabaseHelper, or both. Handlers report back to the UI through local broadcasts on the
 * "broadcastIntent" action or through a returned Bundle. The private insert helpers each map one
 * JSON object to one DatabaseHelper insert, and the handlers call them in dependency order. Most
 * handlers catch RuntimeException and pass it to WalletiniHelpers.logException rather than
 * rethrowing it.
 */
package com.calberia.walletini.logic;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gcm.GCMRegistrar;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.calberia.walletini.Walletini;
import com.calberia.walletini.WalletiniHelpers;
import com.calberia.walletini.model.Event;
import com.calberia.walletini.model.EventLocation;
import com.calberia.walletini.model.Order;
import com.calberia.walletini.model.Performance;
import com.calberia.walletini.model.Ticket;
import com.calberia.walletini.model.Transfer;
import com.calberia.walletini.model.User;
import com.calberia.walletini.model.Venue;

import java.util.Date;

/**
 * Singleton whose constructor also fills the static databaseHelper, so every handler and insert
 * helper depends on getInstance having built the instance first.
 */
public class HTTPResponsesManager {
	
	/**
	 * Created on the first getInstance call and reused by every later call.
	 */
	private static HTTPResponsesManager instance = null;
	/**
	 * Static, so it is shared by the single instance and set exactly once, when that instance is
	 * constructed.
	 */
	private static DatabaseHelper databaseHelper = null;
	
	private HTTPResponsesManager() {
		// Uses the application context, so the helper holds no reference to any Activity.
		databaseHelper = OpenHelperManager.getHelper(Walletini.getAppContext(), DatabaseHelper.class);
	}
		
	/**
	 * Returns the same object on every call after the first; the first call also opens the
	 * database helper.
	 */
	public static HTTPResponsesManager getInstance() {
		if (instance == null)
			instance = new HTTPResponsesManager();
		return instance;
	}
		
	/**
	 * Takes no action on the response and changes no local state.
	 */
	public void didRegister(JsonObject response) {

	}

	public void didLogin(JsonObject response) {
		
		try {
		
			// These three fields are read with get().getAsString(), so a missing key throws; the
			// outer catch then skips the commit, and no preference, token or logged-in flag
			// changes.
			String userID 		= response.get("UserID").getAsString();
			String authToken 	= response.get("AuthToken").getAsString();
			String email 		= response.get("Email").getAsString();
			String picture 		= WalletiniHelpers.getStringFromJson("Picture", response);
			int totalTickets 	= WalletiniHelpers.getIntegerFromJson("TotalTickets", response);
			int totalPoints 	= WalletiniHelpers.getIntegerFromJson("TotalPoints", response);
			JsonArray otherEmails = response.getAsJsonArray("OtherEmails");
			
			// All values below are only staged in the editor; nothing reaches the preferences file
			// until commit runs at the end of the try block.
			SharedPreferences sp = Walletini.getAppContext().getSharedPreferences("UserData", Context.MODE_PRIVATE);
	    	SharedPreferences.Editor editor = sp.edit();
	    	
	    	// The UserInfo block is written only when the server sends an object; a JSON null
	    	// leaves any previously saved name and address in place. Missing sub-fields fall back
	    	// to an empty string.
	    	if (!response.get("UserInfo").isJsonNull()) {
				JsonObject userInfo = response.getAsJsonObject("UserInfo");
				
				String firstName 		= WalletiniHelpers.getStringFromJson("FirstName", userInfo, "");
				String lastName 		= WalletiniHelpers.getStringFromJson("LastName", userInfo, "");
				String streetAddress1 	= WalletiniHelpers.getStringFromJson("StreetAddress1", userInfo, "");
				String streetAddress2 	= WalletiniHelpers.getStringFromJson("StreetAddress2", userInfo, "");
				String city 			= WalletiniHelpers.getStringFromJson("City", userInfo, "");
				String state 			= WalletiniHelpers.getStringFromJson("State", userInfo, "");
				String zipCode 			= WalletiniHelpers.getStringFromJson("ZIPCode", userInfo, "");
				String country 			= WalletiniHelpers.getStringFromJson("Country", userInfo, "");
				String phoneNumber 		= WalletiniHelpers.getStringFromJson("PhoneNumber", userInfo, "");
				
				editor.putString("FirstName", firstName);
				editor.putString("LastName", lastName);
				editor.putString("StreetAddress1", streetAddress1);
				editor.putString("StreetAddress2", streetAddress2);
				editor.putString("City", city);
				editor.putString("State", state);
				editor.putString("ZIPCode", zipCode);
				editor.putString("Country", country);
				editor.putString("PhoneNumber", phoneNumber);
				// Besides the separate keys, the whole UserInfo object is kept as its JSON text.
				editor.putString("UserInfo", userInfo.toString());
			}
			
			// Payout fields are handled the same way: they are written only for a non-null object
			// and default to an empty string.
			if (!response.get("UserPayoutInfo").isJsonNull()) {
				JsonObject userPayoutInfo = response.getAsJsonObject("UserPayoutInfo");
				
				String bankAccount 	= WalletiniHelpers.getStringFromJson("BankAccount", userPayoutInfo, "");
				String routingNumber = WalletiniHelpers.getStringFromJson("RoutingNumber", userPayoutInfo, "");
				String accountName 	= WalletiniHelpers.getStringFromJson("AccountName", userPayoutInfo, "");
				
				editor.putString("BankAccount", bankAccount); 
				editor.putString("RoutingNumber", routingNumber); 
				editor.putString("AccountName", accountName); 
			}
	
			editor.putString("AuthToken", authToken);
			editor.putString("Email", email);
			editor.putString("Picture", picture);
			editor.putString("UserID", userID);
			editor.putInt("TotalPoints", totalPoints);
			editor.putInt("TotalTickets", totalTickets);
			editor.putString("OtherEmails", otherEmails.toString());
			
			//if it's a ghost account
			if (!response.get("GhostingAdmin").isJsonNull())
				editor.putString("GhostingAdmin", response.get("GhostingAdmin").getAsString());

			// commit writes synchronously. Because it sits inside the try, a failure on any
			// earlier line discards every staged value together.
			editor.commit();
			
			// Passes the new token and user ID to the request manager so that the requests that
			// follow are sent as this user.
			HTTPRequestsManager rm = HTTPRequestsManager.getInstance();
			rm.setAuthToken(authToken);
			rm.setUserId(userID);
			
			// Marks the device as registered on the server exactly when the response carries a
			// non-null DeviceToken, which decides whether a token still has to be sent.
			GCMRegistrar.setRegisteredOnServer(Walletini.getAppContext(), !response.get("DeviceToken").isJsonNull());
			try {
			    GCMRegistrar.checkDevice(Walletini.getAppContext());
			    GCMRegistrar.checkManifest(Walletini.getAppContext());
			    final String regId = GCMRegistrar.getRegistrationId(Walletini.getAppContext());
			    if (regId.equals("")) {
			      // Registers with GCM when no registration id is stored yet.
			    	GCMRegistrar.register(Walletini.getAppContext(), "YOUR_GCM_SENDER_ID");
			    }
			} catch (RuntimeException e) {
				// A device without push-service support still logs in, without notifications
				WalletiniHelpers.logException(e);
			}
			
			// Set only after the preferences are committed and the token is handed over, so code
			// that reacts to the logged-in state can already read them.
			Walletini.setLoggedIn(true);
			
			Intent intent = new Intent("broadcastIntent");
			// Login success goes out with broadcast type 0, after all state above has been stored.
			intent.putExtra("broadcastType", 0);
			LocalBroadcastManager.getInstance(Walletini.getAppContext()).sendBroadcast(intent);
			
		} catch (RuntimeException e) {
    		WalletiniHelpers.logException(e);
		}

	}

	/**
	 * Takes no action on the response and changes no local state.
	 */
	public void didRequestNewPassword(JsonObject response) {
		
	}

	public void didGetOrders(JsonObject response) {
		// A null owner makes insertOrder take each order's owner from that order's own "UserID"
		// field.
		insertOrdersForUser(response, null);
	}
	
	public void didGetFriendsOrders(JsonObject response) {
		// Handled the same way as the user's own orders, with each order's owner taken from its
		// own "UserID".
		insertOrdersForUser(response, null);
	}
	
	public void didGetOrdersByFriend(JsonObject response) {
		
		// The friend's ID from the response overrides the per-order "UserID", so every order in
		// this reply is stored as owned by that friend.
		String friendID = response.get("UserID").getAsString();
		if (friendID != null) {
			insertOrdersForUser(response, friendID);
		}
	}
	
	/**
	 * Stores finished transfers with their venues, events and performances. Unlike
	 * didGetPendingTransfers, it builds no dialog and sends no broadcast.
	 */
	public void didGetCompletedTransfers(JsonObject response) {
		
		try {
			JsonArray events = response.getAsJsonArray("Events");
			JsonArray performances = response.getAsJsonArray("Performances");
			JsonArray venues = response.getAsJsonArray("Venues");
			JsonArray transfers = response.getAsJsonArray("Transfers");
			
			// Insert order follows the references: events carry a VenueID, performances an
			// EventID, and transfers a PerformanceID, so each level is stored after the one it
			// points to.
			for (int i = 0; i < venues.size(); i++) {
				insertVenue(venues.get(i).getAsJsonObject());
			}
			
			for (int i = 0; i < events.size(); i++) {
				insertEvent(events.get(i).getAsJsonObject());
			}
			
			for (int i = 0; i < performances.size(); i++) {
				insertPerformance(performances.get(i).getAsJsonObject(), false);
			}
			
			for (int i = 0; i < transfers.size(); i++) {
				JsonObject transfer = transfers.get(i).getAsJsonObject();
				// Makes sure the counterpart user exists before the transfer that points to that
				// user's ID is stored.
				createOrInsertUserForTransfer(transfer);
				insertTransfer(transfers.get(i).getAsJsonObject());
			}
			
		} catch (RuntimeException e) {
    		WalletiniHelpers.logException(e);
		}
	}

	/**
	 * Syncs open transfers and turns status changes into one combined dialog text. For example,
	 * one outgoing transfer with status 'A' and two unseen incoming transfers give "Your transfer
	 * for event 'T' has been accepted by N.\nYou have 2 new incoming transfers!" and send
	 * broadcast type 3.
	 */
	public void didGetPendingTransfers(JsonObject response) {
		
		int newIncomingTransfers = 0;
		String dialogMessage = "";
		boolean walletNeedsRefreshing = false;
		
		try {
			JsonArray events = response.getAsJsonArray("Events");
			JsonArray performances = response.getAsJsonArray("Performances");
			JsonArray venues = response.getAsJsonArray("Venues");
			JsonArray transfers = response.getAsJsonArray("Transfers");
			
			for (int i = 0; i < venues.size(); i++) {
				insertVenue(venues.get(i).getAsJsonObject());
			}
			
			for (int i = 0; i < events.size(); i++) {
				insertEvent(events.get(i).getAsJsonObject());
			}
			
			for (int i = 0; i < performances.size(); i++) {
				insertPerformance(performances.get(i).getAsJsonObject(), false);
			}
			
			for (int i = 0; i < transfers.size(); i++) {
				JsonObject transfer = transfers.get(i).getAsJsonObject();
				boolean isIncoming = transfer.get("IsIncoming").getAsBoolean();
				char transferStatus = transfer.get("Status").getAsString().charAt(0);
				// The local copy is looked up before anything is inserted. That is how an incoming
				// transfer is recognised as new, and how a cancelled one can be reported with its
				// event title and user.
				Transfer t = databaseHelper.getTransferByID(transfer.get("TransferID").getAsString());
				
				createOrInsertUserForTransfer(transfer);
				
				if (isIncoming) {
					// A cancelled incoming transfer is reported and marked 'C' only if it is
					// already stored. One never seen before is neither stored nor mentioned.
					if (transferStatus == 'C') {
						if (t != null) {
							dialogMessage += "The incoming transfer for event '" + t.getPerformance().getEvent().getTitle() + "' has been canceled by " + t.getUser().getUserNameString() + ".\n";
							databaseHelper.changeStatusForTransfer(transfer.get("TransferID").getAsString(), 'C');
						}
					} else {
						// Only transfers missing locally are counted as new. The insert still runs
						// for known ones, so their data is refreshed from the response.
						if (t == null)
							newIncomingTransfers++;
						insertTransfer(transfer);
					}
				} else {
					// Outgoing transfers are always stored first, so the returned Transfer
					// supplies the event title and user name for the message.
					t = insertTransfer(transfer);
					if (transferStatus == 'A') {
						dialogMessage += "Your transfer for event '" + t.getPerformance().getEvent().getTitle() + "' has been accepted by " + t.getUser().getUserNameString() + ".\n";
						databaseHelper.changeStatusForTransfer(transfer.get("TransferID").getAsString(), 'A');
						// Only an accepted outgoing transfer asks for a wallet refresh; a refused
						// one only adds a message.
						walletNeedsRefreshing = true;
					} else if (transferStatus == 'R') {
						dialogMessage += "Your transfer for event '" + t.getPerformance().getEvent().getTitle() + "' has been refused by " + t.getUser().getUserNameString() + ".\n";
						databaseHelper.changeStatusForTransfer(transfer.get("TransferID").getAsString(), 'R');
					}
				}
				
			}				
			
			// One new transfer gives the singular sentence, and two or more give the count, for
			// example "You have 3 new incoming transfers!".
			if (newIncomingTransfers > 0) {
				if (newIncomingTransfers > 1)
					dialogMessage += "You have " + newIncomingTransfers + " new incoming transfers!";
				else
					dialogMessage += "You have a new incoming transfer!";
			}
			
			// The dialog is shown on the activity currently in front, and only when at least one
			// line was collected.
			if (!dialogMessage.equals(""))
				WalletiniHelpers.openDialog(null, dialogMessage, false, Walletini.mainActivity.getCurrentActivity(), null);
			
		} catch (RuntimeException e) {
    		WalletiniHelpers.logException(e);
		}
		
		// Outside the try, so an acceptance that was already processed still triggers broadcast
		// type 3 even if a later transfer in the list threw.
		if (walletNeedsRefreshing) {
			Intent intent = new Intent("broadcastIntent");
			intent.putExtra("broadcastType", 3);
			LocalBroadcastManager.getInstance(Walletini.getAppContext()).sendBroadcast(intent);
		}
	}

	/**
	 * Stores a page of events and returns the server's "MoreResults" value under "Offset" for the
	 * caller to use on its next request.
	 */
	public Bundle didGetEvents(JsonObject response) {
		
		try {
			JsonArray events = response.getAsJsonArray("Events");
			JsonArray venues = response.getAsJsonArray("Venues");
			JsonArray performances = response.getAsJsonArray("Performances");
			
			for (int i = 0; i < venues.size(); i++) {
				insertVenue(venues.get(i).getAsJsonObject());
			}
			
			for (int i = 0; i < events.size(); i++) {
				insertEvent(events.get(i).getAsJsonObject());
			}
			
			for (int i = 0; i < performances.size(); i++) {
				// Only here are performances stored with forSale set to true; every other caller
				// passes false.
				insertPerformance(performances.get(i).getAsJsonObject(), true);
			}
			
		} catch (RuntimeException e) {
    		WalletiniHelpers.logException(e);
		}
			
		Bundle activityData = new Bundle();
		// Built after the catch, so the Offset is returned even when some inserts failed.
		activityData.putInt("Offset", response.get("MoreResults").getAsInt());
		return activityData;
		
	}

	public void didGetFriends(JsonObject response) {
		
		try {
			JsonArray friends = response.getAsJsonArray("Friends");
			
			for (int i = 0; i < friends.size(); i++) {
				// Each entry is stored with isFriend set to true. A missing "UserID" throws and
				// stops the remaining friends.
				insertUser(friends.get(i).getAsJsonObject(), true);
			}
			
		} catch (RuntimeException e) {
    		WalletiniHelpers.logException(e);
		}
	}

	public void didGetLocations(JsonObject response) {
		
		try {
			JsonArray locations = response.getAsJsonArray("Locations");
			
			for (int i = 0; i < locations.size(); i++) {
				// Each location keeps only the first entry of its ZIPCodes array.
				insertLocation(locations.get(i).getAsJsonObject());
			}
			
		} catch (RuntimeException e) {
    		WalletiniHelpers.logException(e);
		}
	}

	/**
	 * Refreshes the stored profile after an edit. It leaves AuthToken, UserID and payout data
	 * untouched.
	 */
	public void didEditUserData(JsonObject response) {
		
		try {
			
			String email 		= WalletiniHelpers.getStringFromJson("Email", response);
			String picture 		= WalletiniHelpers.getStringFromJson("Picture", response);
			int totalTickets 	= WalletiniHelpers.getIntegerFromJson("TotalTickets", response);
			int totalPoints 	= WalletiniHelpers.getIntegerFromJson("TotalPoints", response);
			JsonArray otherEmails = response.getAsJsonArray("OtherEmails");
			// Here UserInfo must be an object, and its fields are read without the empty-string
			// fallback that didLogin uses.
			JsonObject userInfo = response.getAsJsonObject("UserInfo");
		
			Context appCxt = Walletini.getAppContext();
			
		    String firstName 		= WalletiniHelpers.getStringFromJson("FirstName", userInfo);
			String lastName 		= WalletiniHelpers.getStringFromJson("LastName", userInfo);
			String streetAddress1 	= WalletiniHelpers.getStringFromJson("StreetAddress1", userInfo);
			String streetAddress2 	= WalletiniHelpers.getStringFromJson("StreetAddress2", userInfo);
			String city 			= WalletiniHelpers.getStringFromJson("City", userInfo);
			String state 			= WalletiniHelpers.getStringFromJson("State", userInfo);
			String zipCode 			= WalletiniHelpers.getStringFromJson("ZIPCode", userInfo);
			String country 			= WalletiniHelpers.getStringFromJson("Country", userInfo);
			String phoneNumber 		= WalletiniHelpers.getStringFromJson("PhoneNumber", userInfo);
			
			SharedPreferences sp = appCxt.getSharedPreferences("UserData", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
	        
			editor.putString("Email", email);
			editor.putString("Picture", picture);
			editor.putInt("TotalPoints", totalPoints);
			editor.putInt("TotalTickets", totalTickets);
			editor.putString("OtherEmails", otherEmails.toString());

			editor.putString("FirstName", firstName);
			editor.putString("LastName", lastName);
			editor.putString("StreetAddress1", streetAddress1);
			editor.putString("StreetAddress2", streetAddress2);
			editor.putString("City", city);
			editor.putString("State", state);
			editor.putString("ZIPCode", zipCode);
			editor.putString("Country", country);
			editor.putString("PhoneNumber", phoneNumber);
			
			// As in didLogin, the commit is inside the try, so a failure keeps the old profile
			// whole.
			editor.commit();
			
		} catch (RuntimeException e) {
    		WalletiniHelpers.logException(e);
		}
	}

	public void didRequestTransfer(JsonObject response) {
		
		try {
			// The user is ensured before the transfer is stored, as in the other transfer
			// handlers.
			createOrInsertUserForTransfer(response.get("Transfer").getAsJsonObject());
			insertTransfer(response.get("Transfer").getAsJsonObject());
		} catch (RuntimeException e) {
    		WalletiniHelpers.logException(e);
		}
		
		// Broadcast type 4 is sent even when storing the transfer failed.
		Intent intent = new Intent("broadcastIntent");
		intent.putExtra("broadcastType", 4);
		LocalBroadcastManager.getInstance(Walletini.getAppContext()).sendBroadcast(intent);
	}

	/**
	 * The editor is created outside the try and committed after it, so the commit runs even if
	 * reading the picture threw.
	 */
	public void didEditUserPicture(JsonObject response) {
		SharedPreferences sp = Walletini.getAppContext().getSharedPreferences("UserData", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		
		try {
			String picture = WalletiniHelpers.getStringFromJson("Picture", response);
			editor.putString("Picture", picture);
		} catch (RuntimeException e) {
    		WalletiniHelpers.logException(e);
		}
		
		editor.commit();
	}

	/**
	 * Unlike didEditUserData, commit runs after the catch, so fields staged before an exception
	 * are still saved.
	 */
	public void didEditUserInfo(JsonObject response) {
		SharedPreferences sp = Walletini.getAppContext().getSharedPreferences("UserData", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		
		try {
			
			JsonObject userInfo = response.getAsJsonObject("UserInfo");
			
			String firstName 		= WalletiniHelpers.getStringFromJson("FirstName", userInfo);
			String lastName 		= WalletiniHelpers.getStringFromJson("LastName", userInfo);
			String streetAddress1 	= WalletiniHelpers.getStringFromJson("StreetAddress1", userInfo);
			String streetAddress2 	= WalletiniHelpers.getStringFromJson("StreetAddress2", userInfo);
			String city 			= WalletiniHelpers.getStringFromJson("City", userInfo);
			String state 			= WalletiniHelpers.getStringFromJson("State", userInfo);
			String zipCode 			= WalletiniHelpers.getStringFromJson("ZIPCode", userInfo);
			String country 			= WalletiniHelpers.getStringFromJson("Country", userInfo);
			String phoneNumber 		= WalletiniHelpers.getStringFromJson("PhoneNumber", userInfo);
			
			editor.putString("FirstName", firstName);
			editor.putString("LastName", lastName);
			editor.putString("StreetAddress1", streetAddress1);
			editor.putString("StreetAddress2", streetAddress2);
			editor.putString("City", city);
			editor.putString("State", state);
			editor.putString("ZIPCode", zipCode);
			editor.putString("Country", country);
			editor.putString("PhoneNumber", phoneNumber);
			editor.putString("UserInfo", userInfo.toString());
			
		} catch (RuntimeException e) {
    		WalletiniHelpers.logException(e);
		}
			
		editor.commit();

		
	}

	/**
	 * If "Email" is present but "OtherEmails" is missing, the new primary address is still
	 * committed on its own.
	 */
	public void didEditUserEmails(JsonObject response) {
		
		SharedPreferences sp = Walletini.getAppContext().getSharedPreferences("UserData", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		
		try {
			editor.putString("Email", response.get("Email").getAsString());
			editor.putString("OtherEmails", response.getAsJsonArray("OtherEmails").toString());
		} catch (RuntimeException e) {
    		WalletiniHelpers.logException(e);
		}
		
		editor.commit();
	}

	/**
	 * Payout fields are read without a fallback, and whatever was staged before a failure is
	 * committed.
	 */
	public void didEditUserPayoutInfo(JsonObject response) {
		
		SharedPreferences sp = Walletini.getAppContext().getSharedPreferences("UserData", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		
		try {
			JsonObject userPayoutInfo = response.getAsJsonObject("UserPayoutInfo");
			
			String bankAccount 	= WalletiniHelpers.getStringFromJson("BankAccount", userPayoutInfo);
			String routingNumber = WalletiniHelpers.getStringFromJson("RoutingNumber", userPayoutInfo);
			String accountName 	= WalletiniHelpers.getStringFromJson("AccountName", userPayoutInfo);
			
			editor.putString("BankAccount", bankAccount); 
			editor.putString("RoutingNumber", routingNumber); 
			editor.putString("AccountName", accountName); 
		} catch (RuntimeException e) {
    		WalletiniHelpers.logException(e);
		}
			
		editor.commit();
	}

	public void didCancelTransfer(JsonObject response) {
		
		try {
			// Only the local status changes to 'C'; no other stored data is touched.
			databaseHelper.changeStatusForTransfer(response.get("TransferID").getAsString(), 'C');
		} catch (RuntimeException e) {
    		WalletiniHelpers.logException(e);
		}
	}

	/**
	 * Accepting a transfer brings its tickets into the user's wallet. Venue, event and performance
	 * are stored before the order that refers to them, and the status becomes 'A' only if all of
	 * those inserts returned without throwing.
	 */
	public void didAcceptTransfer(JsonObject response) {
		
		try {
			insertVenue(response.get("Venue").getAsJsonObject());
			insertEvent(response.get("Event").getAsJsonObject());
			insertPerformance(response.get("Performance").getAsJsonObject(), false);
			// With a null owner, the order is stored under the "UserID" given inside the order.
			insertOrder(response.get("Order").getAsJsonObject(), null);
			databaseHelper.changeStatusForTransfer(response.get("TransferID").getAsString(), 'A');
		} catch (RuntimeException e) {
    		WalletiniHelpers.logException(e);
		}
	}

	public void didRefuseTransfer(JsonObject response) {
		
		try {
			// Only the local status changes to 'R'.
			databaseHelper.changeStatusForTransfer(response.get("TransferID").getAsString(), 'R');
		} catch (RuntimeException e) {
    		WalletiniHelpers.logException(e);
		}
	}

	/**
	 * Not wrapped in try, so a response missing both a true "ManualImport" and a "ParsedData"
	 * object makes the caller see the exception.
	 */
	public Bundle didUploadTicket(JsonObject response) {
		
		Bundle bundle = new Bundle();
		
		if (WalletiniHelpers.getBooleanFromJson("ManualImport", response)) {
			bundle.putBoolean("ManualImport", true);
		} else {
			// The parsed ticket data goes to the caller as JSON text, to be parsed again there.
			bundle.putString("ParsedData", response.get("ParsedData").getAsJsonObject().toString());
		}
		
		return bundle;
		
	}
	
	/**
	 * Stores the imported order and its related data, then tells the UI which list changed.
	 */
	public void didConfirmImport(JsonObject response) {
		
		// A JSON null Order means nothing was imported, so the method stores nothing and sends no
		// broadcast.
		if (!response.get("Order").isJsonNull()) {
			
			Performance p;
			
			try {
				insertVenue(response.get("Venue").getAsJsonObject());
				insertEvent(response.get("Event").getAsJsonObject());
				p = insertPerformance(response.get("Performance").getAsJsonObject(), false);
				insertOrder(response.get("Order").getAsJsonObject(), null);
			} catch (RuntimeException e) {
	    		WalletiniHelpers.logException(e);
	    		// Returns before broadcasting, so a failed import sends no notification at all.
	    		return;
			}
				
			Intent intent = new Intent("broadcastIntent");
			
			// Compared with the current time: a performance still in the future sends broadcast
			// type 3, and one that has already taken place sends type 5.
			if (p.getDate().after(new Date()))
				intent.putExtra("broadcastType", 3);
			else
				intent.putExtra("broadcastType", 5);
			
			LocalBroadcastManager.getInstance(Walletini.getAppContext()).sendBroadcast(intent);

		}
	}
	
	public void didStoreDeviceToken(JsonObject response) {
		// Called once the server has stored the device token; it sets the registered flag
		// unconditionally.
		GCMRegistrar.setRegisteredOnServer(Walletini.getAppContext(), true);
	}
		
	/* INSERT FUNCTIONS FOR JSON OBJECTS */
	
	private User insertUser(JsonObject userJson, boolean isFriend) {
		
		// The fields are read outside the try, so a missing "UserID" goes up to the calling
		// handler, while a database failure is logged and null is returned.
		String userId = userJson.get("UserID").getAsString();
		String firstName = WalletiniHelpers.getStringFromJson("FirstName", userJson);
		String lastName = WalletiniHelpers.getStringFromJson("LastName", userJson);
		String email = WalletiniHelpers.getStringFromJson("Email", userJson);
		String location = WalletiniHelpers.getStringFromJson("Location", userJson);
		String picturePath = WalletiniHelpers.getStringFromJson("Picture", userJson);
		int points = WalletiniHelpers.getIntegerFromJson("Points", userJson);
		User u = null;
		
		try {
			u = databaseHelper.insertUser(userId, firstName, lastName, email, location, picturePath, points, isFriend);
		} catch (RuntimeException e) {
    		WalletiniHelpers.logException(e);
		}
		
		return u;		
	}
	
	/**
	 * Same pattern as insertUser: a missing "VenueID" throws to the caller, and a failed database
	 * insert returns null.
	 */
	private Venue insertVenue(JsonObject venueJson) {
		
		String venueID = venueJson.get("VenueID").getAsString();
		String name = WalletiniHelpers.getStringFromJson("Name", venueJson);
		String organizationName = WalletiniHelpers.getStringFromJson("OrganizationName", venueJson);
		String address = WalletiniHelpers.getStringFromJson("Address", venueJson);
		String zipCode = WalletiniHelpers.getStringFromJson("ZIPCode", venueJson);
		String city = WalletiniHelpers.getStringFromJson("City", venueJson);
		String state = WalletiniHelpers.getStringFromJson("State", venueJson);
		String phoneNumber = WalletiniHelpers.getStringFromJson("PhoneNumber", venueJson);
		double latitude = WalletiniHelpers.getDoubleFromJson("Latitude", venueJson);
		double longitude = WalletiniHelpers.getDoubleFromJson("Longitude", venueJson);
		Venue v = null;
		
		try {
			v = databaseHelper.insertVenue(venueID, name, organizationName, address, zipCode, city, state, phoneNumber, latitude, longitude);
		} catch (RuntimeException e) {
    		WalletiniHelpers.logException(e);
		}
		
		return v;

	}
	
	/**
	 * Turns one location into an EventLocation row, stored with its last flag set to false.
	 */
	private EventLocation insertLocation(JsonObject locationJson) {
		
		String city = WalletiniHelpers.getStringFromJson("City", locationJson);
		String state = WalletiniHelpers.getStringFromJson("State", locationJson);
		// Takes coordinates and ZIP only from the first ZIPCodes element. An empty array throws,
		// which ends the whole loop in didGetLocations.
		JsonObject zipCode = (JsonObject) locationJson.getAsJsonArray("ZIPCodes").get(0);
		String zipCodeStr = WalletiniHelpers.getStringFromJson("ZIPCode", zipCode);
		double latitude = WalletiniHelpers.getDoubleFromJson("Latitude", zipCode);
		double longitude = WalletiniHelpers.getDoubleFromJson("Longitude", zipCode);
		EventLocation l = null;
		
		try {
			l = databaseHelper.insertLocation(city, state, zipCodeStr, latitude, longitude, false);
		} catch (RuntimeException e) {
    		WalletiniHelpers.logException(e);
		}
		
		return l;

	}
	
	/**
	 * Both IDs are required. Together they tie the event to its venue, which callers store first.
	 */
	private Event insertEvent(JsonObject eventJson) {
		
		String eventID = eventJson.get("EventID").getAsString();
		String venueID = eventJson.get("VenueID").getAsString();
		String title = WalletiniHelpers.getStringFromJson("Title", eventJson);
		String description = WalletiniHelpers.getStringFromJson("Description", eventJson);
		String timezone = WalletiniHelpers.getStringFromJson("Timezone", eventJson);

		Event e = null;
		
		try {
			String showbillPath = WalletiniHelpers.getStringFromJson("ShowbillPath", eventJson);
			// A showbill path equal to this blank-image path is stored as null rather than as a
			// path.
			if (showbillPath.equals("/images/1x1_blank.gif"))
				showbillPath = null;

			e = databaseHelper.insertEvent(eventID, venueID, title, description, showbillPath, timezone);
		} catch (RuntimeException ex) {
    		WalletiniHelpers.logException(ex);
		}
		
		return e;
	}
	
	/**
	 * forSale is passed straight to the database; only didGetEvents sets it to true.
	 */
	private Performance insertPerformance(JsonObject performanceJson, boolean forSale) {
		
		String performanceID = performanceJson.get("PerformanceID").getAsString();
		String eventID = performanceJson.get("EventID").getAsString();
		// The date arrives as an int and is handed to the database unchanged. TicketsAvailable
		// defaults to 0 and PriceRange to null when absent.
		int date = WalletiniHelpers.getIntegerFromJson("Date", performanceJson);
		int ticketsAvailable = WalletiniHelpers.getIntegerFromJson("TicketsAvailable", performanceJson, 0);
		String priceRange = WalletiniHelpers.getStringFromJson("PriceRange", performanceJson, null);
		
		Performance p = null;
			
		try {
			p = databaseHelper.insertPerformance(performanceID, eventID, date, ticketsAvailable, priceRange, forSale);
		} catch (RuntimeException e) {
    		WalletiniHelpers.logException(e);
		}
		
		return p;
		
	}
	
	/**
	 * Stores one order and then each of its tickets, and returns the order, or null if the order
	 * insert threw.
	 */
	private Order insertOrder(JsonObject orderJson, String ownerID) {

		// An explicit owner wins. Otherwise the order's own "UserID" is used, which may be null.
		if (ownerID == null)
			ownerID = WalletiniHelpers.getStringFromJson("UserID", orderJson, null);
		
		Order o = null;
		String importID = WalletiniHelpers.getStringFromJson("ImportID", orderJson, null);
		String orderID = orderJson.get("OrderID").getAsString();
		String performanceID = orderJson.get("PerformanceID").getAsString();
		String patronID = WalletiniHelpers.getStringFromJson("PatronID", orderJson, null);
		double fee = WalletiniHelpers.getDoubleFromJson("Fee", orderJson, 0.0);
		
		try {
			
			// The order is stored before its tickets, because each ticket insert takes the stored
			// order's ID.
			o = databaseHelper.insertOrder(orderID, performanceID, patronID, importID, fee, ownerID);
					
			JsonArray tickets = orderJson.get("Tickets").getAsJsonArray();
			
			for (int i = 0; i < tickets.size(); i++) {
				
				JsonObject t = tickets.get(i).getAsJsonObject();
				String ticketID = t.get("TicketID").getAsString();
				String encryptedID = WalletiniHelpers.getStringFromJson("EncryptedID", t);
				int deliveryType = WalletiniHelpers.getIntegerFromJson("DeliveryType", t, 0);
				String description = WalletiniHelpers.getStringFromJson("Description", t);
				String type = WalletiniHelpers.getStringFromJson("Type", t);
				double price = WalletiniHelpers.getDoubleFromJson("Price", t);
				double feeTicket = WalletiniHelpers.getDoubleFromJson("Fee", t, 0.0);
				// Any non-zero int counts as pending: 0 gives false, and 1 or 2 give true.
				boolean pending = t.get("PendingForTransfer").getAsInt() == 0 ? false : true;
				
				// A failure on one ticket ends the loop, so any tickets after it are not stored,
				// but the order itself stays saved and is returned.
				databaseHelper.insertTicket(ticketID, encryptedID, o.getOrderID(), deliveryType, description, type, price, feeTicket, pending);
			}
				
		} catch (RuntimeException e) {
    		WalletiniHelpers.logException(e);
		}
		
		return o;
		
	}
	
	/**
	 * Stores one transfer, stores each of its tickets, and links each ticket to the transfer. The
	 * counterpart user is expected to exist already.
	 */
	private Transfer insertTransfer(JsonObject transferJson) {
		
		Transfer transfer = null;
		
		try {
			boolean isIncoming = transferJson.get("IsIncoming").getAsBoolean();
			// The stored user is the other party: the offerer for an incoming transfer and the
			// invited user for an outgoing one.
			String userID;
			if (isIncoming)
				userID = transferJson.get("OffererUserID").getAsString();
			else
				userID = transferJson.get("InvitedUserID").getAsString();
			
			String transferID = transferJson.get("TransferID").getAsString();
			String performanceID = transferJson.get("PerformanceID").getAsString();
			char status = transferJson.get("Status").getAsString().charAt(0);
			double payback = WalletiniHelpers.getDoubleFromJson("Payback", transferJson);
			double serviceFee = WalletiniHelpers.getDoubleFromJson("ServiceFee", transferJson, 0.0);
			int statusChanged = WalletiniHelpers.getIntegerFromJson("StatusChanged", transferJson, 0);
			
			transfer = databaseHelper.insertTransfer(transferID, performanceID, isIncoming, status, payback, serviceFee, userID, statusChanged);
			
			JsonArray tickets = transferJson.get("Tickets").getAsJsonArray();
			
			for (int i = 0; i < tickets.size(); i++) {
				
				JsonObject t = tickets.get(i).getAsJsonObject();
				String ticketID = t.get("TicketID").getAsString();
				String encryptedID = WalletiniHelpers.getStringFromJson("EncryptedID", t);
				// The order ID is read from the transfer object, not from the ticket, so every
				// ticket in one transfer gets the same order ID, or null.
				String orderID = WalletiniHelpers.getStringFromJson("OrderID", transferJson, null);
				int deliveryType = WalletiniHelpers.getIntegerFromJson("DeliveryType", t);
				String description = WalletiniHelpers.getStringFromJson("Description", t);
				String type = WalletiniHelpers.getStringFromJson("Type", t);
				double price = WalletiniHelpers.getDoubleFromJson("Price", t);
				double fee = WalletiniHelpers.getDoubleFromJson("Fee", t);
				boolean pending = t.get("PendingForTransfer").getAsInt() == 0 ? false : true;
				
				Ticket ticket = databaseHelper.insertTicket(ticketID, encryptedID, orderID, deliveryType, description, type, price, fee, pending);
				
				// Links the stored ticket to this transfer. If a ticket throws, the transfer is
				// still returned with only the tickets linked before it.
				databaseHelper.insertTransferTicket(transfer, ticket);
			}
			
		} catch (RuntimeException e) {
    		WalletiniHelpers.logException(e);
		}
		
		return transfer;
		
	}
	
	/**
	 * Creates a minimal, non-friend user for the other party of a transfer when no user with that
	 * ID is stored. It catches Exception, so it never throws to its callers.
	 */
	private void createOrInsertUserForTransfer(JsonObject transfer) {
		
		try {
			boolean isIncoming = transfer.get("IsIncoming").getAsBoolean();
			String userID;
			
			if (isIncoming)
				userID = transfer.get("OffererUserID").getAsString();
			else
				userID = transfer.get("InvitedUserID").getAsString();
			
			User u = databaseHelper.getUserByID(userID);
			
			// An existing user is left unchanged; the name in the transfer is used only to create
			// a missing one.
			if (u == null) {
				JsonObject userJSON = new JsonObject();
				userJSON.addProperty("UserID", userID);
				
				String name = isIncoming ? transfer.get("OffererUserName").getAsString() : transfer.get("InvitedUserName").getAsString();
				
				// A name containing "@" is stored only as the e-mail, with no first or last name.
				if (name.contains("@"))
					userJSON.addProperty("Email", name);
				else {
					int space = name.indexOf(" ");
					String firstName;
					String lastName = null;
					
					// The name is split at the first space when that space is past index 0. "Ann
					// Lee" gives first "Ann" and last " Lee", since the substring starts at the
					// space. A name without a space, or one starting with a space, is kept whole
					// as the first name.
					if (space > 0) {
						firstName = name.substring(0, space);
						lastName = name.substring(space, name.length());
					} else {
						firstName = name;
					}
					
					userJSON.addProperty("FirstName", firstName);
					userJSON.addProperty("LastName", lastName);
				}
				
				// Placeholder users start with 0 points.
				userJSON.addProperty("Points", 0);
				
				insertUser(userJSON, false);
			}
			
		} catch (Exception e) {
    		WalletiniHelpers.logException(e);
		}
	}
	
	/**
	 * Shared by all three order handlers. ownerID is passed on to every order, and null lets each
	 * order name its own owner.
	 */
	private void insertOrdersForUser(JsonObject orders, String ownerID) {
		
		try {
			JsonArray venues = orders.getAsJsonArray("Venues");
			JsonArray events = orders.getAsJsonArray("Events");
			JsonArray performances = orders.getAsJsonArray("Performances");
			JsonArray orderList = orders.getAsJsonArray("Orders");
			
			for (int i = 0; i < venues.size(); i++) {
				insertVenue(venues.get(i).getAsJsonObject());
			}
			
			for (int i = 0; i < events.size(); i++) {
				insertEvent(events.get(i).getAsJsonObject());
			}
			
			for (int i = 0; i < performances.size(); i++) {
				insertPerformance(performances.get(i).getAsJsonObject(), false);
			}
			
			// Orders come last, after the performances they point to. One order that fails while
			// storing is logged inside insertOrder, and the loop goes on.
			for (int i = 0; i < orderList.size(); i++) {
				insertOrder(orderList.get(i).getAsJsonObject(), ownerID);
			}
		
		} catch (RuntimeException e) {
    		WalletiniHelpers.logException(e);
		}
		
	}

}
