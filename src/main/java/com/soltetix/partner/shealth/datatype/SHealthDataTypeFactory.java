/*
 * Maps the partner data type names to a SHealthDataType bound to one HealthDataStore. The
 * Companion's getInstance builds a new factory on every call and keeps only the store, not the
 * Context, so factories hold no other state.
 */
package com.soltetix.partner.shealth.datatype;

import android.content.Context;

import com.samsung.android.sdk.healthdata.HealthDataStore;

/** Makes the Samsung Health data types that the app writes: "Glucose" and "Carbohydrates". */
public class SHealthDataTypeFactory {
    public static final Companion Companion = new Companion();
    private final HealthDataStore store;

    private SHealthDataTypeFactory(HealthDataStore store) {
        this.store = store;
    }

    /** The type for that name, or null for a type the app does not write. */
    public SHealthDataType createSHealthDataType(String dataType) {
        // A switch on a null String throws a NullPointerException, while an unknown name returns
        // null.
        switch (dataType) {
            case "Glucose":
                // The second argument is the property that insertHealthData fills with the value.
                return new SHealthDataType(store, "com.samsung.health.blood_glucose", "glucose");
            case "Carbohydrates":
                return new SHealthDataType(store, "com.samsung.health.nutrition", "carbohydrate");
            default:
                return null;
        }
    }

    public static final class Companion {
        public SHealthDataTypeFactory getInstance(Context context, HealthDataStore store) {
            return new SHealthDataTypeFactory(store);
        }
    }
}
