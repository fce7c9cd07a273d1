/*
 * Wraps a data source visitor so that an engine can walk the rows the source yields and pass each
 * one to a caller-supplied counter. Callers configure it before traversal: dimensions for
 * pre-aggregating iterators, runtime pushdown filters (translated into data-source filter objects
 * and kept alongside the originals), pagination, total calculation and optional cache info.
 * traversal then gets an iterator, applies the settings its capabilities allow, initialises it
 * with the meta recognizer's traversal fields, the filters and the cache key, and streams rows
 * into the counter. Data-source exceptions become engine exceptions, and the row count is written
 * back to the cache info.
 */
package com.dornemex.abi.core.engine;

import com.dornemex.abi.common.i18n.util.CalendarUtil;
import com.dornemex.abi.core.exception.AnalysisException;
import com.dornemex.abi.core.exception.ConfigCeilingException;
import com.dornemex.abi.core.exception.DataEmptyException;
import com.dornemex.abi.core.exception.DataTraversalException;
import com.dornemex.abi.core.exception.DataTraversalTimeoutException;
import com.dornemex.abi.core.exception.DataUnanalysableException;
import com.dornemex.abi.core.exception.UserStoppedException;
import com.dornemex.abi.core.model.analysis.common.AnalyticalField;
import com.dornemex.abi.core.model.analysis.common.DataDetailPagination;
import com.dornemex.abi.core.model.analysis.common.PartValue;
import com.dornemex.abi.core.model.analysis.common.filter.AbstractAnalyticalFilter;
import com.dornemex.abi.core.model.analysis.common.filter.ContinuousDateFilter;
import com.dornemex.abi.core.model.analysis.common.filter.ContinuousFilter;
import com.dornemex.abi.core.model.analysis.common.filter.DiscreteFilter;
import com.dornemex.abi.core.model.analysis.common.filter.mode.ContinuousFilterMode;
import com.dornemex.abi.core.model.analysis.common.filter.mode.DateFilterMode;
import com.dornemex.abi.core.model.analysis.common.filter.mode.DiscreteFilterMode;
import com.dornemex.abi.core.model.meta.MetaField;
import com.dornemex.abi.datasource.exception.AbstractDataSourceException;
import com.dornemex.abi.datasource.exception.DataSourceNoDataException;
import com.dornemex.abi.datasource.exception.JoinRejectedExecutionException;
import com.dornemex.abi.datasource.exception.UnAnalysableException;
import com.dornemex.abi.datasource.meta.DSFieldKey;
import com.dornemex.abi.datasource.model.filter.AbstractUnderDSFilter;
import com.dornemex.abi.datasource.model.filter.DetailCombinationFilter;
import com.dornemex.abi.datasource.model.filter.IPushdownFilter;
import com.dornemex.abi.datasource.model.filter.UnderDSContinuousFilter;
import com.dornemex.abi.datasource.model.filter.UnderDSDiscreteFilter;
import com.dornemex.abi.datasource.spec.IDataIterator;
import com.dornemex.abi.datasource.spec.IDataSourceVisitor;
import com.dornemex.abi.datasource.spec.IPaginatedDataIterator;
import com.dornemex.abi.datasource.spec.IPreAggDataIterator;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 
 * 预计算/计算引擎在数据源上遍历的抽象，预计算/计算引擎 <br>
 * 通过数据源Visitor获取到数据迭代器、元信息侦察器时，通过本类的封装，可以在数据源上遍历。<br>
 * 使用遍历的方式正好符合组织的辅助逻辑：计算规则、过滤、层级映射、统计逻辑<br>
 * 
 */
public class DataSourceTraversal {

    private IDataSourceVisitor _dataSourceVisitor;
    private MetaRecognizer _metaRecognizer;
    /**
     * Data-source-side filters built from _runtimePushdownFilters by addPushdownFilters and handed
     * to iterator.init during traversal.
     */
    private Set<IPushdownFilter> _filters = new HashSet<>();
    private List<AbstractRuntimeFilter.IRuntimePushdownFilter> _runtimePushdownFilters = new ArrayList<>();
    /**
     * Stays null until appointDimensions is called; while null, no dimensions are given to a
     * pre-aggregating iterator.
     */
    private Set<IPreAggDataIterator.Dimension> _dimensionNames;

