/*
 * Presents a TableView as one grid of cells, addressed by (row, col), for export. The top-left
 * corner comes from the plane head, the top strip from the top head, the left strip from the left
 * head, and the body from the cells list. The constructors count rows and columns from these
 * lists, then size the header width and height arrays. getCellModell, drawCell, the style methods
 * and the border methods all share the same quadrant arithmetic. Drawing goes to tree-node
 * renderers, to a chart-type renderer, or to a string renderer. Legend sizes are worked out once
 * from the legend model, and some of them are cached on first use.
 */
package com.dornemex.abi.export.common.model;

import com.dornemex.abi.common.i18n.DefaultI18nContext;
import com.dornemex.abi.common.i18n.II18nContext;
import com.dornemex.abi.common.jsengine.util.ColorTransUtil;
import com.dornemex.abi.core.i18n.Messages;
import com.dornemex.abi.core.model.analysis.longer.ChartType;
import com.dornemex.abi.core.model.analysis.longer.ParallelMeasureLayout;
import com.dornemex.abi.core.model.analysis.longer.preferences.ChartConfig;
import com.dornemex.abi.core.model.analysis.longer.preferences.ExhibitionStatus;
import com.dornemex.abi.core.model.exhibition.common.Legends;
import com.dornemex.abi.core.model.exhibition.longer.Diagonal;
import com.dornemex.abi.core.model.exhibition.longer.DrawInfo;
import com.dornemex.abi.core.model.exhibition.longer.ICell;
import com.dornemex.abi.core.model.exhibition.longer.MergeBlock;
import com.dornemex.abi.core.model.exhibition.longer.TableView;
import com.dornemex.abi.core.model.exhibition.longer.cell.ChartCell;
import com.dornemex.abi.core.model.exhibition.longer.cell.TextTableCell;
import com.dornemex.abi.core.model.exhibition.longer.headcell.AxisCell;
import com.dornemex.abi.core.model.exhibition.longer.headcell.MeasureTitleCell;
import com.dornemex.abi.core.model.exhibition.longer.headcell.NonstringCell;
import com.dornemex.abi.core.model.exhibition.longer.headcell.SubtotalCell;
import com.dornemex.abi.core.model.exhibition.longer.headcell.TreeNodeCell;
import com.dornemex.abi.export.chart.model.TreeNodeCellAdapter;
import com.dornemex.abi.export.chart.renderer.longer.AbstractCellRenderer;
import com.dornemex.abi.export.chart.renderer.longer.CellRendererFactory;
import com.dornemex.abi.export.chart.renderer.longer.CellRendererForLegend;
import com.dornemex.abi.export.chart.renderer.longer.CellRendererForString;
import com.dornemex.abi.export.chart.renderer.longer.CellRendererForTreeNode;
import com.dornemex.abi.export.chart.renderer.longer.CellRendererForTreeNodeOfHorizontal;
import com.dornemex.abi.export.chart.renderer.longer.CellRendererForTreeNodeOfVertical;
import com.dornemex.abi.export.common.persistence.ExportConfig;
import com.dornemex.abi.export.excel.ExcelNumberFormater;
import com.dornemex.abi.util.LogUtil;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Chart提供者的适配器
 */
public class TableViewAdapter implements IExportAdapter
{
	/**
	 * A single static instance shared by every adapter, until setFont puts a different font on one
	 * adapter.
	 */
	private static ExFont DEFAULT_FONT = new ExFont();

	/**
	 * Must be set before calcRowColCount runs, because every count and cell lookup reads it.
	 */
	private TableView tableView;

	/** 导出的当前配置 */
	private ChartConfig chartConfig;

	/** 表体每行高度 */
	private int rowBodyHeight;
	/** 表体每列宽度 */
	private int colBodyWidth;

	/** 表头每行高度 */
	private int[] rowHeadHeight;
	/** 表头每列宽度 */
	private int[] colHeadWidth;

	/** 奇数行颜色 */
	private Color firstColor = Color.WHITE;
	/** 表头颜色 */
	private Color rowHeadColor = new Color(244, 244, 244);
	/** 偶数行颜色 */
	private Color secondColor = new Color(220, 230, 240);
	/**单元格边框颜色*/
	private Color cellBorderColor;

	/** 总共行数 */
	private int rowCount;
    /** 总共列数 */
	private int colCount;
	/** 顶部表头行数 */
	private int topHeadRowCount;
	/** 左边表头行数 */
	private int leftHeadRowCount;
	/** 顶部表头列数 */
	private int topHeadColCount;
	/** 左边表头列数 */
	private int leftHeadColCount;
	/**
	 * Built lazily by getMergeRanges and kept after that. It stays null when the view has no merge
	 * blocks.
	 */
	private List<RowColRange> mergeRanges;

	/** 默认字体 */
	private ExFont font = DEFAULT_FONT;

	/** 格式化信息 */
	private List<ExcelNumberFormater> formatFiledModels;

	//表体布局，true为行，false为列；默认为行。
	private boolean isRowFirst = true;

	//顶头字段是否全选
	private boolean isTopHeaderAll = true;
	//行头字段是否全选
	private boolean isLeftHeaderAll = false;
	//图例是否全选
	private boolean isLegendAll = false;
	//-1代表未初始化
	private int legendNumber = -1;
	/**
	 * Width of each legend box. It is also the step size in getHorizontalLegendWidth.
	 */
	private int legendWidth = 148;

	/**
	 * Body heights of the three legend kinds, set by initLegendHeight. Each one stays 0 when that
	 * legend is absent.
	 */
	private int sizeLegendBodyHeight;
	private int continuousColorLegendBodyHeight;
	private int discreteColorLegendBodyHeight;
	/**
	 * -1 means not yet computed. getMaxLegendHeight fills it in once.
	 */
	private int maxLegendHeight = -1;
	/** 图例标题栏的高度 */
	private int legendHeaderHeight = 24;
	/** 图例与图例之间的间隔 */
	private int legendGap = 9;

	/** 图表类型 */
	private ChartType chartType;

	/**
	 * Decides the localized legend label and whether the layout is right-to-left.
	 */
	private II18nContext _i18nContext;
	/**
	 * Read by getMergeRanges. It only has an effect if set before merge ranges are first built.
	 */
	private ExportConfig _exportConfig;
	/**
	 * Borders are mirrored only when this flag is set and the context is also right-to-left; see
	 * styleNeedRtl.
	 */
	private boolean styleNeedRTL;

