/*
 * Builds the export's summary row: it adds the six counters of any AccessModel list into its own
 * inherited fields and renders them as strings.
 */
package com.dornemex.abi.manage.accessanalysis.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TotalRowModel extends AccessModel {

    /**
     * 添加小计
     */
    public void addTotal(List<? extends AccessModel> accessModels) {
        if (accessModels == null) {
            return;
        }

        // Adds onto the current values rather than resetting them, so calling addTotal twice with
        // the same list doubles every sum. int addition wraps past Integer.MAX_VALUE.
        for (AccessModel accessModel : accessModels) {
            setVisit(getVisit() + accessModel.getVisit());
            setExport(getExport() + accessModel.getExport());
            setPrint(getPrint() + accessModel.getPrint());
            setPublish(getPublish() + accessModel.getPublish());
            setPush(getPush() + accessModel.getPush());
            setTotal(getTotal() + accessModel.getTotal());
        }
    }

    /**
     * Every value here is a number, even in columns where DataAccessModel.objectToMap shows '-'.
     */
    public Map<String, String> objectToMap() {
        Map<String, String> objectMap = new HashMap<String, String>();
        objectMap.put("qing_visit", String.valueOf(getVisit()));
        objectMap.put("qing_export", String.valueOf(getExport()));
        objectMap.put("qing_print", String.valueOf(getPrint()));
        objectMap.put("qing_publish", String.valueOf(getPublish()));
        objectMap.put("qing_push", String.valueOf(getPush()));
        objectMap.put("qing_total", String.valueOf(getTotal()));

        return objectMap;
    }
}