    /**
     * Must be set before traversal on any source that yields rows, because every row is passed to
     * it.
     */
    private IDataCounter _dataCounter;
    /**
     * When set, it supplies the cache key for iterator.init and receives the row count after a
     * completed traversal; when null, neither happens.
     */
    private SubDataSourceCacheInfo _cacheInfo;
    /**
     * Like dataDetailPagination, only forwarded when the iterator is an IPaginatedDataIterator.
     */
    private boolean calculateTotal;
    private DataDetailPagination dataDetailPagination;

    /**
     * 
     * 构造遍历
     * 
     * @param dataSourceVisitor
     *            数据源Visitor
     */
    public DataSourceTraversal(IDataSourceVisitor dataSourceVisitor) {
        this._dataSourceVisitor = dataSourceVisitor;
    }

    public IDataSourceVisitor getDataSourceVisitor() {
        return _dataSourceVisitor;
    }

    /**
     * 
     * 将构造时可以传入的数据源Visitor作为参数，初始化元信息侦测器
     * 
     * @return 元信息对象（MetaRecognizer）
     */
    public MetaRecognizer getMetaRecognizer() {
        // Created on first call and reused afterwards, so traversal and external callers share one
        // instance.
        if (_metaRecognizer == null)
            _metaRecognizer = new MetaRecognizer(_dataSourceVisitor);
        return _metaRecognizer;
    }

    /**
     * Replaces any earlier dimension set; each field becomes its full name paired with its
     * converted date part. It only takes effect when traversal's iterator is an
     * IPreAggDataIterator.
     */
    public void appointDimensions(List<AnalyticalField> dimensions) {
        _dimensionNames = new HashSet<>();
        for (AnalyticalField field : dimensions) {
            String fullName = field.getMetaField().getFullName();
            IPreAggDataIterator.DatePart part = AbstractDataGetter.transformDatePart(field.getPartValue());
            _dimensionNames.add(new IPreAggDataIterator.Dimension(fullName, part));
        }
    }

    public void setDataCounter(IDataCounter dataCounter) {
        this._dataCounter = dataCounter;
    }

    public boolean isDataCounterExist() {
        return _dataCounter != null;
    }

    public void setSubDataSourceCacheInfo(SubDataSourceCacheInfo cacheInfo) {
        _cacheInfo = cacheInfo;
    }

    public void addPushdownFilters(List<AbstractRuntimeFilter.IRuntimePushdownFilter> rtPushdownFilters) {
        // Null or empty input is a no-op; repeated calls accumulate.
        if (rtPushdownFilters == null || rtPushdownFilters.isEmpty()) {
            return;
        }
        _runtimePushdownFilters.addAll(rtPushdownFilters);
        // Each filter is converted according to its concrete type; an implementation of any other
        // type stays in the runtime list but gets no data-source filter.
        for (AbstractRuntimeFilter.IRuntimePushdownFilter rtPushdownFilter : rtPushdownFilters) {
            if (rtPushdownFilter instanceof RuntimePushdownFilter) {
                _filters.add(createUnderDsFilter((RuntimePushdownFilter) rtPushdownFilter));
            } else if (rtPushdownFilter instanceof DetailCombinationRuntimePushdownFilter) {
                _filters.add(createDetailCombinationFilter((DetailCombinationRuntimePushdownFilter) rtPushdownFilter));
            }
        }
    }

    public void setCalculateTotal(boolean calculateTotal) {
        this.calculateTotal = calculateTotal;
    }

    public void setDataDetailPagination(DataDetailPagination dataDetailPagination) {
        this.dataDetailPagination = dataDetailPagination;
    }