	/**
	 * Builds only the structure: counts, empty header arrays, chart type and legend heights.
	 * Widths, heights and chartConfig stay unset unless the other constructor is used.
	 */
	public TableViewAdapter(TableView tableView)
	{
		setTableView(tableView);

		// The arrays below are sized from these counts. When there is no header, they are
		// zero-length arrays rather than null.
		calcRowColCount();
		rowHeadHeight = new int[topHeadRowCount];
		colHeadWidth = new int[leftHeadColCount];

		chartType = tableView.getDraw().getTypes();
		// Default context, used when no i18n context is supplied.
		_i18nContext = new DefaultI18nContext(Locale.SIMPLIFIED_CHINESE);

		initLegendHeight();
	}

	/**
	 * Extends the basic constructor with sizes and configuration. this(tableView) runs first, so
	 * the header counts are ready when calWidthHeight copies per-header sizes.
	 */
	public TableViewAdapter(TableView tableView, ExhibitionStatus exhibitionStatus, boolean isToAdjustExhibition, ChartConfig chartConfig, String skin, II18nContext i18nContext)
	{
		this(tableView);

		if(i18nContext != null)
		{
			this._i18nContext = i18nContext;
		}

		// A null config is replaced by a new ChartConfig, so formatStringAt can read its table
		// config later.
		this.chartConfig = chartConfig != null ? chartConfig : new ChartConfig();

		// Must run after the counts exist, because it splits the incoming arrays at
		// leftHeadColCount and topHeadRowCount.
		calWidthHeight(exhibitionStatus, isToAdjustExhibition);
		initSkin(skin);
	}

	// 设置是否需要反转样式
	public void setStyleNeedRTL(boolean styleNeedRTL)
	{
		this.styleNeedRTL = styleNeedRTL;
	}

	/**
	 * 皮肤初始化
	 */
	private void initSkin(String skin)
	{
	}

	/**
	 * Body heights use 20 per legend row. Example: a size legend with 3 ratios gives 1 + 3*20 =
	 * 61.
	 */
	private void initLegendHeight()
	{
		if(tableView.getLegends() == null)
		{
			return;
		}

		if(tableView.getLegends().getSize() != null)
		{
			int iRows = tableView.getLegends().getSize().getRatios().size();
			sizeLegendBodyHeight = 1 + iRows * 20;
		}

		if(tableView.getLegends().getDiscreteColor() != null)
		{
			int iRows = tableView.getLegends().getDiscreteColor().getColors().size();
			// A positive "others" count adds one row. Example: 4 colors plus others gives 5*20 =
			// 100.
			if(tableView.getLegends().getDiscreteColor().getOthers() > 0)
			{
				iRows++;
			}
			discreteColorLegendBodyHeight = iRows * 20;
		}

		if(tableView.getLegends().getContinuousColor() != null)
		{
			// A continuous color legend has a fixed body height, whatever its contents.
			continuousColorLegendBodyHeight = 40;
		}
	}

	/**
	 * 重新设置列和行大小
	 */
	private void calWidthHeight(ExhibitionStatus exhibitionStatus, boolean isToAdjustExhibition)
	{
		// The paintable arrays hold the header sizes first and then one body size. A column array
		// must have at least leftHeadColCount + 1 entries, and a row array at least
		// topHeadRowCount + 1.
		int[] columnWidth = exhibitionStatus.getPaintableColumnWidth();
		int[] rowHeight = exhibitionStatus.getPaintableRowHeight();

		if(isToAdjustExhibition)
		{
			//自适应宽度
			if(columnWidth != null)
			{
				// When adjusting, an existing array is replaced by fixed defaults. Example:
				// leftHeadColCount 2 gives [120,120,120]. A null array stays null, so the sizes
				// stay unset.
				int len = leftHeadColCount + 1;
				columnWidth = new int[len];
				for(int i = 0; i < len; i++)
				{
					columnWidth[i] = 120;
				}
			}

			if(rowHeight != null)
			{
				//自适应高度
				int len = topHeadRowCount + 1;
				rowHeight = new int[len];
				for(int i = 0; i < len; i++)
				{
					rowHeight[i] = 24;
				}
			}
		}

		// The first leftHeadColCount entries become the per-column header widths. The next entry
		// is the width shared by every body column.
		if(columnWidth != null && columnWidth.length > 0)
		{
			int[] cWidth = new int[leftHeadColCount];
			for(int i = 0; i < leftHeadColCount; i++)
			{
				cWidth[i] = columnWidth[i];
			}
			setColHeadWidth(cWidth);
			setColBodyWidth(columnWidth[leftHeadColCount]);
		}

		if(rowHeight != null && rowHeight.length > 0)
		{
			int[] rHeight = new int[topHeadRowCount];
			for(int i = 0; i < topHeadRowCount; i++)
			{
				rHeight[i] = rowHeight[i];
			}
			setRowHeadHeight(rHeight);
			setRowBodyHeight(rowHeight[topHeadRowCount]);
		}
	}

	/**
	 * The top head list holds one Object[] per column, running down the header rows. The left head
	 * list holds one Object[] per row, running across the header columns. Example: 5 top entries
	 * of length 2 and 10 left entries of length 3 give rowCount 12 and colCount 8.
	 */
	private void calcRowColCount()
	{
		List<Object[]> topHeads = tableView.getTopHead();
		if(topHeads != null && topHeads.size() > 0)
		{
			// Only the first entry's length is read. Every entry is assumed to be the same length.
			topHeadColCount = topHeads.size();
			Object[] topHeadRow = topHeads.get(0);
			if(topHeadRow != null)
			{
				topHeadRowCount = topHeadRow.length;
			}
		}

		List<Object[]> leftHeads = tableView.getLeftHead();
		if(leftHeads != null && leftHeads.size() > 0)
		{
			leftHeadRowCount = leftHeads.size();
			Object[] leftHeadRow = leftHeads.get(0);
			if(leftHeadRow != null)
			{
				leftHeadColCount = leftHeadRow.length;
			}
		}

		String[] planeHead = (tableView.getLeftTopHead() == null) ? null : tableView.getLeftTopHead().getPlane();
		if(planeHead != null)
		{
			// When there is a plane head, its length replaces the column count taken from the left
			// head.
			leftHeadColCount = planeHead.length;
		}

		//沒有表头，但有交叉表头，
		if(topHeadRowCount == 0)
		{
			String[] plane = null;
			if(tableView.getLeftTopHead() != null)
			{
				plane = tableView.getLeftTopHead().getPlane();
			}
			if(plane != null)
			{
				// With a corner plane but no top head, one header row is reserved so that the
				// plane labels have a row to sit in.
				topHeadRowCount++;
			}
		}

		// Each total is the header part plus the body part, and isInvalid checks against these
		// totals.
		colCount = topHeadColCount + leftHeadColCount;
		rowCount =  leftHeadRowCount + topHeadRowCount;
	}

