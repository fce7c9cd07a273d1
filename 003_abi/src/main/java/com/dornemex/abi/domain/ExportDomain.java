/*
 * Exports an analysis to a file. For table views, it builds a TableViewAdapter from the executed
 * model and passes it to an Excel, PDF or PNG writer, chosen by export type. Square models follow
 * a separate image path, which still writes an image when execution fails and marks that image as
 * having no data. Export permission is checked through an optional IExportPermissionChecker
 * strategy: the custom check runs first, then the entity check on table names. For an Excel export
 * of a non-table chart, the caller's AnalyticalModel is changed in place: its chart type and its
 * row, column and mark fields are rewritten.
 */
package com.dornemex.abi.domain;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.i18n.II18nContext;
import com.dornemex.abi.common.i18n.Messages;
import com.dornemex.abi.common.strategy.CustomStrategyRegistrar;
import com.dornemex.abi.common.strategy.ICustomStrategy;
import com.dornemex.abi.core.exception.AnalysisException;
import com.dornemex.abi.core.exception.ExportException;
import com.dornemex.abi.core.exception.UserStoppedException;
import com.dornemex.abi.core.model.ResultWrapper;
import com.dornemex.abi.core.model.analysis.common.AnalyticalField;
import com.dornemex.abi.core.model.analysis.longer.AnalyticalFieldSet;
import com.dornemex.abi.core.model.analysis.longer.AnalyticalModel;
import com.dornemex.abi.core.model.analysis.longer.ChartType;
import com.dornemex.abi.core.model.analysis.longer.MarkFieldSet;
import com.dornemex.abi.core.model.analysis.longer.preferences.AnalyticalPreferences;
import com.dornemex.abi.core.model.analysis.longer.preferences.ExhibitionStatus;
import com.dornemex.abi.core.model.analysis.square.SquareModel;
import com.dornemex.abi.core.model.meta.MetaField;
import com.dornemex.abi.core.model.meta.MetaTable;
import com.dornemex.abi.export.common.exception.ExportNoContentException;
import com.dornemex.abi.export.common.exception.ExportNoCustomPermException;
import com.dornemex.abi.export.common.exception.ExportNoEntityPermException;
import com.dornemex.abi.export.common.model.ExportType;
import com.dornemex.abi.export.common.model.IExportAdapter;
import com.dornemex.abi.export.common.model.SquareViewAdapter;
import com.dornemex.abi.export.common.model.TableViewAdapter;
import com.dornemex.abi.export.common.persistence.ExportConfig;
import com.dornemex.abi.export.excel.ExcelExport;
import com.dornemex.abi.export.excel.ExcelNumberFormater;
import com.dornemex.abi.export.image.ImageExport;
import com.dornemex.abi.export.image.SquareImageExport;
import com.dornemex.abi.export.pdf.PdfExport;
import com.dornemex.abi.export.pdf.TableViewExportJob;
import com.dornemex.abi.export.pdf.model.SetupModel;
import com.dornemex.abi.filesystem.manager.api.IFile;
import com.dornemex.abi.util.JsonUtil;
import com.dornemex.abi.util.LogUtil;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

/**
 * 关于分析的导出
 *
 */
public class ExportDomain {

