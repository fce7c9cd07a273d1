/*
 * Declares the core service endpoints on top of the IBehaviorService contract, each mapping a
 * string parameter map to response bytes. They cover reading and updating metadata, formula
 * checks, detail rows and their export, filter values, execution and export of exhibitions, square
 * variants, map templates and regions, GIS configuration and insights; christmas and easter are
 * declared under those names. The nested callback lets an execution report its performance info,
 * an exception and its final response.
 */
package com.dornemex.abi.service;

import com.dornemex.abi.behavior.IBehaviorService;
import com.dornemex.abi.response.AbstractResponseWrap;

import java.util.Map;

public interface ICoreService extends IBehaviorService {
    byte[] getMeta(Map<String, String> params);

    byte[] updateMeta(Map<String, String> params);

    byte[] checkFormula(Map<String, String> params);

    byte[] getMetaTableDetailRowData(Map<String, String> params);

    byte[] getCustomizedOrderDimensionMembers(Map<String, String> params);

    byte[] parseDateRange(Map<String, String> params);

    byte[] getPresetPalettes(Map<String, String> params);

    byte[] previewContinuousColor(Map<String, String> params);

    byte[] previewWarningRule(Map<String, String> params);

    byte[] previewBriefOutput(Map<String, String> params);

    byte[] executeBriefOutput(Map<String, String> params);

    byte[] searchLinkTargetForeignKeyMembers(Map<String, String> params);

    byte[] getDetailRowNums(Map<String, String> params);

    byte[] getDetailRowData(Map<String, String> params);

    byte[] searchDetailRowLinkTargetForeignKeyMember(Map<String, String> params);

    byte[] exportDetailRowData(Map<String, String> params);

    byte[] getFilterPreparedValue(Map<String, String> params);

    byte[] christmas(Map<String, String> params);

    byte[] filtering(Map<String, String> params);

    byte[] execute(Map<String, String> params);

    byte[] easter(Map<String, String> params);

    byte[] exportExhibition(Map<String, String> params);

    byte[] getSquareFilterPreparedValue(Map<String, String> params);

    byte[] squareExecute(Map<String, String> params);

    byte[] squareExportExcel(Map<String, String> params);

    byte[] chartExportExcel(Map<String, String> params);

    byte[] loadMapTemplate(Map<String, String> params);

    byte[] loadMapRegions(Map<String, String> params);

    byte[] getGisServerConfig(Map<String, String> params);

    byte[] makeBasicInsight(final Map<String, String> params);

    byte[] makeAdvancedInsight(final Map<String, String> params);

    /**
     * Receives performance info as a map of named values, any exception raised, and the final
     * response wrap through finish.
     */
    interface IExecutingInfoFans {

        void setPerformaceInfo(Map<String, Object> info);

        void setException(Exception e);

        void finish(AbstractResponseWrap response);
    }
}
