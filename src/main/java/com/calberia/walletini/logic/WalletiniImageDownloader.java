/*
 * Downloads friends' profile pictures and event showbill images in AsyncTasks, keeps them in
 * in-memory maps and saves them through DatabaseHelper. Callers pass a view holder along with the
 * ID. Holders waiting on the same ID are grouped, so while a download is pending, later requests
 * for that ID only join the group. When the download finishes, each grouped holder still bound to
 * that ID gets the bitmap. A local broadcast can clear all caches and waiting lists.
 */
package com.calberia.walletini.logic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.calberia.walletini.Walletini;
import com.calberia.walletini.WalletiniHelpers;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;

public class WalletiniImageDownloader {
	
	private static WalletiniImageDownloader instance = null;
	
	/**
	 * Obtained once, when the class loads, from the application context, and shared by both
	 * download tasks.
	 */
	private static DatabaseHelper databaseHelper = OpenHelperManager.getHelper(Walletini.getAppContext(), DatabaseHelper.class);
	
	public ArrayList<String> friendsDownloading = new ArrayList<String>();
	
	/********** FRIENDS PICTURES **********/
	
	// View holders waiting for each friend's picture, by friend ID
	private HashMap<String, ArrayList<WalletiniViewHolder>> imageViewsToUsers = new HashMap<String, ArrayList<WalletiniViewHolder>>();
	
	/**
	 * Filled in onPostExecute and emptied by the clear broadcast. The download methods never check
	 * it, so a user who is already cached is downloaded again if requested.
	 */
	public HashMap<String, Bitmap> userPicturesCache = new HashMap<String, Bitmap>();
	
	// Async Task for Download User Picture
	private class AsyncUserPictureDownloader extends AsyncTask<Object, Void, Bitmap> {
		
		/**
		 * Set in doInBackground and read in onPostExecute, which AsyncTask runs afterwards, so
		 * each task instance serves one user.
		 */
		private String userID;
		
		@Override
		protected Bitmap doInBackground(Object... params) {
			// The params order is image path first, then user ID, matching the execute call in
			// downloadImageForUser.
			userID = (String) params[1];
			String imagePath = (String) params[0];
			
			// Download the user picture from the website
			String httpParamsPrefix = HTTPRequestsManager.IMAGE_URL + "member/";
			String httpParamsMiddle = "/";
			// For example, user "42" with path "a.jpg" gives IMAGE_URL + "member/42/a.jpg".
			String url = httpParamsPrefix + userID + httpParamsMiddle + imagePath;
			Bitmap userPicture;
			
			HttpClient httpclient = null;
			try {
				HttpParams params2 = new BasicHttpParams();
				params2.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
				httpclient = new DefaultHttpClient(params2);
				HttpUriRequest request = new HttpGet(url);
				
				HttpResponse response = httpclient.execute(request);
				// Any status other than 200 returns null, so nothing is cached and onPostExecute
				// only drops the waiting holders.
				if (response.getStatusLine().getStatusCode() != 200) {
					WalletiniHelpers.logMessage("HTTP ERROR while downloading user picture: " + response.getStatusLine().getStatusCode());
					return null;
				}
				
				BufferedHttpEntity bufferedHttpEntity = new BufferedHttpEntity(response.getEntity());
				// decodeStream returns null for data it cannot decode, and onPostExecute then
				// skips caching.
				userPicture = BitmapFactory.decodeStream(bufferedHttpEntity.getContent());
			} catch (Exception e) {
				WalletiniHelpers.logException(e);
				return null;
			} finally {
				// Each download has its own client, whose connections close with it
				if (httpclient != null)
					httpclient.getConnectionManager().shutdown();
			}
			// Reached only when the request did not fail; the early returns above skip the
			// database save.
			databaseHelper.insertFriendPicture(userID, userPicture);
			
			return userPicture;
		}
		
		@Override
		protected void onPostExecute(Bitmap result) {
			Bitmap userPicture = result;
			if (userPicture != null) {
				userPicturesCache.put(userID, userPicture);
				// Set the picture on every view holder still showing this user
				ArrayList<WalletiniViewHolder> tempImageViews = imageViewsToUsers.get(userID);
				if (tempImageViews != null) {
					for(WalletiniViewHolder viewHolder : tempImageViews) {
						// A recycled view holder may now be showing another user, so only holders
						// whose current user still matches get this picture.
						if (viewHolder.user.getUserID().equals(userID)) {
							viewHolder.userPicture.setImageBitmap(userPicture);
						}
					}
				}
			}
			// Removed even on failure, so the next request for this user starts a fresh download
			// instead of joining one that has ended.
			imageViewsToUsers.remove(userID);
		}
	}
	
	/********** EVENT SHOWBILLS **********/

	//Async Task for Download Showbill for Event Item
	private class AsyncShowbillDownloader extends AsyncTask<Object, Void, Bitmap> {
		
		private String eventID;
		
