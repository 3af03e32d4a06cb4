/*
 * Shows one friend's profile and their orders as a list grouped under date headings, refreshing
 * the orders from the server on open and on pull. onCreate looks the user up by the "UserID"
 * intent extra, builds the header and list in setupView, then starts a request whose status comes
 * back through WalletiniResultReceiver into handleResult. handleResult re-reads the friend's
 * orders from the local helper into the adapter and ends the refresh spinner. A result held as
 * pending by the receiver is replayed in onResume. Tapping a row opens PerformanceDetail for that
 * order's performance.
 */
package com.calberia.walletini.views;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.apps.analytics.easytracking.TrackedOrmLiteListActivity;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.calberia.walletini.R;
import com.calberia.walletini.WalletiniHelpers;
import com.calberia.walletini.logic.HTTPRequestsManager;
import com.calberia.walletini.logic.WalletiniEntityAdapter;
import com.calberia.walletini.logic.WalletiniImageDownloader;
import com.calberia.walletini.logic.WalletiniResultReceiver;
import com.calberia.walletini.logic.WalletiniViewHolder;
import com.calberia.walletini.model.Event;
import com.calberia.walletini.model.Order;
import com.calberia.walletini.model.Performance;
import com.calberia.walletini.model.User;
import com.calberia.walletini.model.Venue;
import com.calberia.walletini.widget.WalletiniImageView;
import com.calberia.walletini.widget.WalletiniTextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.TimeZone;

public class FriendDetail extends TrackedOrmLiteListActivity implements WalletiniResultReceiver.Receiver {

    /**
     * Attached to this activity between onResume and onPause, detached in onPause and cleared in
     * onDestroy, so callbacks only reach a visible activity.
     */
    private WalletiniResultReceiver resultReceiver;
    private PullToRefreshListView listView;
    /**
     * Read by setupView, handleResult and the refresh listener, so it must be set before setupView
     * runs.
     */
    private User user;
    /**
     * Created in setupView and used as the list's empty view; hidden whenever a refresh starts so
     * it does not flash while data loads.
     */
    private View noResultsView;

    /**
     * Its data source is replaced on every successful result rather than the adapter being
     * rebuilt.
     */
    private OrderAdapter friendOrdersAdapter;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // set up the result receiver
        resultReceiver = new WalletiniResultReceiver(
            new Handler());
        resultReceiver.setReceiver(this);

        // The starting intent must carry a "UserID" string extra; getExtras() is null when the
        // intent has no extras at all.
        user = getHelper().getUserByID(getIntent().getExtras().getString("UserID"));

        setupView();
        // Must follow setupView, which is where noResultsView is created.
        noResultsView.setVisibility(View.GONE);