    /**
     * 获取下推过滤器
     */
    public Set<IPushdownFilter> getPushdownFilters() {
        // Returns a new set, so callers adding or removing entries do not change what traversal
        // sends to the iterator.
        return new HashSet<>(_filters);
    }

    public List<AbstractRuntimeFilter.IRuntimePushdownFilter> getRuntimePushdownFilters() {
        return new ArrayList<>(_runtimePushdownFilters);
    }

    /**
     * Keys are table name plus pure name, built in the same order as the filter's fields so that
     * positions line up with each item list.
     */
    private DetailCombinationFilter createDetailCombinationFilter(DetailCombinationRuntimePushdownFilter rtFilter) {
        List<DSFieldKey> fields = new ArrayList<>();
        List<MetaField> metaFields = rtFilter.getFields();
        for (MetaField mf : metaFields) {
            DSFieldKey field = new DSFieldKey(mf.getMetaTable().getName(), mf.getPureName());
            fields.add(field);
        }
        Set<List<String>> items = rtFilter.getItems();
        DetailCombinationFilter pushdownFilter = new DetailCombinationFilter(fields, items);
        return pushdownFilter;
    }

    /**
     * Null maps to null, and each listed date part maps to the data-source constant of the same
     * name, e.g. DATE_YM to DATE_YM. Any other part value reaches the default branch and throws.
     */
    private static UnderDSDiscreteFilter.PartValue mapAnalyticalPartValueToDs(PartValue partValue) {
        if (partValue == null) {
            return null;
        }
        switch (partValue) {
        case DATE_YEAR:
            return UnderDSDiscreteFilter.PartValue.DATE_YEAR;
        case DATE_QUARTER:
            return UnderDSDiscreteFilter.PartValue.DATE_QUARTER;
        case DATE_MONTH:
            return UnderDSDiscreteFilter.PartValue.DATE_MONTH;
        case DATE_DAY:
            return UnderDSDiscreteFilter.PartValue.DATE_DAY;
        case DATE_YQ:
            return UnderDSDiscreteFilter.PartValue.DATE_YQ;
        case DATE_YM:
            return UnderDSDiscreteFilter.PartValue.DATE_YM;
        case DATE_YMD:
            return UnderDSDiscreteFilter.PartValue.DATE_YMD;
        case DATE_EXACT:
            return UnderDSDiscreteFilter.PartValue.DATE_EXACT;
        default:
            throw new RuntimeException("Something must be wrong.");
        }
    };

