/*
 * Turns a cuboid into the data of an indicator card: a caption, a primary figure and secondary
 * figures, each stored as a labelled category paired with a node in a single-series chart. input()
 * first copies every dimension key and its aggregator row into two parallel lists. makeChart then
 * appends category/node pairs in display order, one block per row when several dimension rows
 * exist. Primary and secondary strings may embed ${n}$ placeholders, which splitCompositeString
 * breaks into text parts and value slots. Category styles are merged into a lazily created
 * StyleStorage. Once the chart is full, condition-style expressions run through
 * ScriptExecuteContext, which finds categories by label and can change their color or font-family.
 */
package com.dornemex.abi.core.flattening.square;

import com.dornemex.abi.common.grammar.exception.ExecuteException;
import com.dornemex.abi.common.grammar.expr.AbstractFunctionExpr;
import com.dornemex.abi.common.grammar.expr.IExpr;
import com.dornemex.abi.common.grammar.expr.VariantExpr;
import com.dornemex.abi.core.engine.Aggregator;
import com.dornemex.abi.core.engine.CompositeKey;
import com.dornemex.abi.core.engine.Cuboid;
import com.dornemex.abi.core.flattening.common.StyleStorage;
import com.dornemex.abi.core.flattening.common.func.AbstractAssistedExecutableFunction;
import com.dornemex.abi.core.flattening.common.func.AbstractConditionStyleExecuteContext;
import com.dornemex.abi.core.model.analysis.square.chart.IndicatorCard;
import com.dornemex.abi.core.model.analysis.square.chart.property.IndicatorCardChartProperty;
import com.dornemex.abi.core.model.analysis.square.chart.property.IndicatorCardChartProperty.IndicatorCardCustomStyles;
import com.dornemex.abi.core.model.analysis.square.chart.property.sub.CommonStyle;
import com.dornemex.abi.core.model.exhibition.common.Style;
import com.dornemex.abi.core.model.exhibition.common.chart.AbstractChartModel;
import com.dornemex.abi.core.model.exhibition.common.chart.AbstractNormalChartModel.Category;
import com.dornemex.abi.core.model.exhibition.common.chart.AbstractNormalChartModel.Node;
import com.dornemex.abi.core.model.exhibition.common.chart.AbstractNormalChartModel.Series;
import com.dornemex.abi.core.model.exhibition.common.chart.SingleSeriesChartModel;
import com.dornemex.abi.util.LogUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * input() only appends to the two lists and nothing clears them, so an instance is meant to build
 * one chart; a second makeChart call would also see the first call's rows.
 */
class MakerForIndicatorCard extends AbstractSquareViewMaker {

    /**
     * Labels give each category its role; ScriptExecuteContext finds targets by comparing against
     * these same strings, so renaming one changes what scripts can reach.
     */
    private static final String DIMENSION_START = "dimension_start";

    private static final String CAPTION = "caption_text";

    private static final String PRIMARY_VALUE = "primary_value";

    private static final String PRIMARY_TEXT = "primary_text";

    /**
     * Prefix shared by SECONDARY_VALUE and SECONDARY_TEXT, so a prefix search over it counts
     * secondary texts and values together as one sequence.
     */
    private static final String SECONDARY_ = "secondary_";

    private static final String SECONDARY_VALUE = "secondary_value";

    private static final String SECONDARY_TEXT = "secondary_text";

    /**
     * Parallel to _aggsList: position i in both lists belongs to the same dimension row, and every
     * dimIdx in this class indexes that position.
     */
    private List<CompositeKey> _dimKeys = new ArrayList<CompositeKey>();

    private List<Aggregator[]> _aggsList = new ArrayList<Aggregator[]>();

    /**
     * Stays null until some category style is merged; makeChart attaches styles only when it is
     * non-null.
     */
    private StyleStorage _styleStorage;

    public MakerForIndicatorCard() {
    }

