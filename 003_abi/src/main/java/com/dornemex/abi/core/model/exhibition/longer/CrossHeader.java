/*
 * Data for a cross table's top-left corner: the row-header column titles, plus a diagonal header
 * that stays null until set.
 */
package com.dornemex.abi.core.model.exhibition.longer;

/**
 * 交叉表左上角：行表头各列的标题（plane），以及可选的斜线表头。
 */
public class CrossHeader {

	private String[] plane;
	private Diagonal diagonal;

	public void setPlane(String[] plane) {
		this.plane = plane;
	}

	public String[] getPlane() {
		return plane;
	}

	public void setDiagonal(Diagonal diagonal) {
		this.diagonal = diagonal;
	}

	public Diagonal getDiagonal() {
		return diagonal;
	}
}
