/*
 * Carries one value and its naming metadata to SHealthDataType.insertHealthData, which reads both.
 * The object and its Metadata cannot change once built.
 */
package com.soltetix.partner.shealth;

/**
 * One value to write to Samsung Health, in its data type's unit (glucose in mmol/L, carbohydrates
 * in grams), with the metadata id that names it in the app: "&lt;id&gt;_yyyy-MM-dd HH:mm:ss".
 */
public class ADCHealthData {
    private final double value;
    /**
     * The id is parsed by insertHealthData for the record's start time. It is also stored whole in
     * the custom blob through CustomData.
     */
    private final Metadata metadata;

    public ADCHealthData(double value, Metadata metadata) {
        this.value = value;
        this.metadata = metadata;
    }

    public double getValue() {
        return value;
    }

    public Metadata getMetadata() {
        return metadata;
    }

    public static class Metadata {
        private final String id;

        public Metadata(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
