/*
 * Replaces records of a given data type and deletes glucose and carbohydrate records in the
 * Samsung Health store. Each record is matched to a partner id stored in the metadata of its
 * custom blob. A write first looks up any stored record with the same id, deletes it, then passes
 * the delete result to an insert callback. A delete list runs the same lookup and delete for each
 * id. Lookups parse a start time out of the id and read a 24-hour window from it. Public entry
 * points report through a string completion: a failed precondition passes a JSON status at once,
 * otherwise an accumulator fed by per-record callbacks is used.
 */
package com.soltetix.partner.shealth;

import android.content.Context;

import com.soltetix.partner.shealth.datatype.SHealthDataType;
import com.soltetix.partner.shealth.datatype.SHealthDataTypeFactory;
import com.soltetix.partner.shealth.utils.SHealthPermissionManager;
import com.samsung.android.sdk.healthdata.HealthData;
import com.samsung.android.sdk.healthdata.HealthDataResolver;
import com.samsung.android.sdk.healthdata.HealthDataStore;
import com.samsung.android.sdk.healthdata.HealthDataUtil;
import com.samsung.android.sdk.healthdata.HealthResultHolder;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

import common.DateUtils;
import common.LogRegistry;
import common.Logger;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref.BooleanRef;
import kotlin.jvm.internal.Ref.IntRef;
import kotlin.text.MatchResult;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

/**
 * Methods here chain through callback objects instead of returning values, and each lookup and
 * delete path ends by invoking its completion, with null on failure, so a failed record still
 * produces a callback.
 */
public final class SHealthDataWriter {
    private final Context mContext;
    private final HealthDataStore mStore;
    public SHealthDataWriter(Context mContext, HealthDataStore mStore) {
        this.mContext = mContext;
        this.mStore = mStore;
    }

    public final Context getMContext() { return mContext; }
    public final HealthDataStore getMStore() {   return mStore; }
    /**
     * Resolves the type, checks write permission and starts one lookup-and-delete per id. Results
     * flow through DeleteFoundRecordCallback and DeleteResultCallback into a DeleteListAccumulator
     * sized to the list, which holds this method's completion.
     */
    private void deleteDataListByOnyxId(String dataType, List<String> deleteIds, Function1<? super Integer, Unit> completion) {
        SHealthDataTypeFactory factory = SHealthDataTypeFactory.Companion.getInstance(mContext, mStore);
        // A null factory or an unsupported type name leaves shealthType null, which falls through
        // to the failed completion at the end.
        SHealthDataType shealthType = factory != null ? factory.createSHealthDataType(dataType) : null;
        if (shealthType != null) {
            // A null or empty list is reported as STATUS_FAILED, not as an empty success, so in
            // deleteDataListWithPartner an empty glucose list still yields one of its two results.
            if (deleteIds != null && !deleteIds.isEmpty()) {
                SHealthPermissionManager permissionManager = new SHealthPermissionManager(mContext, mStore);
                if (permissionManager.isWritePermissionAcquired(mStore, shealthType.getType())) {

                    // Mutable holders handed to the accumulator; the completed index starts at 0
                    // and the overall status at true.
                    IntRef currentCompletedIndex = new IntRef();
                    BooleanRef overallStatus = new BooleanRef();
                    overallStatus.element = true;
                    // Duplicate ids are counted separately, since each entry starts its own lookup
                    // below.
                    final int totalRequestCount = deleteIds.size();
                    DeleteListAccumulator resultAccumulator =
                            new DeleteListAccumulator(overallStatus,
                                    currentCompletedIndex, totalRequestCount, completion);

                    Iterator<String> iterator = deleteIds.iterator();
                    while(iterator.hasNext()) {
                        String id = iterator.next();
                        // Because the read and the delete both call await(), each id's lookup and
                        // delete finish on the calling thread before the loop moves to the next
                        // id.
                        this.queryHealthDataByOnyxId(shealthType, id, new DeleteFoundRecordCallback(shealthType, resultAccumulator));
                    }
                    // Returning here skips the STATUS_FAILED call below; from this point
                    // completion is reached only through the accumulator.
                    return;

                } else {
                    Logger consoleLogger = LogRegistry.loggers.getConsoleLogger();
                    if (consoleLogger != null) {
                        consoleLogger.warn("SamsungHealthProvider", "Write Permission is not provided for " + dataType);
                    }

                }
            } else {
                Logger consoleLogger = LogRegistry.loggers.getConsoleLogger();
                if (consoleLogger != null) {
                    consoleLogger.debug("SamsungHealthProvider", "Delete list is empty for the datatype: " + dataType);
                }

            }
        }

        // Reached on an unknown type, a null or empty list, or missing write permission.
        completion.invoke(HealthResultHolder.BaseResult.STATUS_FAILED);
    }

