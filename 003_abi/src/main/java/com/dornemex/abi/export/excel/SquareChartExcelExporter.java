/*
 * Writes one square-view chart into an Excel workbook through Apache POI's streaming SXSSF API and
 * copies the result into the target file. export creates the workbook and two shared cell styles.
 * It then routes the chart by its runtime model class to one of four writers: normal, grid, table
 * analysis or tree. Each writer adds a single sheet named after the chart type and lays out cells
 * through the shared header, data and numeric-or-text helpers, so the workbook and style fields
 * must be set before any writer runs. Tree data is read from private model fields by reflection,
 * and any failure there becomes a null or empty value.
 */
package com.dornemex.abi.export.excel;

import com.dornemex.abi.core.model.analysis.square.SquareChartType;
import com.dornemex.abi.core.model.exhibition.common.chart.AbstractChartModel;
import com.dornemex.abi.core.model.exhibition.common.chart.AbstractNormalChartModel;
import com.dornemex.abi.core.model.exhibition.common.chart.AbstractNormalChartModel.AxisValueScope;
import com.dornemex.abi.core.model.exhibition.common.chart.AbstractNormalChartModel.Category;
import com.dornemex.abi.core.model.exhibition.common.chart.AbstractNormalChartModel.INode;
import com.dornemex.abi.core.model.exhibition.common.chart.AbstractNormalChartModel.Node;
import com.dornemex.abi.core.model.exhibition.common.chart.AbstractNormalChartModel.Series;
import com.dornemex.abi.core.model.exhibition.common.chart.AbstractNormalChartModel.XYNode;
import com.dornemex.abi.core.model.exhibition.common.chart.TreeChartModel;
import com.dornemex.abi.core.model.exhibition.square.GridChartModel;
import com.dornemex.abi.core.model.exhibition.square.GridChartModel.Column;
import com.dornemex.abi.core.model.exhibition.square.SquareView;
import com.dornemex.abi.core.model.exhibition.square.table.Cell;
import com.dornemex.abi.core.model.exhibition.square.table.HeaderDef;
import com.dornemex.abi.core.model.exhibition.square.table.TableChartModel;
import com.dornemex.abi.filesystem.manager.api.IFile;
import com.dornemex.abi.filesystem.manager.api.IFileWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * 方圆图图表导出为 Excel（使用 SXSSFWorkbook 流式写入）
 *
 * 支持的图表类型：普通图、网格图、表格分析、树图
 */
public class SquareChartExcelExporter {

    /**
     * Workbook for the export in progress; reassigned at the start of each export call and
     * disposed at its end, so it is only valid inside export.
     */
    private SXSSFWorkbook _workbook;
    /**
     * Style applied to every header cell the writers create; configured in initStyles.
     */
    private CellStyle _headerStyle;
    /**
     * Style applied to every data cell, whether the value is written as text or as a number.
     */
    private CellStyle _dataStyle;

    /**
     * 使用 1000 行的内存窗口导出
     */
    public void export(SquareView squareView, IFile exportFile) throws IOException {
        // The streaming workbook keeps at most 1000 rows per sheet in memory and flushes older
        // rows to temporary files, which dispose releases in the outer finally block.
        _workbook = new SXSSFWorkbook(1000);
        IFileWriter fileWriter = exportFile.createWriter();
        try {
            // Styles must exist before any writer runs, since every cell helper applies one of
            // them.
            initStyles();

            SquareChartType chartType = squareView.getChartType();
            AbstractChartModel chart = squareView.getChart();

            // Dispatch is by the model's runtime class; a chart matching none of the four types
            // adds no sheet, and the workbook is written as it stands.
            if (chart instanceof AbstractNormalChartModel) {
                exportNormalChart(chartType, (AbstractNormalChartModel) chart);
            } else if (chart instanceof GridChartModel) {
                exportGridChart(chartType, (GridChartModel) chart);
            } else if (chart instanceof TableChartModel) {
                exportTableChart(chartType, (TableChartModel) chart);
            } else if (chart instanceof TreeChartModel) {
                exportTreeChart(chartType, (TreeChartModel) chart);
            }

            // The stream is closed in its own finally block, so it is released even if POI fails
            // while writing.
            OutputStream os = fileWriter.getOutputStream();
            try {
                _workbook.write(os);
                os.flush();
            } finally {
                os.close();
            }
        } finally {
            // Runs whether or not writing succeeded: dispose deletes the SXSSF temporary files,
            // and only then is the file writer closed.
            _workbook.dispose();
            fileWriter.close(null);
        }
    }

    /**
     * POI styles and fonts belong to the workbook that created them, so they are rebuilt here for
     * each new workbook.
     */
    private void initStyles() {
        // 表头样式：加粗、居中、灰色背景
        Font headerFont = _workbook.createFont();
        headerFont.setBold(true);

        _headerStyle = _workbook.createCellStyle();
        _headerStyle.setFont(headerFont);
        _headerStyle.setAlignment(HorizontalAlignment.CENTER);
        _headerStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        _headerStyle.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
        _headerStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);