    @Override
    protected AbstractChartModel makeChart() {
        // Must run first: dimCount and every later getAggs call depend on the lists it fills.
        this.input();

        SingleSeriesChartModel chart = new SingleSeriesChartModel();

        final boolean hasDimension = this.hasDimensionField();
        final int dimCount = _aggsList.size();

        // A dimension header is emitted only when the card has dimension fields and the cuboid
        // produced more than one row. With one row, or none, a single block is built for dimIdx 0;
        // with no rows getAggs(0) returns null, so the primary value falls back to the
        // empty-instead text and secondary values show "--".
        if (hasDimension && dimCount > 1) {
            for (int dimIdx = 0; dimIdx < dimCount; dimIdx++) {
                this.outputDimensionStart(chart, dimIdx);
                this.ouputCaption(chart); // 重复
                this.outputPrimaryAndSecondary(chart, dimIdx);
            }
        } else {
            this.ouputCaption(chart);
            this.outputPrimaryAndSecondary(chart, 0);
        }

        // Runs after all data is added, because the script looks up categories already in the
        // chart. Its style merges land in the same storage, which is attached below, so they still
        // reach the output.
        this.runConditionStyleScript(chart);

        if (_styleStorage != null) {
            chart.setStyles(_styleStorage.access());
        }

        return chart;
    }

    @Override
    protected AbstractChartModel makeEmptyChart() {
        SingleSeriesChartModel chart = new SingleSeriesChartModel();

        return chart;
    }

    private boolean isPrimaryFieldExist() {
        IndicatorCard indicatorCard = (IndicatorCard) this.getModel().getChartModel();
        // True when at least one primary field is configured; the primary measure is then assumed
        // to be measure 0 of the cuboid, and secondaries start at index 1.
        return indicatorCard.getPrimaryFieldSet().getFieldCount() > 0;
    }

    private int getSecondaryMeasureCount() {
        IndicatorCard indicatorCard = (IndicatorCard) this.getModel().getChartModel();
        // Number of configured secondary fields; the code reads their values from cuboid measure
        // indices just after the primary one.
        return indicatorCard.getSecondaryFieldSet().getFieldCount();
    }

    private IndicatorCardChartProperty getDesignProperty() {
        return (IndicatorCardChartProperty) this.getModel().getChartModel().getChartProperty();
    }

    private boolean hasDimensionField() {
        IndicatorCard indicatorCard = (IndicatorCard) this.getModel().getChartModel();
        return indicatorCard.getDimensionFieldSet().getFieldCount() > 0;
    }

    private void input() {
        Cuboid cuboid = this.getCuboid();

        // 维度
        Iterator<CompositeKey> itKeys = cuboid.createDimensionKeyIterator();

        while (itKeys.hasNext()) {
            CompositeKey dimKey = itKeys.next();
            _dimKeys.add(dimKey);
            _aggsList.add(cuboid.getCellAggregators(dimKey));
        }
    }

    /**
     * Returns null both for a bad index and when the cuboid has no rows at all, and callers treat
     * null as a row with no data.
     */
    private Aggregator[] getAggs(final int dimIdx) {
        if (dimIdx < 0 || dimIdx >= _aggsList.size()) {
            return null;
        }
        return _aggsList.get(dimIdx);
    }

    /**
     * For a missing row, isInstead chooses between the design's empty-instead text parsed as a
     * number (unparseable text gives zero) and null. For an existing row, isInstead plays no part
     * and the aggregator's number is returned as is. The caller must keep measureIdx within the
     * row's aggregator array.
     */
    private BigDecimal getNumber(final int dimIdx, final int measureIdx,
        final boolean isInstead) {
        Aggregator[] aggs = this.getAggs(dimIdx);
        if (aggs == null) {
            if (isInstead) {
                try {
                    return new BigDecimal(this.getDesignProperty().getPrimaryDataEmptyInstead());
                } catch (NumberFormatException ex) {
                    return BigDecimal.ZERO;
                }
            } else {
                return null;
            }
        } else {
            Aggregator agg = aggs[measureIdx];
            final BigDecimal measureValue = agg.getNumberValue();
            return measureValue;
        }
    }

    private Node createTextNode(String text) {
        // The value is set empty, so the node carries only display text, unlike the measure nodes
        // built through createNode.
        Node node = new Node();
        node.setValue("");
        node.setText(text);
        return node;
    }

