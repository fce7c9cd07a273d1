/*
 * Stores one merged region as a four-element integer list.
 */
package com.dornemex.abi.core.model.exhibition.longer;

import java.util.ArrayList;

/**
 * 表格中的一个合并区域，依次保存 fromRow, toRow, fromCol, toCol 四个整体坐标（含表头）。
 */
public class MergeBlock extends ArrayList<Integer> {

	private static final long serialVersionUID = 1L;

	public MergeBlock(int fromRow, int toRow, int fromCol, int toCol) {
		// Capacity 4 fits the coordinates exactly: index 0 is fromRow, 1 toRow, 2 fromCol and 3
		// toCol.
		super(4);
		add(fromRow);
		add(toRow);
		add(fromCol);
		add(toCol);
	}
}