    /**
     * Receives the lookup result, which is null when no record matched or the lookup failed, and
     * deletes it; deleteHealthData turns a null record into a null result without touching the
     * store.
     */
    final class DeleteFoundRecordCallback extends Lambda implements Function1 {
        final SHealthDataType shealthType;
        final Function1<? super Integer, Unit> completion;

        DeleteFoundRecordCallback(SHealthDataType shealthType, Function1<? super Integer, Unit> completion) {
            super(1);
            this.shealthType = shealthType;
            this.completion = completion;
        }

        /**
         * Bridge for the raw Function1 interface: casts the argument, forwards to the typed
         * overload and returns Unit.
         */
        public Object invoke(Object p1) {
            this.invoke((HealthData)p1);
            return Unit.INSTANCE;
        }

        public final void invoke(HealthData record) {
            deleteHealthData(this.shealthType, record, new DeleteResultCallback(this.completion));
        }
    }
    /**
     * Deletes the single record whose datauuid equals that of data; completion gets the store's
     * result, or null when data is null or the delete throws.
     */
    private void deleteHealthData(SHealthDataType shealthType, HealthData data, Function1<? super HealthResultHolder.BaseResult, Unit> completion) {
        if (data == null) {
            completion.invoke(null);
        } else {
            try {

                // Filtering on datauuid alone limits the delete to this one record rather than
                // every record of the type.
                HealthDataResolver.Filter filter = HealthDataResolver.Filter.eq("datauuid", data.getString("datauuid"));
                HealthDataResolver.DeleteRequest deleteRequest = (new HealthDataResolver.DeleteRequest.Builder()).setDataType(shealthType.getType()).setFilter(filter).build();
                HealthDataResolver resolver = new HealthDataResolver(mStore, null);

                // await() blocks the calling thread until the store finishes the delete.
                HealthResultHolder.BaseResult deleteResult = resolver.delete(deleteRequest).await();
                completion.invoke(deleteResult);
                } catch (Exception e) {
                Logger consoleLogger = LogRegistry.loggers.getConsoleLogger();
                if (consoleLogger != null) {
                    consoleLogger.warn("SamsungHealthProvider", "Deleting record failed: " + e.getMessage());
                }

                Logger fileLogger = LogRegistry.loggers.getFileLogger();
                if (fileLogger != null) {
                    fileLogger.warn("SamsungHealthProvider", "Deleting record failed: " + e.getMessage());
                }

                // Null signals failure to the callback, the same value it gets for a missing
                // record.
                completion.invoke(null);
            }

        }
    }

    /**
     * Finds the stored record whose custom metadata id equals onyxId, or passes null to
     * completion.
     */
    private void queryHealthDataByOnyxId(SHealthDataType shealthType, String onyxId, Function1<? super HealthData, Unit> completion) {
        // The record's start time is embedded in the id after an underscore
        MatchResult timeMatch = (new Regex(".*?_(\\d{4}-\\d{2}-\\d{2}\\s\\d{2}:\\d{2}:\\d{2}).*")).find(onyxId, 0);
        // Stays empty when the pattern does not match, which the blank check below turns into a
        // null result.
        String startTime = "";

        if (timeMatch != null) {
            MatchResult.Destructured collection = timeMatch.getDestructured();
            if (collection != null) {
                // Group 1 is the timestamp; for an id like xyz_YYYY-MM-DD HH:MM:SS_more it is
                // "YYYY-MM-DD HH:MM:SS", and the lazy prefix makes the first underscore followed
                // by a timestamp win.
                startTime = collection.getMatch().getGroupValues().get(1);
            }
        }


        if (StringsKt.isBlank(startTime)) {
            completion.invoke(null);
        } else {

            // A null from DateUtils.parse, for a string it cannot read, ends the lookup with null.
            Date startDate = DateUtils.parse(startTime);
            if (startDate == null) {
                completion.invoke(null);
            } else {
                long startTimeMS = startDate.getTime();
                try {
                    // Reads records whose local start time lies within 86,400,000 ms (24 hours)
                    // after the parsed time, using start_time with time_offset. The matching and
                    // delete steps read custom and datauuid from the returned records, so those
                    // need to be among these properties.
                    HealthDataResolver.ReadRequest request = (new HealthDataResolver.ReadRequest.Builder()).setDataType(shealthType.getType()).setProperties(shealthType.getProperties()).setLocalTimeRange("start_time", "time_offset", startTimeMS, startTimeMS + 86400000L).build();

                    HealthDataResolver resolver = new HealthDataResolver(mStore, null);
                    HealthDataResolver.ReadResult data = resolver.read(request).await();
                    HealthData matchRecord;
                    try {
                        // Only the first matching record in the window is returned.
                        matchRecord = this.findMatchingHealthData(data, onyxId);
                    } finally {
                        // The result holds the store's cursor until it is closed.
                        data.close();
                    }
                    // Invoked after close, so the callback runs with the cursor already released.
                    completion.invoke(matchRecord);

                } catch (Exception ex) {
                    Logger consoleLogger = LogRegistry.loggers.getConsoleLogger();
                    if (consoleLogger != null) {
                        consoleLogger.warn("SamsungHealthProvider", "Getting BG data fails: " + ex.getMessage());
                    }

                    Logger fileLogger = LogRegistry.loggers.getFileLogger();
                    if (fileLogger != null) {
                        fileLogger.warn("SamsungHealthProvider", "Getting BG data fails: " + ex.getMessage());
                    }

                    completion.invoke(null);

                }


            }
        }
    }

