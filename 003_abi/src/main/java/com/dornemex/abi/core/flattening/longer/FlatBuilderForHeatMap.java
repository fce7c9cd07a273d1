/*
 * Turns each dimension key of a cuboid into heat-map cells whose size and color come from measure
 * values. The nested parser reads the marks to decide whether the chart is shape-type (size mark
 * is a measure) or color-type, and which measures get drawn. prepareIteratorForFlatCuboid must run
 * before flatCubeCell for a cuboid, because it stores the cuboid that flatCubeCell reads
 * aggregators from. flatCubeCell widens each measure's scope and maps drawn measures to group
 * items. createCell turns each item into a cell, and makeRedundance builds the shared cell holding
 * the size and color titles.
 */
package com.dornemex.abi.core.flattening.longer;

import com.dornemex.abi.core.engine.Aggregator;
import com.dornemex.abi.core.engine.CompositeKey;
import com.dornemex.abi.core.engine.Cuboid;
import com.dornemex.abi.core.engine.SubCuboidKey;
import com.dornemex.abi.core.flattening.common.Scope;
import com.dornemex.abi.core.model.analysis.common.AnalyticalField;
import com.dornemex.abi.core.model.analysis.longer.ParallelMeasureLayout;
import com.dornemex.abi.core.model.exhibition.longer.ICell;
import com.dornemex.abi.core.model.exhibition.longer.cell.HeatMapCell;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.List;

/**
 * <p>热度图的数据铺平（Flattening）构建器。</p>
 */
public class FlatBuilderForHeatMap extends AbstractFlatBuilder {

    /**
     * <p>次类型：形状。</p>
     */
    private static final String SecondaryType_Shape = "shape";
    /**
     * <p>次类型：颜色。</p>
     */
    private static final String SecondaryType_Color = "color";

    /**
     * Set only in prepareIteratorForFlatCuboid and read in flatCubeCell, so it holds the cuboid
     * whose keys are being iterated; each new cuboid replaces it.
     */
    private Cuboid _currentFlatingCuboid;   //热度图例外地将当前要被flatten的cuboid存到此处，以方便在
                                            //flatCubeCell方法中取数。

    @Override
    public HeaderForMeasure getTopRowForMeasureName(ParallelMeasureLayout pml) {
        // An extra top row for measure names is needed only when measures sit side by side in
        // columns and more than one is drawn: two drawn measures give 1, a single measure gives 0
        // because a lone measure needs no title row.
        int oneMoreRow;
        if (pml == ParallelMeasureLayout.AtColumn) {
            oneMoreRow = getDrawingMeasureCount() > 1 ? 1 : 0;
        }
        else
            oneMoreRow = 0;
        return new HeaderForMeasure(oneMoreRow, null);  //度量标题始终位于最顶一行.
    }

    @Override
    public HeaderForMeasure getLeftColumnForMeasureName(ParallelMeasureLayout pml) {
        // Mirror of the column case: an extra left column only when measures are laid out in rows
        // and more than one is drawn.
        int oneMoreRow;
        if (pml == ParallelMeasureLayout.AtRow) {
            oneMoreRow = getDrawingMeasureCount() > 1 ? 1 : 0;
        }
        else
            oneMoreRow = 0;
        return new HeaderForMeasure(oneMoreRow, null);  //度量标题始终位于最左一列.
    }

    @Override
    protected AbstractMarkParser createMarkParser() {
        return new MarkParserForHeatMap();
    }

    /**
     * The cast relies on the parser being the one made by createMarkParser.
     */
    private MarkParserForHeatMap getMyMarkParser() {
        return (MarkParserForHeatMap)(getMarkParser());
    }

    @Override
    protected Iterator<CompositeKey> prepareIteratorForFlatCuboid(Cuboid cuboid,
            SubCuboidKey subCuboidTag) {
        _currentFlatingCuboid = cuboid;
        return cuboid.createDimensionKeyIterator();
    }

    @Override
    protected void flatCubeCell(SubCuboidKey subCuboidTag, boolean[] whichMeasureToDraw,
            CompositeKey dimKey) {
        // Counts only drawn measures, so table positions stay dense: with whichMeasureToDraw =
        // [false, true, true], measure 1 maps to position 0 and measure 2 to position 1.
        int measureIndexAtTable = 0;
        for (int i = 0; i < whichMeasureToDraw.length; i++) {
            Aggregator[] aggregators = _currentFlatingCuboid.getCellAggregators(dimKey);
            Aggregator aggregator = aggregators[i];
            BigDecimal measureValue = aggregator.getNumberValue();
            // Every measure's scope is widened, drawn or not, so each range covers all values of
            // the cuboid.
            Scope scope = getMeasureScope(i);
            scope.join(measureValue);
            if (whichMeasureToDraw[i]) {
                GroupItem groupItem = createGroupItem(dimKey, subCuboidTag, i);
                mapping(dimKey, groupItem, measureIndexAtTable++);
            }
        }
    }

    @Override
    protected List<Object[]> createPlaneTopHeader() {
        return createPlaneTopHeaderImpl();
    }

    @Override
    protected int getCellHeapSize() {
        return HeatMapCell.HEAPZISE_OVERHEAD;
    }

