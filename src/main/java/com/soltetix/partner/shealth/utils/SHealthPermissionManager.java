/*
 * Asks the given HealthDataStore whether the data type's permission is granted; the boolean
 * argument selects write (true) or read (false). The constructor keeps nothing, so the store must
 * be passed with every check.
 */
package com.soltetix.partner.shealth.utils;

import android.content.Context;

import com.samsung.android.sdk.healthdata.HealthDataStore;

/** Whether the user let the app read or write a data type in Samsung Health. */
public class SHealthPermissionManager {

    public SHealthPermissionManager(Context context, HealthDataStore store) {
    }

    public boolean isWritePermissionAcquired(HealthDataStore store, String dataType) {
        return store.isPermissionGranted(dataType, true);
    }

    public boolean isReadPermissionAcquired(HealthDataStore store, String dataType) {
        return store.isPermissionGranted(dataType, false);
    }
}