	@Override
	public String textAt(int row, int col)
	{
		// Out-of-range or null cells give "" through getStringValue. It never returns null.
		return getStringValue(getCellModell(row, col));
	}

	/**
	 * Picks the quadrant from the two header counts and subtracts those counts to index the source
	 * lists. It returns null when out of range, when the corner has no plane, or when the body
	 * list is empty.
	 */
	@Override
	public Object getCellModell(int row, int col)
	{
		//越界
		if(isInvalid(row, col))
		{
			return null;
		}

		Object value = null;

		//根据row和col的大小，计算出不同的单元格名
		if(row < topHeadRowCount && col < leftHeadColCount)
		{
			String[] plane = (tableView.getLeftTopHead() == null) ? null : tableView.getLeftTopHead().getPlane();
			if(plane != null && plane.length > 0)
			{
				// The corner is read by column alone, so every corner row shows the same plane
				// label for that column.
				value = plane[col];
			}
		}
		else if(row < topHeadRowCount)
		{
			List<Object[]> rows = tableView.getTopHead();
			// Example: leftHeadColCount 3, row 1, col 4 reads topHead.get(1)[1].
			Object[] cols = rows.get(col - leftHeadColCount);
			value = cols[row];
		}
		else if(col < leftHeadColCount)
		{
			List<Object[]> rows = tableView.getLeftHead();
			Object[] cols = rows.get(row - topHeadRowCount);
			value = cols[col];
		}
		else
		{
			List<ICell[]> rows = tableView.getCells();
			if(rows != null && rows.size() > 0)
			{
				// Body row and column offsets both start at 0, right after the headers.
				ICell[] cells = rows.get(row - topHeadRowCount);
				ICell cell = cells[col - leftHeadColCount];
				value = cell;
			}
		}

		return value;
	}

	/**
	 * Uses the same quadrant lookup as getCellModell but draws the value found. Nothing is drawn
	 * for a corner without a plane or when the body list is empty.
	 */
	@Override
	public void drawCell(int row, int col, ExStyle cellStyle, Graphics cellGraphics)
	{
		//越界
		if(isInvalid(row, col))
		{
			return;
		}

		Object object = null;

		//根据row和col的大小，计算出不同的单元格名
		if(row < topHeadRowCount && col < leftHeadColCount)
		{
			String[] plane = (tableView.getLeftTopHead() == null) ? null : tableView.getLeftTopHead().getPlane();
			if(plane != null && plane.length > 0)
			{
				object = plane[col];
				drawCell(row, col, object, cellStyle, cellGraphics);
			}
		}
		else if(row < topHeadRowCount)
		{
			List<Object[]> rows = tableView.getTopHead();
			Object[] cols = rows.get(col - leftHeadColCount);
			object = cols[row];
			drawCell(row, col, object, cellStyle, cellGraphics);
		}
		else if(col < leftHeadColCount)
		{
			List<Object[]> rows = tableView.getLeftHead();
			Object[] cols = rows.get(row - topHeadRowCount);
			object = cols[col];
			drawCell(row, col, object, cellStyle, cellGraphics);
		}
		else
		{
			List<ICell[]> rows = tableView.getCells();
			if(rows != null && rows.size() > 0)
			{
				ICell[] cells = rows.get(row - topHeadRowCount);
				ICell cell = cells[col - leftHeadColCount];
				drawCell(row, col, cell, cellStyle, cellGraphics);
			}
		}
	}

	/**
	 * Tree nodes are checked first so that they get outline rendering instead of plain text.
	 */
	private void drawCell(int row, int col, Object obj, ExStyle cellStyle, Graphics jdkGraphics)
	{
		//区分大纲和普通单元格
		if(obj instanceof TreeNodeCell)
		{
			drawTreeNodeCell(row, col, (TreeNodeCell)obj, cellStyle, jdkGraphics);
			return;
		}

		String textValue = getStringValue(obj);
		// Cells with no text, such as chart or axis cells (getStringValue gives "" for them), go
		// to the renderer for the chart type. Plain tables, null cells and any cell with text are
		// drawn as a string.
		if(textValue.isEmpty() && (obj != null) && (ChartType.Table != chartType))
		{
			//有单元格但文本为空，交给图表渲染器绘制
			AbstractCellRenderer.CellRenderParameter crp = new AbstractCellRenderer.CellRenderParameter();
			crp.setChartConfig(chartConfig);
			crp.setCommonCell(tableView.getCommonCell());
			crp.setJdkGraphics(jdkGraphics);
			crp.setCellStyle(cellStyle);
			crp.setCellModel(obj);
			crp.setDirection(tableView.getDraw().getDirection());
			crp.setRTL(isRTL());
			CellRendererFactory.getInstance(chartType).draw(crp);
		}
		else
		{
			//否则绘制文本
			AbstractCellRenderer.CellRenderParameter crp = new AbstractCellRenderer.CellRenderParameter();
			crp.setJdkGraphics(jdkGraphics);
			crp.setCellStyle(cellStyle);
			crp.setCellModel(textValue);
			crp.setRTL(isRTL());
			// A null cell reaches this point with textValue "", so an empty string is drawn.
			CellRendererForString render = new CellRendererForString();
			render.draw(crp);
		}
	}

	/**
	 * Rows above topHeadRowCount are column-header rows. The corner cells count as column header
	 * as well.
	 */
	@Override
	public boolean isAtColHeader(int row)
	{
		return row < topHeadRowCount;
	}

	@Override
	public boolean isAtRowHeader(int col)
	{
		return col < leftHeadColCount;
	}

	/**
	 * Outline cells with empty or null text are skipped.
	 */
	private void drawTreeNodeCell(int row, int col, TreeNodeCell cellModel, ExStyle cellStyle, Graphics jdkGraphics)
	{
		//文本为空时不绘制
		if((cellModel.getText() == null) || cellModel.getText().isEmpty())
		{
			return;
		}

		TreeNodeCellAdapter model = new TreeNodeCellAdapter(cellModel);
		// Export draws every outline node expanded. Leaf and last-child state are taken from the
		// neighbouring cell.
		model.setExpanded(true);

		AbstractCellRenderer.CellRenderParameter crp = new AbstractCellRenderer.CellRenderParameter();
		crp.setCellModel(model);
		crp.setJdkGraphics(jdkGraphics);
		crp.setCellStyle(cellStyle);
		crp.setRTL(isRTL());

		if(isAtColHeader(row))
		{
			//横向大纲
			model.setHorizontal(true);
			// In the top header the next node is found by stepping to the next column in the same
			// row. In the left header it is found by stepping to the next row.
			setLeafForTreeNode(model, getNextCellModel(row, col, false));
			CellRendererForTreeNode render = new CellRendererForTreeNodeOfHorizontal();
			render.draw(crp);
		}
		else if(isAtRowHeader(col))
		{
			//纵向大纲
			model.setHorizontal(false);
			setLeafForTreeNode(model, getNextCellModel(row, col, true));
			CellRendererForTreeNode render = new CellRendererForTreeNodeOfVertical();
			render.draw(crp);
		}
		else
		{
			// Tree nodes are handled only in the header strips. One found in the body raises an
			// exception.
			throw new RuntimeException("TreeNodeCell in new situation, implement me.");
		}
	}