    private Category createCategory(String key, CommonStyle cs) {
        Category category = new Category();
        category.setLabel(key);

        // Without a custom style the category keeps its default style index and nothing is added
        // to the storage.
        if (cs != null) {
            this.makeCategoryStyle(cs, category);
        }

        return category;
    }

    private void ouputCaption(SingleSeriesChartModel chart) {
        String caption = this.getDesignProperty().getCaption();

        // A null or empty caption adds no category. In multi-row mode this runs once per block, so
        // the caption repeats.
        if (caption != null && !"".equals(caption)) {
            IndicatorCardCustomStyles customStyles = this.getDesignProperty().getCustomStyles();
            CommonStyle cs = (customStyles == null) ? null : customStyles.getCaptionStyleItem();
            Category category = this.createCategory(CAPTION, cs);
            Node node = this.createTextNode(caption);
            chart.addData(category, node);
        }
    }

    private void outputDimensionStart(SingleSeriesChartModel chart, final int dimIdx) {

        // Only the first member of the key is shown, even if the key has more members.
        CompositeKey dimKey = _dimKeys.get(dimIdx);
        Object member = dimKey.getMember(0);
        Cuboid cuboid = this.getCuboid();

        String text;
        // Formats with the cuboid's first dimension field when one exists; otherwise falls back to
        // toString, or to an empty string for a null member.
        if (cuboid.getDimensionFields().size() > 0) {
            text = this.formatValue(member, cuboid.getDimensionField(0));
        } else {
            text = (member == null) ? "" : member.toString();
        }

        final Category category = this.createCategory(DIMENSION_START, null);
        category.setValue(encodeCategoryValue(member, text));

        Node node = this.createTextNode(text);
        chart.addData(category, node);
    }

