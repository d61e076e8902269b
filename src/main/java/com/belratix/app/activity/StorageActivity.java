package com.belratix.app.activity;

import com.belratix.dolphin.activity.StorageActivityBase;

/**
 * The farm's storage screen. Everything it does comes from StorageActivityBase.
 */
public class StorageActivity extends StorageActivityBase {
}