    @Override
    protected ICell createCell(GroupItem item) {
        HeatMapCell cell = new HeatMapCell();
        CompositeKey dimKey = item.getDimensionKey();
        int measureIndex = item.getMeasureIndex();
        // Aggregators are read from the sub-cuboid named in the item, so values match the cuboid
        // the item was flattened from whatever _currentFlatingCuboid now holds.
        Aggregator[] aggregators = getCuboid(item.getSubCuboidTag()).getCellAggregators(dimKey);
        Aggregator aggregator = aggregators[measureIndex];
        BigDecimal measureValue = aggregator.getNumberValue();
        String secondaryType = getMyMarkParser().getSecondaryType();
        // Reference comparison works because the parser assigns these very constants; a type the
        // parser left null (neither size nor color marked as a measure) reaches the exception
        // below.
        if (secondaryType == SecondaryType_Shape) {
            AnalyticalField field = getMyMarkParser().getSizeField();
            cell.setSizeRatio(makeSizeValue(measureValue, measureIndex, field));
            cell.setSizeText(formatNumber(measureValue, field));
        }
        else if (secondaryType == SecondaryType_Color) {
            // Color-type has no size to map.
        }
        else {
            throw new RuntimeException("Unknown secondary-type.");
        }
        // Color is independent of the secondary type: a shape-type cell also gets a continuous
        // color when the color mark is a measure, using that measure's aggregator; otherwise the
        // default color is set.
        int colorIndex = getMyMarkParser().getColorFieldIndexAtMeasure();
        if (colorIndex >= 0) {
            AnalyticalField field = getMyMarkParser().getColorField();
            aggregator = aggregators[colorIndex];
            BigDecimal colorValue = aggregator.getNumberValue();
            cell.setColor(makeContinuousColorValue(colorValue, colorIndex, field));
            cell.setColorText(formatNumber(colorValue, field));
        }
        else {
            cell.setColor(getDefaultColorValue());
        }
        return cell;
    }

    @Override
    protected void makeRedundance() {
        // Builds the shared legend cell: a size title for shape type, a color title when the color
        // mark is a measure; if neither applies, the common cell is set to null.
        HeatMapCell cell = null;
        String secondaryType = getMyMarkParser().getSecondaryType();
        if (secondaryType == SecondaryType_Shape) {
            cell = new HeatMapCell();
            cell.setSizeRatio("");
            cell.setSizeTitle(getMyMarkParser().getSizeField().getTitle(getI18nCtx()));
        }
        int colorIndex = getMyMarkParser().getColorFieldIndexAtMeasure();
        if (colorIndex >= 0) {
            if (cell == null) {
                cell = new HeatMapCell();
                // Gives a color-only legend cell the same empty size ratio as the shape branch.
                cell.setSizeRatio("");
            }
            cell.setColorTitle(getMyMarkParser().getColorField().getTitle(getI18nCtx()));
        }
        getTableView().setCommonCell(cell);

    }

    ///////////////////////////////////////////////////////////////////////////////////

    /**
     * <p>热度图的mark有着特殊的逻辑，故给{@code FlatBuilderForHeatMap}设计了单的{@code AbstractMarkParser}衍生类；</p>
     * <p>需要两点，一是对于标记（mark）是度量字段Field，则其对应的度量值（measure）将被抽出绘制；
     * 二是，如果size与color都是度量字段，则以size为主要距离项；
     * </p>
     */
    private static class MarkParserForHeatMap extends AbstractMarkParser {

        /**
         * Stays null when neither the size nor the color mark is a measure.
         */
        private String _secondaryType;                  //次类型。
        /**
         * -1 means the color mark is not among the measures; createCell and makeRedundance test
         * this to choose between continuous and default color.
         */
        private int _colorIndexAtMeasure = -1;          //color在度量中的索引值。
        private int _sizeIndexAtMeasure = -1;           //size在度量中的索引值（不变）。
        private AnalyticalField _colorFeild;            //color字段对象。
        private AnalyticalField _sizeFeild;             //size字段对象。

        public int getColorFieldIndexAtMeasure() {
            return _colorIndexAtMeasure;
        }

        public int getSizeFieldIndexAtMeasure() {
            return _sizeIndexAtMeasure;
        }

        public AnalyticalField getColorField() {
            return _colorFeild;
        }

        public AnalyticalField getSizeField() {
            return _sizeFeild;
        }

        @Override
        public String getSecondaryType() {
            return _secondaryType;
        }

        @Override
        protected void confirmWhichMeasureToDraw(List<AnalyticalField> measureFields,
                boolean[] whichMeasureToDraw) {
            // Size wins over color: when both marks are measures the type is shape and size is the
            // drawn measure, while color still gets its index below.
            if (searchMarkAsMeasure("size") >= 0) {
                _secondaryType = SecondaryType_Shape;
            }
            else if (searchMarkAsMeasure("color") >= 0) {
                _secondaryType = SecondaryType_Color;
            }
            int colorIndexInMark = searchMarkAsMeasure("color");
            if (colorIndexInMark >= 0) {
                // The mark search yields an index into the model's field list, not into
                // measureFields, hence the separate lookup of its position among the measures.
                _colorFeild = getModel().getFields().get(colorIndexInMark);
                _colorIndexAtMeasure = getIndexAtMeasure(_colorFeild, measureFields);
            }
            if (_secondaryType == SecondaryType_Shape) { // size-field also as measure.
                int sizeIndexInMark = searchMarkAsMeasure("size");
                _sizeFeild = getModel().getFields().get(sizeIndexInMark);
                int idx = getIndexAtMeasure(_sizeFeild, measureFields);
                // A size field not found among the measures leaves the size index at -1 and marks
                // nothing to draw.
                if (idx >= 0) {
                    _sizeIndexAtMeasure = idx;
                    whichMeasureToDraw[idx] = true;
                }
            }
            else if (_secondaryType == SecondaryType_Color) {
                // For color type the color measure is the one drawn.
                whichMeasureToDraw[_colorIndexAtMeasure] = true;
            }
        }
    }
}