        // The spinner stays until handleResult calls onRefreshComplete, which happens on success
        // and on error alike.
        listView.setRefreshing(true);
        HTTPRequestsManager.getInstance().getOrdersByFriend(user.getUserID(), resultReceiver);

    }

    @Override
    public void onResume() {

        super.onResume();
        // Re-attaching first means a result arriving from now on goes straight to onReceiveResult.
        resultReceiver.setReceiver(this);

        // if we have a pending result stored, re-create and invoke callback
        if (resultReceiver.getPendingResultCode() != WalletiniResultReceiver.REQUEST_STATUS_NONE) {
            handleResult(resultReceiver.getPendingResultCode(), resultReceiver.getPendingResultData());
            // Cleared after replay so the same pending result is not handled again on the next
            // resume.
            resultReceiver.resetPendingResult();
        }
    }

    @Override
    public void onPause() {
        resultReceiver.setReceiver(null);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        resultReceiver = null;
        super.onDestroy();
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        handleResult(resultCode, resultData);
    }

    /**
     * Handle the result received from the result receiver
     * @param resultCode Result Code.
     * @param resultData Result Data.
     */
    private void handleResult(int resultCode, Bundle resultData) {

        // Only a finished status reloads data, and the orders come from the helper's local store,
        // not from resultData.
        if (resultCode == WalletiniResultReceiver.REQUEST_STATUS_FINISHED) {
            friendOrdersAdapter.setDataSource(getHelper().getOrdersForUserID(user.getUserID()));
            friendOrdersAdapter.notifyDataSetChanged();
        } else {
            // Any other status counts as an error, so resultData is expected to hold an "Error"
            // message and a "ForceLogout" flag.
            WalletiniHelpers.openDialog(getString(R.string.oops), resultData.getString("Error"), resultData.getBoolean("ForceLogout"), this, null);
        }

        listView.onRefreshComplete();
        
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        Intent performanceDetail = new Intent(this, PerformanceDetail.class);
        // List positions run one ahead of adapter indices here, so position 1 maps to the first
        // order (index 0).
        Order order = (Order) getListAdapter().getItem(position-1);
        performanceDetail.putExtra("PerformanceID", order.getPerformance().getPerformanceID());
        startActivity(performanceDetail);

    }

    private void setupView() {

        setContentView(R.layout.friend_detail);

        String firstName = user.getFirstName();
        String lastName = user.getLastName();
        String fullName;
        String navigationTitle;
        // Name fallback: first "Ana" with last "Lee" gives "Ana Lee"; first "Ana" with no last
        // name gives "Ana"; with neither, the full name reads not specified and the title shows
        // the primary email.
        if (firstName != null && lastName != null) {
            fullName = firstName + " " + lastName;
            navigationTitle = fullName;
        } else if (firstName != null) {
            fullName = firstName;
            navigationTitle = fullName;
        } else if (lastName != null) {
            fullName = lastName;
            navigationTitle = fullName;
        } else {
            fullName = getString(R.string.not_specified);
            navigationTitle = user.getPrimaryEmail();
        }

        String location = user.getLocation();
        // A null or empty location both fall back to the not specified text.
        if (location == null || location.length() <= 0) {
            location = getString(R.string.not_specified);
        }

        // get local references for reuse
        WalletiniTextView txNavigationTitle = (WalletiniTextView) findViewById(R.id.navigationTitle);
        TextView txFullName = (TextView) findViewById(R.id.fullName);
        TextView txLocation = (TextView) findViewById(R.id.location);
        TextView txPrimaryEmail = (TextView) findViewById(R.id.primaryEmail);
        TextView txPrimaryEmailDescription = (TextView) findViewById(R.id.primaryEmailDescription);

        txNavigationTitle.setText(navigationTitle);
        txFullName.setText(fullName);
        txLocation.setText(location);
        txPrimaryEmail.setText(user.getPrimaryEmail());
        txPrimaryEmailDescription.setText(R.string.email_hint);

        Bitmap picture = user.getPicture();
        // Without a picture the image view keeps whatever the layout gives it.
        if (picture != null)
            ((WalletiniImageView)findViewById(R.id.profile_picture)).setImageBitmap(picture);

        // setup listview
        friendOrdersAdapter = new OrderAdapter(this, getHelper().getOrdersForUserID(user.getUserID()));
        setListAdapter(friendOrdersAdapter);
        
        // setup the list empty view
        LayoutInflater mInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent; it is attached only as the list's empty view below.
        noResultsView = mInflater.inflate(R.layout.no_results_view, null);

        TextView noResultsTitle = ((TextView)noResultsView.findViewById(R.id.noResultsTitle));   // the header
        noResultsTitle.setVisibility(View.INVISIBLE);

        ((TextView)noResultsView.findViewById(R.id.noResultsText)).setText(R.string.no_orders_found_for_friend);
        ((LinearLayout)noResultsView.findViewById(R.id.button)).setVisibility(View.INVISIBLE);  // hide the button

        // The empty view is shown by the list whenever the adapter has no rows.
        getListView().setEmptyView(noResultsView);

        listView = (PullToRefreshListView) findViewById(R.id.pull_to_refresh_listview);
        final ListView refreshableListView = listView.getRefreshableView();

        refreshableListView.setScrollingCacheEnabled(true);
        // A pull hides the empty view and repeats the same request; the response arrives through
        // handleResult like the first one.
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
            @Override
            public void onRefresh() {

                noResultsView.setVisibility(View.GONE);
                HTTPRequestsManager.getInstance().getOrdersByFriend(user.getUserID(), resultReceiver);

            }
        });

    }
    
    /**
     * Holds the row's views; showbill and event come from WalletiniViewHolder and are filled in by
     * getView.
     */
    private static class OrderViewHolder extends WalletiniViewHolder {

        TextView sectionTitle;
        TextView title;
        TextView date;
        TextView venue;
        TextView city;
        TextView tickets;

    }

    //Adapter
    private class OrderAdapter extends WalletiniEntityAdapter<Order> {

        /**
         * Indexed by Performance.getSection(), so sections 0 to 5 map to these titles in order.
         */
        private String[] sectionTitles = { "Today", "Tomorrow", "This week", "Next week", "This month", "Next month or later..." };
        private SimpleDateFormat dateFormatter;

        public OrderAdapter(Context context, ArrayList<Order> objects) {

            super(context, objects);
            // One formatter serves every row, so its time zone is reset per row in getView before
            // each format.
            dateFormatter = new SimpleDateFormat("EEE MMM d, yyyy @ h:mma");

        }

        @Override
        public int getViewTypeCount() {
            // A single row layout is used, so recycled views always carry an OrderViewHolder tag.
            return 1;
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View view;
            OrderViewHolder viewHolder;

            // A new row is inflated only when there is no view to recycle; a recycled one reuses
            // its tagged holder.
            if (convertView == null) {

                LayoutInflater mInflater = (LayoutInflater) FriendDetail.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = mInflater.inflate(R.layout.row_order, null);

                viewHolder = new OrderViewHolder();
                viewHolder.sectionTitle = (TextView)view.findViewById(R.id.sectionTitle);
                viewHolder.title = (TextView)view.findViewById(R.id.orderTitle);
                viewHolder.date = (TextView) view.findViewById(R.id.orderLabel1);
                viewHolder.venue = (TextView) view.findViewById(R.id.orderLabel2);
                viewHolder.city = (TextView) view.findViewById(R.id.orderLabel3);
                viewHolder.tickets = (TextView) view.findViewById(R.id.orderLabel4);
                viewHolder.showbill = (WalletiniImageView) view.findViewById(R.id.picture);

                view.setTag(viewHolder);

            }
            else {

                view = convertView;
                viewHolder = (OrderViewHolder) view.getTag();
            }

            //fill view with data
            final Order entity = (Order) getItem(position);
            Performance performance = entity.getPerformance();
            Event event = performance.getEvent();
            Venue venue = event.getVenue();

            // The holder records the event it currently shows.
            viewHolder.event = event;
            
            // build the date label
            dateFormatter.setTimeZone(TimeZone.getTimeZone(event.getTimezone()));
            
            viewHolder.title.setText(event.getTitle());
            viewHolder.date.setText(dateFormatter.format(performance.getDate()));
            viewHolder.venue.setText(venue.getName());
            viewHolder.city.setText(venue.getCity() + ", " + venue.getState());

            int ticketCount = entity.getTickets().size();
            // Any count above one gets the plural label, so 2 gives "2   Tickets" while 1 and 0
            // both give the singular "Ticket" label.
            viewHolder.tickets.setText("" + ticketCount + (ticketCount > 1 ? "   Tickets" : "    Ticket"));

            Bitmap showbillBitmap = event.getShowbill();
            String showbillPath = event.getShowbillPath();

            // Showbill lookup order: no path gives the placeholder; otherwise a bitmap on the
            // event is used, then the downloader cache keyed by event ID, and only when both miss
            // is a download started.
            if (showbillPath != null) {

                if (showbillBitmap != null) {

                    viewHolder.showbill.setImageBitmap(showbillBitmap);

                } else {

                    Bitmap b = WalletiniImageDownloader.getInstance().eventShowbillsCache.get(event.getEventID());

                    if (b == null) {

                        // The placeholder is set before the download so a recycled row never keeps
                        // the previous order's image.
                        viewHolder.showbill.setImageDrawable(FriendDetail.this.getResources().getDrawable(R.drawable.no_showbill));

                        // kick off a download and pass the holder for display
                        WalletiniImageDownloader.getInstance().downloadShowbillForEvent(event.getEventID(), showbillPath, viewHolder);

                    } else {
                        viewHolder.showbill.setImageBitmap(b);
                    }

                }
            } else {

                viewHolder.showbill.setImageDrawable(FriendDetail.this.getResources().getDrawable(R.drawable.no_showbill));

            }


            // we're going to need this for the section (maybe)
            int section = performance.getSection();

            // are we in the same section as the last one?
            if (position == 0 || (section != ((Order)getItem(position-1)).getPerformance().getSection())) {
                viewHolder.sectionTitle.setVisibility(View.VISIBLE);

                // Sections 0 (today) to 5 index sectionTitles; a negative section shows Past
                // events.
                if (section >= 0)
                    viewHolder.sectionTitle.setText(sectionTitles[section]);
                else
                    viewHolder.sectionTitle.setText("Past events");
            } else {
                // Recycled rows may have had their header visible, so it is hidden explicitly
                // here.
                viewHolder.sectionTitle.setVisibility(View.GONE);
            }

            return view;

        }

    }

}