	/**
	 * Resolves the neighbour index through getNextCellIndex, so merged spans are skipped. The
	 * lookup gives null past the grid edge.
	 */
	private Object getNextCellModel(int row, int col, boolean isNextOfRow)
	{
		if(isNextOfRow)
		{
			return getCellModell(getNextCellIndex(row, col, isNextOfRow), col);
		}
		else
		{
			return getCellModell(row, getNextCellIndex(row, col, isNextOfRow));
		}
	}

	/** 获取下一个单元格的（行或列）下标，跳过合并区域 */
	@Override
	public int getNextCellIndex(int row, int col, boolean isNextOfRow)
	{
		// Steps one cell forward. If that cell holds an equal model, it jumps past the whole merge
		// range instead. Example: a merge over rows 2..4, asked at row 2, returns 5. With no
		// matching range the result is row + 1.
		Object cellModel = getCellModell(row, col);
		Object nextCellModel;
		int index;
		if(isNextOfRow)
		{
			index = row + 1;
			nextCellModel = getCellModell(index, col);
		}
		else
		{
			index = col + 1;
			nextCellModel = getCellModell(row, index);
		}

		// Equality is checked with equals, so equal models in adjacent cells count as one span
		// even without a merge block.
		boolean isSame = (cellModel != null) && (cellModel.equals(nextCellModel));
		if(isSame)
		{
			// When no merge block covers the cell, the one-cell range returned makes the jump
			// equal to a single step.
			RowColRange range = getCellRange(row, col);
			if(isNextOfRow)
			{
				index = range.getToRow() + 1;
			}
			else
			{
				index = range.getToCol() + 1;
			}
		}

		return index;
	}

	/** 单元合并格 */
	@Override
	public RowColRange getCellRange(int row, int col)
	{
		// Returns the first range in list order that contains the cell. A new one-cell range is
		// returned when none does, so the result is never null.
		List<RowColRange> mergeRangeList = getMergeRanges();
		if(mergeRangeList == null)
		{
			return new RowColRange(row, row, col, col);
		}

		for(RowColRange range : mergeRangeList)
		{
			if((range.getFromCol() <= col) && (range.getToCol() >= col) && (range.getFromRow() <= row) && (range.getToRow() >= row))
			{
				return range;
			}
		}

		return new RowColRange(row, row, col, col);
	}

	/**
	 * Outline state is derived by comparing levels with the next node.
	 */
	private void setLeafForTreeNode(TreeNodeCellAdapter model, Object nextNode)
	{
		if(nextNode instanceof TreeNodeCell)
		{
			TreeNodeCell nextNodeCell = (TreeNodeCell)nextNode;
			// Example at level 2: next level 3 gives not leaf, not last. Next level 2 gives leaf,
			// not last. Next level 1 gives leaf and last child.
			model.setLeaf(nextNodeCell.getLevel() <= model.getLevel());
			model.setLastChild(nextNodeCell.getLevel() < model.getLevel());
		}
		else
		{
			// A following non-tree cell, or none at the grid edge, ends the branch.
			model.setLeaf(true);
			model.setLastChild(true);
		}
	}

	/**
	 * Maps each known cell type to its own text. null, and any type not listed, give "". Drawing
	 * relies on that "" to hand such cells to the chart renderer.
	 */
	@Override
	public String getStringValue(Object obj)
	{
		if(obj == null)
		{
			return "";
		}

		if(obj instanceof String)
		{
			return (String)obj;
		}
		else if(obj instanceof SubtotalCell)
		{
			return ((SubtotalCell)obj).getText();
		}
		else if(obj instanceof TextTableCell)
		{
			return ((TextTableCell)obj).getText();
		}
		else if(obj instanceof MeasureTitleCell)
		{
			return ((MeasureTitleCell)obj).getMeasureTitle();
		}
		else if(obj instanceof NonstringCell)
		{
			return ((NonstringCell)obj).getText();
		}
		else if(obj instanceof TreeNodeCell)
		{
			TreeNodeCell model = (TreeNodeCell)obj;
			if(model.getText() == null)
			{
				return "";
			}

			return model.getText();
		}

		//其余类型返回空串
		return "";
	}

	/**
	 * Table charts and other charts use separate styling. Width and height are applied afterwards
	 * from the header arrays or the body size.
	 */
	@Override
	public ExStyle styleAt(int row, int col)
	{
		ExStyle style;
		if(chartType == ChartType.Table)
		{
			style = tableStyleAt(row, col);
		}
		else
		{
			style = chartStyleAt(row, col);
		}

		// Set for every cell, including out-of-range ones, so getColWidth and getRowHeight must
		// accept the index.
		style.setWidth(getColWidth(col));
		style.setHeight(getRowHeight(row));

		return style;
	}

	private boolean isNeedSecondColor(int row, int col)
	{
		return true;
	}

