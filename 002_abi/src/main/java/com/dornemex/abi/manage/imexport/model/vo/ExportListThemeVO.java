/*
 * Holds a list of export theme entries, exposed through a getter only.
 */
package com.dornemex.abi.manage.imexport.model.vo;

import java.util.List;

public class ExportListThemeVO {
    private List<ExportThemeVO> exportThemes;

    public List<ExportThemeVO> getExportThemes() {
        return exportThemes;
    }

}
