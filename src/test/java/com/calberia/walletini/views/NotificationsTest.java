/*
 * Checks how push notification intents, marked by a notification extra plus a key that names their
 * kind, steer the tab host. Transfer notifications open the transfers tab on the incoming or
 * outgoing list, order ones open the wallet, and email ones mark a stored address as confirmed.
 * Logged out, a notification only warns. The last test follows the GCM registration id from the
 * device to the server at login and again after the push service renews it.
 */
package com.calberia.walletini.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.calberia.walletini.R;
import com.google.android.gcm.GCMRegistrar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest extends AppHost {

	/**
	 * The key chooses the kind of notification and its value is a JSON payload for that kind.
	 */
	private static Intent notification(String key, String json) {
		return new Intent().putExtra("notification", "1").putExtra(key, json);
	}

	private static String currentTag(Tab tab) {
		return shadowOf(tab.tabHost).getCurrentTabSpec().getTag();
	}

	private static String noResultsTitle(Transfers transfers) {
		return ((TextView) transfers.findViewById(R.id.noResultsTitle)).getText().toString();
	}

	@Test
	public void notificationsOpenTheirTabAtStartAndWhileRunning() throws Exception {
		logIn(startApp(), "ann@example.com", "secret1");
		// Restarting the process keeps the login, so the next notification arrives at a cold
		// start.
		restartProcess();
		Tab tab = startApp(notification("transfer", "{\"direction\":\"o\"}"));
		assertEquals("tab_transfers", currentTag(tab));
		Transfers transfers = (Transfers) currentTab(tab);
		assertEquals(app().getString(R.string.no_outgoing_transfers_title), noResultsTitle(transfers));

		// onNewIntent covers a notification arriving while the app runs; direction i switches the
		// same Transfers instance to its incoming list.
		tab.onNewIntent(notification("transfer", "{\"direction\":\"i\"}"));
		settle();
		assertEquals(app().getString(R.string.no_incoming_transfers_title), noResultsTitle(transfers));

		tab.onNewIntent(notification("order", "{\"id\":\"o1\"}"));
		settle();
		assertEquals("tab_wallet", currentTag(tab));

		tab.switchTab(5);
		// Even from the Me tab, an email notification brings the user back to the wallet tab.
		tab.onNewIntent(notification("email", "{\"address\":\"ann@work.example\"}"));
		settle();
		assertEquals("tab_wallet", currentTag(tab));
		String emails = app().getSharedPreferences("UserData", Context.MODE_PRIVATE).getString("OtherEmails", "");
		// The stored list of other emails is JSON text, and the regex requires a nonzero Confirmed
		// value right after this address.
		assertTrue(emails, emails.matches(".*ann@work.example\",\"Confirmed\":[1-9].*"));
	}

	@Test
	public void loggedOutNotificationOnlyWarns() throws Exception {
		Tab tab = startApp(notification("order", "{\"id\":\"o1\"}"));
		assertEquals(app().getString(R.string.login_warn_see_tickets), ShadowToast.getTextOfLatestToast());
		assertEquals("tab_wallet", currentTag(tab));
	}

	@Test
	public void theDeviceTokenReachesTheServerOnce() throws Exception {
		startApp();
		String registered = GCMRegistrar.getRegistrationId(app());
		assertNotEquals("", registered);
		logIn(startApp(), "ann@example.com", "secret1");
		assertEquals(registered, server.user("ann@example.com").get("DeviceToken").getAsString());
		assertTrue(GCMRegistrar.isRegisteredOnServer(app()));

		// The push service renews the id; the next start sends it.
		SharedPreferences push = app().getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE);
		// Overwrites the GCM library's own preferences as a renewal would, with a new id and
		// onServer false; the next start must notice this and resend the id.
		push.edit().putString("regId", "APA91b-renewed").putBoolean("onServer", false).commit();
		restartProcess();
		startApp();
		assertEquals("APA91b-renewed", server.user("ann@example.com").get("DeviceToken").getAsString());
		assertTrue(GCMRegistrar.isRegisteredOnServer(app()));
	}
}
