/*
 * Size cell carrying a tree chart model, kept in the field tree and reached through setChart and
 * getChart.
 */
package com.dornemex.abi.core.model.exhibition.longer.cell;

import com.dornemex.abi.core.model.exhibition.common.chart.TreeChartModel;
import com.dornemex.abi.monitor.heapsize.OccupyByte;

public class RectTreeCell extends AbstractSizeCell {
	/**
	 * Four references: the three inherited size strings plus the tree model, then aligned.
	 */
	public final static int HEAPZISE_OVERHEAD = OccupyByte.align(OccupyByte.OBJECT+OccupyByte.REFERENCE*4);
	
	private TreeChartModel tree;
	
	public void setChart(TreeChartModel chart) {
		this.tree=chart;
	}

	public TreeChartModel getChart() {
		return tree;
	}
	
	@Override
	public boolean isEqualTo(Object obj) {
		if(obj instanceof RectTreeCell){
			RectTreeCell laf=(RectTreeCell)obj;
			// Equal only when the size fields and the tree model both match.
			return super.isEqualTo(laf) && isEqualEachOther(tree,laf.tree);
		} else {
			return false;
		}
	}	


}
