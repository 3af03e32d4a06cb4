/*
 * Builds one JSON request per server API call and hands it off for asynchronous execution, so
 * callers never block on the network. Each public method assembles an object with a method name, a
 * positional params array and a null id. It then starts APIRequestService with the serialized
 * request, the caller's WalletiniResultReceiver and an ACTION_ code; ticket uploads instead run an
 * APICall directly. Session calls read a user id and auth token held in static fields, so
 * setUserId and setAuthToken must run before them. The single shared instance also owns a
 * thread-safe DefaultHttpClient with 20-second timeouts.
 */
package com.calberia.walletini.logic;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.Base64;

import com.google.android.gcm.GCMRegistrar;
import com.calberia.walletini.Walletini;
import com.calberia.walletini.WalletiniHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.security.KeyStore;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Process-wide singleton obtained through getInstance; the constructor is private, so all callers
 * share one httpClient and one pair of session credentials.
 */
public class HTTPRequestsManager {

	// The "walletini.server" system property (e.g. http://127.0.0.1:8080) points the API and the
	// image downloads at another server; without it the addresses below are used.
	public static final String SERVER = System.getProperty("walletini.server");
	public static final String API_URL = SERVER != null ? SERVER + "/api.php" : "https://www.service.example/api.php";
	public static final String IMAGE_URL = SERVER != null ? SERVER + "/" : "http://www.ticketing-site.example/";
	
	/**
	 * Action codes travel in the "actionType" extra so results can be told apart by call; each
	 * value must stay unique, and one method can send different codes, as getOrders does with 3
	 * and 4.
	 */
	public static final int ACTION_REGISTER = 0;
	public static final int ACTION_LOGIN = 1;
	public static final int ACTION_FORGOT_PASSWORD = 2;
	public static final int ACTION_GET_UPCOMING_ORDERS = 3;
	public static final int ACTION_GET_PAST_ORDERS = 4;
	public static final int ACTION_GET_EVENTS = 5;
	public static final int ACTION_GET_LOCATIONS = 6;
	public static final int ACTION_GET_FACEBOOK_UIDS = 7;
	public static final int ACTION_STORE_FACEBOOK_UIDS = 8;
	public static final int ACTION_GET_FRIENDS = 9;
	public static final int ACTION_GET_FRIENDS_ORDERS = 10;
	public static final int ACTION_GET_ORDERS_BY_FRIEND = 11;
	public static final int ACTION_GET_INCOMING_TRANSFERS = 12;
	public static final int ACTION_GET_OUTGOING_TRANSFERS = 13;
	public static final int ACTION_GET_COMPLETED_TRANSFERS = 14;
	public static final int ACTION_REQUEST_TRANSFER = 15;
	public static final int ACTION_CANCEL_TRANSFER = 16;
	public static final int ACTION_ACCEPT_TRANSFER = 17;
	public static final int ACTION_REFUSE_TRANSFER = 18;
	public static final int ACTION_EDIT_USER_PICTURE = 19;
	public static final int ACTION_EDIT_USER_INFO = 20;
	public static final int ACTION_EDIT_USER_PAYOUT_INFO = 21;
	public static final int ACTION_EDIT_USER_EMAILS = 22;
	public static final int ACTION_UPLOAD_TICKETS = 23;
	public static final int ACTION_IMPORT_TICKETS = 24;
	public static final int ACTION_STORE_DEVICE_TOKEN = 25;
	public static final int ACTION_SEND_FEEDBACK = 26;
	
	/**
	 * Created lazily by getInstance and never replaced afterwards.
	 */
	private static HTTPRequestsManager instance = null;
	/**
	 * userId and authToken stay null until setUserId and setAuthToken are called; every session
	 * method puts them as its first two params without checking them.
	 */
	private static String userId = null;
	private static String authToken = null;
	
	/**
	 * Exposed so other code can issue HTTP calls over the same pooled connections; the request
	 * builders in this class do not use it themselves.
	 */
	public final DefaultHttpClient httpClient;
	
