/*
 * Holds one shared Facebook SDK client and restores a saved access token and expiry from the
 * "UserData" preferences when it is first created. requestUIDs runs an FQL multiquery on a new
 * thread to fetch the user's own ID and the IDs of friends who use the app. It delivers them, or
 * an error message, to a WalletiniResultReceiver in a Bundle tagged with ACTION_GET_FACEBOOK_UIDS.
 * Callers go through getInstance so that the restored session is shared.
 */
package com.calberia.walletini.logic;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.facebook.android.Facebook;
import com.facebook.android.Util;
import com.calberia.walletini.Walletini;
import com.calberia.walletini.WalletiniHelpers;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FacebookManager {
	
	/**
	 * Created lazily on the first getInstance call.
	 */
	private static FacebookManager instance = null;
	
	public Facebook facebook = new Facebook("YOUR_FACEBOOK_APP_ID");
	
	public boolean syncDone = false;
	
	private FacebookManager() {
		// Retrieve saved Access Token for Facebook
		SharedPreferences sp = Walletini.getAppContext().getSharedPreferences("UserData", Context.MODE_PRIVATE);
		String facebookAccessToken = sp.getString("access_token", null);
		long expires = sp.getLong("access_expires", 0);
		// A missing token or an expiry of 0 leaves the client's own defaults in place, so a first
		// launch starts with no session.
		if (facebookAccessToken != null)
			facebook.setAccessToken(facebookAccessToken);
		if (expires != 0)
			facebook.setAccessExpires(expires);		
	}

	public static FacebookManager getInstance(){
		if (instance == null){
			instance = new FacebookManager();
		}
		return instance;
	}
	
	/********** FACEBOOK REQUESTS **********/
	
	///// Get results from Facebook Multiple Query response for UID and Friends UIDs
	private class FacebookUIDsRequest implements Runnable {

		WalletiniResultReceiver receiver;
		
		public FacebookUIDsRequest(WalletiniResultReceiver rec) {
			receiver = rec;
		}

		@Override
		public void run() {
			Bundle bundle = new Bundle();
			// Set before the try so that both the success and the error results carry the action
			// type, which lets the receiver tell which request answered.
			bundle.putInt("actionType", HTTPRequestsManager.ACTION_GET_FACEBOOK_UIDS);
			
			try {
				Bundle params = new Bundle();
				params.putString("method", "fql.multiquery");
				JSONObject jo = new JSONObject();
				jo.put("queryUID", "SELECT uid FROM user WHERE uid = me()");
				// Only friends with is_app_user = 1 are returned, so the list holds just the
				// friends who also use this app.
				jo.put("queryFriendsUIDs", "SELECT uid FROM user WHERE is_app_user = 1 AND uid IN (SELECT uid2 FROM friend WHERE uid1 = me())");
				params.putString("queries", jo.toString());
				
				String response = facebook.request(params);
				// The raw response is a JSON array of result sets; wrapping it as {"data": ...}
				// gives Util.parseJson an object whose "data" field holds that array.
				JSONObject jsonResponse = Util.parseJson("{\"data\":" + response + "}");

				JSONArray jsonArray = jsonResponse.getJSONArray("data");
				// Loop on the query results: Query #1 - User info; Query #2 - Friends info
				String ownUID = null;
				ArrayList<String> friendsUIDs = new ArrayList<String>();
				// Each result set is matched by its "name", so the order in which the two queries
				// come back does not matter.
				for(int i=0, size=jsonArray.length(); i<size; i++) {
					JSONObject resultSet = jsonArray.getJSONObject(i);
					if (resultSet.getString("name").equals("queryUID")) {
						// User info
						ownUID = resultSet.getJSONArray("fql_result_set").getJSONObject(0).getString("uid");
					} else if (resultSet.getString("name").equals("queryFriendsUIDs")) {
						// Friends info
						JSONArray friendInfoArray = resultSet.getJSONArray("fql_result_set");
						for(int j=0, subs=friendInfoArray.length(); j<subs; j++) {
							JSONObject friendInfo = friendInfoArray.getJSONObject(j);
							friendsUIDs.add(friendInfo.getString("uid"));
						}
					}
				}
				
				// ownUID stays null if no result set is named queryUID.
				bundle.putString("OwnUID", ownUID);
				bundle.putStringArrayList("FriendsUIDs", friendsUIDs);
				// send is called on this background thread; the ResultReceiver hands the result on
				// through its own Handler.
				receiver.send(WalletiniResultReceiver.REQUEST_STATUS_FINISHED, bundle);
			} catch (Exception ex) {
				// Any failure lands here, whether from the network, JSON parsing or a missing
				// field, and a user-facing message is sent with ForceLogout false.
				WalletiniHelpers.logException(ex);
				bundle.putString("Error", "An error occurred while retrieving your friends from Facebook.");
				bundle.putBoolean("ForceLogout", false);
				receiver.send(WalletiniResultReceiver.REQUEST_STATUS_ERROR, bundle);
			}
		}
		
	}
	
	/**
	 * Request own and friends user IDs from Facebook
	 * @param receiver WalletiniResultReceiver where the fetched data will be sent
	 */
	public void requestUIDs(WalletiniResultReceiver receiver) {
		(new Thread(new FacebookUIDsRequest(receiver))).start();
	}
	
}
