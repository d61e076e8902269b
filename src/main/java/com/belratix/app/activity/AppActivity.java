package com.belratix.app.activity;

import android.app.Activity;

/**
 * The game's base activity, under S8Activity.
 */
public class AppActivity extends Activity {
}
