/*
 * Multi-file data record for a subject that adds its own id and a theme id, and reports that theme
 * id as its source id.
 */
package com.dornemex.abi.subject.model;

import com.dornemex.abi.preparedata.model.MultiFileDataBO;

public class SubjectDataBO extends MultiFileDataBO {

    private String id;
    private String themeID;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * The source id is the theme id, so setThemeID also changes what getSourceId returns, and it
     * is null until set.
     */
    @Override
    public String getSourceId() {
        return themeID;
    }

    public void setThemeID(String themeID) {
        this.themeID = themeID;
    }

    public String getThemeID() {
        return themeID;
    }
}
