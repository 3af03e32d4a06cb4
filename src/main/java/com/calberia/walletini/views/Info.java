/*
 * Shows the app's info menu, a list whose labels come from the info_options string array, and
 * starts an action for each tapped row. onListItemClick maps each position to the feedback form,
 * the store page, a share dialog, three text pages, or one of two prefilled emails that carry
 * device details from getPlatformInfo. The adapter draws dividers by position, and both the
 * screen's opening and its closing use a fade. The case numbers and the divider positions both
 * depend on the order of the array.
 */
package com.calberia.walletini.views;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.apps.analytics.easytracking.TrackedListActivity;
import com.calberia.walletini.R;
import com.calberia.walletini.Walletini;
import com.calberia.walletini.widget.WalletiniListDialog;
import com.calberia.walletini.widget.WalletiniTextView;

public class Info extends TrackedListActivity{
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
	
		// Called right after super.onCreate so the fade replaces the default enter animation.
		overridePendingTransition(R.anim.fadein, R.anim.fadeout);
		
		this.setContentView(R.layout.list_and_title);
		
		WalletiniTextView navigationTitle = (WalletiniTextView) findViewById(R.id.navigationTitle);
		navigationTitle.setText(R.string.info_title);
		
		setListAdapter(new InfoListAdapter());
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		
		// Positions above 7 match no case and do nothing, so a row added to the array needs a case
		// here.
		switch(position)
		{
			// Send Feedback
			case 0:
			{
				Intent sendFeedback = new Intent(Info.this, SendFeedback.class);
				startActivity(sendFeedback);
				break;
			}
			case 1:
			{
				// Try market:// scheme
			    Uri uri = Uri.parse("market://details?id=" + Walletini.getAppContext().getPackageName());
			    Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
			    try 
			    {
			    	startActivity(myAppLinkToMarket);
			    } 
			    catch (ActivityNotFoundException e) 
			    {
			    	Toast.makeText(Info.this, R.string.missing_play_store, Toast.LENGTH_LONG).show();
			    }
			    break;						    
			}
			case 2:
			{
				// Tell a friend opens a WalletiniListDialog over this screen instead of starting a
				// new activity.
				WalletiniListDialog dialogTellAFriend = new WalletiniListDialog(Info.this, 0, Info.this);
				dialogTellAFriend.show();
				break;
			}
			case 3:
			{
				// TextActivity picks its content from the Page extra; positions 3, 4 and 5 pass 0,
				// 1 and 2.
				Intent intent = new Intent(Info.this, TextActivity.class);
				intent.putExtra("Page", 0);
				startActivity(intent);
				break;
			}
			case 4:
			{
				Intent intent = new Intent(Info.this, TextActivity.class);
				intent.putExtra("Page", 1);
				startActivity(intent);
				break;
			}
			case 5:
			{
				Intent intent = new Intent(Info.this, TextActivity.class);
				intent.putExtra("Page", 2);
				startActivity(intent);	
				break;
			}
			case 6:
			{
				Intent intent = new Intent(Intent.ACTION_SEND);
				// The chooser lets the user pick a sending app, and the body is prefilled with the
				// platform details.
				intent.setType("plain/text");
				intent.putExtra(Intent.EXTRA_EMAIL, new String[] { "info@mail.example" });
				intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_subject_contact_us));
				intent.putExtra(Intent.EXTRA_TEXT, getPlatformInfo());
				startActivity(Intent.createChooser(intent, getString(R.string.send_email)));
				break;
			}
			case 7:
			{
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("plain/text");
				intent.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@mail.example" });
				intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_subject_report_a_bug));
				intent.putExtra(Intent.EXTRA_TEXT, getPlatformInfo());
				startActivity(Intent.createChooser(intent, getString(R.string.send_email)));
				break;
			}
		}
	}

	private String getPlatformInfo()
	{
		StringBuilder buffer = new StringBuilder();
		// Three blank lines come first and leave room for the user's text above the Device,
		// Android version and app version lines.
		buffer.append("\n\n\n");
		buffer.append("Device: " + android.os.Build.MODEL + "\n");
		buffer.append("Android version: " + android.os.Build.VERSION.RELEASE + "\n");
		try
		{
			// If the package lookup fails, only the version line is missing and the email is still
			// sent.
			buffer.append("Walletini version: " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		}
		catch(PackageManager.NameNotFoundException e)
		{
			// Ignore
		}
		return buffer.toString();
	}
	
	@Override
	public void onBackPressed()
	{
		// The override comes after finish so the fade replaces the default back animation on exit.
		finish();
		overridePendingTransition(R.anim.fadein, R.anim.fadeout);
	}
	
	private class InfoListAdapter extends BaseAdapter{
		
		public int getCount() {
			
			return getResources().getStringArray(R.array.info_options).length;
		}

		public Object getItem(int position) {
			
			return null;
		}

		public long getItemId(int position) {
			
			return 0;
		}

	    public View getView(int position, View v, ViewGroup parent) {
	        
	        if (v == null) {
	            
	        	LayoutInflater vi = (LayoutInflater) Info.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            v = vi.inflate(R.layout.row_single_line_text, null);
	        }
	        // Recycled rows keep their old visibility, so both dividers are set for every
	        // position: the dotted divider is hidden at positions 2 and 5, and the paper line is
	        // shown only at 3 and 6.
	        if (position != 2 && position != 5)
			{
				ImageView dottedLine = (ImageView) v.findViewById(R.id.dottedDivider);
				dottedLine.setVisibility(View.VISIBLE);
			}
			else
				v.findViewById(R.id.dottedDivider).setVisibility(View.GONE);
			if(position == 3 || position == 6)
			{
				ImageView paperLine = (ImageView) v.findViewById(R.id.paperLine);
				paperLine.setVisibility(View.VISIBLE);
			}
			else
				v.findViewById(R.id.paperLine).setVisibility(View.GONE);
			WalletiniTextView itemText = (WalletiniTextView) v.findViewById(R.id.text);
			// The position indexes the array directly, and getCount reads the same array, so the
			// labels and the row count stay in step.
			itemText.setText(getResources().getStringArray(R.array.info_options)[position]);
			itemText.setPadding(8, 20, 0, 20);
			itemText.setTextColor(getResources().getColor(R.color.textGray));
			ImageView listArrow = (ImageView) v.findViewById(R.id.arrow);
			listArrow.setVisibility(View.VISIBLE);
	        
	        return v;
	    }
	}
}