    /**
     * Runs the square model into the adapter, then writes an image of the given size and type to
     * qingFile. The adapter is built with the execute domain's i18n context, so the image uses
     * that context's language.
     */
    public void doExportSquareImage(int imageWidth, int imageHeight,
                                    IFile qingFile, SquareModel squareModel, SquareExecuteDomain excuteDomain, String imageType)
            throws AnalysisException {
        SquareViewAdapter sqViewAdapter = new SquareViewAdapter(imageWidth,
                imageHeight, excuteDomain.getI18nContext());
        // Only an AnalysisException from execution sets this flag. Any other exception propagates,
        // and no image is written.
        boolean dataEmpty = false;
        try {
            sqViewAdapter.exeFromModel(squareModel, excuteDomain);
        } catch (AnalysisException e) {
            // 执行失败时仍然导出图片，并标记为无数据
            dataEmpty = true;
            LogUtil.error("execute failed when generate image", e);
        }
        SquareImageExport export = new SquareImageExport(sqViewAdapter,
                imageType, excuteDomain.getI18nContext());
        export.setDataEmpty(dataEmpty);
        export.setHeight(imageHeight);
        export.setWidth(imageWidth);
        // The timer starts after execution, so the debug log measures only the writing of the
        // file.
        long start = System.currentTimeMillis();
        export.exportToFile(qingFile);
        if (LogUtil.isDebugEnabled()) {
            StringBuilder logText = new StringBuilder();
            logText.append("export ");
            logText.append(imageType);
            logText.append(" cost(ms): ");
            logText.append(System.currentTimeMillis() - start);
            LogUtil.debug(logText.toString());
        }
    }

    /**
     * 检查当前用户是否有导出某分析的权限
     * <br>
     * 如果检查失败，则抛出 ExportNoCustomPermException 或 ExportNoEntityPermException
     */
    public void checkExportPermission(UserContext userContext, String tag, List<MetaTable> metaTables) throws Exception {
        // If no checker is registered, the method returns at once and the export is allowed. If
        // one is registered, the custom check runs before the entity check, so a custom failure
        // throws before any entity lookup happens.
        IExportPermissionChecker exportPermissionChecker = CustomStrategyRegistrar.getStrategy(IExportPermissionChecker.class);
        if (exportPermissionChecker == null) {
            return;
        }
        // 自定义权限检查
        checkCustomPermission(exportPermissionChecker, userContext, tag);
        // 实体权限检查
        checkEntityPermission(exportPermissionChecker, userContext, tag, metaTables);

    }

    /**
     * Delegates the check to the strategy. The strategy signals failure only by throwing
     * ExportNoCustomPermException; a normal return means the check passed.
     */
    private void checkCustomPermission(IExportPermissionChecker exportPermissionChecker, UserContext userContext, String tag) throws ExportNoCustomPermException {
        // 自定义检查方法，失败则抛出异常
        exportPermissionChecker.checkCustomPermission(userContext, tag);
    }

    /**
     * Collects the table names in metaTables order and asks the checker which ones the user may
     * not export. A non-empty answer becomes ExportNoEntityPermException. metaTables must not be
     * null, because the for-each loop dereferences it.
     */
    private void checkEntityPermission(IExportPermissionChecker exportPermissionChecker, UserContext userContext, String tag, List<MetaTable> metaTables) throws Exception {
        List<String> tableNames = new ArrayList<>(2);
        for (MetaTable table : (metaTables)) {
            tableNames.add(table.getName());
        }
        // The checker must return a list, even an empty one, because isEmpty is called on the
        // result directly.
        List<String> noExportPermEntityNames = exportPermissionChecker.checkEntityPermission(userContext.getUserId(), tag, tableNames);
        if (!noExportPermEntityNames.isEmpty()) {
            // Builds one indented line per entity name. For example, ["A", "B"] gives "\n    A\n
            // B\n    ", and String.format puts that whole block into the message's single %s.
            StringBuilder noExportPermEntityBuilder = new StringBuilder();
            noExportPermEntityBuilder.append("\n    ");
            for (String entityName : noExportPermEntityNames) {
                noExportPermEntityBuilder.append(entityName).append("\n    ");
            }
            String noExportPermissionMsg = String.format(
                    Messages.getMLS(userContext, "noExportPermMsg", "您尚未获得以下业务实体的引出权，请联系管理员授权:%s", Messages.ProjectName.ABI_CORE),
                    noExportPermEntityBuilder);
            throw new ExportNoEntityPermException(noExportPermissionMsg);
        }
    }

