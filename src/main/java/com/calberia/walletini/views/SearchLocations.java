package com.calberia.walletini.views;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.apps.analytics.easytracking.TrackedOrmLiteListActivity;
import com.calberia.walletini.R;
import com.calberia.walletini.WalletiniHelpers;
import com.calberia.walletini.logic.HTTPRequestsManager;
import com.calberia.walletini.logic.WalletiniEntityAdapter;
import com.calberia.walletini.logic.WalletiniResultReceiver;
import com.calberia.walletini.model.EventLocation;
import com.calberia.walletini.widget.WalletiniButton;
import com.calberia.walletini.widget.WalletiniEditText;
import com.calberia.walletini.widget.WalletiniTextView;

import java.util.ArrayList;

/**
 * Lists stored locations with a search field. Picking a row returns its zip code to the caller.
 */
public class SearchLocations extends TrackedOrmLiteListActivity implements WalletiniResultReceiver.Receiver
{
	public WalletiniResultReceiver resultReceiver;
	private ProgressDialog dialog;
	private LocationAdapter locationsAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		resultReceiver = new WalletiniResultReceiver(new Handler());
		resultReceiver.setReceiver(this);
		
		overridePendingTransition(R.anim.fadein, R.anim.still);
		
		setContentView(R.layout.search_locations);
		
		((WalletiniTextView) findViewById(R.id.navigationTitle)).setText(R.string.search_locations_title);
		
		// Prepare search callback
		((WalletiniEditText) findViewById(R.id.searchLocationsField)).setOnEditorActionListener(
			new TextView.OnEditorActionListener()
			{
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
				{
					boolean handled = false;
					
					if (actionId == EditorInfo.IME_ACTION_SEARCH)
					{
						// Hide soft input keyboard
						InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
						
						// Query server for search results
						HTTPRequestsManager.getInstance().getLocations(v.getText().toString(), resultReceiver);
						dialog = ProgressDialog.show(SearchLocations.this, null, getString(R.string.dialog_searching_locations));
						
						handled = true;
					}
					
					return handled;
				}
			}
		);
		
		// Update local locations list.
		
		// Clear out unused locations
		getHelper().clearUnusedLocations();
		
		// Display stored locations
		locationsAdapter = new LocationAdapter(this, getHelper().getLocations());
		// Unused locations were cleared just before this load, so they never appear.
		setListAdapter(locationsAdapter);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		// Register to this receiver so results of service calls are delivered to this activity
		resultReceiver.setReceiver(this);
		
		// Check if the activity was woken up as a result of a service call
		if (resultReceiver.getPendingResultCode() != WalletiniResultReceiver.REQUEST_STATUS_NONE)
		{
			// The receiver stores results that arrive while no activity is registered, and -1
			// means none. Each one is handled once, then reset so it is not replayed.
			handleResult(resultReceiver.getPendingResultCode(), resultReceiver.getPendingResultData());
			resultReceiver.resetPendingResult();
		}
	}

	@Override
	public void onPause()
	{
		// Unregister from receiver while this activity is hidden; pending results are handled in onResume
		resultReceiver.setReceiver(null);
		
		// Results are detached before the activity pauses; onResume picks up any that came in
		// meanwhile.
		super.onPause();
	}

	@Override
	public void onBackPressed()
	{
		// The transition is set before the super call finishes the activity.
		overridePendingTransition(R.anim.still, R.anim.fadeout);
		super.onBackPressed();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		super.onListItemClick(l, v, position, id);
		
		// The selected row is marked in the database before its zip code is returned.
		EventLocation selectedLocation = locationsAdapter.getItem(position);
		getHelper().setLocationSelected(selectedLocation);
		
		// Send back the selected location's zip code
		Intent selectedZipCode = new Intent();
		selectedZipCode.putExtra("selectedZipCode", selectedLocation.getZipCode());
		setResult(RESULT_OK, selectedZipCode);
		
		overridePendingTransition(R.anim.still, R.anim.fadeout);
		finish();
	}
	
	@Override
	public void onReceiveResult(int resultCode, Bundle resultData)
	{
		handleResult(resultCode, resultData);
	}
	
	private void handleResult(int resultCode, Bundle resultData)
	{
		// Assumes the dialog exists, which holds because results only follow a search.
		dialog.dismiss();
		
		if (resultCode == WalletiniResultReceiver.REQUEST_STATUS_FINISHED)
		{
			// On success the list is reloaded from the database, not from resultData.
			locationsAdapter.setDataSource(getHelper().getLocations());
			locationsAdapter.notifyDataSetChanged();
		}
		else
		{
			WalletiniHelpers.openDialog(
				getString(R.string.oops),
				resultData.getString("Error"),
				resultData.getBoolean("ForceLogout"),
				this,
				null
			);
		}
	}
	
	/**
	 * Shows found and previous locations, with a section header at the start of each group.
	 */
	private class LocationAdapter extends WalletiniEntityAdapter<EventLocation>
	{
		public LocationAdapter(Context context, ArrayList<EventLocation> dataSource)
		{
			super(context, dataSource);
		}

		@Override
		public int getItemViewType(int position)
		{
			return 0;
		}

		@Override
		public int getViewTypeCount()
		{
			// All rows use the single row_location layout.
			return 1;
		}

		@Override
		public View getView(int position, View v, ViewGroup parent)
		{
			if (v == null)
			{
				// Create view, assign on click listener to clear button and save
				v = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(
					R.layout.row_location,
					null
				);
				
				v.findViewById(R.id.deleteLocationButton).setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// The position comes from the tag set in getView, so a recycled row
						// deletes the location it currently shows. It is removed from the
						// database, then from the adapter.
						EventLocation locationToDelete = getItem((Integer) v.getTag());
						getHelper().deleteLocationWithZipCode(locationToDelete.getZipCode());
						
						remove(locationToDelete);
					}
				});
			}
			
			EventLocation location = getItem(position);
			
			// Show button only for previous locations
			if (location.isPrevious())
			{
				// Only previous locations can be deleted. INVISIBLE keeps the button's space so
				// rows line up.
				v.findViewById(R.id.deleteLocationButton).setVisibility(View.VISIBLE);
			}
			else
			{
				// Hide the delete button
				v.findViewById(R.id.deleteLocationButton).setVisibility(View.INVISIBLE);
			}
			
			// Set view's tag to allow the delete callback to get the location's position
			((WalletiniButton) v.findViewById(R.id.deleteLocationButton)).setTag(position);
			
			if (location != null)
			{
				// Set location title
				((WalletiniTextView) v.findViewById(R.id.rowTitle)).setText(
					new StringBuilder(String.valueOf(location.getCity())).append(", ").append(location.getState()).toString()
				);
				
				// Check if location is from the previous locations group or not and if the upper in the list has the same group in order to display or not the group's name
				boolean previous = location.isPrevious();
				TextView sectionTitleView = (TextView) v.findViewById(R.id.sectionTitle);
				
				// Check if the group has to be displayed (only the first one)
				if (position == 0 || previous != getItem(position - 1).isPrevious())
				{
					// A header shows on the first row and wherever isPrevious changes from the row
					// above. This assumes groups are contiguous, e.g. found, found, previous puts
					// headers on rows 0 and 2.
					sectionTitleView.setVisibility(View.VISIBLE);
					
					if (previous)
						sectionTitleView.setText("Previous locations");
					else
						sectionTitleView.setText("Locations found");
				}
				else
					sectionTitleView.setVisibility(View.GONE);
			}
			
			return v;
		}
	}
}
