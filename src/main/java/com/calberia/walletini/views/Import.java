/*
 * Shows a fixed six-row list of instructions for importing by email, ending with a button that
 * opens a mail app. The adapter builds each row by position: rows 2 to 4 share one text layout and
 * the last row holds the button. The button first tries a named mail activity, then the platform
 * email app's launch intent, and shows a toast when neither starts.
 */
package com.calberia.walletini.views;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.apps.analytics.easytracking.TrackedListActivity;
import com.calberia.walletini.R;
import com.calberia.walletini.Walletini;

public class Import extends TrackedListActivity{

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.list_and_title);
		
		setListAdapter(new ImportRowAdapter());
		
		TextView pageTitle = (TextView) findViewById(R.id.navigationTitle);
    	pageTitle.setText(R.string.import_page_title);
	}
	
	private class ImportRowAdapter extends BaseAdapter{

		public int getCount() {
			
			// The fixed count must match the cases in getView; a position with no case would
			// return the recycled view, or null when none was passed.
			return 6;
		}

		public Object getItem(int position) {
			
			return null;
		}

		public long getItemId(int position) {
			
			return 0;
		}

		// Each row has its own type, so the list only hands back a recycled row of the same layout.
		public int getItemViewType(int position) {
			
			return position;
		}

		/**
		 * Must equal the number of types. With six types, positions 0 to 5 each get their own
		 * recycle pool, so the null checks in getView inflate only on first use.
		 */
		public int getViewTypeCount() {
			
			return getCount();
		}

		public View getView(int position, View v, ViewGroup parent) {
			
			// Positions 2 to 4 inflate the same layout and differ only in the string, which is why
			// their text is set on every call, whether the row is recycled or not.
			switch(position){
			
			// Section header
			case 0:
				
				if(v == null){
					
					LayoutInflater vi = (LayoutInflater) Import.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					v = vi.inflate(R.layout.text_title_red, null);
				}
				TextView leadingTitle = (TextView) v.findViewById(R.id.titleText);
				leadingTitle.setText(getResources().getString(R.string.import_title));
				break;
			
			// Illustration for import
			case 1:
				
				if(v == null){
					
					LayoutInflater vi = (LayoutInflater) Import.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					v = vi.inflate(R.layout.illustration, null);
				}				
				break;
			
			case 2:
				
				if(v == null){
					
					LayoutInflater vi = (LayoutInflater) Import.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					v = vi.inflate(R.layout.text_standard, null);
				}	
				TextView stepOne = (TextView) v.findViewById(R.id.text);
				stepOne.setText(getResources().getString(R.string.import_step_one));
				break;
			
			case 3:
				
				if(v == null){
					
					LayoutInflater vi = (LayoutInflater) Import.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					v = vi.inflate(R.layout.text_standard, null);
				}	
				TextView stepTwo = (TextView) v.findViewById(R.id.text);
				stepTwo.setText(getResources().getString(R.string.import_step_two));
				break;
			
			case 4:
				
				if(v == null){
					
					LayoutInflater vi = (LayoutInflater) Import.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					v = vi.inflate(R.layout.text_standard, null);
				}	
				TextView explanationText = (TextView) v.findViewById(R.id.text);
				explanationText.setText(getResources().getString(R.string.import_explanation));
				break;
			
			case 5:
				if(v == null){
					
					LayoutInflater vi = (LayoutInflater) Import.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					v = vi.inflate(R.layout.element_red_button, null);
				}
				ImageView line = (ImageView) v.findViewById(R.id.paperLine);
				// Hides the divider line that the button layout carries, for this row only.
				line.setVisibility(View.GONE);
				Button redButton = (Button) v.findViewById(R.id.redButton);
				redButton.setText(getResources().getString(R.string.open_email_app));
				redButton.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {
						
				             // The first attempt targets a named mail activity; if it is not
				             // installed, startActivity throws and the fallback runs.
				             try {
				            	 Intent mailClient = new Intent(Intent.ACTION_VIEW);
				            	 mailClient.setClassName("com.google.android.gm", "com.google.android.gm.ConversationListActivity");
				            	 startActivity(mailClient);
				             } catch (Exception e1) { 
				            	 try
				            	 {

				            		 // getLaunchIntentForPackage returns null when that package is
				            		 // not installed; the catch turns any failure of this second
				            		 // attempt into a toast.
				            		 Intent intent = getPackageManager().getLaunchIntentForPackage("com.android.email");
				            		 startActivity(intent);	
				            	 }
				            	 catch(Exception e)
				            	 {
				            		 Toast.makeText(Walletini.getAppContext(), R.string.unable_to_start_email_client, Toast.LENGTH_LONG).show();
				            	 }     
				             }                    
					}
				});
				break;
			}
			return v;
		}	
	}
}