    /**
     * Builds the adapter, rejects an empty result, then chooses a writer by exportType. Excel
     * reads its column settings from the preferences' export config JSON. PDF reads its page setup
     * from the export setting JSON. PNG needs no extra settings.
     */
    public void doExport(IFile qingFile, String fileName,
                         ExportType exportType, AnalyticalModel analyticalModel,
                         AdditionalFilterDomain.AdditionalFilters additionalFilters, ExecuteDomain excuteDomain, AnalyticalPreferences preferences, String skin, II18nContext i18n)
            throws AnalysisException {
        ExhibitionStatus exhibitionStatus = preferences.getExhibitionStatus();
        TableViewAdapter tvAdapter = creatTableViewAdapter(exportType, analyticalModel, additionalFilters, excuteDomain, exhibitionStatus, skin, i18n);

        // A result with zero rows or zero columns throws ExportNoContentException before any file
        // is written, whatever the export type.
        if (tvAdapter.getRowCount() == 0 || tvAdapter.getColCount() == 0) {
            throw new ExportNoContentException("no content");
        }
        if (LogUtil.isDebugEnabled()) {
            LogUtil.debug("export rowCout: " + tvAdapter.getRowCount()
                    + ", colCount: " + tvAdapter.getColCount());
        }

        switch (exportType) {
            case EXCEL: {
                String jsonExportConfig = preferences.getExportConfig();
                // The decoded ExportConfig must be set on the adapter before doExportExcel,
                // because the Excel writer reads everything from the adapter.
                ExportConfig config = JsonUtil.decodeFromString(
                        jsonExportConfig, ExportConfig.class);
                tvAdapter.setExportConfig(config);
                doExportExcel(qingFile, tvAdapter);
                break;
            }

            case PDF: {
                // Only the PDF branch sets this style flag; the Excel and PNG branches leave it as
                // the adapter had it.
                tvAdapter.setStyleNeedRTL(true);
                String jsonExportSetting = preferences.getExportSetting();
                SetupModel setupModel = JsonUtil.decodeFromString(
                        jsonExportSetting, SetupModel.class);
                doExportPdf(qingFile, fileName, setupModel, tvAdapter);
                break;
            }
            case PNG: {
                doExportPng(qingFile, tvAdapter, "png");
                break;
            }

            // Any other ExportType reaches this branch only after the model has already been
            // executed, and then fails with a RuntimeException.
            default: {
                throw new RuntimeException("Unknown exprotType: " + exportType);
            }
        }
    }

    /**
     * Renders the analysis as a PNG without additional filters, whatever exportType is. exportType
     * still goes to creatTableViewAdapter, so EXCEL there would reshape and rewrite the model as
     * it does for a real Excel export.
     */
    public void doExportAnalysisThumbnail(IFile qingFile, ExportType exportType, AnalyticalModel analyticalModel,
                                          ExecuteDomain excuteDomain, AnalyticalPreferences preferences, String skin, II18nContext i18n)
            throws AnalysisException {
        ExhibitionStatus exhibitionStatus = preferences.getExhibitionStatus();
        TableViewAdapter tvAdapter = creatTableViewAdapter(exportType, analyticalModel, null,
            excuteDomain, exhibitionStatus, skin, i18n);
        // Colors set here, after the adapter is built and before rendering, apply only to the
        // thumbnail; doExport leaves the adapter's defaults unchanged.
        tvAdapter.setSecondColor(new Color(240, 244, 250));
        tvAdapter.setCellBorderColor(new Color(215, 226, 226));

        if (tvAdapter.getRowCount() == 0 || tvAdapter.getColCount() == 0) {
            throw new ExportNoContentException("no content");
        }
        if (LogUtil.isDebugEnabled()) {
            LogUtil.debug("export rowCout: " + tvAdapter.getRowCount()
                    + ", colCount: " + tvAdapter.getColCount());
        }

        doExportPng(qingFile, tvAdapter, "png");
    }