    /**
     * The data-source key is table name plus the field's pure name. The filter's class picks the
     * branch: discrete, numeric continuous or continuous date.
     */
    private AbstractUnderDSFilter createUnderDsFilter(RuntimePushdownFilter rtFilter) {
        AnalyticalField field = rtFilter.getField();
        AbstractAnalyticalFilter analyticalFilter = rtFilter.getFilter();
        MetaField mf = field.getMetaField();
        DSFieldKey dsField = new DSFieldKey(mf.getMetaTable().getName(), mf.getPureName());
        if (analyticalFilter instanceof DiscreteFilter) {
            DiscreteFilter discreteFilter = (DiscreteFilter) analyticalFilter;
            // For a parent-child dimension, the discrete filter is keyed on the id field instead;
            // the continuous branches keep the original key.
            if (field.isParentChildDimension()) {
                dsField = new DSFieldKey(mf.getMetaTable().getName(), field.getParentChildDimensionIdField().getPureName());
            }
            // Goes through the mapping above, so a field with a non-null, non-date part value
            // throws here.
            UnderDSDiscreteFilter.PartValue newPartValue = mapAnalyticalPartValueToDs(field.getPartValue());
            UnderDSDiscreteFilter underDSDiscreteFilter = new UnderDSDiscreteFilter(dsField);
            underDSDiscreteFilter.setPartValue(newPartValue);
            underDSDiscreteFilter.setFullValue(discreteFilter.isFullValue());
            underDSDiscreteFilter.setFiscalYearStart(field.getFiscalYearStart());
            underDSDiscreteFilter.setExclude(discreteFilter.isExclude());
            // A null selection is sent as an empty list.
            underDSDiscreteFilter.setSelected(discreteFilter.getSelecteds() != null ? discreteFilter.getSelecteds() : new ArrayList<String>());
            // Wildcard mode copies its condition and value; any other discrete mode is sent as
            // "SELECT".
            if (discreteFilter.getFilterMode() == DiscreteFilterMode.WILDCARD) {
                underDSDiscreteFilter.setFilterMode(DiscreteFilterMode.WILDCARD.name());
                underDSDiscreteFilter.setWildcardCondition(discreteFilter.getWildcardCondition());
                underDSDiscreteFilter.setWildcardValue(discreteFilter.getWildcardValue());
            } else {
                underDSDiscreteFilter.setFilterMode("SELECT");
            }
            return underDSDiscreteFilter;
        } else if (analyticalFilter instanceof ContinuousFilter) {
            ContinuousFilter continuousFilter = (ContinuousFilter) analyticalFilter;
            UnderDSContinuousFilter underDSContinuousFilter = new UnderDSContinuousFilter(dsField);
            underDSContinuousFilter.setFullValue(continuousFilter.isFullValue());
            underDSContinuousFilter.setContainNull(continuousFilter.isContainNull());
            underDSContinuousFilter.setCeiling(continuousFilter.getCeiling());
            underDSContinuousFilter.setFloor(continuousFilter.getFloor());
            ContinuousFilterMode cfMode = continuousFilter.getFilterMode();
            // A null mode is sent as "RANGE".
            underDSContinuousFilter.setNumericFilterMode(cfMode != null ? cfMode.name() : "RANGE");
            underDSContinuousFilter.setFloorInclusive(continuousFilter.getFloorInclusive());
            underDSContinuousFilter.setCeilingInclusive(continuousFilter.getCeilingInclusive());
            return underDSContinuousFilter;
        } else if (analyticalFilter instanceof ContinuousDateFilter) {
            ContinuousDateFilter continuousFilter = (ContinuousDateFilter) analyticalFilter;
            // Runs before any of the filter's values are read below; it receives the field's part
            // value.
            continuousFilter.parseForBeforeRun(field != null ? field.getPartValue() : null);
            UnderDSContinuousFilter underDSContinuousFilter = new UnderDSContinuousFilter(dsField);
            underDSContinuousFilter.setFullValue(continuousFilter.isFullValue());
            underDSContinuousFilter.setContainNull(continuousFilter.isContainNull());
            DateFilterMode dateMode = continuousFilter.getFilterMode();
            underDSContinuousFilter.setDateFilterMode(dateMode != null ? dateMode.name() : DateFilterMode.RANGE.name());
            underDSContinuousFilter.setDateDimPartValue(mapAnalyticalPartValueToDs(field.getPartValue()));
            // SELECT mode sends an explicit date list (null becomes an empty copy) and its exclude
            // flag. Other modes turn the relative to/from millisecond values into Calendar
            // ceiling/floor. A bound whose object or milliseconds are null is left unset.
            if (dateMode == DateFilterMode.SELECT) {
                List<String> sel = continuousFilter.getSelectedDates();
                underDSContinuousFilter.setSelectedDates(sel != null ? new ArrayList<>(sel) : new ArrayList<>());
                underDSContinuousFilter.setDateSelectExclude(continuousFilter.isExclude());
            } else {
                if (continuousFilter.getRelativeTo() != null && continuousFilter.getRelativeTo().getDateMs() != null) {
                    Calendar dateTo = CalendarUtil.create();
                    dateTo.setTimeInMillis(continuousFilter.getRelativeTo().getDateMs());
                    underDSContinuousFilter.setCeiling(dateTo);
                }
                if (continuousFilter.getRelativeFrom() != null && continuousFilter.getRelativeFrom().getDateMs() != null) {
                    Calendar dateFrom = CalendarUtil.create();
                    dateFrom.setTimeInMillis(continuousFilter.getRelativeFrom().getDateMs());
                    underDSContinuousFilter.setFloor(dateFrom);
                }
            }
            return underDSContinuousFilter;
        }
        // Reached by any filter class other than the three handled above.
        throw new RuntimeException("Modify here.");
    }