    private void outputPrimaryAndSecondary(SingleSeriesChartModel chart, final int dimIdx) {

        final IndicatorCardCustomStyles customStyles = this.getDesignProperty().getCustomStyles();
        // 主要值
        final boolean isPrimaryFieldExist = this.isPrimaryFieldExist();

        String primaryString = this.getDesignProperty().getPrimaryString();
        // Template mode is used when a primary string is set, or when there is no primary field.
        // In the second case, with an empty string, splitCompositeString(…, 1, …) makes one
        // addValue(0) call, which adds a PRIMARY_VALUE category with a null node because no field
        // exists.
        if ((primaryString != null && !"".equals(primaryString)) || !isPrimaryFieldExist) {
            // 字串编码

            this.splitCompositeString(primaryString, 1, new ICompositeStringHandler() {

                @Override
                public void addValue(int idx) {
                    CommonStyle cs = (customStyles == null) ? null : customStyles
                        .getPrimaryValueStyleItem();
                    Category category = MakerForIndicatorCard.this.createCategory(PRIMARY_VALUE, cs);
                    Node node = null;
                    if (isPrimaryFieldExist) {
                        // Every placeholder in the primary string shows measure 0: for "${0}$ vs
                        // ${1}$" both slots carry the same primary value, since the idx argument
                        // is ignored.
                        final int measureIdx = 0; // TODO 只考虑一个
                        final BigDecimal measureValue = MakerForIndicatorCard.this.getNumber(dimIdx,
                            measureIdx, true);
                        node = MakerForIndicatorCard.this.createNode(measureValue, MakerForIndicatorCard.this
                            .getCuboid().getMeasureField(measureIdx));
                    }
                    chart.addData(category, node);
                }

                @Override
                public void addPart(String text) {
                    CommonStyle cs = (customStyles == null) ? null : customStyles
                        .getPrimaryTextStyleItem();
                    Category category = MakerForIndicatorCard.this.createCategory(PRIMARY_TEXT, cs);
                    Node node = MakerForIndicatorCard.this.createTextNode(text);
                    chart.addData(category, node);
                }
            });

        } else {
            // 标题
            {
                CommonStyle cs = (customStyles == null) ? null : customStyles
                    .getPrimaryTextStyleItem();
                Category category = this.createCategory(PRIMARY_TEXT, cs);
                String fieldName = this.getCuboid().getMeasureField(0).getTitle(this.getI18nContext());
                Node node = this.createTextNode((fieldName != null) ? fieldName
                                                                   : "");
                chart.addData(category, node);
            }

            // 值
            {
                CommonStyle cs = (customStyles == null) ? null : customStyles
                    .getPrimaryValueStyleItem();
                Category category = this.createCategory(PRIMARY_VALUE, cs);
                final BigDecimal measureValue = this.getNumber(dimIdx, 0, true);
                Node node = this.createNode(measureValue, this.getCuboid().getMeasureField(0));
                chart.addData(category, node);
            }
        }

        final int secondaryMeasureCount = this.getSecondaryMeasureCount();
        final Aggregator[] dimAggs = this.getAggs(dimIdx);
        // Caps the measure indices that may be read at the smallest of three counts: configured
        // primary plus secondaries, the cuboid's measure fields, and the row's aggregators (0 for
        // a missing row). Example: primary present, 3 secondaries, 4 measure fields, 3 aggregators
        // gives min(4, min(4, 3)) = 3. Indices 1 and 2 then show values, and index 3 gets a null
        // node.
        final int usableMeasureCount = Math.min((isPrimaryFieldExist ? 1 : 0) + secondaryMeasureCount,
            Math.min(this.getCuboid().getMeasureFields().size(), (dimAggs == null) ? 0 : dimAggs.length));

        // 次要值
        String secondaryString = this.getDesignProperty().getSecondaryString();
        // Template mode also covers zero secondary fields. With an empty string that adds nothing,
        // because splitCompositeString skips the value slot for count 0. With a non-empty string,
        // any placeholder slots get null nodes, since the offset index is never below
        // usableMeasureCount.
        if ((secondaryString != null && !"".equals(secondaryString)) || secondaryMeasureCount <= 0) {
            // 字串编码

            this.splitCompositeString(secondaryString, secondaryMeasureCount,
                new ICompositeStringHandler() {

                    @Override
                    public void addValue(int idx) {
                        CommonStyle cs = (customStyles == null) ? null : customStyles
                            .getSecondaryValueStyleItem();
                        Category category = MakerForIndicatorCard.this.createCategory(SECONDARY_VALUE,
                            cs);
                        Node node = null;
                        // Placeholder n maps to measure n plus one when a primary field occupies
                        // measure 0; for example, ${1}$ reads measure 2.
                        int measureIdx = idx + (isPrimaryFieldExist ? 1 : 0);
                        Aggregator[] aggs = MakerForIndicatorCard.this.getAggs(dimIdx);
                        if (aggs == null) {
                            // A missing row shows "--" only when secondary fields are configured;
                            // otherwise the slot gets a null node.
                            if (secondaryMeasureCount > 0) {
                                node = MakerForIndicatorCard.this.createNodeNotNull(null, null);
                                node.setText("--");
                            }
                        } else {
                            if (measureIdx < usableMeasureCount) {
                                final BigDecimal measureValue = MakerForIndicatorCard.this.getNumber(
                                    dimIdx, measureIdx, false);
                                node = MakerForIndicatorCard.this.createNode(measureValue,
                                    MakerForIndicatorCard.this.getCuboid().getMeasureField(measureIdx));
                            }
                        }

                        chart.addData(category, node);
                    }

                    @Override
                    public void addPart(String text) {
                        CommonStyle cs = (customStyles == null) ? null : customStyles
                            .getSecondaryTextStyleItem();
                        Category category = MakerForIndicatorCard.this.createCategory(SECONDARY_TEXT, cs);
                        Node node = MakerForIndicatorCard.this.createTextNode(text);
                        chart.addData(category, node);
                    }
                });

        } else {
            // Field-title mode emits one title/value pair per configured secondary field, in field
            // order.
            final int primaryOffset = isPrimaryFieldExist ? 1 : 0;
            for (int idx = 0; idx < secondaryMeasureCount; idx++) {
                // 标题
                {
                    CommonStyle cs = (customStyles == null) ? null : customStyles
                        .getSecondaryTextStyleItem();
                    Category category = this.createCategory(SECONDARY_TEXT, cs);
                    int measureIdx = idx + primaryOffset;
                    // An index past the cuboid's measure fields gives an empty title instead of a
                    // lookup.
                    String fieldName = (measureIdx < this.getCuboid().getMeasureFields().size()) ? this
                        .getCuboid().getMeasureField(measureIdx).getTitle(this.getI18nContext()) : "";
                    Node node = this.createTextNode((fieldName != null) ? fieldName
                                                                       : "");
                    chart.addData(category, node);
                }

                // 值
                {
                    CommonStyle cs = (customStyles == null) ? null : customStyles
                        .getSecondaryValueStyleItem();
                    Category category = this.createCategory(SECONDARY_VALUE, cs);
                    Node node = null;
                    Aggregator[] aggs = this.getAggs(dimIdx);
                    if (aggs == null) {
                        // Unconditional here, because this branch is reached only with at least
                        // one secondary field.
                        node = this.createNodeNotNull(null, null);
                        node.setText("--");
                    } else {
                        int measureIdx = idx + primaryOffset;
                        if (measureIdx < usableMeasureCount) {
                            final BigDecimal measureValue = this.getNumber(dimIdx, measureIdx, false);
                            node = this.createNode(measureValue, this.getCuboid().getMeasureField(
                                measureIdx));
                        }
                    }
                    chart.addData(category, node);
                }
            }
        }
    }

