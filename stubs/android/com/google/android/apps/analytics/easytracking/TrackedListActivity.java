/*
 * Stand-in for the analytics library's TrackedListActivity (not served by any registry): a plain ListActivity.
 * Analytics is an outside service; tracking does nothing here.
 */
package com.google.android.apps.analytics.easytracking;

import android.app.ListActivity;

public class TrackedListActivity extends ListActivity {
}