    /**
     * Walks the read result in order and returns the first record whose custom blob decodes to
     * metadata with an id equal to onyxId; returns null when none does.
     */
    private HealthData findMatchingHealthData(HealthDataResolver.ReadResult result, String onyxId) {
        Iterator<HealthData> iterator = result.iterator();


        do {
            HealthData record;
            if (!iterator.hasNext()) {
                return null;
            }

            record = iterator.next();
            byte[] blobData = record.getBlob("custom");
            // Records without a custom blob carry no id and are skipped.
            if (blobData == null) {
                continue;
            }

            // getStructuredData decodes the blob into CustomData; a record whose metadata is null
            // is also passed over.
            CustomData customdata = HealthDataUtil.getStructuredData(blobData, CustomData.class);
            // areEqual compares with equals and tolerates a null id on the stored side.
            if (customdata.getMetadata() != null && Intrinsics.areEqual(customdata.getMetadata().getId(), onyxId)) {
                return record;
            }
        } while(true);
    }


    /**
     * Replaces a record: looks up any stored record with the request's metadata id, and
     * ReplaceFoundRecordCallback deletes it before handing the delete result to the insert
     * callback. A request without metadata has no id to look up and fails at once with
     * STATUS_FAILED.
     */
    private void writeDataWithPartner(SHealthDataType shealthType, ADCHealthData writeRequest, final Function1<? super Integer, Unit> completion) {
        if (writeRequest.getMetadata() == null) {
            completion.invoke(HealthResultHolder.BaseResult.STATUS_FAILED);
        } else {
            String onyxId = writeRequest.getMetadata().getId();
            this.queryHealthDataByOnyxId(shealthType, onyxId, new ReplaceFoundRecordCallback (shealthType, writeRequest, completion));
        }

    }

    /**
     * When no earlier record exists, record is null and deleteHealthData passes null straight to
     * InsertAfterDeleteCallback, so a first-time write reaches that callback with a null delete
     * result.
     */
    final class ReplaceFoundRecordCallback extends Lambda implements Function1 {
        final SHealthDataType shealthType;
        final ADCHealthData writeRequest;
        final Function1<? super Integer, Unit> completion;

        ReplaceFoundRecordCallback(SHealthDataType shealthType, ADCHealthData writeRequest, Function1<? super Integer, Unit> completion) {
            super(1);
            this.shealthType = shealthType;
            this.writeRequest = writeRequest;
            this.completion = completion;
        }

        public Object invoke(Object p1) {
            this.invoke((HealthData)p1);
            return Unit.INSTANCE;
        }