    // 将糅合过count个占位符的字串拆成原始子字串，并在指定回调中进行处理
    private void splitCompositeString(String compositeString, final int valueCount,
        ICompositeStringHandler handler) {

        // An empty string yields a single value slot when valueCount is positive, and nothing
        // otherwise; beyond that case valueCount has no effect. Otherwise ${0}$, ${1}$, … are
        // searched in turn, each only in the text left after the previous match, and the search
        // stops at the first index not found. Example: "Up ${0}$ to ${1}$%" gives part "Up ",
        // value 0, part " to ", value 1, part "%". Out-of-order placeholders stay literal: "${1}$
        // a ${0}$" gives part "${1}$ a ", then value 0.
        if (compositeString == null || "".equals(compositeString)) {
            if (valueCount > 0) {
                handler.addValue(0);
            }
            return;
        }

        int valueIdx = 0;
        boolean isContinue = true;
        while (isContinue) {
            final String replacer = "${" + valueIdx + "}$";
            final int replacerLength = replacer.length();
            int replacerIdx = compositeString.indexOf(replacer);
            // A placeholder at the very start produces no empty leading part.
            if (replacerIdx > 0) {
                String prefix = compositeString.substring(0, replacerIdx);
                handler.addPart(prefix);
            }
            if (replacerIdx >= 0) {
                handler.addValue(valueIdx);
                String postfix = compositeString.substring(replacerIdx + replacerLength);
                compositeString = postfix;
            } else {
                isContinue = false;
                break;
            }
            valueIdx++;
        }

        // Text after the last matched placeholder, or the whole string when none matched, becomes
        // a final part.
        if (compositeString.length() > 0) {
            handler.addPart(compositeString);
        }

    }

    private StyleStorage getStyleStorage() {
        if (_styleStorage == null) {
            _styleStorage = new StyleStorage();
        }
        return _styleStorage;
    }

    /**
     * Starts from the category's current style, overlays the key/value pairs and stores the result
     * under a new index, which replaces the category's index. Later merges therefore build on
     * earlier ones: a design color followed by a script font-family leaves both in the final
     * style.
     */
    private Integer mergeStoreStyle(Integer styleIndex, Map<String, Object> kv) {
        Style style = this.readStyle(styleIndex);

        for (Entry<String, Object> each : kv.entrySet()) {
            style.set(each.getKey(), each.getValue());
        }

        return this.writeStyle(style);
    }

    private Style readStyle(Integer styleIndex) {
        Style style = this.getStyleStorage().access(styleIndex);
        // When storage holds no style for the index, a new Style is used; otherwise work goes on
        // the result of copy() rather than the stored object itself.
        style = (style == null) ? new Style() : style.copy();
        return style;
    }

