/*
 * Wraps the metadata so that HealthDataUtil.getJsonBlob in SHealthDataType can serialize it into
 * the record's custom property.
 */
package com.soltetix.partner.shealth;

/** The app's own blob ("custom") on a Samsung Health record: the metadata that names it. */
public class CustomData {
    private final ADCHealthData.Metadata metadata;

    public CustomData(ADCHealthData.Metadata metadata) {
        this.metadata = metadata;
    }

    public ADCHealthData.Metadata getMetadata() {
        return metadata;
    }
}
