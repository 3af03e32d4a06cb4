/*
 * Stand-in for the analytics library's TrackedOrmLiteListActivity (not served by any registry): an OrmLite
 * OrmLiteBaseListActivity whose getHelper() gives the app's DatabaseHelper. Tracking does nothing here.
 */
package com.google.android.apps.analytics.easytracking;

import com.j256.ormlite.android.apptools.OrmLiteBaseListActivity;
import com.calberia.walletini.logic.DatabaseHelper;

public class TrackedOrmLiteListActivity extends OrmLiteBaseListActivity<DatabaseHelper> {
}