    /**
     * 
     * 遍历数据源，遍历到数据时使用数据统计器逐条提取
     * 
     */
    public void traversal() throws UserStoppedException, DataEmptyException, DataUnanalysableException, DataTraversalTimeoutException, ConfigCeilingException, DataTraversalException, AnalysisException {
        // No cache info means a null cache key is passed to init.
        String subDataSourceCacheKey = null == _cacheInfo ? null : _cacheInfo.getSubDataSourceCacheKey();
        long rowCount = 0;
        IDataIterator iterator = null;
        try {
            // A new iterator is requested on every traversal call.
            iterator = _dataSourceVisitor.iterator();
            // 维度预聚合
            if (iterator instanceof IPreAggDataIterator) {
                if (_dimensionNames != null) {
                    ((IPreAggDataIterator) iterator).appointDimensions(_dimensionNames);
                }
            }
            if (iterator instanceof IPaginatedDataIterator) {
                if (calculateTotal) {
                    ((IPaginatedDataIterator) iterator).setCalculateTotal(true);
                }
                if (dataDetailPagination != null) {
                    ((IPaginatedDataIterator) iterator).setPagination(dataDetailPagination.getOffset(), dataDetailPagination.getLimit());
                }
            }
            // init must follow the configuration above; it receives the lazily built meta
            // recognizer's fields and the translated filters.
            iterator.init(getMetaRecognizer().getTraversalFields(), _filters, subDataSourceCacheKey);
            while (iterator.hasNextRow()) {
                Map<String, Object> row = iterator.nextRow();
                // Rows reach the counter one at a time, in the order the iterator yields them.
                _dataCounter.countOneRow(row);
                // Rows are counted only when cache info exists, since nothing else uses the count.
                if (null != _cacheInfo) {
                    rowCount++;
                }
            }
        } catch (InterruptedException ex) {
            // An interrupted traversal is reported as the user stopping it.
            throw new UserStoppedException();
        } catch (DataSourceNoDataException ex) {
            throw new DataEmptyException();
        } catch (UnAnalysableException ex) {
            throw new DataUnanalysableException(ex);
        } catch (JoinRejectedExecutionException ex) {
            throw new DataTraversalTimeoutException(ex.getMessage(), ex);
        } catch (AbstractDataSourceException ex) {// 必须置于最后
            throw new DataTraversalException(ex);
        } finally {
            if (iterator != null) {
                // Runs in finally, so the iterator is closed whether the loop finishes or throws.
                iterator.close();
            }
        }
        // Reached only after the loop completes; if an exception was thrown, the cache info's row
        // count is not updated.
        if (null != _cacheInfo) {
            _cacheInfo.setRowCount(rowCount);
        }
    }

    /**
     * 数据统计器接口，使用前，应该为数据遍历提供数据外理器。
     * 
     */
    public static interface IDataCounter {
        /**
         * Called once per row during traversal; its AnalysisException is also declared by
         * traversal.
         */
        void countOneRow(Map<String, ?> row) throws AnalysisException;
    }

    /**
     * Carries the cache key into traversal and the counted rows back out.
     */
    public static class SubDataSourceCacheInfo {
        private long _totalRowNums;
        private String _subDataSourceCacheKey;

        public long getRowCount() {
            return _totalRowNums;
        }

        public void setRowCount(long totalRowNums) {
            this._totalRowNums = totalRowNums;
        }

        public String getSubDataSourceCacheKey() {
            return _subDataSourceCacheKey;
        }

        public void setSubDataSourceCacheKey(String subDataSourceCacheKey) {
            this._subDataSourceCacheKey = subDataSourceCacheKey;
        }
    }
}
