// Stand-in for the Samsung Health data SDK (served by no registry here): the answer of a request.
// The in-memory store answers at once, so await() only hands the result over.
package com.samsung.android.sdk.healthdata;

public class HealthResultHolder<T extends HealthResultHolder.BaseResult> {
    private final T result;

    HealthResultHolder(T result) {
        this.result = result;
    }

    public T await() {
        return result;
    }

    /** A request's outcome: STATUS_SUCCESSFUL (1) or STATUS_FAILED (4). */
    public static class BaseResult {
        public static final int STATUS_SUCCESSFUL = 1;
        public static final int STATUS_FAILED = 4;
        private final int status;

        BaseResult(int status) {
            this.status = status;
        }

        public int getStatus() {
            return status;
        }
    }
}
