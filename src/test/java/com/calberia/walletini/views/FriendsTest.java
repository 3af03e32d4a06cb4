/*
 * Robolectric tests of the Friends tab: connecting Facebook and syncing friends, the error for an
 * account without Facebook, the friends list and its detail screen, and friends' events. friends
 * logs the given user in and switches to tab 1. connected also presses the connect button and
 * waits for the sync, and most tests start from it.
 */
package com.calberia.walletini.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.calberia.walletini.R;
import com.calberia.walletini.Walletini;
import com.calberia.walletini.logic.WalletiniImageDownloader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class FriendsTest extends AppHost {

	private Friends friends(String email, String password) throws Exception {
		Tab tab = startApp();
		logIn(tab, email, password);
		tab.switchTab(1);
		return (Friends) currentTab(tab);
	}

	private Friends connected() throws Exception {
		Friends friends = friends("ann@example.com", "secret1");
		friends.findViewById(R.id.connectWithFacebookButton).performClick();
		settle();
		return friends;
	}

	@Test
	public void connectingFacebookSyncsTheFriends() throws Exception {
		Friends friends = friends("ann@example.com", "secret1");
		assertEquals(View.VISIBLE, friends.findViewById(R.id.connectWithFacebookLayout).getVisibility());
		friends.findViewById(R.id.connectWithFacebookButton).performClick();
		settle();
		assertEquals(View.GONE, friends.findViewById(R.id.connectWithFacebookLayout).getVisibility());
		// Connecting stores a non-empty access_token, and the stub server records the Facebook id
		// for the account.
		assertTrue(friends.getSharedPreferences("UserData", 0).getString("access_token", "").length() > 0);
		assertEquals("1001", server.user("ann@example.com").get("StoredFacebookUID").getAsString());
		assertEquals(2, friends.getListAdapter().getCount());

		// After log-out the connect layout shows again and the pull-to-refresh list is hidden.
		Walletini.logout(); // as Me's log-out button does; the next user can connect again
		settle();
		assertEquals(View.VISIBLE, friends.findViewById(R.id.connectWithFacebookLayout).getVisibility());
		assertEquals(View.GONE, friends.findViewById(R.id.pull_to_refresh_listview).getVisibility());
	}

	@Test
	public void accountWithoutFacebookGetsTheError() throws Exception {
		// This account has no Facebook id on the stub server, so connecting ends in the
		// facebook_error dialog.
		Friends friends = friends("dan@example.com", "secret4"); // no Facebook account

		friends.findViewById(R.id.connectWithFacebookButton).performClick();
		settle();
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app().getString(R.string.facebook_error), shadowOf(error).getMessage().toString());
	}

	@Test
	public void friendsListSortedWithPicturesOpensDetail() throws Exception {
		Friends friends = connected();
		ListView list = friends.getListView();
		// The list shows the two friends in this order, and u2's picture is in the downloader's
		// cache under that id.
		assertEquals("Cara Diaz", text(row(list, 1), R.id.friendName));
		assertEquals("Bob Stone", text(row(list, 2), R.id.friendName));
		assertNotNull(WalletiniImageDownloader.getInstance().userPicturesCache.get("u2"));

		// Clicking row 2 opens FriendDetail with UserID u2 as its extra.
		shadowOf(list).performItemClick(2);
		Intent detail = shadowOf(friends).getNextStartedActivity();
		assertEquals(FriendDetail.class.getName(), detail.getComponent().getClassName());
		assertEquals("u2", detail.getStringExtra("UserID"));
	}

	@Test
	public void friendsEventsListTheirOrders() throws Exception {
		Friends friends = connected();
		// The friends' events tab loads from the server, so settle runs before the rows are read;
		// the first row names a friend and opens performance p4.
		friends.findViewById(R.id.friendsEventsTab).performClick();
		settle();
		ListView list = friends.getListView();
		assertEquals(2, friends.getListAdapter().getCount());
		View first = row(list, 1);
		assertTrue(text(first, R.id.performanceLabel4).contains("Bob"));
		shadowOf(list).performItemClick(1);
		Intent detail = shadowOf(friends).getNextStartedActivity();
		assertEquals(PerformanceDetail.class.getName(), detail.getComponent().getClassName());
		assertEquals("p4", detail.getStringExtra("PerformanceID"));
	}

	@Test
	public void friendDetailShowsTheFriendAndTheirOrders() throws Exception {
		Friends friends = connected();
		// Once connected, FriendDetail can be started directly; for u3 it shows the name,
		// location, e-mail and one order.
		FriendDetail detail = start(new Intent(app(), FriendDetail.class).putExtra("UserID", "u3"), null);
		assertEquals("Cara Diaz", text(detail.getWindow().getDecorView(), R.id.fullName));
		assertEquals("Chicago, IL", text(detail.getWindow().getDecorView(), R.id.location));
		assertEquals("cara@example.com", text(detail.getWindow().getDecorView(), R.id.primaryEmail));
		ListView list = detail.getListView();
		assertEquals(1, detail.getListAdapter().getCount());
		assertEquals("Lakefront Arena", text(row(list, 1), R.id.orderLabel2));
	}
}
