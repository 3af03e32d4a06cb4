/*
 * Stand-in for the Facebook SDK's Util (not served by any registry): only parseJson, which the app
 * calls on the answers of the Facebook stand-in.
 */
package com.facebook.android;

import org.json.JSONException;
import org.json.JSONObject;

public final class Util {

	private Util() {
	}

	public static JSONObject parseJson(String response) throws JSONException, FacebookError {
		JSONObject json = new JSONObject(response);
		// The SDK also handles error_code, error_msg and bare true/false answers.
		if (json.has("error"))
			throw new FacebookError(json.optString("error"));
		return json;
	}
}
