/*
 * Stand-in for the Facebook SDK's DialogError (not served by any registry).
 */
package com.facebook.android;

public class DialogError extends Throwable {

	/**
	 * Drops errorCode and failingUrl, which the SDK class keeps.
	 */
	public DialogError(String message, int errorCode, String failingUrl) {
		super(message);
	}
}