    /**
     * Prepares the model and then executes it. For Excel exports of non-table charts, the model is
     * first reshaped into a table layout. For all Excel exports, each distinct label field's
     * number format is swapped for an Excel formatter's base format. The model is then run with
     * the additional filters, and the result's table view is wrapped together with the collected
     * formatters.
     */
    private TableViewAdapter creatTableViewAdapter(
            ExportType exportType,
            AnalyticalModel analyticalModel,
            AdditionalFilterDomain.AdditionalFilters additionalFilters,
            ExecuteDomain excuteDomain,
            ExhibitionStatus exhibitionStatus,
            String skin, II18nContext i18n)
            throws AnalysisException {
        // 要导出的图的类型是否是透视表：
        boolean isOriginalTable = (ChartType.Table == analyticalModel
                .getChartType());
        // 非透视表导出 excel 时，先把模型转换为透视表模型
        if (ChartType.Table != analyticalModel.getChartType()
                && exportType == ExportType.EXCEL) {
            changeToTableModel(analyticalModel);
            // The caller's model is left as a Table model after this call, so later use of the
            // same instance sees the reshaped fields.
            analyticalModel.setChartType(ChartType.Table);
        }

        // Stays empty for PDF and PNG. For Excel it holds one formatter per distinct label field,
        // in mark order.
        List<ExcelNumberFormater> formatFileds = new ArrayList<>();
        // 是否需要调整展示状态，仅非透视表导出 excel 时需要
        boolean isToAdjustExhibition = false;
        if (ExportType.EXCEL == exportType) {
            MarkFieldSet markFieldSet = analyticalModel.getMarkFieldSet();
            if (markFieldSet != null && markFieldSet.getFields() != null
                    && markFieldSet.getFields().size() > 0) {
                List<AnalyticalField> analyticalFields = markFieldSet
                        .getFields();
                List<String> markTypes = markFieldSet.getMarkTypes();
                List<AnalyticalField> joinedFields = new ArrayList<>(
                        analyticalFields.size());

                // markTypes is read by the same index as the fields, so it must be at least as
                // long as the field list. changeToTableModel keeps the two lists the same length.
                for (int i = 0; i < analyticalFields.size(); i++) {
                    AnalyticalField analyticalField = analyticalFields.get(i);
                    if ("label".equals(markTypes.get(i))) { // 只处理标签字段
                        // A field that isIncludeFields reports as already taken is skipped, so it
                        // gets neither a second formatter nor a second format rewrite.
                        if (!isIncludeFields(joinedFields, analyticalField)) {
                            joinedFields.add(analyticalField);
                            // >>> 格式优化
                            String formatStr = analyticalField
                                    .getUsableNumberFormat();
                            ExcelNumberFormater excelNumberFormater = new ExcelNumberFormater(
                                    formatStr);
                            formatFileds.add(excelNumberFormater);
                            // The field's number format is rewritten before execution at 239, so
                            // the executed result carries the base format string, not the original
                            // format.
                            analyticalField.setNumberFormat(excelNumberFormater
                                    .getBaseFormatString());
                            // <<< 格式优化
                        }
                    }
                }
            }
            // True only for an Excel export whose model was originally a non-table chart.
            isToAdjustExhibition = !isOriginalTable;
        }

        // Execution comes after the reshaping and the format rewrites, so the table view reflects
        // both.
        ResultWrapper result = excuteDomain.execute(analyticalModel,
            additionalFilters);
        TableViewAdapter tvAdapter = new TableViewAdapter(
                result.getTableView(), exhibitionStatus, isToAdjustExhibition, analyticalModel.getChartConfig(), skin, i18n);
        tvAdapter.setFormatFiledModels(formatFileds);
        return tvAdapter;
    }

    /**
     * Returns true only when a field already taken isSame as the candidate and the candidate's
     * meta field is neither Interline nor WithTotal. For example, a repeated field with status
     * WithTotal counts as not included, so the caller adds it again with its own formatter.
     */
    private boolean isIncludeFields(List<AnalyticalField> joinedFields,
                                    AnalyticalField analyticalField) {
        if (joinedFields == null || joinedFields.isEmpty()) {
            return false;
        }

        for (int i = 0; i < joinedFields.size(); i++) {
            AnalyticalField joinedField = joinedFields.get(i);
            MetaField metaField = analyticalField.getMetaField();
            if (joinedField.isSame(analyticalField)
                    && metaField.getFormulaAggStatus() != MetaField.FormulaAggStatus.Interline
                    && metaField.getFormulaAggStatus() != MetaField.FormulaAggStatus.WithTotal) {
                return true;
            }
        }

        return false;
    }