        // 数据样式
        _dataStyle = _workbook.createCellStyle();
        _dataStyle.setVerticalAlignment(VerticalAlignment.CENTER);
    }

    // ==================== 普通图（Normal Chart）====================

    private void exportNormalChart(SquareChartType chartType, AbstractNormalChartModel chart) {
        // The sheet is created before the checks below, so a chart without categories or series
        // still leaves an empty sheet in the workbook.
        SXSSFSheet sheet = _workbook.createSheet(chartType.toPersistance());

        List<Category> categories = chart.getCategories();
        List<Series> seriesList = chart.getSeries();

        // Returns before any row is written when categories are missing or there are no series; an
        // empty but non-null category list still gets a header row and no data rows.
        if (categories == null || seriesList == null || seriesList.isEmpty()) {
            return;
        }

        String categoryTitle = chart.getCategoryTitle();
        String seriesFieldTitle = chart.getSeriesFieldTitle();
        // A non-empty series-field title switches on the series-field layouts further down.
        boolean hasSeriesField = seriesFieldTitle != null && seriesFieldTitle.length() > 0;
        // Decided once, from the first non-null node found; see isXYChart.
        boolean isXYChart = isXYChart(seriesList);

        // Row cursor for the whole sheet; row 0 is the header.
        int rowIdx = 0;

        // 表头行
        Row headerRow = sheet.createRow(rowIdx++);
        int colIdx = 0;
        // Column 0 always holds the category label, falling back to the default category caption
        // when the model has no title.
        createHeaderCell(headerRow, colIdx++, categoryTitle != null ? categoryTitle : "类别");

        // The layouts are checked in this order: GIS, XY nodes, a series field, then a plain
        // category-by-series grid.
        if (chartType == SquareChartType.GIS) {
            // GIS图表：去掉XY序列，仅展开其余序列
            List<Series> infoSeries = new ArrayList<Series>();
            // Series whose first non-null node is an XYNode are dropped; each remaining series
            // becomes one value column.
            for (Series s : seriesList) {
                if (!isXYSeries(s)) {
                    infoSeries.add(s);
                }
            }
            for (Series s : infoSeries) {
                String name = s.getName();
                createHeaderCell(headerRow, colIdx++, name != null ? name : "值");
            }
            // 数据行：每个类别一行
            for (int ci = 0; ci < categories.size(); ci++) {
                Category category = categories.get(ci);
                Row dataRow = sheet.createRow(rowIdx++);
                colIdx = 0;
                createDataCell(dataRow, colIdx++, category.getLabel());
                for (Series s : infoSeries) {
                    List<INode> nodes = s.getNodes();
                    // Nodes are matched to categories by position, so a series shorter than the
                    // category list, or one with no node list, yields an empty cell instead of an
                    // index error.
                    INode node = (nodes != null && ci < nodes.size()) ? nodes.get(ci) : null;
                    writeNodeValue(dataRow, colIdx++, node);
                }
            }
        } else if (isXYChart) {
            // XY图：类别 | 序列字段 | X轴 | Y轴 （| Z轴）
            List<AxisValueScope> scopes = chart.getScopes();
            // Each axis scope becomes one value column. For example, scopes titled Sales and
            // Profit give the header Category | Sales | Profit, and an untitled second scope is
            // labelled with the value caption plus 2.
            int scopeCount = scopes != null ? scopes.size() : 0;

            if (hasSeriesField) {
                createHeaderCell(headerRow, colIdx++, seriesFieldTitle);
            }
            // Records where the value columns begin, after the category column and the optional
            // series-field column.
            int dataStartCol = colIdx;
            for (int si = 0; si < scopeCount; si++) {
                String scopeTitle = scopes.get(si).getTitle();
                createHeaderCell(headerRow, colIdx++, scopeTitle != null ? scopeTitle : "值" + (si + 1));
            }
            // Without scope metadata, two columns X and Y are assumed, and scopeCount is set to 2
            // so writeXYNodeValues fills exactly those two.
            if (scopeCount == 0) {
                // 没有scopes信息时，默认输出X和Y
                createHeaderCell(headerRow, colIdx++, "X");
                createHeaderCell(headerRow, colIdx++, "Y");
                scopeCount = 2;
            }

            // 数据行：每个序列×每个类别 为一行
            for (int ci = 0; ci < categories.size(); ci++) {
                // Rows are long-format: for each category there is one row per series that has a
                // node at that position. Missing nodes produce no row, so the number of rows can
                // differ between categories.
                Category category = categories.get(ci);
                String categoryLabel = category.getLabel();
                for (Series series : seriesList) {
                    List<INode> nodes = series.getNodes();
                    INode node = (nodes != null && ci < nodes.size()) ? nodes.get(ci) : null;
                    if (node == null) {
                        continue;
                    }
                    Row dataRow = sheet.createRow(rowIdx++);
                    colIdx = 0;
                    createDataCell(dataRow, colIdx++, categoryLabel);
                    if (hasSeriesField) {
                        String seriesText = series.getSeriesFieldText();
                        createDataCell(dataRow, colIdx++, seriesText != null ? seriesText : "");
                    }
                    // colIdx is not advanced here because nothing is written after the axis
                    // values.
                    writeXYNodeValues(dataRow, colIdx, node, scopeCount);
                }
            }
        } else if (hasSeriesField) {
            // 按序列字段拆分：有序列字段值的系列与无序列字段值的度量系列分开处理
            // 某些系列可能没有序列字段值
            List<Series> fieldSeries = new ArrayList<Series>();
            // Series with a non-empty series-field text are separated from those without it; the
            // latter are treated as standalone measures.
            List<Series> measureSeries = new ArrayList<Series>();
            for (Series s : seriesList) {
                String sft = s.getSeriesFieldText();
                if (sft != null && sft.length() > 0) {
                    fieldSeries.add(s);
                } else {
                    measureSeries.add(s);
                }
            }

            // When every series carries a series-field value, the sheet is category | series field
            // | value, with the value header taken from the first series' name. For example,
            // categories Jan and Feb with series North and South give four rows: Jan North, Jan
            // South, Feb North, Feb South.
            if (measureSeries.isEmpty()) {
                createHeaderCell(headerRow, colIdx++, seriesFieldTitle);
                String measureName = seriesList.get(0).getName();
                createHeaderCell(headerRow, colIdx++, measureName != null ? measureName : "值");
                for (int ci = 0; ci < categories.size(); ci++) {
                    Category category = categories.get(ci);
                    String categoryLabel = category.getLabel();
                    for (Series series : seriesList) {
                        List<INode> nodes = series.getNodes();
                        INode node = (nodes != null && ci < nodes.size()) ? nodes.get(ci) : null;
                        if (node == null) {
                            continue;
                        }
                        Row dataRow = sheet.createRow(rowIdx++);
                        colIdx = 0;
                        createDataCell(dataRow, colIdx++, categoryLabel);
                        String seriesText = series.getSeriesFieldText();
                        createDataCell(dataRow, colIdx++, seriesText != null ? seriesText : "");
                        // This is the last cell of the row, so colIdx needs no further increment.
                        writeNodeValue(dataRow, colIdx, node);
                    }
                }
            } else {
                // 表头：类别 | 序列字段 | 有序列字段系列的度量 | 各无序列字段度量
                createHeaderCell(headerRow, colIdx++, seriesFieldTitle);

                // A single value column serves all field series, headed by the first one's name.
                if (!fieldSeries.isEmpty()) {
                    String fieldMeasureName = fieldSeries.get(0).getName();
                    createHeaderCell(headerRow, colIdx++, fieldMeasureName != null ? fieldMeasureName : "值");
                }
                // 无序列字段的度量，每个度量单独一列
                for (Series ms : measureSeries) {
                    String name = ms.getName();
                    createHeaderCell(headerRow, colIdx++, name != null ? name : "值");
                }


                // 数据行：每个类别下，每个有序列字段的系列一行，并附带各无序列字段度量的值
                for (int ci = 0; ci < categories.size(); ci++) {
                    Category category = categories.get(ci);
                    String categoryLabel = category.getLabel();
                    // No series has field text in this case, so each category gets one row with an
                    // empty series-field cell, followed by every measure value.
                    if (fieldSeries.isEmpty()) {
                        Row dataRow = sheet.createRow(rowIdx++);
                        colIdx = 0;
                        createDataCell(dataRow, colIdx++, categoryLabel);
                        createDataCell(dataRow, colIdx++, "");
                        for (Series ms : measureSeries) {
                            List<INode> nodes = ms.getNodes();
                            INode node = (nodes != null && ci < nodes.size()) ? nodes.get(ci) : null;
                            writeNodeValue(dataRow, colIdx++, node);
                        }
                    } else {
                        // One row per field series, with the standalone measure values for the
                        // same category repeated on each row. For example, field series North and
                        // South plus a measure Target give Jan | North | n | t and Jan | South | s
                        // | t.
                        for (Series fs : fieldSeries) {
                            Row dataRow = sheet.createRow(rowIdx++);
                            colIdx = 0;
                            createDataCell(dataRow, colIdx++, categoryLabel);
                            String seriesText = fs.getSeriesFieldText();
                            createDataCell(dataRow, colIdx++, seriesText != null ? seriesText : "");

                            List<INode> fsNodes = fs.getNodes();
                            INode fsNode = (fsNodes != null && ci < fsNodes.size()) ? fsNodes.get(ci) : null;
                            writeNodeValue(dataRow, colIdx++, fsNode);

                            for (Series ms : measureSeries) {
                                List<INode> msNodes = ms.getNodes();
                                INode msNode = (msNodes != null && ci < msNodes.size()) ? msNodes.get(ci) : null;
                                writeNodeValue(dataRow, colIdx++, msNode);
                            }
                        }
                    }
                }
            }
        } else {
            // 标准表格：类别x序列
            for (Series series : seriesList) {
                // Plain layout: one column per series and one row per category, with nodes read by
                // category position.
                String name = series.getName();
                createHeaderCell(headerRow, colIdx++, name != null ? name : "值");
            }

            for (int ci = 0; ci < categories.size(); ci++) {
                Category category = categories.get(ci);
                Row dataRow = sheet.createRow(rowIdx++);
                colIdx = 0;
                createDataCell(dataRow, colIdx++, category.getLabel());
                for (Series series : seriesList) {
                    List<INode> nodes = series.getNodes();
                    INode node = (nodes != null && ci < nodes.size()) ? nodes.get(ci) : null;
                    writeNodeValue(dataRow, colIdx++, node);
                }
            }
        }

        // getLastCellNum is one past the last header cell index. Headers are written from column 0
        // without gaps, so this equals the number of header columns.
        autoSizeColumns(sheet, headerRow.getLastCellNum());
    }

    // ==================== 网格图（Grid Chart）====================

    private void exportGridChart(SquareChartType chartType, GridChartModel chart) {
        // Copies the grid model cell by cell: an optional header from the column titles, then one
        // sheet row per grid row.
        SXSSFSheet sheet = _workbook.createSheet(chartType.toPersistance());

        List<Column> columns = chart.getColumns();
        List<GridChartModel.Row> rows = chart.getRows();

        int rowIdx = 0;

        // 列头行
        if (columns != null && !columns.isEmpty()) {
            // The header row is only written when columns exist; otherwise data starts at sheet
            // row 0.
            Row headerRow = sheet.createRow(rowIdx++);
            for (int i = 0; i < columns.size(); i++) {
                String title = columns.get(i).getTitle();
                createHeaderCell(headerRow, i, title != null ? title : "");
            }
        }

        // 数据行
        if (rows != null) {
            for (GridChartModel.Row gridRow : rows) {
                Row dataRow = sheet.createRow(rowIdx++);
                List<GridChartModel.Cell> cells = gridRow.getCells();
                if (cells != null) {
                    // Cells are placed by their list position, so a row longer than the column
                    // list spills into columns that have no header.
                    for (int i = 0; i < cells.size(); i++) {
                        GridChartModel.Cell cell = cells.get(i);
                        String content = cell.getContent();
                        Object value = cell.getValue();
                        writeGridCellValue(dataRow, i, content, value);
                    }
                }
            }
        }

        // Auto-sizing covers only the titled columns; a null column list sizes nothing.
        int colCount = columns != null ? columns.size() : 0;
        autoSizeColumns(sheet, colCount);
    }

    // ==================== 表格分析（Table Chart）====================
    //
    // 表头由列维度名称行、行维度名称行和多层列表头组成；
    // 多层列表头中相邻且上层值相同的列合并，数据体按行维度合并区域合并。

    private void exportTableChart(SquareChartType chartType, TableChartModel chart) {
        // The layout is a block of header rows on top, row-dimension columns on the left and the
        // value matrix to their right, followed by merges of row-dimension cells in the data body.
        SXSSFSheet sheet = _workbook.createSheet(chartType.toPersistance());

        List<HeaderDef> rows = chart.getRows();
        List<HeaderDef> columns = chart.getColumns();
        Object[][] values = chart.getValues();
        List<String> rowDimNames = chart.getRowDimNames();
        List<String> colDimNames = chart.getColDimNames();
        int groupDepth = chart.getGroupDepth();
        int measureCellIndex = chart.getMeasureCellIndex();
        // A negative measure cell index means no measure-name row appears among the
        // column-dimension rows.
        boolean hasMeasure = measureCellIndex >= 0;

        int rowDimCount = rowDimNames != null ? rowDimNames.size() : 0;
        int dataRowCount = rows != null ? rows.size() : 0;
        int dataColCount = columns != null ? columns.size() : 0;
        // Only a table with neither rows nor columns is skipped, which leaves the sheet empty.
        if (dataRowCount == 0 && dataColCount == 0) {
            return;
        }

        // 计算表头层数和结构位置参数
        int nCol = colDimNames != null ? colDimNames.size() : 0;
        // 列表头的层数（取第一列的 cell 数）
        int iTotalCellsLen = 0;
        // The number of column-header levels is taken from the first column alone.
        if (columns != null && !columns.isEmpty() && columns.get(0).getCells() != null) {
            iTotalCellsLen = columns.get(0).getCells().size();
        }
        // 度量名称在列维度名称行中所在的行
        int pos = hasMeasure ? measureCellIndex - groupDepth
                : nCol;
        // 有列维度和行维度时：每个列维度名称占一行，再加一行行维度名称；否则一行
        int rowDimHeaderRows = nCol>0&&rowDimCount>0 ? nCol + 1 : 1;
        // 表头层数取维度名称行数与列表头层数的较大值
        int headerRowCount = Math.max(rowDimHeaderRows, Math.max(1, iTotalCellsLen));

        // Example of the header row count: two column dimensions, one row dimension and
        // three-level column headers give max(2 + 1, 3) = 3 rows. No column dimension, two row
        // dimensions and two-level headers give max(1, 2) = 2 rows. pos is measureCellIndex minus
        // groupDepth, so 2 - 1 puts the measure-name row at header row 1. All header rows are
        // created up front so later steps can address them by index.
        List<Row> headerRows = new ArrayList<Row>(headerRowCount);
        for (int hr = 0; hr < headerRowCount; hr++) {
            headerRows.add(sheet.createRow(hr));
        }

        // ---- ①② 列维度行维度表头 ----
        // 存在列维度和行维度时：一个列维度占一行，第 d 行表头在列 0 到 rowDimCount-1 合并展示该列维度名称，
        // 第 nCol 行表头从索引 0 到 rowDimCount-1 展示行维度名称。
        // 否则：标题第一行从索引 0 到 rowDimCount-1 展示行维度名称。
        if (nCol > 0 && rowDimCount > 0) {
            // 列维度名称行：第 d 行（d=0..nCol-1）在列[0, rowDimCount-1]合并展示列维度名称
            for (int d = 0; d < nCol; d++) {
                // Column-dimension row d shows its title at column 0. With more than one row
                // dimension, the title is merged across all row-dimension columns, for example
                // columns 0 to 2 when there are three.
                Row r = headerRows.get(d);
                String wrapperTitle = getColDimWrapperTitle(d, colDimNames, hasMeasure, pos);
                createHeaderCell(r, 0, wrapperTitle != null ? wrapperTitle : "");
                if (rowDimCount > 1) {
                    sheet.addMergedRegion(new CellRangeAddress(d, d, 0, rowDimCount - 1));
                }
            }
            // 第 nCol 行表头：列[0, rowDimCount-1] 展示行维度名称
            if (nCol < headerRowCount) {
                // The row just below the column-dimension rows names each row dimension in its own
                // column.
                Row r = headerRows.get(nCol);
                for (int c = 0; c < rowDimCount; c++) {
                    String name = rowDimNames.get(c);
                    createHeaderCell(r, c, name != null ? name : "");
                }
            }
        } else {
            // 无列维度或无行维度：第一行从索引 0 到 rowDimCount-1 展示行维度名称
            Row r = headerRows.get(0);
            // With only one kind of dimension present, the row-dimension names go on header row 0,
            // and no row names the column dimensions.
            for (int c = 0; c < rowDimCount; c++) {
                String name = rowDimNames.get(c);
                createHeaderCell(r, c, name != null ? name : "");
            }
        }

        // ---- ③ [多层嵌套]列表头 ----
        // 列表头层数覆盖全部表头行时逐层写入并合并同组相邻列；
        // 否则每列只写末层值，并在所有表头行上纵向合并。
        if (iTotalCellsLen >= headerRowCount) {
            // headerRowCount is never below iTotalCellsLen, so this branch runs only when the two
            // are equal, and header level l goes to header row l.
            for (int layer = 0; layer < iTotalCellsLen; layer++) {
                Row r=headerRows.get(layer);
                boolean isLeafLayer = (layer == iTotalCellsLen - 1);
                writeDataColumnLayer(sheet, r, layer, isLeafLayer, columns, dataColCount, rowDimCount);
            }
        } else {
            // Otherwise only the leaf caption is written, at row 0, and merged down through the
            // last header row; for example rows 0 to 2 when three rows were needed for dimension
            // names.
            for (int cj = 0; cj < dataColCount; cj++) {
                HeaderDef col = columns.get(cj);
                String text = getHeaderCellLeafValue(col);
                createHeaderCell(headerRows.get(0), rowDimCount + cj, text);
                if (headerRowCount > 1) {
                    sheet.addMergedRegion(new CellRangeAddress(0, headerRowCount - 1, rowDimCount + cj, rowDimCount + cj));
                }
            }
        }

        // ---- 数据行 ----
        int dataRowStart = headerRowCount;
        // Data rows start directly below the header block, and each begins with the row-dimension
        // cells from its row definition.
        for (int ri = 0; ri < dataRowCount; ri++) {
            Row dataRow = sheet.createRow(dataRowStart + ri);
            HeaderDef rowDef = rows.get(ri);
            List<Cell> rowCells = rowDef.getCells();
            for (int rc = 0; rc < rowDimCount; rc++) {
                Cell cell = (rowCells != null && rc < rowCells.size()) ? rowCells.get(rc) : null;
                String text = "";
                // A total row whose first dimension cell is empty gets the total caption there;
                // other empty dimension cells stay blank.
                if (cell != null && cell.getValue() != null) {
                    text = String.valueOf(cell.getValue());
                } else if (rowDef.isTotal() && rc == 0) {
                    text = "总计";
                }
                createDataCell(dataRow, rc, text);
            }
            // Rows missing from the value matrix, or shorter than the column count, still get
            // blank cells, so every data column exists in every row.
            if (values != null && ri < values.length && values[ri] != null) {
                Object[] rowValues = values[ri];
                for (int cj = 0; cj < dataColCount; cj++) {
                    Object v = cj < rowValues.length ? rowValues[cj] : null;
                    writeTableDataCell(dataRow, rowDimCount + cj, v);
                }
            } else {
                for (int cj = 0; cj < dataColCount; cj++) {
                    createDataCell(dataRow, rowDimCount + cj, "");
                }
            }
        }

        // ---- 应用行维度单元格合并 ----
        applyRowDimMergeBlocks(sheet, chart.getRowDimMergeBlocks(), dataRowStart);

        // Columns are auto-sized first, then every value column is widened to the widest one. For
        // example, widths 2000 and 3500 (in 1/256 of a character) both become 3500.
        autoSizeColumns(sheet, rowDimCount + dataColCount);
        // 数据列统一为最大宽度
        if (dataColCount > 1) {
            int maxWidth = 0;
            for (int c = rowDimCount; c < rowDimCount + dataColCount; c++) {
                int w = sheet.getColumnWidth(c);
                if (w > maxWidth) maxWidth = w;
            }
            for (int c = rowDimCount; c < rowDimCount + dataColCount; c++) {
                sheet.setColumnWidth(c, maxWidth);
            }
        }
    }

    /**
     * 应用行维度合并区域数据到 POI Sheet
     *
     * @param sheet         SXSSFSheet
     * @param mergeBlocks   合并区域数据 [fromRow, toRow, fromCol, toCol]（相对行，绝对列）
     * @param dataRowStart  数据体起始行索引偏移
     */
    private void applyRowDimMergeBlocks(SXSSFSheet sheet, List<int[]> mergeBlocks, int dataRowStart) {
        // Each block is {fromRow, toRow, fromCol, toCol}. The rows are relative to the data body
        // and are shifted by dataRowStart, while the columns are used as given. Blocks with fewer
        // than four entries are ignored.
        if (mergeBlocks == null || mergeBlocks.isEmpty()) {
            return;
        }
        for (int[] block : mergeBlocks) {
            if (block == null || block.length < 4) {
                continue;
            }
            int fromRow = dataRowStart + block[0];
            int toRow = dataRowStart + block[1];
            int fromCol = block[2];
            int toCol = block[3];
            // Only blocks spanning more than one cell are merged. For example, {0, 2, 0, 0} with
            // dataRowStart 2 merges sheet rows 2 to 4 of column 0, while {1, 1, 0, 0} is skipped.
            if (toRow > fromRow || toCol > fromCol) {
                sheet.addMergedRegion(new CellRangeAddress(fromRow, toRow, fromCol, toCol));
            }
        }
    }

    /**
     * 检查两个 HeaderDef 在第 0 层到 layer 层的值是否全部相同
     */
    private boolean hasSameAncestorPath(List<HeaderDef> columns, int refColIdx, int curColIdx, int layer) {
        // Missing levels compare as null, so two columns that both lack a level still match at
        // that level. Paths (East, Q1) and (West, Q1) differ at level 0, so they stay apart at
        // layer 1 even though both have Q1.
        HeaderDef refCol = columns.get(refColIdx);
        HeaderDef curCol = columns.get(curColIdx);
        List<Cell> refCells = refCol.getCells();
        List<Cell> curCells = curCol.getCells();
        for (int l = 0; l <= layer; l++) {
            String refVal = extractCellStringValue(refCells, l);
            String curVal = extractCellStringValue(curCells, l);
            if (!Objects.equals(refVal, curVal)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 获取第 d 行列维度名称行的标题：
     * 开启度量名称时，pos 行为"度量名称"，其后各行取前一个列维度的名称；
     * 其余情况直接取第 d 个列维度名称。
     */
    private String getColDimWrapperTitle(int d, List<String> colDimNames, boolean hasMeasure, int pos) {
        // Example: with a measure row at pos 0, row 0 returns the measure caption and row 1 takes
        // colDimNames[0]. Without a measure row, row d takes colDimNames[d]. An out-of-range index
        // gives an empty string.
        if (hasMeasure && d == pos) {
            // 开启度量名称配置时，该行 title 为"度量名称"
            return "度量名称";
        }
        if (hasMeasure && d > pos) {
            // 开启度量名称配置时，该行对应 colDimNames[d-1]
            int dimIdx = d - 1;
            return colDimNames != null && dimIdx < colDimNames.size() ? colDimNames.get(dimIdx) : "";
        }
        return colDimNames != null && d < colDimNames.size() ? colDimNames.get(d) : "";
    }

    /**
     * [多层嵌套]写入一层列表头：相邻列在第 0..layer 层值相同时合并为一组
     *
     * @param sheet          SXSSFSheet
     * @param r              表头行
     * @param layer          层级索引 (0-based)
     * @param isLeafLayer    是否为最后一层
     * @param columns        所有列表头
     * @param dataColCount   数据列数
     * @param rowDimCount    行维度列数
     */
    private void writeDataColumnLayer(SXSSFSheet sheet, Row r, int layer, boolean isLeafLayer,
                                      List<HeaderDef> columns, int dataColCount, int rowDimCount) {
        // 逐组检测相同路径（layer 0..layer）相邻列，合并同组块
        int groupStart = 0;
        // groupStart marks the first column of the current run. The loop goes one past the last
        // column, so the final run is always written. At layer 0 with values East, East, West: at
        // cj 2 the run 0 to 1 is written as East and merged, and at cj 3 column 2 is written
        // alone.
        for (int cj = 1; cj <= dataColCount; cj++) {
            boolean sameGroup = (cj < dataColCount) && hasSameAncestorPath(columns, groupStart, cj, layer);
            if (!sameGroup) {
                // The leaf layer uses the leaf caption, which replaces stored cells with the total
                // or subtotal caption for those columns.
                String text = isLeafLayer
                                  ? getHeaderCellLeafValue(columns.get(groupStart))
                                  : getHeaderCellValue(columns.get(groupStart), layer);
                createHeaderCell(r, rowDimCount + groupStart, text);
                // The merge uses layer as its row index because header rows start at sheet row 0;
                // single-column runs are not merged.
                if (cj - 1 > groupStart) {
                    sheet.addMergedRegion(new CellRangeAddress(layer, layer,
                                                               rowDimCount + groupStart, rowDimCount + cj - 1));
                }
                groupStart = cj;
            }
        }
    }

    /** 获取列表头最末层的单元格值 */
    private String getHeaderCellLeafValue(HeaderDef col) {
        // The total and subtotal flags take precedence over any stored cell value.
        if (col.isTotal()) return "总计";
        if (col.isSubtotal()) return "小计";
        List<Cell> cells = col.getCells();
        Cell cell = (cells != null && !cells.isEmpty())
            ? cells.get(cells.size() - 1) : null;
        if (cell != null && cell.getValue() != null) {
            return String.valueOf(cell.getValue());
        }
        return "";
    }

    /** 获取列表头指定层的单元格值 */
    private String getHeaderCellValue(HeaderDef col, int layer) {
        List<Cell> cells = col.getCells();
        // Unlike the leaf lookup, a stored value wins here and the total caption is only a
        // fallback; subtotal columns get no caption at inner levels.
        Cell cell = (cells != null && layer < cells.size()) ? cells.get(layer) : null;
        if (cell != null && cell.getValue() != null) {
            return String.valueOf(cell.getValue());
        }
        if (col.isTotal()) return "总计";
        return "";
    }

    /** 从 Cell 列表安全提取指定层的字符串值 */
    private String extractCellStringValue(List<Cell> cells, int index) {
        // Returns null rather than an empty string for a missing level or value;
        // hasSameAncestorPath compares these values.
        if (cells != null && index < cells.size()) {
            Cell cell = cells.get(index);
            if (cell != null && cell.getValue() != null) {
                return String.valueOf(cell.getValue());
            }
        }
        return null;
    }

    /**
     * 写入表格中 Cell 数据（处理 Cell 包装类型，尝试数值化）
     */
    private void writeTableDataCell(Row row, int colIdx, Object value) {
        org.apache.poi.ss.usermodel.Cell cell = row.createCell(colIdx);
        cell.setCellStyle(_dataStyle);
        // Null values, and Cell wrappers holding null, become empty text cells.
        if (value == null) {
            cell.setCellValue("");
            return;
        }
        if (value instanceof Cell) {
            // Cell 包装类型：取 Cell.getValue()
            value = ((Cell) value).getValue();
            if (value == null) {
                cell.setCellValue("");
                return;
            }
        }
        // Numbers are written as doubles. Other values are written as numbers when their string
        // form parses as a double, so "12.5" becomes 12.5, and stay text otherwise.
        if (value instanceof Number) {
            cell.setCellValue(((Number) value).doubleValue());
        } else {
            String s = String.valueOf(value);
            try {
                double d = Double.parseDouble(s);
                cell.setCellValue(d);
            } catch (NumberFormatException e) {
                cell.setCellValue(s);
            }
        }
    }

    // ==================== 树图（Tree Chart）====================

    /**
     * 树图导出：通过反射读取 TreeChartModel 的树结构，
     * 先输出层级列标题 + 尺寸列标题，再递归遍历输出叶子节点数据。
     */
    private void exportTreeChart(SquareChartType chartType, TreeChartModel chart) {
        // As with the other writers, the sheet is added even when no root can be read.
        SXSSFSheet sheet = _workbook.createSheet(chartType.toPersistance());

        TreeChartModel.TreeChartNode root = getTreeRoot(chart);
        if (root == null) {
            return;
        }

        // The depth counts levels below the root, so it is also the number of label columns; the
        // root's own label is never written.
        int maxDepth = getTreeMaxDepth(root);

        // 标题行
        int rowIdx = 0;
        Row headerRow = sheet.createRow(rowIdx++);
        List<String> labelCaptions = getTreeLabelCaptions(chart);
        // A missing caption falls back to the level caption plus a number, for example level 3 for
        // index 2.
        for (int i = 0; i < maxDepth; i++) {
            String caption = (labelCaptions != null && i < labelCaptions.size())
                ? labelCaptions.get(i) : "层级" + (i + 1);
            createHeaderCell(headerRow, i, caption);
        }
        String sizeCaption = getTreeSizeCaption(chart);
        // The size column sits directly after the label columns, at index maxDepth.
        createHeaderCell(headerRow, maxDepth, sizeCaption != null ? sizeCaption : "值");

        // 递归遍历叶子节点输出数据行
        int[] rowIdxHolder = new int[]{rowIdx};
        // A one-element array carries the next row index through the recursion, so each leaf is
        // appended below the previous one. Example: a root with children A (children A1, A2) and B
        // gives maxDepth 2 and the rows A | A1 | size, A | A2 | size, B | blank | size.
        List<TreeChartModel.TreeChartNode> children = getTreeChildren(root);
        if (children != null) {
            for (TreeChartModel.TreeChartNode child : children) {
                writeTreeNode(sheet, child, 0, maxDepth, new String[maxDepth], rowIdxHolder);
            }
        }

        autoSizeColumns(sheet, maxDepth + 1);
    }

    /**
     * 递归遍历树节点写入 Sheet：非叶子节点记录路径标签，叶子节点输出完整数据行。
     */
    private void writeTreeNode(SXSSFSheet sheet, TreeChartModel.TreeChartNode node,
                                int depth, int maxDepth,
                                String[] parentLabels, int[] rowIdxHolder) {
        // parentLabels holds the labels of the current path, indexed by depth. Depth stays below
        // maxDepth because maxDepth was measured on the same tree.
        String label = getNodeLabel(node);
        parentLabels[depth] = label;

        List<TreeChartModel.TreeChartNode> children = getTreeChildren(node);
        if (children != null && !children.isEmpty()) {
            for (TreeChartModel.TreeChartNode child : children) {
                writeTreeNode(sheet, child, depth + 1, maxDepth, parentLabels, rowIdxHolder);
            }
        } else {
            // 叶子节点：输出数据行
            Row dataRow = sheet.createRow(rowIdxHolder[0]++);
            // A leaf writes its path into columns 0 to depth, blanks the deeper label columns so
            // that shorter branches line up, and writes its size in column maxDepth.
            for (int i = 0; i <= depth; i++) {
                createDataCell(dataRow, i, parentLabels[i]);
            }
            for (int i = depth + 1; i < maxDepth; i++) {
                createDataCell(dataRow, i, "");
            }
            String size = getNodeSize(node);
            writeNumericOrText(dataRow, maxDepth, size);
        }

        // Clearing the slot on return leaves the array holding only the path of the node being
        // visited.
        parentLabels[depth] = null;
    }

    // ==================== 辅助方法 ====================

    private void createHeaderCell(Row row, int colIdx, String value) {
        // Null text becomes an empty string, so every requested header cell exists and carries the
        // header style.
        org.apache.poi.ss.usermodel.Cell cell = row.createCell(colIdx);
        cell.setCellValue(value != null ? value : "");
        cell.setCellStyle(_headerStyle);
    }

    private void createDataCell(Row row, int colIdx, String value) {
        org.apache.poi.ss.usermodel.Cell cell = row.createCell(colIdx);
        cell.setCellValue(value != null ? value : "");
        cell.setCellStyle(_dataStyle);
    }

    /**
     * A missing node still creates a blank cell so that later columns keep their positions.
     */
    private void writeNodeValue(Row row, int colIdx, INode node) {
        if (node == null) {
            createDataCell(row, colIdx, "");
            return;
        }
        if (node instanceof AbstractNormalChartModel.Node) {
            Node n = (Node) node;
            // 优先使用 value
            String value = n.getValue();
            // The value string is used when non-empty, otherwise the text; either way it is
            // written as a number when it parses as one.
            if (value != null && value.length() > 0) {
                writeNumericOrText(row, colIdx, value);
            } else {
                // 使用原始文本值，尝试转数值
                String text = n.getText();
                writeNumericOrText(row, colIdx, text);
            }
        } else if (node instanceof XYNode) {
            // XY节点在非散点图中，Y轴值作为数据
            XYNode xy = (XYNode) node;
            // Outside the XY layout, only the Y value of an XYNode is exported.
            writeNumericOrText(row, colIdx, xy.getYAxisValue());
        } else {
            createDataCell(row, colIdx, "");
        }
    }

    private void writeXYNodeValues(Row row, int startCol, INode node, int scopeCount) {
        // A missing or non-XY node fills scopeCount blank cells so the row keeps its shape.
        if (node == null || !(node instanceof XYNode)) {
            for (int i = 0; i < scopeCount; i++) {
                createDataCell(row, startCol + i, "");
            }
            return;
        }
        XYNode xy = (XYNode) node;
        // Values go to consecutive columns: X first, then Y when there are at least two scopes,
        // and Z when there are at least three.
        writeNumericOrText(row, startCol, xy.getXAxisValue());
        if (scopeCount > 1) {
            writeNumericOrText(row, startCol + 1, xy.getYAxisValue());
        }
        if (scopeCount > 2) {
            writeNumericOrText(row, startCol + 2, xy.getZAxisValue());
        }
    }

    private boolean isXYChart(List<Series> seriesList) {
        // The chart counts as XY when the first non-null node, taken from the first series that
        // has one, is an XYNode; later nodes are not checked.
        for (Series series : seriesList) {
            List<INode> nodes = series.getNodes();
            if (nodes != null) {
                for (INode node : nodes) {
                    if (node != null) {
                        return node instanceof AbstractNormalChartModel.XYNode;
                    }
                }
            }
        }
        return false;
    }

    private boolean isXYSeries(Series series) {
        // Applies the same first-non-null-node test as isXYChart to a single series.
        List<INode> nodes = series.getNodes();
        if (nodes != null) {
            for (INode node : nodes) {
                if (node != null) {
                    return node instanceof AbstractNormalChartModel.XYNode;
                }
            }
        }
        return false;
    }

    private void writeGridCellValue(Row row, int colIdx, String content, Object value) {
        org.apache.poi.ss.usermodel.Cell cell = row.createCell(colIdx);
        cell.setCellStyle(_dataStyle);
        // Numeric values are written as numbers; anything else falls back to the cell's display
        // content.
        if (value instanceof Number) {
            cell.setCellValue(((Number) value).doubleValue());
        } else {
            cell.setCellValue(content != null ? content : "");
        }
    }

    private void writeNumericOrText(Row row, int colIdx, String value) {
        org.apache.poi.ss.usermodel.Cell cell = row.createCell(colIdx);
        cell.setCellStyle(_dataStyle);
        // Strings that parse as doubles, such as "3" or "-0.5", become numeric cells and others
        // stay text; null or empty input gives an empty text cell.
        if (value != null && value.length() > 0) {
            try {
                double d = Double.parseDouble(value);
                cell.setCellValue(d);
            } catch (NumberFormatException e) {
                cell.setCellValue(value);
            }
        } else {
            cell.setCellValue("");
        }
    }

    private void autoSizeColumns(SXSSFSheet sheet, int colCount) {
        // SXSSF sheets only auto-size tracked columns, so tracking is switched on before columns 0
        // to colCount - 1 are sized.
        sheet.trackAllColumnsForAutoSizing();
        for (int i = 0; i < colCount; i++) {
            sheet.autoSizeColumn(i);
        }
    }

    // ==================== TreeChartModel 兼容层 ====================
    // 通过反射访问 TreeChartModel 及其节点的私有字段

    private TreeChartModel.TreeChartNode getTreeRoot(TreeChartModel chart) {
        try {
            // Each accessor reads a private field by name. It returns null, or an empty string for
            // the node label and size, when the field is missing or cannot be read.
            java.lang.reflect.Field field = TreeChartModel.class.getDeclaredField("root");
            field.setAccessible(true);
            return (TreeChartModel.TreeChartNode) field.get(chart);
        } catch (Exception e) {
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    private List<String> getTreeLabelCaptions(TreeChartModel chart) {
        try {
            java.lang.reflect.Field field = TreeChartModel.class.getDeclaredField("labelCaptions");
            field.setAccessible(true);
            return (List<String>) field.get(chart);
        } catch (Exception e) {
            return null;
        }
    }

    private String getTreeSizeCaption(TreeChartModel chart) {
        try {
            java.lang.reflect.Field field = TreeChartModel.class.getDeclaredField("sizeCaption");
            field.setAccessible(true);
            return (String) field.get(chart);
        } catch (Exception e) {
            return null;
        }
    }

    private String getNodeLabel(TreeChartModel.TreeChartNode node) {
        try {
            // An unreadable label becomes an empty string and appears as a blank path cell.
            java.lang.reflect.Field field = TreeChartModel.TreeChartNode.class.getDeclaredField("label");
            field.setAccessible(true);
            return (String) field.get(node);
        } catch (Exception e) {
            return "";
        }
    }

    private String getNodeSize(TreeChartModel.TreeChartNode node) {
        try {
            // The size is read as a string and is parsed later by writeNumericOrText.
            java.lang.reflect.Field field = TreeChartModel.TreeChartNode.class.getDeclaredField("size");
            field.setAccessible(true);
            return (String) field.get(node);
        } catch (Exception e) {
            return "";
        }
    }

    @SuppressWarnings("unchecked")
    private List<TreeChartModel.TreeChartNode> getTreeChildren(TreeChartModel.TreeChartNode node) {
        try {
            // Callers treat both a null and an empty child list as marking a leaf.
            java.lang.reflect.Field field = TreeChartModel.TreeChartNode.class.getDeclaredField("children");
            field.setAccessible(true);
            return (List<TreeChartModel.TreeChartNode>) field.get(node);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns 0 for a node without children and otherwise one more than its deepest child; for
     * example root → A → A1 gives 2.
     */
    private int getTreeMaxDepth(TreeChartModel.TreeChartNode node) {
        List<TreeChartModel.TreeChartNode> children = getTreeChildren(node);
        if (children == null || children.isEmpty()) {
            return 0;
        }
        int max = 0;
        for (TreeChartModel.TreeChartNode child : children) {
            int d = 1 + getTreeMaxDepth(child);
            if (d > max) max = d;
        }
        return max;
    }
}
