/*
 * Renders a square-view chart described by a SquareViewAdapter into an image file of the
 * configured pixel size. exportToFile picks one path. It draws a centered placeholder message when
 * there is no data, or a map drawn with an optional background image. GIS and ECharts types go to
 * a static generator. A cross-table is cut down, converted to a TableView and handed to
 * ImageExport. Every other chart is drawn by a script renderer onto a Graphics2D. Width, height
 * and the empty flag are read only when exportToFile runs, so the setters must be called before
 * it.
 */
package com.dornemex.abi.export.image;

import com.dornemex.abi.common.i18n.II18nContext;
import com.dornemex.abi.core.exception.ExportException;
import com.dornemex.abi.core.exception.UserStoppedException;
import com.dornemex.abi.core.i18n.Messages;
import com.dornemex.abi.core.model.analysis.common.OutsideReference;
import com.dornemex.abi.core.model.analysis.longer.ChartType;
import com.dornemex.abi.core.model.analysis.square.SquareChartType;
import com.dornemex.abi.core.model.analysis.square.chart.property.MapChartProperty;
import com.dornemex.abi.core.model.exhibition.common.Legends;
import com.dornemex.abi.core.model.exhibition.longer.CrossHeader;
import com.dornemex.abi.core.model.exhibition.longer.DrawInfo;
import com.dornemex.abi.core.model.exhibition.longer.ICell;
import com.dornemex.abi.core.model.exhibition.longer.TableView;
import com.dornemex.abi.core.model.exhibition.longer.cell.TextTableCell;
import com.dornemex.abi.core.model.exhibition.square.table.Cell;
import com.dornemex.abi.core.model.exhibition.square.table.HeaderDef;
import com.dornemex.abi.core.model.exhibition.square.table.TableChartModel;
import com.dornemex.abi.export.chart.JsDrawChart;
import com.dornemex.abi.export.chart.renderer.square.ChartImgGeneratorForMap;
import com.dornemex.abi.export.chart.renderer.square.ChartRendererFactory;
import com.dornemex.abi.export.chart.renderer.square.StaticChartImgGenerator;
import com.dornemex.abi.export.common.model.ExFont;
import com.dornemex.abi.export.common.model.SquareViewAdapter;
import com.dornemex.abi.export.common.model.TableViewAdapter;
import com.dornemex.abi.export.common.util.AttributedStringUtil;
import com.dornemex.abi.export.common.util.UnitUtil;
import com.dornemex.abi.filesystem.manager.api.IFile;
import com.dornemex.abi.map.MapLoader;
import com.dornemex.abi.util.CloseUtil;
import com.dornemex.abi.util.LogUtil;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class SquareImageExport extends AbstractImageExport
{
    /**
     * Image width in pixels. It is also the area getGraphics fills and the span drawDataEmptyImg
     * centers its text in.
     */
    private int width = 500;

    private int height = 250;

    private SquareViewAdapter sqViewAdapter;

    private II18nContext ii18nContext;
    
    /**
     * Lets the caller force the placeholder image even when the adapter itself reports data to
     * display.
     */
    private boolean dataIsEmpty=false;
    
    public void setWidth(int width) {
		this.width = width;
	}

	public void setHeight(int height) {
		this.height = height;
	}

    public void setDataEmpty(boolean isEmpty){
    	this.dataIsEmpty=isEmpty;
    }
    
	public SquareImageExport(SquareViewAdapter sqViewAdapter, String imageType,
            II18nContext ii18nContext)
    {
        this.sqViewAdapter = sqViewAdapter;
        this.ii18nContext = ii18nContext;
        this.imageType = imageType;
    }

	@Override
    public void exportToFile(IFile exportFile)
            throws ExportException
    {
        // The empty check runs first, so an empty map or table never reaches its renderer. Map is
        // tested before GIS/ECharts, so an adapter that reports both is drawn as a map.
        if(dataIsEmpty||sqViewAdapter.isNothingDisplay())
        {
            String message = Messages.getLangMessage(ii18nContext,
                    "squareNothingToDisplay", "没有可展现的数据");
            drawDataEmptyImg(exportFile, message);
        }
        else
        {
            if(sqViewAdapter.isChartMap())
            {
            	drawSvgImg(exportFile);
            }
            else if(sqViewAdapter.isChartGIS()||sqViewAdapter.isEcharts())
            {
            	drawStaticImg(exportFile,sqViewAdapter.getChartType());
            }
            else if (sqViewAdapter.getChartType() == SquareChartType.Table) {
            	drawTableImg(exportFile);
			}else{
                drawGraphicsImg(exportFile);
            }
        }

    }
    
	private void drawDataEmptyImg(IFile exportFile, String message)
        throws ExportException
    {
        // getBufferedImageType throws for non-png types before any drawing starts.
        BufferedImage image = new BufferedImage(width, height,
                getBufferedImageType());
        Graphics2D mainGraphics = getGraphics(image);
        float fontSize = 24;
        Font font = ExFont.getDefaultAwtFont().deriveFont(fontSize);
        mainGraphics.setFont(font);
        mainGraphics.setColor(new Color(204, 204, 204));
        FontMetrics fm = mainGraphics.getFontMetrics(font);
        // Shift binds looser than minus, so x is (width - textWidth) / 2. For example, a 500 px
        // image and a 200 px message give x = 150, and y = (250 + 24) / 2 = 137 is the baseline.
        // Text wider than the image gives a negative x and is clipped at both edges.
        int textWidth = fm.stringWidth(message);
        mainGraphics
                .drawString(
                        AttributedStringUtil
                                .getAttributedString(message, font,
                                        mainGraphics, false).getIterator(),
                        width - textWidth >> 1,/* left-right centering */
                        (height + (int)fontSize) >> 1);/*top-down centering*/
        writeImg(image, exportFile);

        mainGraphics.dispose();
    }

    private void drawSvgImg(IFile exportFile)
        throws ExportException
    {
        ChartImgGeneratorForMap mapGenerator = new ChartImgGeneratorForMap();
        // The cast assumes a map chart always carries a MapChartProperty; any other property type
        // throws ClassCastException here.
        MapChartProperty chartProperty = (MapChartProperty)sqViewAdapter
                .getProperty();
        OutsideReference reference = chartProperty.getOutsideReference();
        MapLoader.Reference ref = new MapLoader.Reference(reference.getRefToId(),
                reference.getRefToFullPath());
        InputStream is = null;
        try
        {

            MapLoader.BackImage backImg = null;
            // For this one reference id, no background stream or description is loaded, and both
            // are passed to the generator as null.
            if(!"map20180808_china".equals(ref.getRefToId()))
            {
                is = MapLoader.loadBackImage(ref);
                backImg = MapLoader.loadBackImageDescription(ref);
            }
            // Width, height and imageType are passed through, so the map generator writes the file
            // itself instead of using writeImg.
            mapGenerator.writeImg(width, height, sqViewAdapter.getChartModel(),
                    chartProperty, exportFile, imageType, is, backImg);
        }
        catch(MapLoader.MapNotFoundException e)
        {
            String message = Messages.getLangMessage(ii18nContext,
                    "mapNotFound", "地图模板不存在");
            drawDataEmptyImg(exportFile, message);
        }
        catch(MapLoader.MapLoaderException e)
        {
            throw new ExportException(e);
        }
        finally
        {
        	CloseUtil.close(is);
        }
    }

    private void drawGraphicsImg(IFile exportFile)
        throws ExportException
    {
        BufferedImage image = new BufferedImage(width, height,
                getBufferedImageType());
        Graphics2D mainGraphics = getGraphics(image);
        String renderer = ChartRendererFactory.getRenderer(sqViewAdapter
                .getChartType());
        Map<String, Object> jsonAttr = sqViewAdapter.getProperty()
                .toRenderAttr();
        // Right-to-left drawing is used only when both the i18n context and its language manager
        // exist. Otherwise it stays false.
        boolean rtl = ii18nContext != null && ii18nContext.getLanManager() != null && ii18nContext.getLanManager().isRTL();
        // The renderer draws straight onto mainGraphics, so the background fill and font set by
        // getGraphics are already in place.
        JsDrawChart.getInstance().drawChart(renderer, width, height,
                sqViewAdapter.getChartModel(), mainGraphics, rtl, jsonAttr);
        writeImg(image, exportFile);
        mainGraphics.dispose();
    }

    /**
     * Gets the Graphics2D of the image, filled with the background color
     * and set up with the default font.
     */
    private Graphics2D getGraphics(BufferedImage image)
    {
        Graphics2D mainGraphics = ((Graphics2D)image.getGraphics());
        mainGraphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
        mainGraphics.setBackground(backgroundColor);
        mainGraphics.setColor(backgroundColor);
        // A new ARGB image starts fully transparent. Without this fill the chart would have no
        // background color.
        mainGraphics.fillRect(0, 0, width, height);
        ExFont exFont = sqViewAdapter.getFont();
        // Converts the adapter's point size to pixels at the current DPI. For example, 12 pt at 96
        // dpi gives 12 × 96 / 72 = 16 px.
        float fontSize = exFont.getFontSize() * UnitUtil.getCurrentDpi()
                / 72.0F;
        mainGraphics
                .setFont(ExFont.getDefaultAwtFont().deriveFont(fontSize));
        return mainGraphics;
    }
    
    private void drawStaticImg(IFile exportFile,SquareChartType chartType)
        throws ExportException
    {
    	// The static generator receives only the file and chart type; the configured width and
    	// height are not passed to it.
    	StaticChartImgGenerator staticChartImgGenerator = new StaticChartImgGenerator();
		staticChartImgGenerator.writeImg(exportFile, chartType);
    }

	/**
	 * 交叉表缩略图导出：通过 {@link TableViewAdapter} 复用 {@link ImageExport} 的表格渲染管线。
	 * 为使缩略图可读，渲染区域限制在 720×480 以内，
	 * 超出阈值时仅渲染前 N 行×M 列——单元格仍保持正常大小但只显示部分数据，
	 * 避免整张表被压缩成无法阅读的细条。
	 */
	private void drawTableImg(IFile exportFile)
        throws ExportException
    {
		// The cast assumes a Table chart type always carries a TableChartModel.
		TableChartModel model = (TableChartModel) sqViewAdapter.getChartModel();

		final int rowBody = 24;
		final int colBody = 120;
		final int colHead = 80;
		final int maxRenderWidth = 720;
		final int maxRenderHeight = 480;

		List<HeaderDef> columns = model.getColumns() == null ? Collections.<HeaderDef>emptyList() : model.getColumns();
		List<HeaderDef> rows = model.getRows() == null ? Collections.<HeaderDef>emptyList() : model.getRows();

		// 列表头层数 = 列维度数 + 1；行表头层数 = 行维度数（无维度时为0）
		int colLevels = (model.getColDimNames() == null ? 0 : model.getColDimNames().size()) + 1;
		// Row header width is counted from row dimensions only, while column header height always
		// reserves one more level than there are column dimensions.
		int rowLevels = (model.getRowDimNames() == null || model.getRowDimNames().isEmpty()) ? 0
				: model.getRowDimNames().size();

		// 预估渲染尺寸（无裁剪时）
		int estWidth = rowLevels * colHead + columns.size() * colBody;
		// These estimates feed only the debug log below. The truncation limits are computed
		// separately from the thresholds.
		int estHeight = colLevels * rowBody + rows.size() * rowBody;

		// 按阈值计算最多可容纳的数据列数和行数（至少1）
		int maxBodyCols = Math.max(1, (maxRenderWidth - rowLevels * colHead) / colBody);
		// The floor of 1 keeps at least one data row and column even when the headers alone exceed
		// the threshold. In that case the image can grow larger than 720×480.
		int maxBodyRows = Math.max(1, (maxRenderHeight - colLevels * rowBody) / rowBody);

		int truncCols = Math.min(columns.size(), maxBodyCols);
		int truncRows = Math.min(rows.size(), maxBodyRows);

		if (LogUtil.isDebugEnabled())
			LogUtil.debug("CrossTable thumbnail: estimated=" + estWidth
					+ "x" + estHeight + ", threshold=" + maxRenderWidth + "x" + maxRenderHeight
					+ ", truncRows=" + truncRows + "/" + rows.size()
					+ ", truncCols=" + truncCols + "/" + columns.size());

		// 裁剪后的 model → TableView → 适配器渲染
		TableView tv = toTableView(model, columns, rows, colLevels, rowLevels, truncRows, truncCols, ii18nContext);
		TableViewAdapter adapter = new TableViewAdapter(tv);
		// The adapter reports how many header rows and columns the built TableView has. Each array
		// is sized from that count and filled with the same fixed size used in the estimates
		// above.
		int[] rowHeads = new int[adapter.getTopHeadRowCount()];
		Arrays.fill(rowHeads, rowBody);
		int[] colHeads = new int[adapter.getLeftHeadColCount()];
		Arrays.fill(colHeads, colHead);
		adapter.setRowHeadHeight(rowHeads);
		adapter.setColHeadWidth(colHeads);
		adapter.setRowBodyHeight(rowBody);
		adapter.setColBodyWidth(colBody);
		// 配色：浅蓝次级色、浅边框
		adapter.setSecondColor(new Color(240, 244, 250));
		adapter.setCellBorderColor(new Color(215, 226, 226));
		try {
			ImageExport ie = new ImageExport(adapter, imageType);
			ie.exportToFile(exportFile);
		} catch (UserStoppedException e) {
			throw new ExportException(e);
		}
    }

	/**
	 * model 按裁剪规模 → {@link TableView}：行/列表头按 maxRows/maxCols 取 cells，
	 * 数据体同样按裁剪后的行列数取（与表头保持整行/整列对齐）。
	 */
	private static TableView toTableView(TableChartModel model, List<HeaderDef> columns, List<HeaderDef> rows,
	                                     int colLevels, int rowLevels, int maxRows, int maxCols, II18nContext i18nCtx) {
		TableView tv = new TableView();

		DrawInfo drawInfo = new DrawInfo();
		drawInfo.setType(ChartType.Table);
		drawInfo.setDirection(DrawInfo.Direction.LANDSCAPE);
		tv.setDraw(drawInfo);

		// 左上角行维度名
		CrossHeader leftTop = new CrossHeader();
		List<String> rowDimNames = model.getRowDimNames();
		String[] plane = (rowDimNames == null || rowDimNames.isEmpty())
				? new String[0] : rowDimNames.toArray(new String[0]);
		leftTop.setPlane(plane);
		tv.setLeftTopHead(leftTop);

		tv.setLegends(new Legends());

		// 顶部列表头
		int truncCols = Math.min(columns.size(), maxCols);
		List<Object[]> topHead = new ArrayList<Object[]>();
		for (int ci = 0; ci < truncCols; ci ++) {
			HeaderDef col = columns.get(ci);
			Object[] levels = new Object[colLevels];
			List<Cell> srcCells = col.getCells();
			for (int i = 0; i < colLevels; i ++) {
				// A header with fewer cells than levels gets null for the missing levels.
				// toTextCell turns each null into a total or subtotal label, or into empty text.
				Cell src = srcCells == null || i >= srcCells.size() ? null : srcCells.get(i);
				levels[i] = toTextCell(src, col.isTotal(), col.isSubtotal(), i18nCtx);
			}
			topHead.add(levels);
		}
		tv.setTopHead(topHead);

		// 左侧行表头
		int truncRows = Math.min(rows.size(), maxRows);
		List<Object[]> leftHead = new ArrayList<Object[]>();
		for (int ri = 0; ri < truncRows; ri ++) {
			HeaderDef row = rows.get(ri);
			// With no row dimensions, rowLevels is 0 and each row header is an empty array, while
			// one body row is still added per data row.
			Object[] levels = new Object[rowLevels];
			List<Cell> srcCells = row.getCells();
			for (int i = 0; i < rowLevels; i ++) {
				Cell src = srcCells == null || i >= srcCells.size() ? null : srcCells.get(i);
				levels[i] = toTextCell(src, row.isTotal(), row.isSubtotal(), i18nCtx);
			}
			leftHead.add(levels);
		}
		tv.setLeftHead(leftHead);

		// 数据体
		Object[][] values = model.getValues();
		List<ICell[]> body = new ArrayList<ICell[]>();
		// The body uses the same truncated counts as the headers, so it keeps the same row and
		// column alignment. values is read as values[row][column] in header order, and short or
		// missing rows become empty text.
		for (int r = 0; r < truncRows; r ++) {
			ICell[] rowCells = new ICell[truncCols];
			Object[] srcRow = values == null || r >= values.length ? null : values[r];
			for (int c = 0; c < truncCols; c ++) {
				Object v = srcRow == null || c >= srcRow.length ? null : srcRow[c];
				// A value wrapped in a Cell is unwrapped to its raw value before being converted
				// to a string.
				Object text = v instanceof Cell ? ((Cell) v).getValue() : v;
				TextTableCell tc = new TextTableCell();
				tc.setText(text == null ? "" : String.valueOf(text));
				rowCells[c] = tc;
			}
			body.add(rowCells);
		}
		tv.setCells(body);
		return tv;
	}

	/**
	 * 把一个 {@link Cell}（可空）转成文本单元格。
	 * 取值非空则原样显示；取值为空时总计/小计走多语言：
	 * "total"→"总计"、"subTotal"→"小计"，其余留空字符串。
	 * @param src 来源 Cell，可为 null
	 * @param isTotal 行/列是否是总计
	 * @param isSubtotal 行/列是否是小计
	 * @param i18nCtx 多语上下文，可 null
	 * @return 文本单元格
	 */
	private static TextTableCell toTextCell(Cell src, boolean isTotal, boolean isSubtotal, II18nContext i18nCtx) {
		TextTableCell tc = new TextTableCell();
		if (src != null && src.getValue() != null) {
			tc.setText(String.valueOf(src.getValue()));
		} else {
			// When a header is flagged as both total and subtotal, the total label wins because
			// isTotal is checked first.
			String text = isTotal
					? Messages.getLangMessage(i18nCtx, "total", "总计")
					: isSubtotal
							? Messages.getLangMessage(i18nCtx, "subTotal", "小计")
							: "";
			tc.setText(text);
		}
		return tc;
	}

}
