/*
 * Binds a Samsung Health data type name and its value property to a HealthDataStore, so one class
 * serves both glucose and nutrition records as built by SHealthDataTypeFactory. insertHealthData
 * turns an ADCHealthData into one HealthData record with start time, time offset, value and custom
 * blob. It inserts the record and blocks the calling thread in await until the SDK answers, then
 * calls completion on that same thread.
 */
package com.soltetix.partner.shealth.datatype;

import com.samsung.android.sdk.healthdata.HealthData;
import com.samsung.android.sdk.healthdata.HealthDataResolver;
import com.samsung.android.sdk.healthdata.HealthDataStore;
import com.samsung.android.sdk.healthdata.HealthDataUtil;
import com.samsung.android.sdk.healthdata.HealthResultHolder;
import com.soltetix.partner.shealth.ADCHealthData;
import com.soltetix.partner.shealth.CustomData;

import java.util.Date;

import common.DateUtils;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.text.MatchResult;
import kotlin.text.Regex;

/** One Samsung Health data type: its name, the properties the app reads, and how a value is stored. */
public class SHealthDataType {
    private final HealthDataStore store;
    private final String type;
    private final String valueProperty;

    SHealthDataType(HealthDataStore store, String type, String valueProperty) {
        this.store = store;
        this.type = type;
        this.valueProperty = valueProperty;
    }

    public String getType() {
        return type;
    }

    public String[] getProperties() {
        // Only the value column differs per type; the other four are shared by both types written.
        return new String[]{"datauuid", "start_time", "time_offset", valueProperty, "custom"};
    }

    /**
     * Stores the request's value at the start time that its metadata id carries ("..._yyyy-MM-dd
     * HH:mm:ss", local time), with the id in the custom blob; an id without such a time gets null.
     */
    public void insertHealthData(ADCHealthData request, Function1<? super HealthResultHolder.BaseResult, Unit> completion) {
        // The lazy prefix stops at the first underscore that a full timestamp follows, and group 1
        // is that timestamp. An id with no such part gives a null match.
        MatchResult time = new Regex(".*?_(\\d{4}-\\d{2}-\\d{2}\\s\\d{2}:\\d{2}:\\d{2}).*").find(request.getMetadata().getId(), 0);
        Date local = time == null ? null : DateUtils.parse(time.getGroupValues().get(1));
        if (local == null) {
            completion.invoke(null);
            return;
        }
        // The zone's offset at the reading's instant, which is the wall-clock time less the offset near it.
        java.util.TimeZone zone = java.util.TimeZone.getDefault();
        // Example: in a zone at +3600000 ms, the inner lookup at the wall-clock value gives
        // 3600000. The outer lookup at that value less 3600000 gives the same, so start_time is
        // the wall-clock value less one hour. Close to a daylight-saving change, the outer lookup
        // at the corrected instant picks the offset that applies there.
        long offset = zone.getOffset(local.getTime() - zone.getOffset(local.getTime()));
        HealthData data = new HealthData();
        // start_time plus time_offset gives back the wall-clock milliseconds that DateUtils
        // produced.
        data.putLong("start_time", local.getTime() - offset);
        data.putLong("time_offset", offset);
        data.putDouble(valueProperty, request.getValue());
        data.putBlob("custom", HealthDataUtil.getJsonBlob(new CustomData(request.getMetadata())));
        HealthDataResolver.InsertRequest insert = new HealthDataResolver.InsertRequest.Builder().setDataType(type).build();
        insert.addHealthData(data);
        // Only one record is added per request, so the result's status describes this value alone.
        completion.invoke(new HealthDataResolver(store, null).insert(insert).await());
    }
}
