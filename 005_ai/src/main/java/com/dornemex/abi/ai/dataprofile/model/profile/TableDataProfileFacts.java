/*
 * Table profile extended with the per-field profiles of its columns, a list that starts empty and
 * whose setter turns null into a new empty list.
 */
package com.dornemex.abi.ai.dataprofile.model.profile;

import java.util.ArrayList;
import java.util.List;

public class TableDataProfileFacts extends TableDataProfile {

    private List<FieldDataProfile> columns = new ArrayList<FieldDataProfile>();

    public List<FieldDataProfile> getColumns() {
        return columns;
    }

    public void setColumns(List<FieldDataProfile> columns) {
        this.columns = columns == null ? new ArrayList<FieldDataProfile>() : columns;
    }

}
