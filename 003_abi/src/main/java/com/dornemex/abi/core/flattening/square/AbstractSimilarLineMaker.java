/*
 * Builds line-style charts on top of the similar-column maker, capping categories at 1024 and
 * series at 16 and using discrete colors. While categories are created, it records the earliest
 * and latest date members of the first category field. After building, fixCategory uses that range
 * to add missing dates so the axis has no gaps. makeChart must capture the first category field
 * before the parent builds the chart, and ignoreDateContinuous turns the gap filling off.
 */
package com.dornemex.abi.core.flattening.square;

import com.dornemex.abi.core.exception.AnalysisException;
import com.dornemex.abi.core.model.analysis.common.AnalyticalField;
import com.dornemex.abi.core.model.analysis.common.PartValue;
import com.dornemex.abi.core.model.analysis.square.FieldSet;
import com.dornemex.abi.core.model.exhibition.common.chart.AbstractChartModel;
import com.dornemex.abi.core.model.exhibition.common.chart.AbstractNormalChartModel;
import com.dornemex.abi.core.model.exhibition.common.chart.MultiSeriesChartModel;
import com.dornemex.abi.core.model.meta.DataType;

import java.util.Calendar;

abstract class AbstractSimilarLineMaker extends AbstractSimilarColumnMaker {
    private AnalyticalField _categoryField;
    private Calendar _minCategory;
    private Calendar _maxCategory;
    /**
     * Set by ignoreDateContinuous and never cleared; when true, fixCategory adds nothing.
     */
    private boolean _ignoreDateContinuous = false;

    public void ignoreDateContinuous() {
        _ignoreDateContinuous = true;
    }

    @Override
    protected final AbstractChartModel makeChart() throws AnalysisException {
        FieldSet categoryAxis = getCategoryAxis();
        // Captured before delegating so that createCategory calls made while the chart is built
        // can test its data type. An empty axis leaves it null, which disables date tracking.
        _categoryField = categoryAxis.getFieldCount() > 0 ? categoryAxis.getField(0) : null;
        return super.makeChart();
    }

    @Override
    protected AbstractSquareViewMaker.AbstractColorValueMaker createColorValueMaker() {
        AbstractSquareViewMaker.CommonDiscreateColorValueMaker maker = new AbstractSquareViewMaker.CommonDiscreateColorValueMaker();

        return maker;
    }

    @Override
    protected final int getCategoryMemberLimitedCount() {
        return 1024;
    }

    @Override
    protected int getSeriesMemberLimitedCount() {
        return 16;
    }

    @Override
    protected final AbstractNormalChartModel.Category createCategory(Object member, AnalyticalField categoryField) {
        noteFirstCategoryDimensionMember(member);
        return super.createCategory(member, categoryField);
    }

    protected void noteFirstCategoryDimensionMember(Object member) {
        // Only Calendar members of a DATE field count, and each call widens the range; members
        // March, January and June leave min at January and max at June.
        if (_categoryField != null && _categoryField.getDataType() == DataType.DATE && member instanceof Calendar) {
            Calendar value = (Calendar) member;
            _minCategory = _minCategory != null && _minCategory.compareTo(value) <= 0 ? _minCategory : value;
            _maxCategory = _maxCategory != null && _maxCategory.compareTo(value) >= 0 ? _maxCategory : value;
        }
    }

    @Override
    protected final void fixCategory(MultiSeriesChartModel chart) {
        makeSureDateContinuous(chart);
    }

    private void makeSureDateContinuous(MultiSeriesChartModel chart) {
        // With more than one category field, nothing is filled.
        if (getCategoryAxis().getFieldCount() > 1) {
            return; // TODO multiple dimension category.
        }
        if (!_ignoreDateContinuous && _categoryField != null &&
            _categoryField.getDataType() == DataType.DATE &&
            _minCategory != null) {
            PartValue partValue = _categoryField.getPartValue();
            // Quarter and month part values fill every quarter or month of the minimum's year.
            // Other part values fill from min to max, and only when the span is at most 100 years.
            if (partValue == PartValue.DATE_QUARTER) {
                makeSureDateContinuousWhenPartValueQ(chart);
            }
            else if (partValue == PartValue.DATE_MONTH) {
                makeSureDateContinuousWhenPartValueM(chart);
            }
            else {
                Calendar cursor = (Calendar) _minCategory.clone();
                cursor.add(Calendar.YEAR, 100);
                if (cursor.compareTo(_maxCategory) >= 0) {
                    makeSureDateContinuousNormal(chart);
                }
            }
        }
    }

    private void makeSureDateContinuousWhenPartValueQ(MultiSeriesChartModel chart) {
        for (int i = 0; i < 12; i += 3) {
            Calendar value = (Calendar) _minCategory.clone();
            // Calendar months are zero-based, so 0, 3, 6 and 9 are January, April, July and
            // October; all other fields are kept from the minimum date.
            value.set(Calendar.MONTH, i);
            tryToJoinCategory(chart, value);
        }
    }

    private void makeSureDateContinuousWhenPartValueM(MultiSeriesChartModel chart) {
        for (int i = 0; i < 12; i += 1) {
            Calendar value = (Calendar) _minCategory.clone();
            value.set(Calendar.MONTH, i);
            tryToJoinCategory(chart, value);
        }
    }

    private void makeSureDateContinuousNormal(MultiSeriesChartModel chart) {
        Calendar value = _minCategory;
        // Steps from the minimum one unit at a time, by part value, until it reaches the maximum.
        // DATE_YM from January to April adds February, March and April and skips any already
        // present.
        while (value.compareTo(_maxCategory) < 0) {
            // clone so that a calendar already joined is not changed
            value = (Calendar) value.clone();
            switch (_categoryField.getPartValue()) {
                case DATE_YEAR:
                    value.add(Calendar.YEAR, 1);
                    break;
                case DATE_YQ:
                    value.add(Calendar.MONTH, 3);
                    break;
                case DATE_YM:
                    value.add(Calendar.MONTH, 1);
                    break;
                default:
                    value.add(Calendar.DAY_OF_MONTH, 1);
                    break;
            }
            tryToJoinCategory(chart, value);
        }
    }

    private void tryToJoinCategory(MultiSeriesChartModel chart, Calendar value) {
        if (!isCategoryJoined(value)) {
            // Calls the parent's createCategory directly, bypassing the override, so filled dates
            // are not recorded into the min and max range; isCategoryJoined keeps existing
            // categories from being added twice.
            AbstractNormalChartModel.Category category = super.createCategory(value, _categoryField);
            chart.addCategory(category);
            joinCategory(value, category);
        }
    }
}