    private Integer writeStyle(Style style) {
        Integer idx = this.getStyleStorage().store(style);
        return idx;
    }

    private void makeCategoryStyle(CommonStyle cs,
        com.dornemex.abi.core.model.exhibition.common.chart.AbstractNormalChartModel.Category category) {

        Map<String, Object> styleMap = StyleStorage.exhibit(cs);
        // A null map from exhibit leaves the category's style index unchanged.
        if (styleMap != null) {
            category.setStyleIndex(this.mergeStoreStyle(category.getStyleIndex(), styleMap));
        }
    }

    private void runConditionStyleScript(SingleSeriesChartModel chart) {
        // No expressions means no script pass.
        List<IExpr> exprs = this.getDesignProperty().getStyleExprs();

        if (exprs == null) {
            return;
        }

        ScriptExecuteContext ctx = new ScriptExecuteContext();
        ctx.setI18nContext(this.getI18nContext());
        ctx.setParamSource(this.getModel());
        // Script style changes go through makeCategoryStyle, the same path as design styles, so
        // they merge on top of whatever the category already has.
        ctx.setContext(chart, new ScriptExecuteContext.IStyleMaker() {

            @Override
            public void setColor(Category category, String color) {
                CommonStyle cs = new CommonStyle();
                cs.setColor(color);
                MakerForIndicatorCard.this.makeCategoryStyle(cs, category);
            }

            @Override
            public void setFontFamily(Category category, String fontFamily) {
                CommonStyle cs = new CommonStyle();
                cs.setFontFamily(fontFamily);
                MakerForIndicatorCard.this.makeCategoryStyle(cs, category);
            }

        });

        // Expressions run in list order, so later ones can override a style set earlier. An
        // ExecuteException is logged at debug level and skipped so the remaining expressions still
        // run; other exceptions propagate.
        for (IExpr expr : exprs) {
            try {
                expr.execute(ctx);
            } catch (ExecuteException ex) {
                LogUtil.debug("Execute style-script error.", ex);
            }
        }
    }

    /**
     * Callback for splitCompositeString: addValue receives the placeholder index and addPart
     * receives the literal text between placeholders, called in the order they occur in the
     * string.
     */
    private static interface ICompositeStringHandler {
        public void addValue(int idx);

        public void addPart(String text);
    }

    /**
     * Expression context whose commands restyle categories already in the chart and whose value
     * lookups read nodes from it by label.
     */
    private static class ScriptExecuteContext extends AbstractConditionStyleExecuteContext {

        private static final String SUPPORTED_COLOR = "color";
        private static final String SUPPORTED_FONT = "font-family";

        /**
         * Style names scripts may set; the match is case-sensitive, and any other name makes the
         * set commands return false without changing anything.
         */
        private static final Set<String> SUPPORTED = new HashSet<String>();
        static {
            SUPPORTED.add(SUPPORTED_COLOR);
            SUPPORTED.add(SUPPORTED_FONT);
        }

        private SingleSeriesChartModel _chart;
        private IStyleMaker _styleMaker;

        public interface IStyleMaker {
            public void setColor(Category category, String color);

            public void setFontFamily(Category category, String fontFamily);
        }

        public ScriptExecuteContext() {
        }

        /**
         * Must be called before any expression is executed, because lookups read _chart and
         * styling calls go through _styleMaker.
         */
        public void setContext(final SingleSeriesChartModel chart, IStyleMaker styleMaker) {
            _chart = chart;
            _styleMaker = styleMaker;
        }