	/**
	 * 列表的样式
	 */
	public ExStyle tableStyleAt(int row, int col)
	{
		// The font is set before the range check, so an out-of-range cell still gets a font, but
		// no colours or borders.
		ExStyle style = new ExStyle();
		fontAt(style, row, col);

		//越界
		if(isInvalid(row, col))
		{
			return style;
		}

		style.setNoWrap(true);
		// Body banding counts from the first body row: even offsets are white. On odd offsets,
		// left-header columns before the last stay white and the rest use secondColor.
		if(row < getTopHeadRowCount())
		{
			style.setBackgroundColor(rowHeadColor);
		}
		else if((row - getTopHeadRowCount()) % 2 == 0)
		{
			style.setBackgroundColor(firstColor);
		}
		else if(col < getLeftHeadColCount() - 1)
		{
			// 行标题除最后一列外也用白色
			style.setBackgroundColor(firstColor);
		}
		else if(isNeedSecondColor(row, col))
		{
			style.setBackgroundColor(secondColor);
		}

		style.setVerticalAlignment(ExAlign.MIDDLE);
		// Corner and upper header rows are centred. The last header row falls through to right
		// alignment, like the body values under it. Left-header text follows the reading
		// direction.
		if(row < topHeadRowCount && col < leftHeadColCount)
		{
			style.setHorizontalAlignment(ExAlign.CENTER);
		}
		else if(row < getTopHeadRowCount() - 1)
		{
			style.setHorizontalAlignment(ExAlign.CENTER);
		}
		else if(col < getLeftHeadColCount())
		{
			style.setHorizontalAlignment(isRTL() ? ExAlign.RIGHT : ExAlign.LEFT);
		}
		else
		{
			style.setHorizontalAlignment(ExAlign.RIGHT);
		}

		//文本单元格使用其自身的颜色
		if(row >= topHeadRowCount && col >= leftHeadColCount)
		{
			List<ICell[]> rows = tableView.getCells();
			if(rows != null && rows.size() > 0)
			{
				ICell[] cells = rows.get(row - topHeadRowCount);
				ICell cell = cells[col - leftHeadColCount];
				if(cell instanceof TextTableCell)
				{
					// The cell colour is held as HSL and converted to a java.awt.Color for the
					// text.
					style.setForegroundColor(ColorTransUtil.HSL2Color(((TextTableCell)cell).getColor()));
				}
			}
		}

		// The format string is computed for every cell. For header cells it is "@".
		style.setFormatString(formatStringAt(row, col));
		initCellBorder(style, row, col);
		return style;
	}

	/**
	 * 图表的样式
	 */
	public ExStyle chartStyleAt(int row, int col)
	{
		// Charts use header grey for the top strip and white for everything else, with no row
		// banding.
		ExStyle style = new ExStyle();
		fontAt(style, row, col);

		//越界
		if(isInvalid(row, col))
		{
			return style;
		}

		style.setNoWrap(true);
		if(row < getTopHeadRowCount())
		{
			style.setBackgroundColor(rowHeadColor);
		}
		else
		{
			style.setBackgroundColor(firstColor);
		}

		style.setVerticalAlignment(ExAlign.MIDDLE);
		if(row < topHeadRowCount && col < leftHeadColCount)
		{
			style.setHorizontalAlignment(ExAlign.CENTER);
		}
		else if(row < getTopHeadRowCount())
		{
			style.setHorizontalAlignment(ExAlign.CENTER);
			// Only the last header row, above the body, is allowed to wrap. Its vertical alignment
			// depends on the chart type and, for bars, on the draw direction.
			if(row == getTopHeadRowCount() - 1)
			{
				style.setNoWrap(false);
				if(chartType == ChartType.Bar || chartType == ChartType.StackBar)
				{
					if((DrawInfo.Direction.LANDSCAPE == tableView.getDraw().getDirection()))
					{
						style.setVerticalAlignment(ExAlign.TOP);
					}
					else
					{
						style.setVerticalAlignment(ExAlign.MIDDLE);
					}
				}
				else if(chartType == ChartType.Line || chartType == ChartType.MultiLine || chartType == ChartType.Area)
				{
					style.setVerticalAlignment(ExAlign.TOP);
				}
				else if(chartType == ChartType.Table 
						|| chartType == ChartType.Pie 
						|| chartType == ChartType.TreeMap 
						|| chartType == ChartType.HeatMap)
				{
					style.setVerticalAlignment(ExAlign.MIDDLE);
				}
			}
		}
		else if(col < getLeftHeadColCount())
		{
			// Left-header chart and axis cells are right-aligned whatever the text direction.
			// Other left-header cells follow it.
			List<Object[]> rows = tableView.getLeftHead();
			Object[] cols = rows.get(row - topHeadRowCount);

			//图表单元格和坐标轴单元格右对齐
			if((cols[col] instanceof ChartCell) || (cols[col] instanceof AxisCell))
			{
				style.setHorizontalAlignment(ExAlign.RIGHT);
			}
			else
			{
				style.setHorizontalAlignment(isRTL() ? ExAlign.RIGHT : ExAlign.LEFT);
			}
		}
		else
		{
			// Body cells of a chart are centred.
			style.setHorizontalAlignment(ExAlign.CENTER);
		}

		//文本单元格使用其自身的颜色
		if(row >= topHeadRowCount && col >= leftHeadColCount)
		{
			List<ICell[]> rows = tableView.getCells();
			if(rows != null && rows.size() > 0)
			{
				ICell[] cells = rows.get(row - topHeadRowCount);
				ICell cell = cells[col - leftHeadColCount];
				if(cell instanceof TextTableCell)
				{
					style.setForegroundColor(ColorTransUtil.HSL2Color(((TextTableCell)cell).getColor()));
				}
			}
		}

		style.setFormatString(formatStringAt(row, col));
		initCellBorder(style, row, col);
		return style;
	}

	/**
	 * Borders are built from the cell position only. Each side that applies gets the same ExBorder
	 * instance. Left and right are swapped when styleNeedRtl is true.
	 */
	private void initCellBorder(ExStyle style, int row, int col)
	{
		// Without a configured colour, the border keeps ExBorder's own default colour.
		ExBorder border = new ExBorder();
		if(cellBorderColor != null)
		{
			border.setBorderColor(cellBorderColor);
		}

		//首列的外侧边框
		if(col == 0)
		{
			// Column 0 gets the outer edge: left in LTR, right when the style is mirrored.
			if(styleNeedRtl())
			{
				style.setBorderRight(border);
			} 
			else
			{
				style.setBorderLeft(border);
			}
		}

		if(row == 0)
		{
			style.setBorderTop(border);
		}

		// A bottom border goes on the last row, on left-header columns other than the last one,
		// and on the last header row, which separates the header from the body.
		if((row == rowCount - 1) || (col < leftHeadColCount - 1) || (row == topHeadRowCount - 1))
		{
			style.setBorderBottom(border);
		}

		//最后一列、行标题最后一列及上层列标题有右边框
		if((col == colCount - 1) || ((col == leftHeadColCount - 1) || (row < topHeadRowCount - 1)))
		{
			if(styleNeedRtl())
			{
				style.setBorderLeft(border);
			} 
			else
			{
				style.setBorderRight(border);
			}
		}

		//行标题区域有右边框
		if(row >= topHeadRowCount && (col < leftHeadColCount))
		{
			if(styleNeedRtl()) 
			{
				style.setBorderLeft(border);
			} 
			else
			{
				style.setBorderRight(border);
			}
		}

		//列分组变化处加右边框
		if(row >= topHeadRowCount - 1)
		{
			// For rows from the last header row downward, upper header rows are compared between
			// this column and the next. The first difference adds a side border. Example: row 0
			// texts "A","A","B" at cols 3..5 give col 4 a border.
			for(int i = 0; i < topHeadRowCount - 1; i++)
			{
				String nextRowGroupValue = textAt(i, col + 1);
				String rowGroupValue = textAt(i, col);
				if ((rowGroupValue != null) && (nextRowGroupValue != null)&& !nextRowGroupValue.equals(rowGroupValue)) 
				{
					if(styleNeedRtl()) 
					{
						style.setBorderLeft(border);
					} 
					else
					{
						style.setBorderRight(border);
					}
					break;
				}
			}
		}

		//行分组变化处加下边框
		if(col >= leftHeadColCount - 1)
		{
			// The same idea down the grid: a change in an outer left-header column between this
			// row and the next adds a bottom border.
			for(int i = 0; i < leftHeadColCount - 1; i++)
			{
				String nextColGroupValue = textAt(row + 1, i);
				String colGroupValue = textAt(row, i);
				if ((nextColGroupValue != null) && (colGroupValue != null) && !nextColGroupValue.equals(colGroupValue))
				{
					style.setBorderBottom(border);
					break;
				}
			}
		}
	}

