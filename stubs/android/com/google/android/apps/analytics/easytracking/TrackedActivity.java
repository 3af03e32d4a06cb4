/*
 * Stand-in for the analytics library's TrackedActivity (not served by any registry): a plain Activity.
 * Analytics is an outside service; tracking does nothing here.
 */
package com.google.android.apps.analytics.easytracking;

import android.app.Activity;

public class TrackedActivity extends Activity {
}
