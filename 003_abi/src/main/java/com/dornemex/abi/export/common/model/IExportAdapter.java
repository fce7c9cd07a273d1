package com.dornemex.abi.export.common.model;

import com.dornemex.abi.export.chart.renderer.longer.CellRendererForLegend;

import java.awt.Color;
import java.awt.Graphics;
import java.util.List;

/**
 * 导出适配对象
 *
 */
public interface IExportAdapter {
	
	/**
	 * 获得行列表头的颜色
	 * 
	 * @return Color
	 */
	Color getRowHeadColor();

	/**
	 * 获取行高
	 * 
	 * @param row
	 * @return
	 */
	public int getRowHeight(int row);

	/**
	 * 获取列宽
	 * 
	 * @param col
	 * @return
	 */
	public int getColWidth(int col);
	
	/**
	 * 导出内容行数
	 * @return 内容行数
	 */
	int getRowCount();
	
	/**
	 * 导出内容列数
	 * @return 内容列数
	 */
	int getColCount();
	
	/**
	 * 获得合并单元格
	 * 
	 * @param row
	 * @param col
	 * @return
	 */
	public RowColRange getCellRange(int row, int col);
	
	/**
	 * 获得下一个可渲染的单元格的索引
	 * 
	 * @param row
	 *            行索引
	 * @param col
	 *            列索引
	 * @param forward
	 *            是否向前查找
	 * @return 下一个可渲染单元格的索引
	 */
	int getNextCellIndex(int row, int col, boolean forward);
	
	/**
	 * 获取单元格文本
	 * 
	 * @param row
	 * @param col
	 * @return
	 */
	public String textAt(int row, int col);
	
	/**
	 * 获取单元格数据
	 * 
	 * @param row
	 * @param col
	 * @return
	 */
	public Object getCellModell(int row, int col);
	
	/**
	 * 获取值的字符串形式
	 * 
	 * @param value
	 * @return
	 */
	public String getStringValue(Object value);

	/**
	 * 根据样式信息进行绘制单元格（适用于echart类型）
	 * @param rowIndex
	 * @param colIndex
	 * @param exStyle
	 * @param g
	 */
	void drawCell(int rowIndex, int colIndex, ExStyle exStyle, Graphics g);

	/**
	 * 获取单元格样式
	 * 
	 * @param row
	 * @param col
	 * @return
	 */
	public ExStyle styleAt(int row, int col);
	
	/**
	 * 获取顶部表头行数
	 * 
	 * @return
	 */
	public int getTopHeadRowCount();

	/**
	 * 获取左侧表头列数
	 * 
	 * @return
	 */
	public int getLeftHeadColCount();
	
	
	/**
	 * 是否指定列的顶部表头区域
	 * @param col 列索引.
	 * @return true 表示是指定列的顶部表头区域，false 则否
	 */
	public boolean isAtColHeader(int col);
	
	/**
	 * 是否是指定行的左侧表头区域
	 * @param row 行索引
	 * @return true 表示是指定行的左侧表头区域，false 则否
	 */
	public boolean isAtRowHeader(int row);

	/**
	 * 获取所有的合并区域
	 * 
	 * @return
	 */
	public List<RowColRange> getMergeRanges();

	/**
	 * 获取斜线表头的标题
	 * 
	 * @return
	 */
	public List<String> getDiagonalTitles();
	
	/**
	 * 获得当前字体
	 * @return ExFont
	 */
	public ExFont getFont();
	/**
	 * 得到除指标头部以外的高度
	 * @return
	 */
	public int getAllRowHeight();
	
	
	/**
	 * 得到除维标头部以外的宽度
	 * @return
	 */
	public int getAllColWidth();
	
	
	/**
	 * 行优先否
	 * @return 行优先
	 */
	public boolean isRowFirst() ;

	/**
	 * 指标是否在维标头的上方
	 * @return 指标是否在维标头的上方
	 */
	public boolean isTopHeaderAll();
	
	/**
	 * 是否在数据的左上方
	 * @return 是否在数据的左上方
	 */
	public boolean isLeftHeaderAll();
	
	/**
	 * 是否在数据的右上方
	 * @return 是否在数据的右上方
	 */
	public boolean isLegendAll();
	
	/**
	 * 设置指标是否在维标头的上方
	 * @param value 指标是否在维标头的上方
	 */
	public void setTopHeaderAll(boolean value);
	/**
	 * 设置是否在数据的左上方
	 * @param value 是否在数据的左上方
	 */
	public void setLeftHeaderAll(boolean value);
	
	/**
	 * 获得图例相关绘制参数
	 * @return 图例绘制参数对象
	 */
	public CellRendererForLegend.LegendRenderParameter getLegendRenderParameter();
	
	/**
	 * 伪造的/特殊的单元格样式对象，此对象不应该直接从内存单元格获得，而是预先设置的参数对象
	 * @return ExStyle
	 */
	public ExStyle getLengendStyle();

	/**
	 * 包括即没在数据的左上方也没在数据的右上方的默认数据
	 * @return
	 */
	public int getLegendNumber();

	/**
	 * Width of the legend area; read together with getLegendGap and getLegendNumber when laying
	 * out the legend.
	 */
	public int getLegendWidth();

	public int getLegendGap();
	
	/**
	 * 获得图例垂直布局火箭图的宽度
	 * @return
	 */
	int getVerticalLegendWidth();

	/**
	 * 获得图例垂直布局火箭图的高度
	 * @return
	 */
	int getVerticalLegendHeight();

	/**
	 * 获得图例水平布局火箭图的宽度
	 * @return
	 */
    int getHorizontalLegendWidth();

	/**
	 * 获得图例水平布局火箭图的高度
	 * @return
	 */
    int getHorizontalLegendHeight();

	/**
	 * 是否为从右到左显示模式
	 * @return
	 */
	boolean isRTL();

}