		@Override
		protected Bitmap doInBackground(Object... params) {
			String urlPath = (String) params[0];
			// The URL is IMAGE_URL followed directly by the given path, which comes first in
			// params, before the event ID.
			String url = HTTPRequestsManager.IMAGE_URL + urlPath;
			eventID = (String) params[1];
			Bitmap croppedShowbill = null;
			Bitmap showbillImage;
			
			HttpClient httpclient = null;
			try {
				HttpParams params2 = new BasicHttpParams();
				params2.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
				httpclient = new DefaultHttpClient(params2);
				HttpUriRequest request = new HttpGet(url);
				
				HttpResponse response = httpclient.execute(request);
				if (response.getStatusLine().getStatusCode() != 200) {
					WalletiniHelpers.logMessage("HTTP ERROR while downloading showbill: " + response.getStatusLine().getStatusCode());
					// croppedShowbill is still null here, so a failed request caches nothing.
					return croppedShowbill;
				}
				
				BufferedHttpEntity bufferedHttpEntity = new BufferedHttpEntity(response.getEntity());
				
				showbillImage = BitmapFactory.decodeStream(bufferedHttpEntity.getContent());
			} catch (Exception e) {
				WalletiniHelpers.logException(e);
				return croppedShowbill;
			} finally {
				// Each download has its own client, whose connections close with it
				if (httpclient != null)
					httpclient.getConnectionManager().shutdown();
			}
			
			// Cropping the image
			croppedShowbill = WalletiniHelpers.roundBitmapCorners(WalletiniHelpers.cropAndResizeShowbillImage(showbillImage));
			
			// Save the image in the cache
			databaseHelper.insertEventShowbill(eventID, croppedShowbill);	
			// The returned image has been cropped and had its corners rounded, and it is the same
			// bitmap saved to the database, so both caches hold the processed image.
			return croppedShowbill;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			if (result != null) {
				eventShowbillsCache.put(eventID, result);
				ArrayList<WalletiniViewHolder> tempViews = imageViewsToEvents.get(eventID);
				if (tempViews != null) {
					for(WalletiniViewHolder vh : tempViews) {
						// As with user pictures, a recycled holder now bound to a different event
						// is skipped.
						if (vh.event.getEventID().equals(eventID))
							vh.showbill.setImageBitmap(result);
					}
				}
			}
			// Cleared on success and on failure alike, so a later request for this event can start
			// a new download.
			imageViewsToEvents.remove(eventID);
		}
	}

	// View holders waiting for each event's showbill, by event ID
	private HashMap<String, ArrayList<WalletiniViewHolder>> imageViewsToEvents = new HashMap<String, ArrayList<WalletiniViewHolder>>();
	
	// Cache of showbill images by event ID
	public HashMap<String, Bitmap> eventShowbillsCache = new HashMap<String, Bitmap>();
	
	/**
	 * Listener for Broadcast Intents
	 */
	private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A broadcastType of 1 clears both caches and both waiting lists, and any other value,
			// including the -1 used when the extra is missing, is ignored. Tasks still running
			// afterwards cache their result but find no holders to update.
			switch(intent.getIntExtra("broadcastType", -1)) {
				case 1:
					eventShowbillsCache.clear();
					imageViewsToEvents.clear();
					userPicturesCache.clear();
					imageViewsToUsers.clear();
					break;
			}
		}
	};
	
	/**
	 * Listens for the "broadcastIntent" action through LocalBroadcastManager, so only broadcasts
	 * sent within this app reach it.
	 */
	private WalletiniImageDownloader() {
		// Register to local broadcast intents
     	LocalBroadcastManager.getInstance(Walletini.getAppContext()).registerReceiver(broadcastReceiver, new IntentFilter("broadcastIntent"));
	}
	
	/**
	 * The constructor runs only here, so the broadcast receiver is registered once, for the single
	 * instance.
	 */
	public static WalletiniImageDownloader getInstance(){
		if (instance == null){
			instance = new WalletiniImageDownloader();
		}
		return instance;
	}
	
	public void downloadShowbillForEvent(String eventID, String showbillPath, WalletiniViewHolder viewHolder) {
		// A non-null list for this ID means a download is already pending, so the holder is only
		// queued.
		boolean alreadyDownloading = true;
		ArrayList<WalletiniViewHolder> tempArray = imageViewsToEvents.get(eventID);
		if (tempArray == null) {
			tempArray = new ArrayList<WalletiniViewHolder>();
			alreadyDownloading = false;
		}
		// Keeps a holder from being added twice when a row is bound to the same event again before
		// the download ends.
		if (!tempArray.contains(viewHolder)) {
			tempArray.add(viewHolder);
			imageViewsToEvents.put(eventID, tempArray);
		}
		// For example, two rows asking for event "7" before its download finishes share one task,
		// and both get the image in onPostExecute.
		if (!alreadyDownloading) {
			// Start download
			// This executes the AsyncShowbillDownloader inside a new thread
	 		(new AsyncShowbillDownloader()).execute(showbillPath, eventID);	
		}
 	}

	/**
	 * Download profile picture for the user
	 */
	public void downloadImageForUser(String userID, String imagePath, WalletiniViewHolder viewHolder) {
		// Follows the same pattern as downloadShowbillForEvent, but keyed by user ID in
		// imageViewsToUsers.
		boolean alreadyDownloading = true;
		ArrayList<WalletiniViewHolder> tempArray = imageViewsToUsers.get(userID);
		if (tempArray == null) {
			tempArray = new ArrayList<WalletiniViewHolder>();
			alreadyDownloading = false;
		}
		if (!tempArray.contains(viewHolder)) {
			tempArray.add(viewHolder);
			imageViewsToUsers.put(userID, tempArray);
		}
		if (!alreadyDownloading) {
			// Start download
			(new AsyncUserPictureDownloader()).execute(imagePath, userID);	
		}
	}
	
}
