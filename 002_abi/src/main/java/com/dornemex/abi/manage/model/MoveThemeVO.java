/*
 * Holds the exported theme entries for a move request. The list starts as an empty ArrayList, so a
 * new instance never returns null, but setThemeList replaces the reference itself and accepts
 * null.
 */
package com.dornemex.abi.manage.model;

import com.dornemex.abi.manage.imexport.model.vo.ExportThemeVO;

import java.util.ArrayList;
import java.util.List;

public class MoveThemeVO {
    private List<ExportThemeVO> themeList = new ArrayList<ExportThemeVO>();

    public List<ExportThemeVO> getThemeList() {
        return themeList;
    }

    public void setThemeList(List<ExportThemeVO> themeList) {
        this.themeList = themeList;
    }
}
