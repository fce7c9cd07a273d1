/*
 * Holds a rendered table result as plain properties with no logic of its own: callers fill the
 * headers, cells and extras through setters and read them back through getters.
 */
package com.dornemex.abi.core.model.exhibition.longer;

import com.dornemex.abi.core.model.exhibition.common.Legends;

import java.util.ArrayList;
import java.util.List;

/**
 * 分析结果的表格视图：左上角、顶部表头、左侧表头、数据体、合并块与图例。
 * 表头按列（顶部）或按行（左侧）各存一组表头单元格。
 */
public class TableView {
	private DrawInfo draw;
	private CrossHeader leftTopHead;
	/**
	 * Each array holds one group of header cells; the lists start empty, but the setters may
	 * replace them with anything, including null.
	 */
	private List<Object[]> topHead = new ArrayList<Object[]>();
	private List<Object[]> leftHead = new ArrayList<Object[]>();
	/**
	 * One ICell array per body row; the getter returns the live list, so callers can add rows to
	 * it directly.
	 */
	private List<ICell[]> cells = new ArrayList<ICell[]>();
	/**
	 * Unlike the header and cell lists, this starts as null, so readers must handle a table
	 * without merge blocks.
	 */
	private List<MergeBlock> mergeBlocks;
	private ICell commonCell;
	private Legends legends;
	private String warning;
	private String cacheKey;

	public DrawInfo getDraw() {
		return draw;
	}

	public void setDraw(DrawInfo draw) {
		this.draw = draw;
	}

	public CrossHeader getLeftTopHead() {
		return leftTopHead;
	}

	public void setLeftTopHead(CrossHeader leftTopHead) {
		this.leftTopHead = leftTopHead;
	}

	public List<Object[]> getTopHead() {
		return topHead;
	}

	public void setTopHead(List<Object[]> topHead) {
		this.topHead = topHead;
	}

	public List<Object[]> getLeftHead() {
		return leftHead;
	}

	public void setLeftHead(List<Object[]> leftHead) {
		this.leftHead = leftHead;
	}

	public List<ICell[]> getCells() {
		return cells;
	}

	public void setCells(List<ICell[]> cells) {
		this.cells = cells;
	}

	public List<MergeBlock> getMergeBlocks() {
		return mergeBlocks;
	}

	public void setMergeBlocks(List<MergeBlock> mergeBlocks) {
		this.mergeBlocks = mergeBlocks;
	}

	/**
	 * 图表类单元格共用的设置（坐标轴等）。
	 */
	public ICell getCommonCell() {
		return commonCell;
	}

	public void setCommonCell(ICell commonCell) {
		this.commonCell = commonCell;
	}

	public Legends getLegends() {
		return legends;
	}

	public void setLegends(Legends legends) {
		this.legends = legends;
	}

	public String getWarning() {
		return warning;
	}

	public void setWarning(String warning) {
		this.warning = warning;
	}

	/**
	 * 其余行的缓存键，前端凭它分段读取（easter）
	 */
	public String getCacheKey() {
		return cacheKey;
	}

	public void setCacheKey(String cacheKey) {
		this.cacheKey = cacheKey;
	}
}
