/*
 * Shows the user's profile screen as a fixed six-row list: a header with name, location, email and
 * picture, a ticket count, three menu rows that open editing screens, and a logout button.
 * refreshUserInfo and refreshProfilePicture read the "UserData" shared preferences into fields,
 * and the row adapter copies those fields into its views. A picture change starts in a chooser
 * dialog, comes back through onActivityResult and is uploaded through HTTPRequestsManager. The
 * request's outcome reaches handleResult through the result receiver. A local broadcast switches
 * the screen between the coachmark panel shown to logged-out users and the list.
 */
package com.calberia.walletini.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.apps.analytics.easytracking.TrackedListActivity;
import com.calberia.walletini.R;
import com.calberia.walletini.Walletini;
import com.calberia.walletini.WalletiniHelpers;
import com.calberia.walletini.logic.CoachmarkListener;
import com.calberia.walletini.logic.HTTPRequestsManager;
import com.calberia.walletini.logic.WalletiniResultReceiver;
import com.calberia.walletini.widget.WalletiniImageView;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Implements the receiver callback so picture upload and removal results reach handleResult. The
 * receiver is detached in onPause, and onResume replays any result it reports as pending.
 */
public class Me extends TrackedListActivity implements WalletiniResultReceiver.Receiver {
	
	/**
	 * These stay null until the adapter inflates row 0; refreshUserInfo writes to them only once
	 * all three are set.
	 */
	private TextView fullNameTV;
	private TextView locationTV;
	private TextView primaryEmailTV;
	/**
	 * Display strings built by refreshUserInfo; the adapter reads them whenever it binds rows 0
	 * and 1.
	 */
	private String fullName;
	private String location;
	private String primaryEmail;
	private String totalTickets;
	private WalletiniResultReceiver resultReceiver;
	/**
	 * Decoded from the stored Base64 "Picture" value; null means no picture, which also shortens
	 * the picture dialog to two options.
	 */
	private Bitmap profilePicture;
	/**
	 * Shown just before an upload or removal request and dismissed in handleResult.
	 */
	private ProgressDialog dialog;