    /**
     * Writes the Excel file from the adapter alone; the debug timing covers only the export call.
     */
    private void doExportExcel(IFile qingFile, IExportAdapter tvAdapter)
            throws ExportException, UserStoppedException {
        ExcelExport export = new ExcelExport(tvAdapter);
        long start = System.currentTimeMillis();
        export.exportToFile(qingFile);
        if (LogUtil.isDebugEnabled()) {
            LogUtil.debug("export excel cost(ms): "
                    + (System.currentTimeMillis() - start));
        }
    }

    private void doExportPdf(IFile qingFile, String fileName, SetupModel model, TableViewAdapter tvAdapter)
            throws ExportException {
        // Copies the three layout choices from the PDF setup onto the adapter, before the job is
        // built, so the job sees them.
        tvAdapter.setRowFirst(model.isRowFirst());
        tvAdapter.setTopHeaderAll(model.isTopHeaderAll());
        tvAdapter.setLeftHeaderAll(model.isLeftHeaderAll());
        PdfExport pdfExport = new PdfExport();
        TableViewExportJob exportJob = new TableViewExportJob(model, tvAdapter);
        exportJob.setExportFile(qingFile);
        long start = System.currentTimeMillis();
        pdfExport.export(exportJob, fileName);
        if (LogUtil.isDebugEnabled()) {
            LogUtil.debug("export pdf cost(ms): "
                    + (System.currentTimeMillis() - start));
        }
    }

    /**
     * exportUuid is the target file the image is written to. Both table exports and thumbnails
     * come through here with "png".
     */
    private void doExportPng(IFile exportUuid, IExportAdapter tvAdapter,
                             String imageType) throws ExportException, UserStoppedException {
        ImageExport export = new ImageExport(tvAdapter, imageType);
        long start = System.currentTimeMillis();
        export.exportToFile(exportUuid);
        if (LogUtil.isDebugEnabled()) {
            StringBuilder logText = new StringBuilder();
            logText.append("export ");
            logText.append(imageType);
            logText.append(" cost(ms): ");
            logText.append(System.currentTimeMillis() - start);
            LogUtil.debug(logText.toString());
        }
    }

