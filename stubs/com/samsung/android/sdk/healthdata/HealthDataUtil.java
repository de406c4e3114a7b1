// Stand-in for the Samsung Health data SDK (served by no registry here): structured blobs as JSON.
package com.samsung.android.sdk.healthdata;

import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;

public class HealthDataUtil {
    private static final Gson gson = new Gson();

    public static byte[] getJsonBlob(Object object) {
        return gson.toJson(object).getBytes(StandardCharsets.UTF_8);
    }

    public static <T> T getStructuredData(byte[] blob, Class<T> type) {
        return gson.fromJson(new String(blob, StandardCharsets.UTF_8), type);
    }
}