	/**
	 * Handles local broadcasts with action "broadcastIntent" by their int extra "broadcastType"; a
	 * missing extra reads as -1 and falls to the default, which does nothing.
	 */
	private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			switch (intent.getIntExtra("broadcastType", -1)) {
				case 0: //Hide coachmark
					hideCoachmark();
					
					// Preferences are reread and a new adapter is set, so the list binds every row
					// again from the new values.
					refreshUserInfo();
					setListAdapter(new MeRowAdapter());
					
					break;
				case 1: //Show coachmark
					showCoachmark();
					break;
				default:
					break;
			}
		}
		
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// One receiver per activity instance; it is passed to every picture request this screen
		// starts.
		resultReceiver = new WalletiniResultReceiver(new Handler());
		resultReceiver.setReceiver(this);
		
		//Register to the local broadcast manager
		LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(broadcastReceiver, new IntentFilter("broadcastIntent"));
		
		setContentView(R.layout.me);
		// The fields are still null here, so the header binds empty text until refreshUserInfo
		// fills them.
		setListAdapter(new MeRowAdapter());

		//Init the coachmark view
		ViewGroup coachmarkView = (ViewGroup) this.findViewById(R.id.coachmarkView);
		TextView title = (TextView) coachmarkView.findViewById(R.id.coachmarkTitle);
		title.setText(R.string.cm_me_title);
		TextView text = (TextView) coachmarkView.findViewById(R.id.coachmarkText);
		text.setText(R.string.cm_me_text);
		View login = coachmarkView.findViewById(R.id.coachmarkLogin);
		// Both coachmark buttons share the CoachmarkListener singleton.
		login.setOnClickListener(CoachmarkListener.getInstance());
		View register = coachmarkView.findViewById(R.id.coachmarkRegister);
		register.setOnClickListener(CoachmarkListener.getInstance());

		//If user is logged out, set the coachmark visible
		if(Walletini.isLoggedIn() == false)
			showCoachmark();
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		resultReceiver.setReceiver(this);
		// A result that arrived while the receiver was detached is handled now and then reset, so
		// it is not handled twice.
		if(resultReceiver.getPendingResultCode() != WalletiniResultReceiver.REQUEST_STATUS_NONE) {
			handleResult(resultReceiver.getPendingResultCode(), resultReceiver.getPendingResultData());
			resultReceiver.resetPendingResult();
		}
		
		// Rereads preferences on each resume so edits made in the editing screens show on return.
		// Rows 1-5 pick up the fields when notifyDataSetChanged rebinds them, while row 0 is
		// updated through the saved TextViews.
		if(Walletini.isLoggedIn() == true) {
			refreshUserInfo();
			((BaseAdapter)getListAdapter()).notifyDataSetChanged();
		}
	}
	
	@Override
	public void onPause() {
		// Detaching here stops results from being delivered to a paused activity; onResume picks
		// them up instead.
		resultReceiver.setReceiver(null);		
		super.onPause();
	}
	
	@Override
	public void onDestroy() {
		//Unregister the local broadcast manager
		LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(broadcastReceiver);
		super.onDestroy();
	}
	
	@Override
	public void onReceiveResult(int resultCode, Bundle resultData) {
		handleResult(resultCode, resultData);
	}
	
	/**
	 * The progress dialog is dismissed first in both branches. On REQUEST_STATUS_FINISHED the
	 * picture is decoded again from preferences and shown, or the placeholder drawable is shown
	 * when none is stored. Any other code opens an error dialog built from the bundle's "Error"
	 * string and "ForceLogout" flag.
	 */
	private void handleResult(int resultCode, Bundle resultData) {
		dialog.dismiss();
		if(resultCode == WalletiniResultReceiver.REQUEST_STATUS_FINISHED) {
			refreshProfilePicture();
			if(profilePicture != null)
				((WalletiniImageView)findViewById(R.id.profile_picture)).setImageBitmap(profilePicture);
			else
				((WalletiniImageView)findViewById(R.id.profile_picture)).setImageDrawable(getResources().getDrawable(R.drawable.dummy_profile));
		}
		else
			WalletiniHelpers.openDialog(getString(R.string.oops), resultData.getString("Error"), resultData.getBoolean("ForceLogout"), this, null);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled picks do nothing. Request codes 10 and 11 match the ones the picture dialog
		// starts.
		if(resultCode == Activity.RESULT_OK) {
			Bitmap image = null;
			switch(requestCode) {
				// A camera result carries its bitmap in the "data" extra.
				case 10:
					//Camera pick
					 image = (Bitmap) data.getExtras().get("data"); 									        
					break;
				case 11:
					//Gallery pick
					Uri selectedImage = data.getData();
					// The picked content URI is resolved to a file path through the MediaStore
					// DATA column, and the file is decoded from that path. A provider with no
					// such path gives the image as a stream instead.
					String[] filePathColumn = {MediaStore.Images.Media.DATA};
					
					// Asks the provider for the file path of the picked content URI.
					Cursor cursor = getContentResolver().query(selectedImage,
					filePathColumn, null, null, null);
					String picturePath = null;
					if (cursor != null) {
						int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
						// An empty cursor or a provider without the DATA column (index -1) leaves
						// picturePath null, so the stream branch below is used.
						if (cursor.moveToFirst() && columnIndex != -1)
							picturePath = cursor.getString(columnIndex);
						cursor.close();
					}
					if (picturePath != null) {
						image = BitmapFactory.decodeFile(picturePath);
					} else {
						try {
							InputStream stream = getContentResolver().openInputStream(selectedImage);
							image = BitmapFactory.decodeStream(stream);
							stream.close();
						} catch (IOException e) {
							WalletiniHelpers.logException(e);
						}
					}
					break;
				default:
					break;
			}
			
   		 	// Runs for every RESULT_OK, whatever the request code. The bitmap is cropped and
   		 	// resized before upload, and false is passed as the second argument here, while
   		 	// removal passes true with a null image.
   		 	dialog = ProgressDialog.show(this, null, getString(R.string.uploading_picture));
            HTTPRequestsManager.getInstance().editUserPicture(WalletiniHelpers.cropAndResizeProfileImage(image), false, resultReceiver);
		}
	}
	
	@Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        Intent intent;
        //Check for which item has been selected
        switch(position) {
            // Positions match the adapter rows. isEnabled makes only 2-4 clickable, so rows 0, 1
            // and 5 never arrive here.
            case 2: //Edit profile
                intent = new Intent(this, EditUserInfo.class);
                // This screen always opens EditUserInfo with AcceptingTransfer set to false.
                intent.putExtra("AcceptingTransfer", false);
                startActivity(intent);
                break;
            case 3: //Edit email
                intent = new Intent(this, EditUserEmails.class);
                startActivity(intent);
                break;
            case 4: //Unlock payout
                intent = new Intent(this, UnlockPayoutInformation.class);
                startActivity(intent);
                break;
            default:
                break;
        }
    }
    
    private void refreshUserInfo() {
        SharedPreferences sp = getSharedPreferences("UserData", Context.MODE_PRIVATE);
        //Get all informations about the user
        totalTickets = sp.getInt("TotalTickets", 0) + " " + getString(R.string.tickets);
        primaryEmail = sp.getString("Email", "");
        try {
            String firstName = sp.getString("FirstName", "");
            String lastName = sp.getString("LastName", "");
            // Both names empty gives the "not specified" string. A first name only, such as "Ana",
            // gives "Ana " with a trailing space.
            fullName = lastName.equals("") && firstName.equals("") ? getString(R.string.not_specified) : firstName + " " + lastName;
            String city = sp.getString("City", "");
            String state = sp.getString("State", "");
            // The comma is added only when both parts exist: "Austin" and "TX" give "Austin, TX",
            // and a city alone gives "Austin".
            String separator = !city.equals("") && !state.equals("") ? ", " : "";
            location = city.equals("") && state.equals("") ? getString(R.string.not_specified) : city + separator + state;
            
            //Refresh profile picture
            refreshProfilePicture();
        } catch (RuntimeException e) {
			// If a stored value has the wrong type, the getter throws and it is logged here.
			// Fields set before the throw keep their new values, and the others keep their
			// previous ones.
			WalletiniHelpers.logException(e);
        }
        
        //If the TextViews have been initiated set all the values
        if(fullNameTV != null && locationTV != null && primaryEmailTV != null) {
            fullNameTV.setText(fullName);
            locationTV.setText(location);
            primaryEmailTV.setText(primaryEmail);
        }		
	}
	
	private void refreshProfilePicture() {
		//Set profile picture
        SharedPreferences sp = getSharedPreferences("UserData", Context.MODE_PRIVATE);
        // An absent key yields null, which clears the picture.
        String encodedImage = sp.getString("Picture", null);
        if(encodedImage != null) {
			InputStream is = new ByteArrayInputStream(Base64.decode(encodedImage, Base64.DEFAULT));
			// decodeStream returns null for bytes that are not an image, so profilePicture can be
			// null even when a value is stored.
			profilePicture = BitmapFactory.decodeStream(is);
        } else {
        	profilePicture = null;
        }
	}
	
    /**
     * The coachmark and the list are always toggled together, so only one of them is visible.
     */
    private void showCoachmark() {
    	findViewById(R.id.coachmarkView).setVisibility(View.VISIBLE);
    	findViewById(android.R.id.list).setVisibility(View.GONE);
    }
    
    private void hideCoachmark() {
    	findViewById(R.id.coachmarkView).setVisibility(View.GONE);
    	findViewById(android.R.id.list).setVisibility(View.VISIBLE);
    }
	
	/**
	 * Rows by position: 0 is the header, 1 the ticket count, 2-4 the menu and 5 logout. getItem
	 * and getItemId return fixed values because clicks are handled by position.
	 */
	private class MeRowAdapter extends BaseAdapter {

		private final int TYPE_USER_INFO = 0;
		private final int TYPE_TOTAL_TICKETS = 1;
		private final int TYPE_MENU = 2;
		private final int TYPE_LOGOUT = 3;
		
		@Override
		public int getCount() {
			// This count must agree with the cases in getView, isEnabled and getItemViewType.
			return 6;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public boolean isEnabled(int position) {
			// Only the three menu rows respond to clicks.
			switch(position) {
				case 2:
				case 3:
				case 4:
					return true;
				default:
					return false;
			}
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater li;
			switch(position) {
				case 0:
					// The header is filled only when it is first inflated. A recycled header keeps
					// its text and listener, and later updates arrive through the saved TextViews
					// and handleResult.
					if(convertView == null) {
						li = (LayoutInflater)getSystemService( Context.LAYOUT_INFLATER_SERVICE);
						convertView = li.inflate(R.layout.element_user_profile, null);

						fullNameTV = (TextView)convertView.findViewById(R.id.fullName);
				        locationTV = (TextView)convertView.findViewById(R.id.location);
				        primaryEmailTV = (TextView)convertView.findViewById(R.id.primaryEmail);
				        
				        fullNameTV.setText(fullName);
				        locationTV.setText(location);
				        primaryEmailTV.setText(primaryEmail);
				        
				        WalletiniImageView profilePictureIV = (WalletiniImageView)convertView.findViewById(R.id.profile_picture);
				        if(profilePicture != null) {
				        	profilePictureIV.setImageBitmap(profilePicture);
				        }
				        
						profilePictureIV.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								AlertDialog.Builder builder = new AlertDialog.Builder(Me.this);
								builder.setTitle(getString(R.string.edit_profile_picture));
								
								String[] options = getResources().getStringArray(R.array.edit_profile_picture_options);
								// With no picture, only the first two options are kept, which
								// drops the third (removal) entry.
								if(profilePicture == null)
									options = new String[] {options[0], options[1]};
								
								builder.setItems(options, new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										Intent intent;
										// The which values follow the order of the options array:
										// 0 is the camera, 1 the gallery and 2 removal.
										switch(which) {
											case 0:
												intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);										
												// Passes a portrait orientation request to the
												// camera app as an extra.
												intent.putExtra("android.intent.extra.screenOrientation", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
												startActivityForResult(intent, 10);
												break;
											case 1:
												intent = new Intent();
										        intent.setType("image/*");
										        intent.setAction(Intent.ACTION_GET_CONTENT);
										        Me.this.startActivityForResult(Intent.createChooser(intent,"Select application"), 11);
										        break;
											case 2:
												Me.this.dialog = ProgressDialog.show(Me.this, null, getString(R.string.removing_picture));
												// Removal sends a null image with the flag true. Its
												// result goes through handleResult, which shows the
												// placeholder when the picture is gone.
												HTTPRequestsManager.getInstance().editUserPicture(null, true, resultReceiver);
												break;
										}
									}
								});
								builder.show();
							}
						});
					}
					
					break;
				case 1:
					if(convertView == null) {
						li = (LayoutInflater)getSystemService( Context.LAYOUT_INFLATER_SERVICE);
						convertView = li.inflate(R.layout.element_icon_text, null);
					}
					
					// Row 1 has its own view type, so it is only recycled into itself. Setting the
					// visibility on each bind still keeps its paper line shown.
					ImageView paperLineIV = (ImageView)convertView.findViewById(R.id.paperLine);
					paperLineIV.setVisibility(View.VISIBLE);
					
					ImageView iconIV = (ImageView)convertView.findViewById(R.id.icon);
					iconIV.setImageResource(R.drawable.image_tickets);
					
					TextView tv = (TextView)convertView.findViewById(R.id.text);
					tv.setText(totalTickets);
					
					break;
				case 2:
					if(convertView == null) {
						li = (LayoutInflater)getSystemService( Context.LAYOUT_INFLATER_SERVICE);
						convertView = li.inflate(R.layout.row_single_line_text, null);
						ImageView rightArrowIV = (ImageView)convertView.findViewById(R.id.arrow);
						rightArrowIV.setVisibility(View.VISIBLE);
					}
					
					// Rows 2-4 share TYPE_MENU and can be recycled into one another, so each
					// binding must set paperLine and dottedDivider explicitly. Otherwise a reused
					// row would keep the previous row's visibility.
					paperLineIV = (ImageView)convertView.findViewById(R.id.paperLine);
					paperLineIV.setVisibility(View.VISIBLE);
					
					ImageView dottedDivider = (ImageView)convertView.findViewById(R.id.dottedDivider);
					dottedDivider.setVisibility(View.VISIBLE);
					
					tv = (TextView)convertView.findViewById(R.id.text);
					// Each menu row takes its label from me_options by index: 0, 1 and 2 for rows
					// 2, 3 and 4.
					tv.setText(getResources().getStringArray(R.array.me_options)[0]);
					
					break;
				case 3:
					if(convertView == null) {
						li = (LayoutInflater)getSystemService( Context.LAYOUT_INFLATER_SERVICE);
						convertView = li.inflate(R.layout.row_single_line_text, null);
						ImageView rightArrowIV = (ImageView)convertView.findViewById(R.id.arrow);
						rightArrowIV.setVisibility(View.VISIBLE);
					}
					
					paperLineIV = (ImageView)convertView.findViewById(R.id.paperLine);
					paperLineIV.setVisibility(View.GONE);
					
					dottedDivider = (ImageView)convertView.findViewById(R.id.dottedDivider);
					dottedDivider.setVisibility(View.VISIBLE);
					
					tv = (TextView)convertView.findViewById(R.id.text);
					tv.setText(getResources().getStringArray(R.array.me_options)[1]);
					
					break;
				case 4:
					if(convertView == null) {
						li = (LayoutInflater)getSystemService( Context.LAYOUT_INFLATER_SERVICE);
						convertView = li.inflate(R.layout.row_single_line_text, null);
						ImageView rightArrowIV = (ImageView)convertView.findViewById(R.id.arrow);
						rightArrowIV.setVisibility(View.VISIBLE);
					}
					
					paperLineIV = (ImageView)convertView.findViewById(R.id.paperLine);
					paperLineIV.setVisibility(View.GONE);
					
					dottedDivider = (ImageView)convertView.findViewById(R.id.dottedDivider);
					dottedDivider.setVisibility(View.GONE);
					
					tv = (TextView)convertView.findViewById(R.id.text);
					tv.setText(getResources().getStringArray(R.array.me_options)[2]);
					
					break;
				case 5:
					if(convertView == null) {
						li = (LayoutInflater)getSystemService( Context.LAYOUT_INFLATER_SERVICE);
						convertView = li.inflate(R.layout.element_red_button, null);
					}

					ImageView child = (ImageView)convertView.findViewById(R.id.paperLine);
					child.setVisibility(View.VISIBLE);
					
					Button logout = (Button)convertView.findViewById(R.id.redButton);
					logout.setText(getString(R.string.logout_button));
					// The logout listener is attached on every bind, recycled view or not.
					logout.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Walletini.logout();
						}
					});
					
					break;
			}
			return convertView;
		}

		@Override
		public int getViewTypeCount() {
			// Returns four types, matching the TYPE_ constants 0-3; getItemViewType must stay
			// inside this range.
			return 4;
		}
		
		@Override
		public int getItemViewType(int position) {
			switch(position) {
				case 0:
					return TYPE_USER_INFO;
				case 1:
					return TYPE_TOTAL_TICKETS;
				case 2:
				case 3:
				case 4:
					return TYPE_MENU;
				default:
					// Only position 5 reaches the default, given the fixed count of six.
					return TYPE_LOGOUT;
			}
		}
	}
}