        public final void invoke(HealthData record) {
            deleteHealthData(this.shealthType, record, new InsertAfterDeleteCallback(this.shealthType, this.writeRequest, this.completion));
        }
    }
    /**
     * Runs the glucose list, then the carbohydrate list, and funnels each list's completion into
     * one DeleteSummaryAccumulator sized for two results.
     */
    public final void deleteDataListWithPartner(DeleteRequest deleteRequests, Function1<? super String, Unit> completion) {
        Intrinsics.checkNotNullParameter(completion, "completion");
        if (deleteRequests == null) {
            // Only a null request gets this immediate JSON; a null list inside a request is
            // reported per type as STATUS_FAILED.
            completion.invoke("{\n    \"status\": false,\n    \"errorcode\": 0,\n    \"statuscode\": 0,\n    \"errormessage\": \"Delete Request list is empty\"\n}");
        } else {
            List<String> carbDeleteIds = deleteRequests.getCarbohydrates();
            List<String> glucoseDeleteIds = deleteRequests.getGlucose();
            IntRef currentCompletedIndex = new IntRef();
            BooleanRef overallStatus = new BooleanRef();
            overallStatus.element = true;
            // Fixed at 2 because exactly two deleteDataListByOnyxId calls below report into the
            // accumulator.
            int totalRequestCount = 2;
            DeleteSummaryAccumulator resultAccumulator = new DeleteSummaryAccumulator(overallStatus, currentCompletedIndex, totalRequestCount, completion);
            // Glucose goes first, and since the store calls block, its deletes finish before the
            // carbohydrate list starts.
            deleteDataListByOnyxId("Glucose", glucoseDeleteIds, new GlucoseListCallback(resultAccumulator));
            deleteDataListByOnyxId("Carbohydrates", carbDeleteIds, new CarbListCallback(resultAccumulator));
        }

    }

    /**
     * Validates the list, type and permissions, then replaces each record through
     * writeDataWithPartner, with all results collected by a WriteSummaryAccumulator sized to the
     * list. Each failed precondition sets statusJson and falls through to the single completion
     * call at the end.
     */
    public final void writeDataListWithPartner(String dataType, List<ADCHealthData> writeRequests, Function1<? super String, Unit> completion) {
        Intrinsics.checkNotNullParameter(dataType, "dataType");
        Intrinsics.checkNotNullParameter(completion, "completion");
        String statusJson;
        if (writeRequests != null && !writeRequests.isEmpty())  {
            SHealthDataTypeFactory factory = SHealthDataTypeFactory.Companion.getInstance(mContext, mStore);
            SHealthDataType shealthType = factory != null ? factory.createSHealthDataType(dataType) : null;
            if (shealthType == null) {
                // errorcode -1 marks an unsupported type, while the other failures use 0;
                // trimIndent strips the shared leading whitespace from the JSON.
                statusJson = StringsKt.trimIndent("\n                {\n                    \"status\": false,\n                    \"errorcode\": -1,\n                    \"statuscode\": 0,\n                    \"errormessage\": \"Write Request for datatype " + dataType + " is not supported\"\n                }\n            ");
            } else {
                SHealthPermissionManager permissionManager = new SHealthPermissionManager(mContext, mStore);
                // Read permission is required too, because each write first reads the store to
                // find the record it replaces.
                if (permissionManager.isWritePermissionAcquired(mStore, shealthType.getType()) && permissionManager.isReadPermissionAcquired(mStore, shealthType.getType())) {
                    IntRef currentCompletedIndex = new IntRef();
                    BooleanRef overallStatus = new BooleanRef();
                    overallStatus.element = true;
                    int totalRequestCount = writeRequests.size();
                    WriteSummaryAccumulator resultAccumulator = new WriteSummaryAccumulator(overallStatus, dataType, currentCompletedIndex, totalRequestCount, completion);
                    Logger consoleLogger = LogRegistry.loggers.getConsoleLogger();
                    if (consoleLogger != null) {
                        consoleLogger.warn("SamsungHealthProvider", "dataType=" + dataType + "; Number of records: " + totalRequestCount);
                    }

                    Iterator<ADCHealthData> iterator = writeRequests.iterator();
                    while(iterator.hasNext()) {
                        ADCHealthData request = iterator.next();
                        this.writeDataWithPartner(shealthType, request, new WriteStatusCallback(resultAccumulator));
                    }
                    // Returning skips the completion call below, so results come only through the
                    // accumulator.
                    return;
                } else {
                    Logger consoleLogger = LogRegistry.loggers.getConsoleLogger();
                    if (consoleLogger != null) {
                        consoleLogger.warn("SamsungHealthProvider", "Write Permission is not provided for " + dataType);
                    }
                    statusJson = StringsKt.trimIndent("\n            {\n                \"status\": false,\n                \"errorcode\": 0,\n                \"statuscode\": 0,\n                \"errormessage\": \"Write Permission is not acquired for datatype: " + dataType + "\"\n            }\n            ");
                }
            }
        } else {
            statusJson = "{\n    \"status\": false,\n    \"errorcode\": 0,\n    \"statuscode\": 0,\n    \"errormessage\": \"Write Request list is empty\"\n}";
        }

        // Reached only on a failed precondition, with the JSON chosen above.
        completion.invoke(statusJson);
    }
}
