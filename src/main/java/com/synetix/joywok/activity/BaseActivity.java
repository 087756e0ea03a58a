package com.synetix.joywok.activity;

import android.support.v4.app.FragmentActivity;

/**
 * The base of the app's screens without an action bar.
 */
public class BaseActivity extends FragmentActivity {
}
