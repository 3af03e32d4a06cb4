/*
 * Exercises the logged-in user's Me tab and the screens its rows open: profile display, picture
 * change, info editing, email management and payout details. Every test starts from me(), which
 * logs in the first test user and switches to the Me tab, so each check runs against that user's
 * record on the test server. Changes are verified on both sides, on the server's user object and
 * in the app's UserData shared preferences, because the tests expect the screens to update both.
 * Form rows are read either from the visible children or built through the adapter, depending on
 * whether they are on screen.
 */
package com.calberia.walletini.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.calberia.walletini.R;
import com.calberia.walletini.Walletini;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class MeTest extends AppHost {

	/**
	 * Index 5 is the Me tab; the cast to Me fails with a ClassCastException if the tab order
	 * changes.
	 */
	private Me me() throws Exception {
		Tab tab = startApp();
		logIn(tab, "ann@example.com", "secret1");
		tab.switchTab(5);
		return (Me) currentTab(tab);
	}

	/**
	 * The preferences file in which the app keeps its local copy of the logged-in user, read
	 * directly to check what was saved.
	 */
	private static SharedPreferences userData() {
		return app().getSharedPreferences("UserData", Context.MODE_PRIVATE);
	}

	/** Opens the screen of one of Me's rows. */
	private <T extends Activity> T open(Me me, int position) {
		// performItemClick queues the row's start and startNext launches it; T is inferred from
		// the caller's variable, so a wrong screen type fails with a ClassCastException in the
		// caller.
		shadowOf(me.getListView()).performItemClick(position);
		return startNext(me);
	}

	@Test
	public void profileShowsTheStoredUser() throws Exception {
		Me me = me();
		// Row 0 is the profile header with name, location and primary email.
		View profile = row(me.getListView(), 0);
		assertEquals("Ann Lee", text(profile, R.id.fullName));
		assertEquals("Austin, TX", text(profile, R.id.location));
		assertEquals("ann@example.com", text(profile, R.id.primaryEmail));
		assertEquals(6, me.getListAdapter().getCount());
	}

	private static ImageView picture(Me me) {
		return (ImageView) me.findViewById(R.id.profile_picture);
	}

	/**
	 * Width of the placeholder drawable, used to tell the placeholder from a real photo by size
	 * alone.
	 */
	private static int dummyWidth() {
		return ((BitmapDrawable) app().getDrawable(R.drawable.dummy_profile)).getBitmap().getWidth();
	}

	/**
	 * Clicks an item of the most recent AlertDialog by index; in the picture menu the camera is 0,
	 * the gallery 1 and, once a picture exists, removal 2.
	 */
	private static void choose(int option) {
		AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(options).clickOnItem(option);
	}

	@Test
	public void pictureFromTheCameraIsSentThenRemoved() throws Exception {
		Me me = me();
		picture(me).performClick();
		// With no picture yet the menu has only two choices; removal is added once a picture
		// exists, making three.
		assertEquals(2, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length);
		choose(0);
		IntentForResult camera = shadowOf(me).getNextStartedActivityForResult();
		// The camera uses request code 10 and the gallery 11, which is how the result handler
		// tells the two sources apart.
		assertEquals(10, camera.requestCode);
		// The photo is 300 by 200, so the displayed bitmap must come out with equal width and
		// height, and a width different from the placeholder's.
		Bitmap photo = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
		shadowOf(me).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("data", photo));
		settle();
		// PictureData turning into a JSON string shows that the upload reached the server; the
		// local copy is kept under Picture.
		assertTrue(server.user("ann@example.com").get("PictureData").isJsonPrimitive());
		assertTrue(userData().getString("Picture", null) != null);
		Bitmap shown = ((BitmapDrawable) picture(me).getDrawable()).getBitmap();
		assertEquals(shown.getWidth(), shown.getHeight()); // cropped square
		assertTrue(shown.getWidth() != dummyWidth());

		picture(me).performClick();
		choose(1);
		IntentForResult gallery = shadowOf(me).getNextStartedActivityForResult();
		assertEquals(11, gallery.requestCode);
		// A documents-provider URI with no file path, so the image can only be read through the
		// content resolver, which is given a 100 by 100 PNG here.
		Uri document = Uri.parse("content://com.android.providers.media.documents/document/image%3A7"); // no file path
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		shadowOf(app().getContentResolver()).registerInputStream(document, new ByteArrayInputStream(png.toByteArray()));
		// Nulling the server field first means the next assertion can only pass if the gallery
		// image was uploaded as well.
		server.user("ann@example.com").add("PictureData", com.google.gson.JsonNull.INSTANCE);
		shadowOf(me).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(document));
		settle();
		assertTrue(server.user("ann@example.com").get("PictureData").isJsonPrimitive());

		picture(me).performClick();
		assertEquals(3, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length);
		// Option 2 removes the picture: the server field goes back to JSON null and the
		// placeholder is shown again.
		choose(2);
		settle();
		assertTrue(server.user("ann@example.com").get("PictureData").isJsonNull());
		assertEquals(dummyWidth(), ((BitmapDrawable) picture(me).getDrawable()).getBitmap().getWidth());
	}

	/** The form's edit text at a row: the one on screen, or the one the list builds on scrolling. */
	private static EditText field(ListView list, int position) {
		// getChildAt takes an index among the visible children, so the adapter position is shifted
		// by the first visible position; null means the row is off screen and is built through the
		// adapter instead.
		View shown = list.getChildAt(position - list.getFirstVisiblePosition());
		return (EditText) (shown != null ? shown : row(list, position)).findViewById(R.id.editText);
	}

	@Test
	public void editInfoSendsChangesOnly() throws Exception {
		Me me = me();
		// Row 2 opens the info editor; the first field is expected to hold the stored first name.
		EditUserInfo unchanged = open(me, 2);
		ListView list = unchanged.getListView();
		assertEquals("Ann", field(list, 1).getText().toString());
		// The last adapter row holds the save button; with nothing edited, saving just finishes
		// the screen.
		row(list, list.getAdapter().getCount() - 1).findViewById(R.id.greenButton).performClick();
		assertTrue(unchanged.isFinishing());

		EditUserInfo edit = open(me, 2);
		list = edit.getListView();
		// Builds every form row once, as scrolling would, so each row's field is bound before the
		// city is changed.
		for (int position = 1; position < list.getAdapter().getCount() - 1; position++)
			row(list, position);
		// A city with non-ASCII letters checks that the value reaches the server and the
		// preferences unchanged.
		field(list, 5).setText("Łódź");
		row(list, list.getAdapter().getCount() - 1).findViewById(R.id.greenButton).performClick();
		settle();
		assertTrue(edit.isFinishing());
		assertEquals("Łódź", server.user("ann@example.com").getAsJsonObject("UserInfo").get("City").getAsString());
		assertEquals("Łódź", userData().getString("City", null));
	}

	@Test
	public void countryIsPickedBeforeThePhoneRowIsBuilt() throws Exception {
		EditUserInfo edit = open(me(), 2);
		// Row 8 is the country field; gaining focus opens a choice dialog instead of waiting for
		// typed text, and choice 1 fills in its name.
		EditText country = (EditText) row(edit.getListView(), 8).findViewById(R.id.editText);
		country.getOnFocusChangeListener().onFocusChange(country, true);
		choose(1);
		assertEquals("Canada", country.getText().toString());
	}

	@Test
	public void editEmailsAddDeleteAndChoosePrimary() throws Exception {
		EditUserEmails emails = open(me(), 3);
		ListView list = emails.getListView();
		// Positions used below: 2 is the primary address, 3 and 4 the other two, 5 the add row,
		// and the last row holds Done.
		assertEquals(7, list.getAdapter().getCount()); // primary, two others, add row, Done
		View add = row(list, 5);
		EditText address = (EditText) add.findViewById(R.id.emailEditText);
		address.setText("not an address");
		// A malformed address is refused with a toast and leaves the count at seven; a valid one
		// adds a row, making eight.
		add.findViewById(R.id.addEmailButton).performClick();
		assertEquals(app().getString(R.string.invalid_email_format), ShadowToast.getTextOfLatestToast());
		address.setText("ann.new@example.net");
		add.findViewById(R.id.addEmailButton).performClick();
		assertEquals(8, list.getAdapter().getCount());

		shadowOf(list).performItemClick(4); // ann@work.example, unconfirmed
		// Choice 0 makes an address primary; it is refused for the unconfirmed address and
		// accepted for the confirmed one, after which the primary row hides its status.
		choose(0);
		assertTrue(ShadowToast.getTextOfLatestToast().contains("unconfirmed"));
		shadowOf(list).performItemClick(3); // ann.lee@example.org, confirmed
		choose(0);
		View primaryRow = row(list, 2);
		assertEquals(View.GONE, primaryRow.findViewById(R.id.emailStatus).getVisibility());
		// Choice 1 deletes the address at row 4, and the added address moves into that row.
		shadowOf(list).performItemClick(4);
		choose(1);
		// Reusing the primary row as the convertView checks that a recycled view shows its status
		// again instead of keeping it GONE.
		View recycled = list.getAdapter().getView(4, primaryRow, list);
		assertEquals("ann.new@example.net", text(recycled, R.id.email));
		assertEquals(app().getString(R.string.unconfirmed_email), text(recycled, R.id.emailStatus));

		// Done shows one dialog joining the new-address and removed-address messages, the server
		// now finds the user under the new primary email, and confirming the dialog logs the user
		// out.
		row(list, list.getAdapter().getCount() - 1).findViewById(R.id.greenButton).performClick();
		settle();
		AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app().getString(R.string.activate_new_address_dialog) + "\n\n" + app().getString(R.string.removed_address_dialog), shadowOf(done).getMessage().toString());
		assertEquals("ann.lee@example.org", server.user("ann.lee@example.org").get("Email").getAsString());
		done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		assertFalse(Walletini.isLoggedIn());
	}

	@Test
	public void deletingTheChosenPrimaryGivesItBack() throws Exception {
		EditUserEmails emails = open(me(), 3);
		ListView list = emails.getListView();
		// Choosing a new primary and then deleting that address must hand primary status back to
		// the stored primary, so row 2 shows its status again.
		shadowOf(list).performItemClick(3); // ann.lee@example.org, confirmed
		choose(0);
		shadowOf(list).performItemClick(3);
		choose(1);
		assertEquals(View.VISIBLE, row(list, 2).findViewById(R.id.emailStatus).getVisibility()); // the stored primary
	}

	@Test
	public void payoutUnlocksWithThePasswordThenSaves() throws Exception {
		UnlockPayoutInformation unlock = open(me(), 4);
		EditText password = (EditText) unlock.findViewById(R.id.passwordField);
		// An empty password, a wrong one and the right one are tried in turn; only the last
		// finishes the screen and queues the payout form.
		unlock.findViewById(R.id.unlockButton).performClick();
		assertEquals(app().getString(R.string.enter_password), ShadowToast.getTextOfLatestToast());
		password.setText("wrong1");
		unlock.findViewById(R.id.unlockButton).performClick();
		assertEquals("The password is not correct.", ShadowToast.getTextOfLatestToast());
		password.setText("secret1");
		unlock.findViewById(R.id.unlockButton).performClick();
		assertTrue(unlock.isFinishing());

		EditUserPaymentInfo payout = startNext(unlock);
		ListView list = payout.getListView();
		field(list, 1).setText("Ann Lee");
		field(list, 2).setText("123456789");
		field(list, 3).setText("021000021");
		// The save button sits in row 4 and is taken from the visible children, shifted by the
		// first visible position as in field().
		list.getChildAt(4 - list.getFirstVisiblePosition()).findViewById(R.id.greenButton).performClick();
		settle();
		assertTrue(payout.isFinishing());
		// The routing number is checked on the server and the account number in the preferences,
		// so both sides of the save are covered.
		assertEquals("021000021", server.user("ann@example.com").getAsJsonObject("UserPayoutInfo").get("RoutingNumber").getAsString());
		assertEquals("123456789", userData().getString("BankAccount", null));
	}
}
