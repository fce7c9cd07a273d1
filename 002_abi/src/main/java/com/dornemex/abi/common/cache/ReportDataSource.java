/*
 * Multi-file data source identified by a report tag, with no box id. Its nested decoder returns a
 * ReportDataSource where the default decoder would throw. For example, JSON with boxXMLModelFile
 * and reportDataSourceTag decodes here when this decoder is the one registered.
 */
package com.dornemex.abi.common.cache;

import com.dornemex.abi.util.JsonUtil;

public class ReportDataSource extends MultiFileDataSource {
    private static final long serialVersionUID = 2330987286224850938L;
    private String reportDataSourceTag;

    public static class ReportDataSourceJsonDecoder extends AbstractDataSourceJsonDecoder {
        @Override
        protected AbstractDataSource doOtherDecode(JsonUtil.AbstractJsonDecoder.Json json) {
            return fromJson(json, ReportDataSource.class);
        }
    }

    public String getReportDataSourceTag() {
        return reportDataSourceTag;
    }

    public void setReportDataSourceTag(String reportDataSourceTag) {
        this.reportDataSourceTag = reportDataSourceTag;
    }

    /**
     * Always null, unlike BoxDataSource, so a report source never carries a box id of its own.
     */
    @Override
    public String getBoxId() {
        return null;
    }
}
