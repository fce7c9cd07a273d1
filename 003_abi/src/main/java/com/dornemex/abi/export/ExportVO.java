/*
 * Carries an export's type, legend type and model wrapper string, exposed only through getters.
 */
package com.dornemex.abi.export;

public class ExportVO {

    private String exportType;
    private String legendtype;
    private String modelWrapper;

    public String getExportType() {
        return exportType;
    }

    public String getLegendtype() {
        return legendtype;
    }

    public String getModelWrapper() {
        return modelWrapper;
    }


}
