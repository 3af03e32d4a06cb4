/*
 * Stand-in for the Facebook SDK's FacebookError (not served by any registry).
 */
package com.facebook.android;

public class FacebookError extends RuntimeException {

	public FacebookError(String message) {
		super(message);
	}
}
