/*
 * Wraps a list of ImportAnalysisModel entries under data. The list starts empty, and the getter
 * returns it directly.
 */
package com.dornemex.abi.publish.lapp.model;

import java.util.ArrayList;
import java.util.List;

public class PublishConflictModel
{
    private List<ImportAnalysisModel> data = new ArrayList<>();

    public List<ImportAnalysisModel> getData() {
        return data;
    }

    public void setData(List<ImportAnalysisModel> data) {
        this.data = data;
    }

}
