/*
 * Stand-in for the Facebook SDK's Facebook class (not served by any registry). Facebook sign-in is
 * an outside service and is not rebuilt: authorize signs in the account whose e-mail the app has
 * stored, and the friends query answers from the Facebook data of the API replacement server's
 * seed file (stubs/server/apiserver/seed.json), so the UIDs match its users.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Facebook {

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	private static final String TOKEN_PREFIX = "stand-in-token-";
	private static final long SESSION_LENGTH = 60L * 24 * 3600 * 1000;

	private String accessToken;
	private long accessExpires;

	/**
	 * appId is ignored here; the SDK constructor stores it and rejects null.
	 */
	public Facebook(String appId) {
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String token) {
		accessToken = token;
	}

	public long getAccessExpires() {
		return accessExpires;
	}

	public void setAccessExpires(long time) {
		accessExpires = time;
	}

	public boolean isSessionValid() {
		return accessToken != null && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
	}

	/** Signs in the Facebook account of the e-mail stored under "UserData", if it has one. */
	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		// permissions are ignored and no login dialog or activity is opened, unlike the SDK, which
		// does one or the other.
		String email = activity.getSharedPreferences("UserData", Context.MODE_PRIVATE).getString("Email", null);
		try {
			JSONObject account = findAccount("Email", email);
			if (account == null || !account.has("FacebookUID")) {
				listener.onFacebookError(new FacebookError("No Facebook account for " + email));
				return;
			}
			accessToken = TOKEN_PREFIX + account.getString("FacebookUID");
			accessExpires = System.currentTimeMillis() + SESSION_LENGTH;
			Bundle values = new Bundle();
			values.putString("access_token", accessToken);
			values.putString("expires_in", String.valueOf(SESSION_LENGTH / 1000));
			listener.onComplete(values);
		} catch (Exception e) {
			listener.onError(new DialogError(e.getMessage(), -1, null));
		}
	}

	/** Sign-in completes inside authorize, so there is nothing left to finish here. */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	/** Answers "fql.multiquery" with the own UID (queryUID) and the friends' UIDs (queryFriendsUIDs). */
	public String request(Bundle parameters) throws IOException, JSONException {
		// The parameters are never read, so every call gets the same two-part answer whatever
		// query it names; the SDK sends them to Facebook's REST API.
		if (!isSessionValid())
			throw new IOException("No valid Facebook session");
		String uid = accessToken.substring(TOKEN_PREFIX.length());
		JSONObject account = findAccount("FacebookUID", uid);
		if (account == null)
			throw new IOException("Unknown Facebook account " + uid);
		JSONArray friends = new JSONArray();
		JSONArray friendUIDs = account.optJSONArray("FacebookFriends");
		for (int i = 0; friendUIDs != null && i < friendUIDs.length(); i++)
			friends.put(new JSONObject().put("uid", friendUIDs.getString(i)));
		JSONObject own = new JSONObject().put("name", "queryUID").put("fql_result_set", new JSONArray().put(new JSONObject().put("uid", uid)));
		JSONObject others = new JSONObject().put("name", "queryFriendsUIDs").put("fql_result_set", friends);
		return new JSONArray().put(own).put(others).toString();
	}

	private static JSONObject findAccount(String key, String value) throws IOException, JSONException {
		InputStream in = Facebook.class.getResourceAsStream("/apiserver/seed.json");
		if (in == null)
			throw new IOException("seed.json not found");
		String text;
		try (Scanner scanner = new Scanner(in, "UTF-8")) {
			text = scanner.useDelimiter("\\A").next();
		}
		JSONArray users = new JSONObject(text).getJSONArray("Users");
		for (int i = 0; i < users.length(); i++) {
			JSONObject user = users.getJSONObject(i);
			if (user.optString(key).equalsIgnoreCase(String.valueOf(value)))
				return user;
		}
		return null;
	}
}
