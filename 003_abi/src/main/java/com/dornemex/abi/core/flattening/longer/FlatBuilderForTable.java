/*
 * Builds a text cross table. Every cuboid key becomes one GroupItem per drawn measure, and each
 * item is mapped to consecutive table positions. createCell later reads that measure's aggregated
 * value back and formats it as text. The mark parser flags every measure, so each measure gets its
 * own column or row.
 */
package com.dornemex.abi.core.flattening.longer;

import com.dornemex.abi.core.engine.Aggregator;
import com.dornemex.abi.core.engine.CompositeKey;
import com.dornemex.abi.core.engine.Cuboid;
import com.dornemex.abi.core.engine.SubCuboidKey;
import com.dornemex.abi.core.model.analysis.common.AnalyticalField;
import com.dornemex.abi.core.model.exhibition.longer.ICell;
import com.dornemex.abi.core.model.exhibition.longer.cell.TextTableCell;

import java.util.Iterator;
import java.util.List;

/**
 * 文本交叉表的数据铺平器：每个度量一个文本单元格，度量按布局展开为列或行。
 */
public class FlatBuilderForTable extends AbstractFlatBuilder {

	@Override
	protected AbstractMarkParser createMarkParser() {
		return new MarkParserForTable();
	}

	@Override
	protected Iterator<CompositeKey> prepareIteratorForFlatCuboid(Cuboid cuboid, SubCuboidKey subCuboidTag) {
		return cuboid.createDimensionKeyIterator();
	}

	@Override
	protected void flatCubeCell(SubCuboidKey subCuboidTag, boolean[] whichMeasureToDraw, CompositeKey dimKey) {
		// Only drawn measures are counted, so positions stay dense: flags (true, false, true) map
		// measure 0 to position 0 and measure 2 to position 1.
		int measureIndexAtTable = 0;
		for (int i = 0; i < whichMeasureToDraw.length; i++) {
			if (whichMeasureToDraw[i]) {
				GroupItem groupItem = createGroupItem(dimKey, subCuboidTag, i);
				mapping(dimKey, groupItem, measureIndexAtTable++);
			}
		}
	}

	@Override
	protected int getCellHeapSize() {
		// A text cell is sized by its fixed overhead alone.
		return TextTableCell.HEAPZISE_OVERHEAD;
	}

	@Override
	protected ICell createCell(GroupItem item) {
		int measureIndex = item.getMeasureIndex();
		// The aggregators are looked up again from the item's sub-cuboid and key; the measure
		// index is the original one, not the table position.
		Aggregator[] aggregators = getCuboid(item.getSubCuboidTag()).getCellAggregators(item.getDimensionKey());
		AnalyticalField field = getModelAssistantStructure().getMeasureField(measureIndex);
		TextTableCell cell = new TextTableCell();
		cell.setText(formatNumber(aggregators[measureIndex].getNumberValue(), field));
		return cell;
	}

	/**
	 * 文本表绘制所有度量
	 */
	private static class MarkParserForTable extends AbstractMarkParser {
		@Override
		protected void confirmWhichMeasureToDraw(List<AnalyticalField> measureFields, boolean[] whichMeasureToDraw) {
			for (int i = 0; i < whichMeasureToDraw.length; i++) {
				whichMeasureToDraw[i] = true;
			}
		}
	}
}
