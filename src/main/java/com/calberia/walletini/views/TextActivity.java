/*
 * Shows one of three scrolling text pages, info, FAQ or terms, chosen by the integer "Page" extra
 * and titled to match. The info page inserts the app's version name into its text.
 */
package com.calberia.walletini.views;

import android.content.pm.PackageManager;
import android.os.Bundle;

import com.google.android.apps.analytics.easytracking.TrackedActivity;
import com.calberia.walletini.R;
import com.calberia.walletini.widget.WalletiniTextView;

public class TextActivity extends TrackedActivity {

	private int page;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.text_scroll_page);

		// The launching intent must carry extras or this throws. A bundle without "Page" yields 0,
		// which shows the info page.
		page = getIntent().getExtras().getInt("Page");

		WalletiniTextView text = (WalletiniTextView) findViewById(R.id.text);
		switch (page) {
		case 0:
			try {
				// getPackageInfo on this package's own name supplies the version; if it throws,
				// the body text is left unset but the title is still applied.
				text.setText(String.format(
						getString(R.string.info_page),
						this.getPackageManager()
								.getPackageInfo(this.getPackageName(), 0).versionName));
			} catch (PackageManager.NameNotFoundException e) {
			}
			((WalletiniTextView) findViewById(R.id.navigationTitle)).setText(R.string.info_title);
			break;
		case 1:
			text.setText(R.string.faq_page);
			((WalletiniTextView) findViewById(R.id.navigationTitle)).setText(R.string.faq_title);
			break;
		case 2:
			((WalletiniTextView) findViewById(R.id.navigationTitle)).setText(R.string.terms_and_conditions_title);
			text.setText(R.string.terms_and_conditions_text);
			break;
		// Any other page value leaves both text views at their layout defaults.
		default:
			break;
		}
	}

}
