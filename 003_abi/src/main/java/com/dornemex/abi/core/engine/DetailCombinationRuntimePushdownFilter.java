/*
 * Holds a combination filter over several fields, keeping only the parent-child dimension fields,
 * each replaced by its id field. Every item is trimmed to the positions of those fields so that it
 * lines up with the kept fields. DataSourceTraversal turns it into a DetailCombinationFilter.
 */
package com.dornemex.abi.core.engine;

import com.dornemex.abi.core.model.analysis.common.AnalyticalField;
import com.dornemex.abi.core.model.meta.MetaField;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class DetailCombinationRuntimePushdownFilter implements AbstractRuntimeFilter.IRuntimePushdownFilter {

    private List<MetaField> _fields;
    private Set<List<String>> _items;

    public DetailCombinationRuntimePushdownFilter(List<AnalyticalField> fields, Set<List<String>> items) {
        // Example: fields [A pcd, B plain, C pcd] keep [idA, idC], and item [a, b, c] becomes [a,
        // c]; trimmed items that turn out equal collapse into one set entry.
        boolean isAllPcd = true;
        List<Boolean> pcdMark = new ArrayList<>();
        _fields = new ArrayList<>();
        for (int i = 0; i < fields.size(); i++) {
            AnalyticalField field = fields.get(i);
            if (field.isParentChildDimension()) {
                _fields.add(field.getParentChildDimensionIdField());
                pcdMark.add(true);
            } else {
                pcdMark.add(false);
                isAllPcd = false;
            }
        }
        if (isAllPcd) {
            // When every field is parent-child, the caller's set is kept as the same object rather
            // than copied.
            _items = items;
        } else {
            _items = new HashSet<>();
            for (List<String> item : items) {
                List<String> cutItem = new ArrayList<>();
                for (int i = 0; i < item.size(); i++) {
                    // Items are read position by position against pcdMark, so no item may be
                    // longer than the field list.
                    if (pcdMark.get(i)) {
                        cutItem.add(item.get(i));
                    }
                }
                _items.add(cutItem);
            }
        }
    }

    public List<MetaField> getFields() {
        return _fields;
    }

    public Set<List<String>> getItems() {
        return _items;
    }

}
