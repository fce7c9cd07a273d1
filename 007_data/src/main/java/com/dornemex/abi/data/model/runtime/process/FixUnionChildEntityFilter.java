/*
 * Copies a union entity's filters onto one child entity. A filter whose property the child lacks,
 * or whose property is invalid for a union, gets a fixed prediction: true for NULL and the
 * negative operators, false for any other operator. All other filters are copied unchanged.
 */
package com.dornemex.abi.data.model.runtime.process;

import com.dornemex.abi.data.model.designtime.Entity;
import com.dornemex.abi.data.model.designtime.FilterItem;
import com.dornemex.abi.data.model.designtime.Property;
import com.dornemex.abi.data.model.designtime.UnionEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FixUnionChildEntityFilter {

    public FixUnionChildEntityFilter() {
    }

    public void processFilterItem(UnionEntity unionEntity, Entity unionEntityChild,
                                  Map<String, Property> unionEntityChildPropertyMap) {

        List<FilterItem> unionEntityFilterItems = unionEntity.getFilters();

        // Without union filters the child's existing filters are left as they are.
        if (unionEntityFilterItems == null || unionEntityFilterItems.isEmpty()) {
            return;
        }

        List<FilterItem> unionEntityChildFilterItems = new ArrayList<FilterItem>();

        for (FilterItem unionEntityFilterItem : unionEntityFilterItems) {

            // Works on a copy, so setting a prediction never changes the union's own filter.
            FilterItem unionEntityChildFilterItem = unionEntityFilterItem.createCopy();

            String unionEntityFilterItemPropertyName = unionEntityFilterItem.getProprety();

            Property unionEntityChileFilterItemProperty = unionEntityChildPropertyMap
                    .get(unionEntityFilterItemPropertyName);

            if (unionEntityChileFilterItemProperty == null
                    || unionEntityChileFilterItemProperty.isInvalid4Union()) {
                // Example: a NOT_IN filter on a property the child lacks gets prediction true. A
                // filter whose operator is not in the list below gets false.
                Boolean prediction = false;
                switch (unionEntityFilterItem.getCompareOp()) {
                    case NULL:
                    case NOT_EQUAL:
                    case NOT_INCLUDE:
                    case NOT_START_WITH:
                    case NOT_END_WITH:
                    case NOT_IN:
                        prediction = true;
                        break;
                    default:
                        break;
                }

                unionEntityChildFilterItem.setPrediction(prediction);

                unionEntityChildFilterItems.add(unionEntityChildFilterItem);

            } else {
                unionEntityChildFilterItems.add(unionEntityChildFilterItem);
            }

            // The same list is set on every pass, so the first pass replaces the child's previous
            // filters and the child ends up with a copy of every union filter.
            unionEntityChild.setFilters(unionEntityChildFilterItems);

        }

    }

}