	/**
	 * True when either coordinate is negative or at or beyond the computed totals.
	 */
	private boolean isInvalid(int row, int col)
	{
		if(row >= 0 && col >= 0 && row < rowCount && col < colCount)
		{
			return false;
		}
		else
		{
			return true;
		}
	}

	/**
	 * Returns null when there is no corner head or no diagonal, not an empty list.
	 */
	@Override
	public List<String> getDiagonalTitles()
	{
		List<String> titles = null;
		Diagonal diagonal = (tableView.getLeftTopHead() == null) ? null : tableView.getLeftTopHead().getDiagonal();
		if(diagonal != null)
		{
			titles = diagonal.getTitles();
		}
		return titles;
	}

	/**
	 * Each block is read as [fromRow, toRow, fromCol, toCol]. With no blocks it returns null and
	 * caches nothing, so the view is read again on every later call.
	 */
	@Override
	public List<RowColRange> getMergeRanges()
	{
		if(mergeRanges == null)
		{
			List<MergeBlock> blocks = tableView.getMergeBlocks();
			if(blocks == null || blocks.isEmpty())
			{
				return mergeRanges;
			}
			mergeRanges = new ArrayList<RowColRange>(blocks.size());
			for(MergeBlock block : blocks)
			{
				if(_exportConfig != null)
				{
					boolean needLeftHeadMergeBlock = _exportConfig.isVerticalMerged();
					// A block whose first row is below the top header belongs to the left-head or
					// body area. Such blocks are dropped unless the export config asks for
					// vertical merging.
					boolean isLeftHeadMergeBlock = block.get(0).intValue() >= topHeadRowCount;
					if(!needLeftHeadMergeBlock && isLeftHeadMergeBlock)
					{
						continue;
					}
				}
				RowColRange mergeBlock = new RowColRange();
				mergeBlock.setFromRow(block.get(0).intValue());
				mergeBlock.setToRow(block.get(1).intValue());
				mergeBlock.setFromCol(block.get(2).intValue());
				mergeBlock.setToCol(block.get(3).intValue());
				mergeRanges.add(mergeBlock);
			}
		}
		return mergeRanges;
	}

	/**
	 * Table charts pick a font per cell. Other charts share the adapter font.
	 */
	private void fontAt(ExStyle style, int row, int col)
	{
		if(chartType == ChartType.Table)
		{
			tableFontAt(style, row, col);
		}
		else
		{
			style.setExFont(getFont());
		}
	}

	/**
	 * A new plain font is created per cell. Only its style may change, to bold.
	 */
	private void tableFontAt(ExStyle style, int row, int col)
	{
		ExFont exFont = new ExFont();

		//越界
		if(isInvalid(row, col))
		{
			style.setExFont(exFont);
			return;
		}

		boolean isBold = false;

		// Corner cells keep the plain font.
		if(row < topHeadRowCount && col < leftHeadColCount)
		{
			style.setExFont(exFont);
			return;
		}
		else if(row < topHeadRowCount)
		{
			List<Object[]> cols = tableView.getTopHead();
			Object[] rows = cols.get(col - leftHeadColCount);
			for(int i = 0; i < rows.length; i++)
			{
				// Only the entry at index row can match, so this checks whether this header cell
				// itself is a subtotal.
				if(i == row && rows[i] instanceof SubtotalCell)
				{
					isBold = true;
					break;
				}
			}
		}
		else if(col < leftHeadColCount)
		{
			List<Object[]> rows = tableView.getLeftHead();
			Object[] cols = rows.get(row - topHeadRowCount);
			for(int i = 0; i < cols.length; i++)
			{
				if(i == col && cols[i] instanceof SubtotalCell)
				{
					isBold = true;
					break;
				}
			}
		}
		else
		{
			//所在行或所在列为合计时加粗
			List<Object[]> leftHeadRows = tableView.getLeftHead();
			// A body cell is bold when any left-header entry of its row is a subtotal.
			Object[] leftHeadCols = leftHeadRows.get(row - topHeadRowCount);
			for(int i = 0; i < leftHeadCols.length; i++)
			{
				if(leftHeadCols[i] instanceof SubtotalCell && (leftHeadColCount <= col))
				{
					isBold = true;
					break;
				}
			}

			// A body cell is also bold when any top-header entry of its column is a subtotal.
			List<Object[]> topHeadCols = tableView.getTopHead();
			Object[] topHeadRows = topHeadCols.get(col - leftHeadColCount);
			for(int i = 0; i < topHeadRows.length; i++)
			{
				if(topHeadRows[i] instanceof SubtotalCell && (topHeadRowCount <= row))
				{
					isBold = true;
					break;
				}
			}
		}

		if(isBold)
		{
			exFont.setFontStyle(Font.BOLD);
		}
		style.setExFont(exFont);
	}

	/**
	 * Used on odd body rows of table charts.
	 */
	public void setSecondColor(Color color)
	{
		this.secondColor = color;
	}

	/**
	 * Applied to cell borders and to the legend header and body borders. When it is null,
	 * ExBorder's default colour is used.
	 */
	public void setCellBorderColor(Color cellBorderColor)
	{
		this.cellBorderColor = cellBorderColor;
	}

	@Override
	public Color getRowHeadColor()
	{
		return rowHeadColor;
	}

	@Override
	public int getTopHeadRowCount()
	{
		return topHeadRowCount;
	}

	@Override
	public int getLeftHeadColCount()
	{
		return leftHeadColCount;
	}

