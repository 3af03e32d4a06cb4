/*
 * Gathers stateless static utilities used across the screens. The Gson getters share one pattern:
 * a missing key or a JSON null yields a default, and any other value goes to Gson's conversion,
 * which can throw. The dialog helpers pick a host activity, using the parent when there is one;
 * openDialog also posts to that host's UI thread. The bitmap helpers pass a null image through as
 * null.
 */
package com.calberia.walletini;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.util.Patterns;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.security.MessageDigest;

/**
 * Shared helpers: logging, reading Gson objects, dialogs, input checks and image shaping.
 */
public class WalletiniHelpers {

	private static final String TAG = "Walletini";
	/**
	 * Side in pixels of the square showbill image after cropping and scaling.
	 */
	private static final int SHOWBILL_SIZE = 150;
	private static final int PROFILE_PICTURE_SIZE = 200;

	public static void logException(Exception e) {
		// String.valueOf turns a missing message into the text "null"; the exception itself is
		// passed so its stack trace is logged.
		Log.e(TAG, String.valueOf(e.getMessage()), e);
	}

	public static void logMessage(String message) {
		Log.d(TAG, message);
	}

	/* JSON getters: an absent key or a JSON null gives the default */

	public static String getStringFromJson(String key, JsonObject json) {
		return getStringFromJson(key, json, null);
	}

	public static String getStringFromJson(String key, JsonObject json, String defaultValue) {
		JsonElement element = json.get(key);
		// Only absence and JSON null fall back to the default. A value of another shape, such as
		// an object, goes to Gson's getAsString, which may throw.
		return element == null || element.isJsonNull() ? defaultValue : element.getAsString();
	}

	public static int getIntegerFromJson(String key, JsonObject json) {
		return getIntegerFromJson(key, json, 0);
	}

	public static int getIntegerFromJson(String key, JsonObject json, int defaultValue) {
		JsonElement element = json.get(key);
		// Gson converts numbers with intValue, so a numeric 3.7 becomes 3, while a string "3.7"
		// fails to parse and throws NumberFormatException.
		return element == null || element.isJsonNull() ? defaultValue : element.getAsInt();
	}

	public static double getDoubleFromJson(String key, JsonObject json) {
		return getDoubleFromJson(key, json, 0.0);
	}

	public static double getDoubleFromJson(String key, JsonObject json, double defaultValue) {
		JsonElement element = json.get(key);
		return element == null || element.isJsonNull() ? defaultValue : element.getAsDouble();
	}

	public static boolean getBooleanFromJson(String key, JsonObject json) {
		JsonElement element = json.get(key);
		// No default overload here: absence and null read as false. A string value is parsed with
		// Boolean.parseBoolean, so "1" reads false and "TRUE" reads true.
		return element != null && !element.isJsonNull() && element.getAsBoolean();
	}

	/* Dialogs */

