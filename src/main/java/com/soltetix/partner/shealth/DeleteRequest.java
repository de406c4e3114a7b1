/*
 * Groups the ids by data type so each list can be deleted and reported on its own. The lists are
 * kept as passed in.
 */
package com.soltetix.partner.shealth;

import java.util.List;

/** The metadata ids of the records to delete from Samsung Health, per data type. */
public class DeleteRequest {
    private final List<String> glucose;
    private final List<String> carbohydrates;

    public DeleteRequest(List<String> glucose, List<String> carbohydrates) {
        this.glucose = glucose;
        this.carbohydrates = carbohydrates;
    }

    public List<String> getGlucose() {
        return glucose;
    }

    public List<String> getCarbohydrates() {
        return carbohydrates;
    }
}
