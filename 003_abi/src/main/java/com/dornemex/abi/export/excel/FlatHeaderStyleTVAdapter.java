/*
 * Wraps another export adapter so that every header cell inside a merged range reports the style
 * of the range's top-left cell, resized to its own column width and row height. All other calls,
 * including the text, ranges and legend sizes, go straight to the wrapped adapter. The result is a
 * header whose merged cells look the same however the Excel writer reads them.
 */
package com.dornemex.abi.export.excel;

import com.dornemex.abi.export.chart.renderer.longer.CellRendererForLegend;
import com.dornemex.abi.export.common.model.ExFont;
import com.dornemex.abi.export.common.model.ExStyle;
import com.dornemex.abi.export.common.model.IExportAdapter;
import com.dornemex.abi.export.common.model.RowColRange;

import java.awt.Color;
import java.awt.Graphics;
import java.util.List;

/**
 * 导出 Excel 用的适配器包装：表头中合并区域的每个单元格都使用区域首个单元格的样式（保留自身的宽高），
 * 使合并后的表头在 Excel 中背景、对齐和边框一致；其余调用均交给被包装的适配器。
 */
class FlatHeaderStyleTVAdapter implements IExportAdapter
{
	/**
	 * The wrapped adapter; it answers every call, and this class changes only the result of
	 * styleAt.
	 */
	private final IExportAdapter delegate;

	FlatHeaderStyleTVAdapter(IExportAdapter delegate)
	{
		this.delegate = delegate;
	}

	@Override
	public ExStyle styleAt(int row, int col)
	{
		// Only header cells are redirected: a row above getTopHeadRowCount or a column left of
		// getLeftHeadColCount. Body cells keep their own style even inside a merged range.
		if(row < delegate.getTopHeadRowCount() || col < delegate.getLeftHeadColCount())
		{
			RowColRange range = delegate.getCellRange(row, col);
			// A null range, or a cell that is itself the top-left cell, needs no change. Example:
			// with two top header rows and a merge over rows 0-1 and columns 3-5, cell (1,4) takes
			// the style of (0,3).
			if(range != null && (range.getFromRow() != row || range.getFromCol() != col))
			{
				// The top-left cell's style carries the background, alignment and borders that the
				// whole merged area should show.
				ExStyle style = delegate.styleAt(range.getFromRow(), range.getFromCol());
				if(style != null)
				{
					// The size is set on the very style object the delegate returned for the
					// top-left cell, so it describes the requested cell, not the top-left one:
					// (1,4) gets column 4's width and row 1's height.
					style.setWidth(delegate.getColWidth(col));
					style.setHeight(delegate.getRowHeight(row));
				}
				return style;
			}
		}
		// Also reached when the delegate gives no range or the cell lies outside the headers.
		return delegate.styleAt(row, col);
	}

	@Override
	public Color getRowHeadColor()
	{
		return delegate.getRowHeadColor();
	}

	@Override
	public int getRowHeight(int row)
	{
		return delegate.getRowHeight(row);
	}

	@Override
	public int getColWidth(int col)
	{
		return delegate.getColWidth(col);
	}

	@Override
	public int getRowCount()
	{
		return delegate.getRowCount();
	}

	@Override
	public int getColCount()
	{
		return delegate.getColCount();
	}

	/**
	 * Ranges are passed through unchanged, so callers still see the real merge even though styles
	 * are flattened.
	 */
	@Override
	public RowColRange getCellRange(int row, int col)
	{
		return delegate.getCellRange(row, col);
	}

	@Override
	public int getNextCellIndex(int row, int col, boolean forward)
	{
		return delegate.getNextCellIndex(row, col, forward);
	}

	@Override
	public String textAt(int row, int col)
	{
		return delegate.textAt(row, col);
	}

	@Override
	public Object getCellModell(int row, int col)
	{
		return delegate.getCellModell(row, col);
	}

	@Override
	public String getStringValue(Object value)
	{
		return delegate.getStringValue(value);
	}

	@Override
	public void drawCell(int rowIndex, int colIndex, ExStyle exStyle, Graphics g)
	{
		delegate.drawCell(rowIndex, colIndex, exStyle, g);
	}

	@Override
	public int getTopHeadRowCount()
	{
		return delegate.getTopHeadRowCount();
	}

	@Override
	public int getLeftHeadColCount()
	{
		return delegate.getLeftHeadColCount();
	}

	@Override
	public boolean isAtColHeader(int col)
	{
		return delegate.isAtColHeader(col);
	}

	@Override
	public boolean isAtRowHeader(int row)
	{
		return delegate.isAtRowHeader(row);
	}

	@Override
	public List<RowColRange> getMergeRanges()
	{
		return delegate.getMergeRanges();
	}

	@Override
	public List<String> getDiagonalTitles()
	{
		return delegate.getDiagonalTitles();
	}

	@Override
	public ExFont getFont()
	{
		return delegate.getFont();
	}

	@Override
	public int getAllRowHeight()
	{
		return delegate.getAllRowHeight();
	}

	@Override
	public int getAllColWidth()
	{
		return delegate.getAllColWidth();
	}

	@Override
	public boolean isRowFirst()
	{
		return delegate.isRowFirst();
	}

	@Override
	public boolean isTopHeaderAll()
	{
		return delegate.isTopHeaderAll();
	}

	@Override
	public boolean isLeftHeaderAll()
	{
		return delegate.isLeftHeaderAll();
	}

	@Override
	public boolean isLegendAll()
	{
		return delegate.isLegendAll();
	}

	@Override
	public void setTopHeaderAll(boolean value)
	{
		delegate.setTopHeaderAll(value);
	}

	@Override
	public void setLeftHeaderAll(boolean value)
	{
		delegate.setLeftHeaderAll(value);
	}

	@Override
	public CellRendererForLegend.LegendRenderParameter getLegendRenderParameter()
	{
		return delegate.getLegendRenderParameter();
	}

	@Override
	public ExStyle getLengendStyle()
	{
		return delegate.getLengendStyle();
	}

	@Override
	public int getLegendNumber()
	{
		return delegate.getLegendNumber();
	}

	@Override
	public int getLegendWidth()
	{
		return delegate.getLegendWidth();
	}

	@Override
	public int getLegendGap()
	{
		return delegate.getLegendGap();
	}

	@Override
	public int getVerticalLegendWidth()
	{
		return delegate.getVerticalLegendWidth();
	}

	@Override
	public int getVerticalLegendHeight()
	{
		return delegate.getVerticalLegendHeight();
	}

	@Override
	public int getHorizontalLegendWidth()
	{
		return delegate.getHorizontalLegendWidth();
	}

	@Override
	public int getHorizontalLegendHeight()
	{
		return delegate.getHorizontalLegendHeight();
	}

	@Override
	public boolean isRTL()
	{
		return delegate.isRTL();
	}
}