        @Override
        public Object getValue(IExpr expr) throws ExecuteException {
            // Dispatch: the VALUE variable gives the first primary value; assisted functions are
            // matched by name, ignoring case, as style commands; plain functions named getValue
            // read values. An expression that enters one branch but has an unknown name falls
            // straight through to attemptToGetValue without trying the later branches.
            if (expr instanceof VariantExpr) {
                String name = ((VariantExpr) expr).getName();
                if ("VALUE".equalsIgnoreCase(name)) {
                    return this.searchMeasure(PRIMARY_VALUE, 1);
                }
            } else if (expr instanceof AbstractAssistedExecutableFunction) {
                AbstractAssistedExecutableFunction func = (AbstractAssistedExecutableFunction) expr;
                // 命令
                String name = func.getName();
                if ("setCaption".equalsIgnoreCase(name)) {
                    return this.setCaption(func);
                } else if ("setPrimary".equalsIgnoreCase(name)) {
                    return this.setPrimary(func, true);
                } else if ("setPrimaryNumber".equalsIgnoreCase(name)) {
                    return this.setPrimary(func, false);
                } else if ("setSecondary".equalsIgnoreCase(name)) {
                    return this.setSecondary(func);
                } else if ("setSecondaryNumber".equalsIgnoreCase(name)) {
                    return this.setSecondaryNumber(func);
                }
            } else if (expr instanceof AbstractFunctionExpr) {
                AbstractFunctionExpr func = (AbstractFunctionExpr) expr;
                // 取值
                String name = func.getName();
                if ("getValue".equalsIgnoreCase(name)) {
                    return this.getValue(func);
                }
            }
            return this.attemptToGetValue(expr);
        }

        /**
         * Ranking counts from 1 among categories whose label equals key, across all dimension
         * blocks. The node at the same position in the series is read, which relies on addData
         * keeping categories and nodes aligned. With three blocks, searchMeasure(PRIMARY_VALUE, 2)
         * gives the second block's primary origin. A ranking below 1, a missing category or a null
         * node yields null.
         */
        private BigDecimal searchMeasure(String key, int ranking) {
            Series series = _chart.getOnlyOneSeries();
            List<Category> categories = _chart.getCategories();

            int count = 1;
            for (int i = 0; i < categories.size(); i++) {
                Category category = categories.get(i);
                if (key.equals(category.getLabel())) {
                    if (count == ranking) {
                        Node node = (Node) series.getNodes().get(i);
                        return (node == null) ? null : node.getOrigin();
                    } else {
                        count++;
                    }
                }
            }

            return null;
        }

        /**
         * Returns at most one category: the ranking-th whose label starts with keyPrefix. With
         * labels secondary_text, secondary_value, secondary_text, ranking 3 selects the second
         * secondary_text. A ranking of 0 or less matches nothing.
         */
        private List<Category> searchCategories(String keyPrefix, int ranking) {
            List<Category> targets = new ArrayList<Category>();
            List<Category> categories = _chart.getCategories();

            // 查找指定key前缀的第ranking个category
            int count = 1;
            for (int i = 0; i < categories.size(); i++) {
                Category category = categories.get(i);
                if (category.getLabel().indexOf(keyPrefix) == 0) {
                    if (count == ranking) {
                        targets.add(category);
                        break;
                    } else {
                        count++;
                    }
                }
            }

            return targets;
        }

        /**
         * Collects every category with exactly this label, one per block in multi-row charts.
         */
        private List<Category> searchCategories(String key) {
            List<Category> targets = new ArrayList<Category>();
            List<Category> categories = _chart.getCategories();

            // 查找指定key值的category
            for (int i = 0; i < categories.size(); i++) {
                Category category = categories.get(i);
                if (key.equals(category.getLabel())) {
                    targets.add(category);
                }
            }

            return targets;
        }

        /**
         * Reads the style name from the first parameter and returns null unless it is in
         * SUPPORTED.
         */
        private String runSupportedStyleName(AbstractAssistedExecutableFunction func)
            throws ExecuteException {
            String name = func.getStringParamValue(0, this); // 样式标识
            return SUPPORTED.contains(name) ? name : null;
        }

        private String runStyleValue(AbstractAssistedExecutableFunction func) throws ExecuteException {
            return func.getStringParamValue(1, this); // 样式值
        }

        /**
         * The part index is an optional third parameter; -1 signals its absence and selects the
         * whole-secondary path in setSecondary.
         */
        private int getPartIndex(AbstractAssistedExecutableFunction func) throws ExecuteException {
            if (func.getParams().length > 2) {
                return func.getIntParamValue(2, this);
            }

            return -1;
        }

