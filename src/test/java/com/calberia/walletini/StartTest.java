/*
 * Robolectric tests of app start-up. The first checks that launching lands on the wallet tab,
 * where the coachmark hides the main layout and offers log-in and registration. The second checks
 * that a destroyed Tab stops reacting to the app's local broadcasts.
 */
package com.calberia.walletini;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.calberia.walletini.views.Tab;
import com.calberia.walletini.views.Wallet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppHost {

	@Test
	public void launcherShowsWalletTabWithCoachmark() throws Exception {
		Tab tab = startApp();
		assertEquals("tab_wallet", tab.tabHost.getCurrentTabTag());
		assertEquals(app().getString(R.string.wallet_title), ((TextView) tab.findViewById(R.id.navigationTitle)).getText().toString());

		// The activity hosted by the current tab must be the Wallet screen for the coachmark views
		// looked up below to exist.
		Activity wallet = currentTab(tab);
		assertTrue(wallet instanceof Wallet);
		View coachmark = wallet.findViewById(R.id.coachmarkView);
		assertEquals(View.VISIBLE, coachmark.getVisibility());
		assertEquals(View.GONE, wallet.findViewById(R.id.mainLayout).getVisibility());
		assertEquals(app().getString(R.string.cm_wallet_title), ((TextView) coachmark.findViewById(R.id.coachmarkTitle)).getText().toString());
		assertEquals(app().getString(R.string.cm_wallet_text), ((TextView) coachmark.findViewById(R.id.coachmarkText)).getText().toString());
		assertEquals(View.VISIBLE, coachmark.findViewById(R.id.coachmarkLogin).getVisibility());
		assertEquals(View.VISIBLE, coachmark.findViewById(R.id.coachmarkRegister).getVisibility());
	}

	@Test
	public void destroyedTabNoLongerFollowsLogins() throws Exception {
		ActivityController<Tab> old = Robolectric.buildActivity(Tab.class).setup();
		old.get().tabHost.setCurrentTabByTag("tab_me");
		// The Tab is left on "tab_me" when it is destroyed; a receiver that was still registered
		// would move it to another tab when the broadcast below arrives.
		old.destroy();
		// sendBroadcastSync delivers to receivers before it returns, so the assertion right after
		// it sees any tab switch the broadcast caused.
		LocalBroadcastManager.getInstance(app()).sendBroadcastSync(new Intent("broadcastIntent").putExtra("broadcastType", 0));
		assertEquals("tab_me", old.get().tabHost.getCurrentTabTag());
	}
}
