/*
 * Ordered title list for a cross table's diagonal header.
 */
package com.dornemex.abi.core.model.exhibition.longer;

import java.util.ArrayList;
import java.util.List;

/**
 * 斜线表头：先是列表头各行的标题（自上而下），再是行表头各列的标题（自右向左）。
 */
public class Diagonal {

	/**
	 * Starts empty, so titles can be added without a null check until setTitles replaces the list.
	 */
	private List<String> titles = new ArrayList<String>();

	public List<String> getTitles() {
		return titles;
	}

	public void setTitles(List<String> titles) {
		this.titles = titles;
	}
}
