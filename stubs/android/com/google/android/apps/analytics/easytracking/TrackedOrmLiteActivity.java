/*
 * Stand-in for the analytics library's TrackedOrmLiteActivity (not served by any registry): an OrmLite
 * OrmLiteBaseActivity whose getHelper() gives the app's DatabaseHelper. Tracking does nothing here.
 */
package com.google.android.apps.analytics.easytracking;

import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;
import com.calberia.walletini.logic.DatabaseHelper;

public class TrackedOrmLiteActivity extends OrmLiteBaseActivity<DatabaseHelper> {
}
