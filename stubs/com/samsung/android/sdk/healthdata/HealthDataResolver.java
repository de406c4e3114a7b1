// Stand-in for the Samsung Health data SDK (served by no registry here): reads, inserts and
// deletes records of the in-memory HealthDataStore. Each inserted record gets a datauuid.
package com.samsung.android.sdk.healthdata;

import android.os.Handler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

public class HealthDataResolver {
    private final HealthDataStore store;

    /**
     * The Handler is ignored here; the SDK uses it to deliver asynchronous results.
     */
    public HealthDataResolver(HealthDataStore store, Handler handler) {
        this.store = store;
    }

    /**
     * Reads, inserts and deletes here never check the store's permissions, whereas the Samsung
     * Health SDK refuses them for data types the user has not allowed.
     */
    public HealthResultHolder<ReadResult> read(ReadRequest request) {
        List<HealthData> found = new ArrayList<>();
        for (HealthData data : store.of(request.dataType)) {
            long local = data.getLong(request.startProperty) + data.getLong(request.offsetProperty);
            if (request.startProperty == null || local >= request.start && local < request.end)
                found.add(data);
        }
        return new HealthResultHolder<>(new ReadResult(found));
    }

    public HealthResultHolder<HealthResultHolder.BaseResult> insert(InsertRequest request) {
        for (HealthData data : request.data) {
            data.putString("datauuid", UUID.randomUUID().toString());
            store.of(request.dataType).add(data);
        }
        return new HealthResultHolder<>(new HealthResultHolder.BaseResult(HealthResultHolder.BaseResult.STATUS_SUCCESSFUL));
    }

    /** Deletes the records that the filter matches; failed when it matches none. */
    public HealthResultHolder<HealthResultHolder.BaseResult> delete(DeleteRequest request) {
        boolean deleted = false;
        for (Iterator<HealthData> it = store.of(request.dataType).iterator(); it.hasNext(); ) {
            if (request.filter.matches(it.next())) {
                it.remove();
                deleted = true;
            }
        }
        return new HealthResultHolder<>(new HealthResultHolder.BaseResult(deleted
                ? HealthResultHolder.BaseResult.STATUS_SUCCESSFUL : HealthResultHolder.BaseResult.STATUS_FAILED));
    }

    public static class Filter {
        private final String property;
        private final Object value;

        private Filter(String property, Object value) {
            this.property = property;
            this.value = value;
        }

        public static Filter eq(String property, Object value) {
            return new Filter(property, value);
        }

        boolean matches(HealthData data) {
            Object actual = data.values.get(property);
            if (actual instanceof Number && value instanceof Number)
                return ((Number) actual).doubleValue() == ((Number) value).doubleValue();
            return Objects.equals(actual, value);
        }
    }

    public static class ReadRequest {
        String dataType;
        String startProperty, offsetProperty;
        long start, end;

        public static class Builder {
            private final ReadRequest request = new ReadRequest();

            public Builder setDataType(String dataType) {
                request.dataType = dataType;
                return this;
            }

            /** The properties to read; this store always hands back whole records. */
            public Builder setProperties(String[] properties) {
                return this;
            }

            /** Records whose start time plus time offset (their local time) is in [start, end). */
            public Builder setLocalTimeRange(String startProperty, String offsetProperty, long start, long end) {
                request.startProperty = startProperty;
                request.offsetProperty = offsetProperty;
                request.start = start;
                request.end = end;
                return this;
            }

            public ReadRequest build() {
                return request;
            }
        }
    }

    public static class ReadResult extends HealthResultHolder.BaseResult implements Iterable<HealthData> {
        private final List<HealthData> data;

        ReadResult(List<HealthData> data) {
            super(STATUS_SUCCESSFUL);
            this.data = data;
        }

        @Override
        public Iterator<HealthData> iterator() {
            return data.iterator();
        }

        /** The records are held in memory, so there is no cursor to release. */
        public void close() {
        }
    }

    public static class InsertRequest {
        String dataType;
        final List<HealthData> data = new ArrayList<>();

        public void addHealthData(HealthData healthData) {
            data.add(healthData);
        }

        public static class Builder {
            private final InsertRequest request = new InsertRequest();

            public Builder setDataType(String dataType) {
                request.dataType = dataType;
                return this;
            }

            public InsertRequest build() {
                return request;
            }
        }
    }

    public static class DeleteRequest {
        String dataType;
        Filter filter;

        public static class Builder {
            private final DeleteRequest request = new DeleteRequest();

            public Builder setDataType(String dataType) {
                request.dataType = dataType;
                return this;
            }

            public Builder setFilter(Filter filter) {
                request.filter = filter;
                return this;
            }

            public DeleteRequest build() {
                return request;
            }
        }
    }
}