	/**
	 * Header rows read their own height from rowHeadHeight. Every body row shares rowBodyHeight.
	 */
	@Override
	public int getRowHeight(int index)
	{
		if(index < topHeadRowCount)
		{
			return rowHeadHeight[index];
		}
		return rowBodyHeight;
	}

	public void setRowBodyHeight(int rowBodyHeight)
	{
		this.rowBodyHeight = rowBodyHeight;
	}

	@Override
	public int getColWidth(int index)
	{
		if(index < leftHeadColCount)
		{
			return colHeadWidth[index];
		}
		return colBodyWidth;
	}

	public void setColBodyWidth(int colBodyWidth)
	{
		this.colBodyWidth = colBodyWidth;
	}

	public int[] getRowHeadHeight()
	{
		return rowHeadHeight;
	}

	public void setRowHeadHeight(int[] rowHeadHeight)
	{
		this.rowHeadHeight = rowHeadHeight;
	}

	public int[] getColHeadWidth()
	{
		return colHeadWidth;
	}

	public void setColHeadWidth(int[] colHeadWidth)
	{
		this.colHeadWidth = colHeadWidth;
	}

	public void setTableView(TableView tableView)
	{
		this.tableView = tableView;
	}

	@Override
	public int getColCount()
	{
		return colCount;
	}

	/**
	 * Overrides the computed count used by isInvalid, the borders and the total width.
	 */
	public void setColCount(int colCount)
	{
		this.colCount = colCount;
	}

	@Override
	public int getRowCount()
	{
		return rowCount;
	}

	public void setRowCount(int rowCount)
	{
		this.rowCount = rowCount;
	}

	/**
	 * Used by the chart styles and returned to callers. Table styles build their own font per
	 * cell.
	 */
	@Override
	public ExFont getFont()
	{
		return font;
	}

	public void setFont(ExFont font)
	{
		this.font = font;
	}

	public void setFormatFiledModels(List<ExcelNumberFormater> formatFiledModels)
	{
		this.formatFiledModels = formatFiledModels;
	}

	/**
	 * Chooses the spreadsheet number format for a cell from its text.
	 */
	public String formatStringAt(int row, int col)
	{
		//表头按文本格式
		if(row < topHeadRowCount || col < leftHeadColCount)
		{
			// "@" marks header cells as text format.
			return "@";
		}

		if((formatFiledModels == null) || (formatFiledModels.size() == 0))
		{
			// No formatters means null, which is different from the "" returned for empty or
			// non-numeric body text.
			return null;
		}

		ExcelNumberFormater numberFormater;
		if(formatFiledModels.size() == 1)
		{
			numberFormater = formatFiledModels.get(0);
		}
		else
		{
			ChartConfig.TableConfig tc = chartConfig.getTableConfig();
			// With more than one formatter, a missing table config counts as measures laid out by
			// column.
			ParallelMeasureLayout pml = (tc == null) ? ParallelMeasureLayout.AtColumn : tc.getParallelMeasureLayout();
			int index = (pml == ParallelMeasureLayout.AtRow) ? (row - topHeadRowCount) : (col - leftHeadColCount);
			// Example: 3 formatters, laid out by column, col 7 and leftHeadColCount 3: body offset
			// 4, 4 % 3 = 1.
			numberFormater = formatFiledModels.get(index % formatFiledModels.size());
		}

		String value = textAt(row, col);
		if(value != null && value.length() > 0)
		{
			try
			{
				double parseDouble = Double.parseDouble(value);
				return numberFormater.getUsableFormatString(parseDouble);
			}
			catch (NumberFormatException t)
			{
				// Text that does not parse as a number is logged, and the cell gets "".
				LogUtil.error("formatStringAt() occurs error.", t);
				return "";
			}
		}
		else
		{
			return "";
		}
	}

	/**
	 * Example: header heights [24,24], rowCount 12 and body height 24 give 48 + 24*10 = 288.
	 */
	@Override
	public int getAllRowHeight()
	{
		int allHeight = 0;
		int[] height = getRowHeadHeight();
		for(int h : height)
		{
			allHeight += h;
		}
		allHeight += rowBodyHeight * (rowCount - height.length);
		return allHeight;
	}

	/**
	 * Header widths are summed, then each remaining column adds colBodyWidth.
	 */
	@Override
	public int getAllColWidth()
	{
		int allWidth = 0;
		int[] width = getColHeadWidth();
		for(int w : width)
		{
			allWidth += w;
		}
		allWidth += colBodyWidth * (colCount - width.length);
		return allWidth;
	}

	@Override
	public boolean isRowFirst()
	{
		return isRowFirst;
	}

	public void setRowFirst(boolean isRowFirst)
	{
		this.isRowFirst = isRowFirst;
	}

	@Override
	public boolean isTopHeaderAll()
	{
		return isTopHeaderAll;
	}

	@Override
	public void setTopHeaderAll(boolean isTopHeaderAll)
	{
		this.isTopHeaderAll = isTopHeaderAll;
	}

	@Override
	public boolean isLeftHeaderAll()
	{
		return isLeftHeaderAll;
	}

	@Override
	public void setLeftHeaderAll(boolean isLeftHeaderAll)
	{
		this.isLeftHeaderAll = isLeftHeaderAll;
	}

	@Override
	public boolean isLegendAll()
	{
		return isLegendAll;
	}

	public void setLegendAll(boolean isLegendAll)
	{
		this.isLegendAll = isLegendAll;
	}

	@Override
	public int getLegendWidth()
	{
		return legendWidth;
	}

	@Override
	public int getLegendGap()
	{
		return legendGap;
	}

	/**
	 * Counts the legend kinds that are present, on first call only. Later changes to the legends
	 * are not seen.
	 */
	@Override
	public int getLegendNumber()
	{
		if(legendNumber == -1)
		{
			this.legendNumber = 0;

			if(tableView.getLegends().getContinuousColor() != null)
			{
				legendNumber++;
			}

			if(tableView.getLegends().getDiscreteColor() != null)
			{
				legendNumber++;
			}

			if(tableView.getLegends().getSize() != null)
			{
				legendNumber++;
			}
		}

		return legendNumber;
	}

	/**
	 * Used for a side-by-side layout: the tallest body plus one header. Example: bodies 61, 100
	 * and 40 give 124.
	 */
	private int getMaxLegendHeight()
	{
		if(maxLegendHeight == -1)
		{
			maxLegendHeight = sizeLegendBodyHeight;
			if(maxLegendHeight < discreteColorLegendBodyHeight)
			{
				maxLegendHeight = discreteColorLegendBodyHeight;
			}

			if(maxLegendHeight < continuousColorLegendBodyHeight)
			{
				maxLegendHeight = continuousColorLegendBodyHeight;
			}

			maxLegendHeight += legendHeaderHeight;
		}

		return maxLegendHeight;
	}