    /**
     * 把非透视表模型调整为透视表模型，以适应 excel 导出
     */
    private void changeToTableModel(AnalyticalModel model) {
        // Changes the model in place: dimensions stay on rows and columns, and every measure moves
        // to the marks as a label. For example, rows [D1, M1], columns [M2] and marks [D2, D3, M3]
        // give rows [D1, D2], columns [D3] and marks [M3, M1, M2], with three "label" types. With
        // no mark set, measures stay on rows and columns, after the dimensions.
        AnalyticalFieldSet row = model.getRow();
        AnalyticalFieldSet column = model.getColumn();
        MarkFieldSet markFieldSet = model.getMarkFieldSet();
        List<AnalyticalField> markFields = null;
        // Without a mark set, the marks count as an empty list. All measures then stay on their
        // axes through the write-back at 389.
        if (markFieldSet != null) {
            markFields = markFieldSet.getFields();
        } else {
            markFields = new ArrayList<AnalyticalField>();
        }

        // 按维度和度量拆分行、列、标签字段
        List<AnalyticalField> rows = row.getFields();
        List<AnalyticalField> columns = column.getFields();
        List<AnalyticalField> rowDimensionWrap = new ArrayList<>(10);
        List<AnalyticalField> rowMesaureWrap = new ArrayList<>(10);
        List<AnalyticalField> columnDimensionWrap = new ArrayList<>(10);
        List<AnalyticalField> columnMesaureWrap = new ArrayList<>(10);
        List<AnalyticalField> markDimensionWrap = new ArrayList<>(10);
        List<AnalyticalField> markMesaureWrap = new ArrayList<>(10);

        for (AnalyticalField rowField : rows) {
            if (rowField.isMeasure()) {
                rowMesaureWrap.add(rowField);
            } else {
                rowDimensionWrap.add(rowField);
            }
        }

        for (AnalyticalField colField : columns) {
            if (colField.isMeasure()) {
                columnMesaureWrap.add(colField);
            } else {
                columnDimensionWrap.add(colField);
            }
        }

        for (AnalyticalField markField : markFields) {
            if (markField.isMeasure()) {
                markMesaureWrap.add(markField);
            } else {
                markDimensionWrap.add(markField);
            }
        }

        // A column dimension is taken from the marks only when three things hold: the columns hold
        // no dimension, rows and marks together hold at least two dimensions, and the marks hold
        // at least one. Rows [] with marks [D2] fails the count, so D2 goes to the rows instead.
        if (columnDimensionWrap.size() == 0
                && rowDimensionWrap.size() + markDimensionWrap.size() > 1
                && markDimensionWrap.size() > 0) {
            // 列维度为空时，取最后一个标签维度作为列维度
            columnDimensionWrap.add(markDimensionWrap
                    .get(markDimensionWrap.size() - 1));
            markDimensionWrap.remove(markDimensionWrap.size() - 1);
        }

        // 如果标签中有分组，则需要将他们放到行维度中
        for (int i = markDimensionWrap.size() - 1; i >= 0; i--) {
            // The remaining mark dimensions are appended to the rows in reverse. Marks [D2, D3,
            // D4] with D4 moved to the columns add D3 and then D2.
            rowDimensionWrap.add(markDimensionWrap.get(i));
        }

        // 把所有的度量都放到标签中
        for (int i = rowMesaureWrap.size() - 1; i >= 0; i--) {
            // Row measures are added after the existing mark measures, in reverse order: rows [M1,
            // M4] contribute M4, then M1.
            markMesaureWrap.add(rowMesaureWrap.get(i));
        }
        for (int i = columnMesaureWrap.size() - 1; i >= 0; i--) {
            markMesaureWrap.add(columnMesaureWrap.get(i));
        }

        // One "label" per measure keeps markTypes the same length as the mark fields, which the
        // label scan in creatTableViewAdapter relies on.
        List<String> markTypes = new ArrayList<>(10);
        for (int i = 0; i < markMesaureWrap.size(); i++) {
            markTypes.add("label");
        }

        // 回写到模型
        if (markFieldSet == null) {
            // With no mark set the measures have nowhere to go, so they return to their own axis
            // after the dimensions, and markMesaureWrap is dropped.
            rowDimensionWrap.addAll(rowMesaureWrap);
            columnDimensionWrap.addAll(columnMesaureWrap);
        }
        row.setFields(rowDimensionWrap);
        column.setFields(columnDimensionWrap);
        if (markFieldSet != null) {
            markFieldSet.setFields(markMesaureWrap);
            markFieldSet.setMarkTypes(markTypes);
        }
    }

    /**
     * A strategy found through CustomStrategyRegistrar. Entity permission is reported as a list of
     * denied names; custom permission is reported by throwing.
     */
    public interface IExportPermissionChecker extends ICustomStrategy {
        /**
         * 检查导出的实体是否有权限
         * @param userId 用户id
         * @param tag 当前分析的tag
         * @param tableNames 实体名称列表
         * @return 没有导出权限的实体名称列表
         */
        List<String> checkEntityPermission(String userId, String tag, List<String> tableNames);

        /**
         * 检查导出自定义的权限，失败则抛出异常
         * @param userContext 用户信息
         * @param tag 当前分析的tag
         */
        void checkCustomPermission(UserContext userContext, String tag) throws ExportNoCustomPermException;
    }
}