	/**
	 * Shows a message with an Ok button on the activity's UI thread, so the service's worker thread
	 * may call it too. A child of the Tab shows it through its parent; without an activity it goes
	 * to the Tab. With forceLogout, Ok also ends the session.
	 */
	public static void openDialog(final String title, final String message, final boolean forceLogout, Activity activity, final DialogInterface.OnClickListener listener) {
		// Falls back to the Tab kept in Walletini.mainActivity; if that is unset too, the next
		// line throws NullPointerException.
		if (activity == null)
			activity = Walletini.mainActivity;
		// A screen embedded in the Tab has the Tab as parent, and the dialog is built on that
		// parent instead.
		final Activity host = activity.getParent() != null ? activity.getParent() : activity;
		host.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(host);
				if (title != null && title.length() > 0)
					builder.setTitle(title);
				// Not cancelable, so Back cannot dismiss it, and Ok, with its forced logout, is
				// the only way out.
				builder.setMessage(message)
					.setCancelable(false)
					.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// The button dismisses the dialog itself; cancel runs only when no
							// listener is given.
							if (listener != null)
								listener.onClick(dialog, id);
							else
								dialog.cancel();
							// Logout runs after the caller's listener, so that listener still sees
							// the session.
							if (forceLogout)
								Walletini.logout();
						}
					});
				builder.create().show();
			}
		});
	}

	/**
	 * Asks a question: the positive button runs the listener, the negative one only closes.
	 */
	public static void openTwoButtonsDialog(String title, String message, Activity activity, DialogInterface.OnClickListener positiveListener) {
		// Unlike openDialog, this needs a non-null activity and must be called on the UI thread,
		// because it builds and shows the dialog directly.
		Activity host = activity.getParent() != null ? activity.getParent() : activity;
		new AlertDialog.Builder(host)
			.setTitle(title)
			.setMessage(message)
			.setPositiveButton(R.string.button_yes, positiveListener)
			.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			})
			.create().show();
	}

	/* Checks */

	public static boolean hasInternetAccess() {
		ConnectivityManager cm = (ConnectivityManager) Walletini.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo gives null when there is no network at all; isConnected is true
		// only for a usable connection, not one still connecting.
		return info != null && info.isConnected();
	}

	public static boolean isValidEmail(String email) {
		// The pattern must match the whole string, so leading or trailing spaces fail.
		return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	public static boolean isValidPassword(String password) {
		// Only the length is checked: "abcde" passes, "abcd" fails.
		return password != null && password.length() >= 5;
	}

	public static boolean isValidName(String name) {
		// Whitespace-only names fail because of the trim.
		return name != null && name.trim().length() > 0;
	}

	public static boolean isValidAccountNumber(String accountNumber) {
		// Digits only, 4 to 17 of them: "1234" passes, "123" and "12-34" fail.
		return accountNumber != null && accountNumber.matches("\\d{4,17}");
	}

	public static boolean isValidRoutingNumber(String routingNumber) {
		// Exactly nine digits, with no separators.
		return routingNumber != null && routingNumber.matches("\\d{9}");
	}

	/* Values */

	public static String md5(String value) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(value.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			// Two lowercase hex characters per byte give a 32-character result. %02x prints a
			// negative byte such as -1 as ff, because it is formatted as an unsigned 8-bit value.
			for (byte b : digest)
				hex.append(String.format("%02x", b));
			return hex.toString();
		} catch (Exception e) {
			// Any failure, including a null value reaching getBytes, is logged and returns null.
			logException(e);
			return null;
		}
	}

	public static double roundTwoDecimals(double value) {
		// Rounds half up at the second decimal: 12.3456 times 100 is 1234.56, which rounds to
		// 1235, giving 12.35.
		return Math.round(value * 100) / 100.0;
	}

	/* Images */

	public static Bitmap roundBitmapCorners(Bitmap bitmap) {
		if (bitmap == null)
			return null;
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		// Corner radius is a twelfth of the shorter side: 120 by 96 gives 8.
		float radius = Math.min(bitmap.getWidth(), bitmap.getHeight()) / 12f;
		canvas.drawRoundRect(new RectF(rect), radius, radius, paint);
		// The rounded rectangle drawn first acts as a mask. SRC_IN then keeps bitmap pixels only
		// where that mask is opaque, which leaves the corners transparent.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}

	public static Bitmap cropAndResizeShowbillImage(Bitmap image) {
		return cropSquareAndResize(image, SHOWBILL_SIZE);
	}

	public static Bitmap cropAndResizeProfileImage(Bitmap image) {
		return cropSquareAndResize(image, PROFILE_PICTURE_SIZE);
	}

	private static Bitmap cropSquareAndResize(Bitmap image, int size) {
		if (image == null)
			return null;
		int side = Math.min(image.getWidth(), image.getHeight());
		// Centered square crop: for 300 by 200 the side is 200, and the crop starts at x 50, y 0.
		Bitmap square = Bitmap.createBitmap(image, (image.getWidth() - side) / 2, (image.getHeight() - side) / 2, side, side);
		// The square is scaled up or down to exactly size by size, with filtering to smooth the
		// result.
		return Bitmap.createScaledBitmap(square, size, size, true);
	}
}