        /**
         * Applies the value to each target in turn; an empty list does nothing.
         */
        private void setStyleValue(List<Category> targets, String styleName, String styleValue) {
            for (Category category : targets) {
                if (SUPPORTED_COLOR.equals(styleName)) {
                    _styleMaker.setColor(category, styleValue);
                } else if (SUPPORTED_FONT.equals(styleName)) {
                    _styleMaker.setFontFamily(category, styleValue);
                }
            }

        }

        /**
         * Returns true whenever the style name is supported, even if no caption category exists to
         * receive it.
         */
        private Boolean setCaption(AbstractAssistedExecutableFunction func) throws ExecuteException {
            String styleName = this.runSupportedStyleName(func);
            if (styleName != null) {
                String styleValue = this.runStyleValue(func);

                List<Category> targets = this.searchCategories(CAPTION);
                this.setStyleValue(targets, styleName, styleValue);

                return true;
            } else {
                return false;
            }
        }

        /**
         * setPrimary (isWholeLine true) styles both the primary values and their texts;
         * setPrimaryNumber styles only the values.
         */
        private Boolean setPrimary(AbstractAssistedExecutableFunction func, boolean isWholeLine)
            throws ExecuteException {
            String styleName = this.runSupportedStyleName(func);
            if (styleName != null) {
                String styleValue = this.runStyleValue(func);

                List<Category> targets = this.searchCategories(PRIMARY_VALUE);
                this.setStyleValue(targets, styleName, styleValue);

                if (isWholeLine) {
                    targets = this.searchCategories(PRIMARY_TEXT);
                    this.setStyleValue(targets, styleName, styleValue);
                }

                return true;
            } else {
                return false;
            }
        }

        private Boolean setSecondary(AbstractAssistedExecutableFunction func) throws ExecuteException {
            String styleName = this.runSupportedStyleName(func);
            if (styleName != null) {
                String styleValue = this.runStyleValue(func);

                // With a part index, only the partIdx-th secondary category is styled, counting
                // texts and values together from 1. Without one, all secondary texts and values
                // are styled.
                int partIdx = this.getPartIndex(func);
                if (partIdx >= 0) {
                    List<Category> targets = this.searchCategories(SECONDARY_, partIdx);
                    this.setStyleValue(targets, styleName, styleValue);
                } else {
                    List<Category> targets = null;
                    targets = this.searchCategories(SECONDARY_VALUE);
                    this.setStyleValue(targets, styleName, styleValue);

                    targets = this.searchCategories(SECONDARY_TEXT);
                    this.setStyleValue(targets, styleName, styleValue);
                }

                return true;
            } else {
                return false;
            }
        }

        /**
         * Styles only the secondary value categories, leaving their texts as they are.
         */
        private Boolean setSecondaryNumber(AbstractAssistedExecutableFunction func)
            throws ExecuteException {
            String styleName = this.runSupportedStyleName(func);
            if (styleName != null) {
                String styleValue = this.runStyleValue(func);

                List<Category> targets = this.searchCategories(SECONDARY_VALUE);
                this.setStyleValue(targets, styleName, styleValue);

                return true;
            } else {
                return false;
            }
        }

        /**
         * The first parameter, truncated by intValue, selects the measure: 1, a missing parameter
         * or a non-number gives the first primary value, and n greater than 1 gives the (n-1)th
         * secondary value counted across blocks. For example, getValue(3) returns the second
         * secondary value. Zero or negative n reaches searchMeasure with a ranking below 1 and so
         * returns null.
         */
        private BigDecimal getValue(AbstractFunctionExpr func) throws ExecuteException {
            int whichOne = 1;
            IExpr[] subs = func.getParams();
            if (subs.length > 0) {
                IExpr param = subs[0];
                Object value = param.execute(this);
                if (value instanceof BigDecimal) {
                    whichOne = ((BigDecimal) value).intValue();
                }
            }

            switch (whichOne) {
                case 1:
                    return this.searchMeasure(PRIMARY_VALUE, 1);
                default:
                    return this.searchMeasure(SECONDARY_VALUE, whichOne - 1);
            }
        }

    }

}
