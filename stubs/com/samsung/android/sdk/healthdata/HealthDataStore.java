// Stand-in for the Samsung Health data SDK (served by no registry here): the connection to Samsung
// Health, here an in-memory store of records per data type and of the permissions the user gave.
package com.samsung.android.sdk.healthdata;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HealthDataStore {
    final Map<String, List<HealthData>> records = new HashMap<>();
    private final Set<String> granted = new HashSet<>();

    /**
     * Takes no ConnectionListener and needs no connectService(); the SDK's store must connect to
     * Samsung Health before use.
     */
    public HealthDataStore(Context context) {
    }

    /** What the user allows on Samsung Health's permission screen: reading or writing a type. */
    public void grantPermission(String dataType, boolean write) {
        granted.add(dataType + (write ? ":write" : ":read"));
    }

    public boolean isPermissionGranted(String dataType, boolean write) {
        return granted.contains(dataType + (write ? ":write" : ":read"));
    }

    List<HealthData> of(String dataType) {
        List<HealthData> list = records.get(dataType);
        if (list == null)
            records.put(dataType, list = new ArrayList<>());
        return list;
    }
}