    private HTTPRequestsManager() {        
    	
    	SchemeRegistry schemeRegistry = new SchemeRegistry();
    	schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
    	schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));    	
    	
        HttpParams params = new BasicHttpParams();
        // Both timeouts are in milliseconds: 20000 allows 20 seconds to connect and 20 seconds of
        // silence on an open socket before a read fails.
        HttpConnectionParams.setConnectionTimeout(params, 20000);
        HttpConnectionParams.setSoTimeout(params, 20000);
        // The thread-safe manager pools connections, which lets the one client serve several
        // threads at the same time.
        ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);        	  	
        
        httpClient = new DefaultHttpClient(cm, params);
    }

    /**
     * Creates the instance on the first call and returns that same instance afterwards, so the
     * client and its connection pool are built only once.
     */
    public static HTTPRequestsManager getInstance() {
        if (instance == null)
            instance = new HTTPRequestsManager();

        return instance;
    }  		
	
	/**
	 * Sends email and password as params in that order; registration needs no session, so userId
	 * and authToken are left out. Any exception while building or dispatching is logged and
	 * swallowed, and nothing reaches the receiver from this method.
	 */
	public void register(String email, String password, WalletiniResultReceiver receiver) {
		try {
			JSONObject rpcRequest = new JSONObject();
			rpcRequest.put("method", "register");
			
			JSONArray params = new JSONArray();
			params.put(email);
			params.put(password);			
			
			rpcRequest.put("params", params);
		
			// The id is always JSON null, so a reply cannot be matched by id; the receiver and the
			// action code in the intent identify the request instead.
			rpcRequest.put("id", JSONObject.NULL);
		
	        // ACTION_SYNC with an explicit component targets APIRequestService directly. The
	        // request goes as a string because a JSONObject cannot be put in an intent extra, and
	        // it travels with the receiver and the action code.
	        Intent intent = new Intent(android.content.Intent.ACTION_SYNC, null, Walletini.getAppContext(), APIRequestService.class);
	        intent.putExtra("receiver", receiver);
	        intent.putExtra("requestJsonToString", rpcRequest.toString());
	        intent.putExtra("actionType", ACTION_REGISTER);
	        // startService returns at once; the receiver hears back through APIRequestService,
	        // never from this method.
	        Walletini.getAppContext().startService(intent);
		}
		catch (Exception ex) {
			WalletiniHelpers.logException(ex);
		}
	}
	
	/**
	 * Params are email, password, this app's GCM registration id and the platform tag "android",
	 * in that order, so the push registration travels with the credentials.
	 */
	public void login(String email, String password, WalletiniResultReceiver receiver) {
		try {
			JSONObject rpcRequest = new JSONObject();
			rpcRequest.put("method", "login");
			
			JSONArray params = new JSONArray();
			params.put(email);
			params.put(password);
			
			// Read from GCMRegistrar at call time, so a registration that completes after this
			// call is not included in this request.
			String googleId = GCMRegistrar.getRegistrationId(Walletini.getAppContext());
			params.put(googleId);
			
			params.put("android");		
			
			rpcRequest.put("params", params);
		
			rpcRequest.put("id", JSONObject.NULL);
		
	        Intent intent = new Intent(android.content.Intent.ACTION_SYNC, null, Walletini.getAppContext(), APIRequestService.class);
	        intent.putExtra("receiver", receiver);
	        intent.putExtra("requestJsonToString", rpcRequest.toString());
	        intent.putExtra("actionType", ACTION_LOGIN);
	        Walletini.getAppContext().startService(intent);
	        
	        // Remember the hashed password
			SharedPreferences preferences = Walletini.getAppContext().getSharedPreferences("UserData", Context.MODE_PRIVATE);  
			// Stored under "Password" in the private "UserData" preferences as soon as the request
			// is dispatched, before any reply arrives, so it is written whatever the login
			// outcome; commit writes synchronously.
			SharedPreferences.Editor editor = preferences.edit();  
			editor.putString("Password", WalletiniHelpers.md5(password));
			editor.commit();
		}
		catch (Exception ex) {
			WalletiniHelpers.logException(ex);
		}
	}
	
	/**
	 * Needs only the email; like register, it runs without session credentials.
	 */
	public void forgotPassword(String email, WalletiniResultReceiver receiver) {
		try {
			JSONObject rpcRequest = new JSONObject();
			rpcRequest.put("method", "forgotPassword");
			
			JSONArray params = new JSONArray();
			params.put(email);
			
			rpcRequest.put("params", params);
		
			rpcRequest.put("id", JSONObject.NULL);
		
	        Intent intent = new Intent(android.content.Intent.ACTION_SYNC, null, Walletini.getAppContext(), APIRequestService.class);
	        intent.putExtra("receiver", receiver);
	        intent.putExtra("requestJsonToString", rpcRequest.toString());
	        intent.putExtra("actionType", ACTION_FORGOT_PASSWORD);
	        Walletini.getAppContext().startService(intent);
		}
		catch (Exception ex) {
			WalletiniHelpers.logException(ex);
		}
	}
	
	/**
	 * One server method serves both lists. The boolean goes as the fourth param and also picks the
	 * action code: true gives ACTION_GET_PAST_ORDERS (4) and false gives
	 * ACTION_GET_UPCOMING_ORDERS (3), so the receiver can tell the two replies apart. The third
	 * param is a fixed 0.
	 */
	public void getOrders(boolean returnPastEvents, WalletiniResultReceiver receiver) {
		try {
			JSONObject rpcRequest = new JSONObject();
			rpcRequest.put("method", "getOrders");
			
			JSONArray params = new JSONArray();
			params.put(userId);
			params.put(authToken);
			params.put(0);
			params.put(returnPastEvents);
			
			rpcRequest.put("params", params);
		
			rpcRequest.put("id", JSONObject.NULL);
		
	        Intent intent = new Intent(android.content.Intent.ACTION_SYNC, null, Walletini.getAppContext(), APIRequestService.class);
	        intent.putExtra("receiver", receiver);
	        intent.putExtra("requestJsonToString", rpcRequest.toString());
	        if (returnPastEvents)
	        	intent.putExtra("actionType", ACTION_GET_PAST_ORDERS);
	        else
	        	intent.putExtra("actionType", ACTION_GET_UPCOMING_ORDERS);
	        Walletini.getAppContext().startService(intent);
		}
		catch (Exception ex) {
			WalletiniHelpers.logException(ex);
		}
	}
	
	/**
	 * Calls the server method "getOrdersForFriend", whose name differs from this method's; params
	 * are the session pair, the friend's id and a fixed trailing 0.
	 */
	public void getOrdersByFriend(String friendUserId, WalletiniResultReceiver receiver) {
		try {
			JSONObject rpcRequest = new JSONObject();
			rpcRequest.put("method", "getOrdersForFriend");
			
			JSONArray params = new JSONArray();
			params.put(userId);
			params.put(authToken);
			params.put(friendUserId);
			params.put(0);
			
			rpcRequest.put("params", params);
		
			rpcRequest.put("id", JSONObject.NULL);
		
	        Intent intent = new Intent(android.content.Intent.ACTION_SYNC, null, Walletini.getAppContext(), APIRequestService.class);
	        intent.putExtra("receiver", receiver);
	        intent.putExtra("requestJsonToString", rpcRequest.toString());
	       	intent.putExtra("actionType", ACTION_GET_ORDERS_BY_FRIEND);
	        Walletini.getAppContext().startService(intent);
		}
		catch (Exception ex) {
			WalletiniHelpers.logException(ex);
		}
	}
	
	/**
	 * Sends only the session pair, to the server method "getFriendsInfo".
	 */
	public void getFriends(WalletiniResultReceiver receiver) {
		try {
			JSONObject rpcRequest = new JSONObject();
			rpcRequest.put("method", "getFriendsInfo");
			
			JSONArray params = new JSONArray();			
			params.put(userId);
			params.put(authToken);			
			
			rpcRequest.put("params", params);
		
			rpcRequest.put("id", JSONObject.NULL);
		
	        Intent intent = new Intent(android.content.Intent.ACTION_SYNC, null, Walletini.getAppContext(), APIRequestService.class);
	        intent.putExtra("receiver", receiver);
	        intent.putExtra("requestJsonToString", rpcRequest.toString());
	        intent.putExtra("actionType", ACTION_GET_FRIENDS);
	        Walletini.getAppContext().startService(intent);
		}
		catch (Exception ex) {
			WalletiniHelpers.logException(ex);
		}
	}
	
	/**
	 * Passes offset through unchanged as the third param; the caller keeps track of its paging
	 * position between calls.
	 */
	public void getFriendsOrders(int offset, WalletiniResultReceiver receiver) {
		try {
			JSONObject rpcRequest = new JSONObject();
			rpcRequest.put("method", "getFriendsOrders");
			
			JSONArray params = new JSONArray();
			params.put(userId);
			params.put(authToken);
			params.put(offset);
			
			rpcRequest.put("params", params);
		
			rpcRequest.put("id", JSONObject.NULL);
		
	        Intent intent = new Intent(android.content.Intent.ACTION_SYNC, null, Walletini.getAppContext(), APIRequestService.class);
	        intent.putExtra("receiver", receiver);
	        intent.putExtra("requestJsonToString", rpcRequest.toString());
	        intent.putExtra("actionType", ACTION_GET_FRIENDS_ORDERS);
	        Walletini.getAppContext().startService(intent);
		}
		catch (Exception ex) {
			WalletiniHelpers.logException(ex);
		}
	}	
	
	/**
	 * As in getOrders, the boolean is both the third param and the action selector: true sends
	 * ACTION_GET_INCOMING_TRANSFERS (12) and false sends ACTION_GET_OUTGOING_TRANSFERS (13).
	 */
	public void getPendingTransfers(boolean incoming, WalletiniResultReceiver receiver) {
		try {
			JSONObject rpcRequest = new JSONObject();
			rpcRequest.put("method", "getPendingTransfers");
			
			JSONArray params = new JSONArray();			
			params.put(userId);
			params.put(authToken);
			params.put(incoming);			
			
			rpcRequest.put("params", params);
		
			rpcRequest.put("id", JSONObject.NULL);
		
	        Intent intent = new Intent(android.content.Intent.ACTION_SYNC, null, Walletini.getAppContext(), APIRequestService.class);
	        intent.putExtra("receiver", receiver);
	        intent.putExtra("requestJsonToString", rpcRequest.toString());
	        if(incoming)
	        	intent.putExtra("actionType", ACTION_GET_INCOMING_TRANSFERS);
	        else
	        	intent.putExtra("actionType", ACTION_GET_OUTGOING_TRANSFERS);
	        Walletini.getAppContext().startService(intent);
		}
		catch (Exception ex) {
			WalletiniHelpers.logException(ex);
		}
	}
	
	/**
	 * Takes no offset from the caller and always sends 0 as the third param.
	 */
	public void getCompletedTransfers(WalletiniResultReceiver receiver) {
		try {
			JSONObject rpcRequest = new JSONObject();
			rpcRequest.put("method", "getCompletedTransfers");
			
			JSONArray params = new JSONArray();
			params.put(userId);
			params.put(authToken);
			params.put(0);
			
			rpcRequest.put("params", params);
		
			rpcRequest.put("id", JSONObject.NULL);
		
	        Intent intent = new Intent(android.content.Intent.ACTION_SYNC, null, Walletini.getAppContext(), APIRequestService.class);
	        intent.putExtra("receiver", receiver);
	        intent.putExtra("requestJsonToString", rpcRequest.toString());
	       	intent.putExtra("actionType", ACTION_GET_COMPLETED_TRANSFERS);
	        Walletini.getAppContext().startService(intent);
		}
		catch (Exception ex) {
			WalletiniHelpers.logException(ex);
		}
	}
	
	/**
	 * Every optional argument keeps its position: a null zipCode, coordinate pair or genre becomes
	 * JSON null instead of being skipped. The server therefore always sees six params in the order
	 * zip, lat, lng, radius, genre, offset.
	 */
	public void getEvents(String zipCode, Double lat, Double lng, int radius, String genre, int offset, WalletiniResultReceiver receiver) {
		try {
			JSONObject rpcRequest = new JSONObject();
			rpcRequest.put("method", "getEvents");
			
			JSONArray params = new JSONArray();
			
			if (zipCode != null)
				params.put(zipCode);
			else
				params.put(JSONObject.NULL);
			
			// Only lat is tested. When lat is set, lng must be set too, or lng.doubleValue()
			// throws, the exception is logged and no request is sent. With lat null, both slots
			// become null whatever lng holds.
			if (lat != null) {
				params.put(lat.doubleValue());
				params.put(lng.doubleValue());
			}
			else {
				params.put(JSONObject.NULL);
				params.put(JSONObject.NULL);
			}
			
			// radius and offset are primitives, so they are always sent as numbers, including 0.
			params.put(radius);
			
			if (genre != null)
				params.put(genre);
			else
				params.put(JSONObject.NULL);
			
			params.put(offset);
				
			rpcRequest.put("params", params);
		
			rpcRequest.put("id", JSONObject.NULL);
		
	        Intent intent = new Intent(android.content.Intent.ACTION_SYNC, null, Walletini.getAppContext(), APIRequestService.class);
	        intent.putExtra("receiver", receiver);
	        intent.putExtra("requestJsonToString", rpcRequest.toString());
	       	intent.putExtra("actionType", ACTION_GET_EVENTS);
	        Walletini.getAppContext().startService(intent);
		}
		catch (Exception ex) {
			WalletiniHelpers.logException(ex);
		}
	}	
	
	/**
	 * Sends the search text as the only param, with no session credentials.
	 */
	public void getLocations(String query, WalletiniResultReceiver receiver) {
		try {
			JSONObject rpcRequest = new JSONObject();
			rpcRequest.put("method", "getLocations");
			
			JSONArray params = new JSONArray();			
			params.put(query);
			
			rpcRequest.put("params", params);
		
			rpcRequest.put("id", JSONObject.NULL);
		
	        Intent intent = new Intent(android.content.Intent.ACTION_SYNC, null, Walletini.getAppContext(), APIRequestService.class);
	        intent.putExtra("receiver", receiver);
	        intent.putExtra("requestJsonToString", rpcRequest.toString());
	        intent.putExtra("actionType", ACTION_GET_LOCATIONS);
	        Walletini.getAppContext().startService(intent);
		}
		catch (Exception ex) {
			WalletiniHelpers.logException(ex);
		}
	}	
	
	/**
	 * Params are the session pair, the user's own UID, then the friend UIDs as a nested array in
	 * list order. An empty list gives an empty array, and a null list throws before anything is
	 * sent.
	 */
	public void storeFacebookUIDs(String userUID, ArrayList<String> friendsUIDs, WalletiniResultReceiver receiver) {
		try {
			JSONObject rpcRequest = new JSONObject();
			rpcRequest.put("method", "storeFacebookUIDs");
			
			JSONArray params = new JSONArray();
			params.put(userId);
			params.put(authToken);
			params.put(userUID);
			
			JSONArray friendsUIDsJSON = new JSONArray();
			for(String friendUID : friendsUIDs)
				friendsUIDsJSON.put(friendUID);
			params.put(friendsUIDsJSON);
			
			rpcRequest.put("params", params);
		
			rpcRequest.put("id", JSONObject.NULL);
		
	        Intent intent = new Intent(android.content.Intent.ACTION_SYNC, null, Walletini.getAppContext(), APIRequestService.class);
	        intent.putExtra("receiver", receiver);
	        intent.putExtra("requestJsonToString", rpcRequest.toString());
	       	intent.putExtra("actionType", ACTION_STORE_FACEBOOK_UIDS);
	        Walletini.getAppContext().startService(intent);
		}
		catch (Exception ex) {
			WalletiniHelpers.logException(ex);
		}
		
	}
	
	/**
	 * The order item ids go as a nested array right after orderID, followed by the recipient email
	 * and the payment as a JSON number. With orderItemIDs [a, b], the params read userId,
	 * authToken, orderID, [a, b], toEmail, payment.
	 */
	public void requestTransfer(String orderID, ArrayList<String> orderItemIDs, String toEmail, double payment, WalletiniResultReceiver receiver) {
		try {
			JSONObject rpcRequest = new JSONObject();
			rpcRequest.put("method", "requestTransfer");
			
			JSONArray params = new JSONArray();
			params.put(userId);
			params.put(authToken);
			params.put(orderID);
			
			JSONArray orderItemIDsJSON = new JSONArray();
			for(String orderItemID : orderItemIDs)
				orderItemIDsJSON.put(orderItemID);
			params.put(orderItemIDsJSON);
			
			params.put(toEmail);
			params.put(payment);
			
			rpcRequest.put("params", params);
		
			rpcRequest.put("id", JSONObject.NULL);
		
	        Intent intent = new Intent(android.content.Intent.ACTION_SYNC, null, Walletini.getAppContext(), APIRequestService.class);
	        intent.putExtra("receiver", receiver);
	        intent.putExtra("requestJsonToString", rpcRequest.toString());
	       	intent.putExtra("actionType", ACTION_REQUEST_TRANSFER);
	        Walletini.getAppContext().startService(intent);
		}
		catch (Exception ex) {
			WalletiniHelpers.logException(ex);
		}		
	}
	
	/**
	 * cancelTransfer and refuseTransfer send identical params, the session pair plus transferId,
	 * and differ only in the server method name and the action code.
	 */
	public void cancelTransfer(String transferId, WalletiniResultReceiver receiver) {
		try {
			JSONObject rpcRequest = new JSONObject();
			rpcRequest.put("method", "cancelTransfer");
			
			JSONArray params = new JSONArray();
			params.put(userId);
			params.put(authToken);
			params.put(transferId);		
			
			rpcRequest.put("params", params);
		
			rpcRequest.put("id", JSONObject.NULL);
		
	        Intent intent = new Intent(android.content.Intent.ACTION_SYNC, null, Walletini.getAppContext(), APIRequestService.class);
	        intent.putExtra("receiver", receiver);
	        intent.putExtra("requestJsonToString", rpcRequest.toString());
	       	intent.putExtra("actionType", ACTION_CANCEL_TRANSFER);
	        Walletini.getAppContext().startService(intent);
		}
		catch (Exception ex) {
			WalletiniHelpers.logException(ex);
		}
	}
	
	/**
	 * The four card fields follow transferId as separate string params in the order number, expiry
	 * month, expiry year, verification number.
	 */
	public void acceptTransfer(String transferId, String ccNumber, String ccExpMonth, String ccExpYear, String ccVerificationNumber, WalletiniResultReceiver receiver) {
		try {
			JSONObject rpcRequest = new JSONObject();
			rpcRequest.put("method", "acceptTransfer");
			
			JSONArray params = new JSONArray();
			params.put(userId);
			params.put(authToken);
			params.put(transferId);
			params.put(ccNumber);
			params.put(ccExpMonth);
			params.put(ccExpYear);
			params.put(ccVerificationNumber);
			
			rpcRequest.put("params", params);
		
			rpcRequest.put("id", JSONObject.NULL);
		
	        Intent intent = new Intent(android.content.Intent.ACTION_SYNC, null, Walletini.getAppContext(), APIRequestService.class);
	        intent.putExtra("receiver", receiver);
	        intent.putExtra("requestJsonToString", rpcRequest.toString());
	       	intent.putExtra("actionType", ACTION_ACCEPT_TRANSFER);
	        Walletini.getAppContext().startService(intent);
		}
		catch (Exception ex) {
			WalletiniHelpers.logException(ex);
		}		
	}
	
	public void refuseTransfer(String transferId, WalletiniResultReceiver receiver) {
		try {
			JSONObject rpcRequest = new JSONObject();
			rpcRequest.put("method", "refuseTransfer");
			
			JSONArray params = new JSONArray();
			params.put(userId);
			params.put(authToken);
			params.put(transferId);			
			
			rpcRequest.put("params", params);
		
			rpcRequest.put("id", JSONObject.NULL);
		
	        Intent intent = new Intent(android.content.Intent.ACTION_SYNC, null, Walletini.getAppContext(), APIRequestService.class);
	        intent.putExtra("receiver", receiver);
	        intent.putExtra("requestJsonToString", rpcRequest.toString());
	       	intent.putExtra("actionType", ACTION_REFUSE_TRANSFER);
	        Walletini.getAppContext().startService(intent);
		}
		catch (Exception ex) {
			WalletiniHelpers.logException(ex);
		}		
	}
	
	/**
	 * The picture and the remove flag are sent separately, so both cases share one server method.
	 * A null bitmap puts JSON null in the picture slot, and remove is sent as given in either
	 * case.
	 */
	public void editUserPicture(Bitmap newPictureBitmap, boolean remove, WalletiniResultReceiver receiver) {
		try {
			JSONObject rpcRequest = new JSONObject();
			rpcRequest.put("method", "editUserPicture");
			
			JSONArray params = new JSONArray();
			params.put(userId);
			params.put(authToken);
			
			if (newPictureBitmap != null) {
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				// PNG is lossless, so the quality argument 100 does not change the output. The
				// bytes are then Base64-encoded because a JSON string cannot hold raw binary, and
				// Base64.DEFAULT inserts line breaks into the text.
				newPictureBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
				byte[] byte_arr;
				byte_arr = stream.toByteArray();
				String image_str = Base64.encodeToString(byte_arr, Base64.DEFAULT);
				
				params.put(image_str);
			}
			else
				params.put(JSONObject.NULL);
			
			params.put(remove);
			
			rpcRequest.put("params", params);
		
			rpcRequest.put("id", JSONObject.NULL);
		
	        Intent intent = new Intent(android.content.Intent.ACTION_SYNC, null, Walletini.getAppContext(), APIRequestService.class);
	        intent.putExtra("receiver", receiver);
	        intent.putExtra("requestJsonToString", rpcRequest.toString());
	       	intent.putExtra("actionType", ACTION_EDIT_USER_PICTURE);
	        Walletini.getAppContext().startService(intent);
		}
		catch (Exception ex) {
			WalletiniHelpers.logException(ex);
		}		
	}
	
	/**
	 * Nine profile fields follow the session pair in a fixed order; a null argument becomes JSON
	 * null rather than being left out, which keeps every later field in its slot.
	 */
	public void editUserInfo(String firstName, String lastName, String nickname, String address, String zipcode, String city, String state, String country, String phone, WalletiniResultReceiver receiver) {
		try {
			JSONObject rpcRequest = new JSONObject();
			rpcRequest.put("method", "editUserInfo");
			
			JSONArray params = new JSONArray();
			params.put(userId);
			params.put(authToken);
			params.put(firstName == null ? JSONObject.NULL : firstName);
			params.put(lastName == null ? JSONObject.NULL : lastName);
			params.put(nickname == null ? JSONObject.NULL : nickname);
			params.put(address == null ? JSONObject.NULL : address);
			params.put(zipcode == null ? JSONObject.NULL : zipcode);
			params.put(city == null ? JSONObject.NULL : city);
			params.put(state == null ? JSONObject.NULL : state);
			params.put(country == null ? JSONObject.NULL : country);
			params.put(phone == null ? JSONObject.NULL : phone);			
			
			rpcRequest.put("params", params);
		
			rpcRequest.put("id", JSONObject.NULL);
		
	        Intent intent = new Intent(android.content.Intent.ACTION_SYNC, null, Walletini.getAppContext(), APIRequestService.class);
	        intent.putExtra("receiver", receiver);
	        intent.putExtra("requestJsonToString", rpcRequest.toString());
	       	intent.putExtra("actionType", ACTION_EDIT_USER_INFO);
	        Walletini.getAppContext().startService(intent);
		}
		catch (Exception ex) {
			WalletiniHelpers.logException(ex);
		}		
	}
	
	/**
	 * The third param is always JSON null and the last is the fixed string "B". Only slots four to
	 * six come from the caller, each null argument becoming JSON null.
	 */
	public void editUserPayoutInfo(String paypalEmail, String ccLastFour, String ccType, WalletiniResultReceiver receiver) {
		try {
			JSONObject rpcRequest = new JSONObject();
			rpcRequest.put("method", "editUserPayoutInfo");
			
			JSONArray params = new JSONArray();
			params.put(userId);
			params.put(authToken);
			params.put(JSONObject.NULL);
			params.put(paypalEmail == null ? JSONObject.NULL : paypalEmail);
			params.put(ccLastFour == null ? JSONObject.NULL : ccLastFour);
			params.put(ccType == null ? JSONObject.NULL : ccType);						
			params.put("B");
			
			rpcRequest.put("params", params);
		
			rpcRequest.put("id", JSONObject.NULL);
		
	        Intent intent = new Intent(android.content.Intent.ACTION_SYNC, null, Walletini.getAppContext(), APIRequestService.class);
	        intent.putExtra("receiver", receiver);
	        intent.putExtra("requestJsonToString", rpcRequest.toString());
	       	intent.putExtra("actionType", ACTION_EDIT_USER_PAYOUT_INFO);
	        Walletini.getAppContext().startService(intent);
		}
		catch (Exception ex) {
			WalletiniHelpers.logException(ex);
		}		
	}	
	
	/**
	 * Sends the primary email, then two nested arrays of emails to add and emails to remove, each
	 * built in list order. Either list may be empty but not null, since iterating a null list
	 * throws and the request is dropped.
	 */
	public void editUserEmails(String primaryEmail, ArrayList<String> additionalEmails, ArrayList<String> emailsToRemove, WalletiniResultReceiver receiver) {
		try {
			JSONObject rpcRequest = new JSONObject();
			rpcRequest.put("method", "editUserEmails");
			
			JSONArray params = new JSONArray();
			params.put(userId);
			params.put(authToken);
			params.put(primaryEmail);
			
			JSONArray additionalEmailsJSON = new JSONArray();
			for(String email : additionalEmails)
				additionalEmailsJSON.put(email);
			params.put(additionalEmailsJSON);
			
			JSONArray emailsToRemoveJSON = new JSONArray();
			for(String email : emailsToRemove)
				emailsToRemoveJSON.put(email);
			params.put(emailsToRemoveJSON);
			
			rpcRequest.put("params", params);
		
			rpcRequest.put("id", JSONObject.NULL);
		
	        Intent intent = new Intent(android.content.Intent.ACTION_SYNC, null, Walletini.getAppContext(), APIRequestService.class);
	        intent.putExtra("receiver", receiver);
	        intent.putExtra("requestJsonToString", rpcRequest.toString());
	       	intent.putExtra("actionType", ACTION_EDIT_USER_EMAILS);
	        Walletini.getAppContext().startService(intent);
		}
		catch (Exception ex) {
			WalletiniHelpers.logException(ex);
		}		
	}		
	
	/**
	 * Unlike the other calls, this reads the whole file into the request and runs an APICall
	 * directly instead of starting the service. It returns that call so the caller keeps a handle
	 * on it, or null if reading, encoding or starting failed.
	 */
	public APICall uploadTicket(File file, WalletiniResultReceiver receiver) {
		APICall call = null;
		try {
			JSONObject rpcRequest = new JSONObject();
			rpcRequest.put("method", "uploadTicket");
			
			JSONArray params = new JSONArray();
			params.put(userId);
			params.put(authToken);
			// readFileToByteArray loads the full file into memory, and Base64 adds about a third
			// more as text, so a 3 MB file becomes roughly 4 MB of request string.
			params.put(Base64.encodeToString(FileUtils.readFileToByteArray(file), Base64.DEFAULT));

			rpcRequest.put("params", params);
		
			rpcRequest.put("id", JSONObject.NULL);
		
	        call = new APICall(ACTION_UPLOAD_TICKETS, rpcRequest, receiver);
	        call.execute();
		}
		catch (Exception ex) {
			WalletiniHelpers.logException(ex);
			// Reset here so a call that was created but then threw in execute is not handed back
			// to the caller.
			call = null;
		}
		return call;
	}
	
	/**
	 * Passes importInfo as a nested JSON object rather than a string, and sends cancelImport, so
	 * the one server method "importTicket" handles both confirming and cancelling an import.
	 */
	public void confirmImport(JSONObject importInfo, boolean cancelImport, WalletiniResultReceiver receiver) {
		try {
			JSONObject rpcRequest = new JSONObject();
			rpcRequest.put("method", "importTicket");
			
			JSONArray params = new JSONArray();
			params.put(userId);
			params.put(authToken);
			params.put(importInfo);
			params.put(cancelImport);

			rpcRequest.put("params", params);
		
			rpcRequest.put("id", JSONObject.NULL);
		
	        Intent intent = new Intent(android.content.Intent.ACTION_SYNC, null, Walletini.getAppContext(), APIRequestService.class);
	        intent.putExtra("receiver", receiver);
	        intent.putExtra("requestJsonToString", rpcRequest.toString());
	       	intent.putExtra("actionType", ACTION_IMPORT_TICKETS);
	        Walletini.getAppContext().startService(intent);
		}
		catch (Exception ex) {
			WalletiniHelpers.logException(ex);
		}		
	}
	
	/**
	 * The platform tag "android" sits between message and versionCode, so the params read userId,
	 * authToken, rating, message, "android", versionCode, deviceDescription.
	 */
	public void sendFeedback(int rating, String message, String versionCode, String deviceDescription, WalletiniResultReceiver receiver) {
		try {
			JSONObject rpcRequest = new JSONObject();
			rpcRequest.put("method", "sendFeedback");
			
			JSONArray params = new JSONArray();
			params.put(userId);
			params.put(authToken);
			params.put(rating);
			params.put(message);
			params.put("android");
			params.put(versionCode);
			params.put(deviceDescription);

			rpcRequest.put("params", params);
		
			rpcRequest.put("id", JSONObject.NULL);
		
	        Intent intent = new Intent(android.content.Intent.ACTION_SYNC, null, Walletini.getAppContext(), APIRequestService.class);
	        intent.putExtra("receiver", receiver);
	        intent.putExtra("requestJsonToString", rpcRequest.toString());
	       	intent.putExtra("actionType", ACTION_SEND_FEEDBACK);
	        Walletini.getAppContext().startService(intent);
		}
		catch (Exception ex) {
			WalletiniHelpers.logException(ex);
		}		
	}
	
	/**
	 * Puts the platform tag after the token, the same order login uses for its registration id and
	 * tag.
	 */
	public void storeDeviceToken(String deviceToken, WalletiniResultReceiver receiver) {
		try {
			JSONObject rpcRequest = new JSONObject();
			rpcRequest.put("method", "storeDeviceToken");
			
			JSONArray params = new JSONArray();
			params.put(userId);
			params.put(authToken);
			params.put(deviceToken);
			params.put("android");

			rpcRequest.put("params", params);
		
			rpcRequest.put("id", JSONObject.NULL);
		
	        Intent intent = new Intent(android.content.Intent.ACTION_SYNC, null, Walletini.getAppContext(), APIRequestService.class);
	        intent.putExtra("receiver", receiver);
	        intent.putExtra("requestJsonToString", rpcRequest.toString());
	       	intent.putExtra("actionType", ACTION_STORE_DEVICE_TOKEN);
	        Walletini.getAppContext().startService(intent);
		}
		catch (Exception ex) {
			WalletiniHelpers.logException(ex);
		}		
	}		
	
	/**
	 * Only assigns the static field. Requests already dispatched keep the value serialized into
	 * them, while calls made afterwards pick up the new one.
	 */
	public void setUserId(String userIdValue) {
		userId = userIdValue;
	}
	
	/**
	 * Follows the same timing as setUserId: the token is written into each request's string when
	 * that request is built.
	 */
	public void setAuthToken(String authTokenValue) {
		authToken = authTokenValue;
	}
	
	private WalletiniSSLSocketFactory createWalletiniSSLSocketFactory() {
		
	    try {
	        final KeyStore ks = null;
	        return new WalletiniSSLSocketFactory(ks);
	    } catch (Exception e) {
	        throw new RuntimeException(e);
	    }		
	}
	
	
	
}
