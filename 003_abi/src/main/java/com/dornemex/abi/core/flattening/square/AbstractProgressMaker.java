/*
 * Adapts a progress chart design to the similar-column chart building it extends. The design's
 * dimension becomes the category axis, its desired fields followed by its completed fields form
 * the primary axis, and there is no series axis. Scope is always gathered by a
 * MultiSeriesScopeCollector, whatever the category count.
 */
package com.dornemex.abi.core.flattening.square;

import com.dornemex.abi.core.flattening.common.sort.AbstractSortProcessor;
import com.dornemex.abi.core.model.analysis.common.AnalyticalField;
import com.dornemex.abi.core.model.analysis.square.FieldSet;
import com.dornemex.abi.core.model.analysis.square.chart.AbstractProgress;

import java.util.ArrayList;
import java.util.List;

abstract class AbstractProgressMaker extends AbstractSimilarColumnMaker {

    /**
     * The model's chart model must be an AbstractProgress, or the cast throws ClassCastException.
     */
    private AbstractProgress getDesignChartModel() {
        return (AbstractProgress) getModel().getChartModel();
    }

    @Override
    protected final FieldSet getCategoryAxis() {
        return getDesignChartModel().getDimension();
    }

    @Override
    protected final FieldSet getPrimaryAxis() {
        FieldSet desiredSet = getDesignChartModel().getDesired();
        FieldSet completedSet = getDesignChartModel().getCompleted();
        return mergeFieldSet(desiredSet, completedSet);
    }

    @Override
    protected final FieldSet getSeriesFieldSet() {
        return FieldSet.createEmptyInstance();
    }

    @Override
    protected AbstractSortProcessor createSortProcessor() {
        return super.createSortProcessor();
    }

    @Override
    protected final AbstractScopeCollector createScopeCollector(int categoryCount) {
        return new MultiSeriesScopeCollector();
    }

    /**
     * Builds a new set holding all of set1's fields and then all of set2's, in order; duplicates
     * are kept.
     */
    private FieldSet mergeFieldSet(FieldSet set1, FieldSet set2) {
        FieldSet newSet = new FieldSet();
        List<AnalyticalField> fields = new ArrayList<>(set1.getFieldCount() + set2.getFieldCount());
        for (int i = 0; i < set1.getFieldCount(); i++) {
            fields.add(set1.getField(i));
        }
        for (int i = 0; i < set2.getFieldCount(); i++) {
            fields.add(set2.getField(i));
        }
        newSet.updateFields(fields);
        return newSet;
    }
}
