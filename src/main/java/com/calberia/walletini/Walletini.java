/*
 * Holds process-wide state. onCreate captures the application context and restores the request
 * credentials from the private "UserData" preferences. It marks the user logged in only when both
 * values were stored. Other code reads the context and the flag through static accessors, so they
 * are unset until onCreate has run. logout clears the same preferences, then the database tables,
 * and broadcasts the change.
 */
package com.calberia.walletini;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.calberia.walletini.logic.DatabaseHelper;
import com.calberia.walletini.logic.FacebookManager;
import com.calberia.walletini.logic.HTTPRequestsManager;
import com.calberia.walletini.views.Tab;

/**
 * The application. It keeps the application context for code without one, the main Tab and the
 * logged-in state, which a new start restores from the "UserData" preferences that didLogin wrote.
 */
public class Walletini extends Application {

	/**
	 * Set once in onCreate; getAppContext returns null if it is called before that.
	 */
	private static Context context;
	private static boolean loggedIn;
	public static Tab mainActivity;

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();

		SharedPreferences sp = getSharedPreferences("UserData", Context.MODE_PRIVATE);
		String userID = sp.getString("UserID", null);
		String authToken = sp.getString("AuthToken", null);
		HTTPRequestsManager.getInstance().setUserId(userID);
		HTTPRequestsManager.getInstance().setAuthToken(authToken);
		// A half-stored session, with an ID but no token or the reverse, counts as logged out. The
		// request manager still receives whichever value was present.
		loggedIn = userID != null && authToken != null;
	}

	public static Context getAppContext() {
		return context;
	}

	public static boolean isLoggedIn() {
		return loggedIn;
	}

	public static void setLoggedIn(boolean value) {
		loggedIn = value;
	}

	/**
	 * Ends the session: the user's preferences (the last searched location stays), the request
	 * credentials, the Facebook session and the stored data. Broadcast 1 tells every screen.
	 */
	public static void logout() {
		SharedPreferences sp = context.getSharedPreferences("UserData", Context.MODE_PRIVATE);
		String lastLocation = sp.getString("LastLocation", null);
		// clear also wipes UserID and AuthToken, so the next onCreate finds no session.
		// LastLocation is read first and written back in the same commit.
		sp.edit().clear().putString("LastLocation", lastLocation).commit();

		HTTPRequestsManager.getInstance().setUserId(null);
		HTTPRequestsManager.getInstance().setAuthToken(null);
		FacebookManager.getInstance().facebook.setAccessToken(null);
		FacebookManager.getInstance().syncDone = false;

		// The helper is taken and released as a pair around clearTables, so OpenHelperManager's
		// reference count ends where it began.
		DatabaseHelper helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
		helper.clearTables();
		OpenHelperManager.releaseHelper();

		loggedIn = false;

		// Sent through LocalBroadcastManager, so only receivers registered in this process get it.
		Intent intent = new Intent("broadcastIntent");
		intent.putExtra("broadcastType", 1);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}
}