	@Override
	public int getVerticalLegendWidth()
	{
		return legendWidth;
	}

	/**
	 * For a stacked layout each present legend adds its body and one header, with a gap between
	 * legends. Example: 61 and 100 give 85 + 124 + 9 = 218.
	 */
	@Override
	public int getVerticalLegendHeight()
	{
		int height = 0;

		if(sizeLegendBodyHeight > 0)
		{
			height += sizeLegendBodyHeight + legendHeaderHeight;
		}

		if(continuousColorLegendBodyHeight > 0)
		{
			height += continuousColorLegendBodyHeight + legendHeaderHeight;
		}

		if(discreteColorLegendBodyHeight > 0)
		{
			height += discreteColorLegendBodyHeight + legendHeaderHeight;
		}

		height += legendGap * (getLegendNumber() - 1);
		return height;
	}

	/**
	 * Side by side with gaps only between legends. Example: 2 legends give (148+9)*2 - 9 = 305.
	 */
	@Override
	public int getHorizontalLegendWidth()
	{
		return (legendWidth + legendGap) * getLegendNumber() - legendGap;
	}

	@Override
	public int getHorizontalLegendHeight()
	{
		return getMaxLegendHeight();
	}

	/**
	 * Gathers the legend model, the precomputed heights, the localized titles and the styles for
	 * the legend renderer.
	 */
	@Override
	public CellRendererForLegend.LegendRenderParameter getLegendRenderParameter()
	{
		String legendText = Messages.getLangMessage(_i18nContext, "legend", "图例");
		Legends legends = tableView.getLegends();

		CellRendererForLegend.LegendRenderParameter parameter = new CellRendererForLegend.LegendRenderParameter();
		parameter.setLegends(legends);
		parameter.setLegendGap(legendGap);
		parameter.setLegendWidth(legendWidth);
		parameter.setLegendHeaderHeight(legendHeaderHeight);
		parameter.setContinuousColorLegendBodyHeight(continuousColorLegendBodyHeight);
		parameter.setDiscreteColorLegendBodyHeight(discreteColorLegendBodyHeight);
		parameter.setSizeLegendBodyHeight(sizeLegendBodyHeight);
		parameter.setRTL(isRTL());

		Legends.ContinuousColorLegend continuousColorLegend = legends.getContinuousColor();
		if(continuousColorLegend != null)
		{
			String sTitle = continuousColorLegend.getTitle();
			String sLegendTitle = getLegendTitle(sTitle, legendText);
			parameter.setContinuousColorLegendTitle(sLegendTitle);
		}

		Legends.DiscreteColorLegend discreteColorLegend = legends.getDiscreteColor();
		if(discreteColorLegend != null)
		{
			String sTitle = discreteColorLegend.getTitle();
			String sLegendTitle = getLegendTitle(sTitle, legendText);
			parameter.setDiscreteColorLegendTitle(sLegendTitle);
		}

		Legends.SizeLegend sizeLegend = legends.getSize();
		if(sizeLegend != null)
		{
			String sTitle = sizeLegend.getTitle();
			String sLegendTitle = getLegendTitle(sTitle, legendText);
			parameter.setSizeLegendTitle(sLegendTitle);
		}

		//基准直径取表体行高和列宽中较小者的80%
		int iBaseDiameter = (int)(Math.min(rowBodyHeight, colBodyWidth) * 0.8);
		// Example: body height 24 and width 120 give (int)(19.2) = 19.
		parameter.setBaseDiameter(iBaseDiameter);

		parameter.setHeaderStyle(getLengendHeaderStyle());
		parameter.setBodyStyle(getLengendBodyStyle());
		return parameter;
	}

	/**
	 * LTR puts the label first ("label: title"). RTL puts the title first ("title :label"). A null
	 * title leaves the label alone.
	 */
	private String getLegendTitle(String sTitle, String legendText)
	{
		return isRTL()?((sTitle != null?sTitle + " :":"")+legendText):(legendText + (sTitle != null?": " + sTitle:""));
	}

	/**
	 * No bottom border here: the body style below draws the bottom edge, so header and body
	 * together form one box.
	 */
	private ExStyle getLengendHeaderStyle()
	{
		ExStyle style = new ExStyle();
		style.setBackgroundColor(new Color(240, 240, 240));
		style.setForegroundColor(Color.black);
		style.setHorizontalAlignment(isRTL() ? ExAlign.RIGHT : ExAlign.LEFT);

		ExBorder border = new ExBorder();
		if(cellBorderColor != null)
		{
			border.setBorderColor(cellBorderColor);
		}

		style.setBorderTop(border);
		style.setBorderRight(border);
		style.setBorderLeft(border);
		return style;
	}

	/**
	 * The body has no top border, since the header's borders close the box above.
	 */
	private ExStyle getLengendBodyStyle()
	{
		ExStyle style = new ExStyle();
		style.setBackgroundColor(Color.WHITE);
		style.setHorizontalAlignment(isRTL() ? ExAlign.RIGHT : ExAlign.LEFT);

		ExBorder border = new ExBorder();
		if(cellBorderColor != null)
		{
			border.setBorderColor(cellBorderColor);
		}

		style.setBorderRight(border);
		style.setBorderBottom(border);
		style.setBorderLeft(border);
		return style;
	}

	/**
	 * 图例的整体样式
	 */
	@Override
	public ExStyle getLengendStyle()
	{
		// Style for the whole legend area: white, aligned to the reading direction, with no
		// borders.
		ExStyle style = new ExStyle();
		style.setBackgroundColor(Color.WHITE);
		style.setHorizontalAlignment(isRTL() ? ExAlign.RIGHT : ExAlign.LEFT);
		return style;
	}

	/**
	 * 设置导出配置
	 */
	public void setExportConfig(ExportConfig exportConfig)
	{
		// Must be set before the first getMergeRanges call, because the ranges are cached once
		// they are built.
		this._exportConfig = exportConfig;
	}

	/**
	 * Without an i18n context or language manager, the layout is left-to-right.
	 */
	@Override
	public boolean isRTL()
	{
		if(_i18nContext == null || _i18nContext.getLanManager() == null)
		{
			return false;
		}
		return _i18nContext.getLanManager().isRTL();
	}
	
	/**
	 * Alignment uses isRTL alone, while border mirroring also needs the styleNeedRTL flag.
	 */
	public boolean styleNeedRtl() {
		return isRTL()&&styleNeedRTL;
	}
}
