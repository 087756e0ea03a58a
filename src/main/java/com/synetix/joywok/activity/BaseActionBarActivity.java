package com.synetix.joywok.activity;

import android.support.v7.app.AppCompatActivity;

/**
 * The base of the app's screens that have an action bar.
 */
public class BaseActionBarActivity extends AppCompatActivity {
}
