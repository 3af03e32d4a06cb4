/*
 * Declares an empty Activity subclass with no behavior of its own.
 */
package com.calberia.walletini.views;

import android.app.Activity;

public class DummyActivity extends Activity 
{
}
