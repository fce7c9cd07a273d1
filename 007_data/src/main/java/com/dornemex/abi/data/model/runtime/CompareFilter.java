/*
 * Runtime filter that compares one field with one configured value. init copies the FilterItem and
 * picks a supplier for the operator. bindRuntimeInfo then resolves the field's RuntimeProperty,
 * its data type and the converted compare value. After that the filter either tests rows in memory
 * through a lazily built IComparator or reports whether it can be pushed down. Comparing on the
 * raw input type rather than the output type decides which row map is read and whether pushdown is
 * possible. Unpushed filters can also render an SQL-like expression. init must run before
 * bindRuntimeInfo, and both before any row is tested.
 */
package com.dornemex.abi.data.model.runtime;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.daterange.RelativeDateRange;
import com.dornemex.abi.common.daterange.RuntimeRelativeDateRange;
import com.dornemex.abi.data.model.designtime.AbstractSource;
import com.dornemex.abi.data.model.designtime.CompareType;
import com.dornemex.abi.data.model.designtime.FilterItem;
import com.dornemex.abi.data.model.designtime.SourceType;
import com.dornemex.abi.data.model.designtime.ValueMode;
import com.dornemex.abi.data.model.designtime.source.DBSource;
import com.dornemex.abi.data.model.runtime.compare.ComparatorRuntimeApiSupplierFactory;
import com.dornemex.abi.data.model.runtime.compare.IComapratorRuntimeApiSupplier;
import com.dornemex.abi.data.model.runtime.compare.entityfilter.IEntityFilter;
import com.dornemex.abi.data.model.runtime.compare.entityfilter.SimpleEntityFilter;
import com.dornemex.abi.data.model.runtime.compare.supplier.AbstractComparatorRuntimeApiSupplier;
import com.dornemex.abi.data.model.runtime.compare.valueconvert.ClickhouseDataValueHandlerDelegate;
import com.dornemex.abi.data.model.runtime.compare.valueconvert.ComparePrimaryDataValueHandlerDelegate;
import com.dornemex.abi.data.model.runtime.compare.valueconvert.KylinDataValueHandlerDelegate;
import com.dornemex.abi.data.util.OutputDataTypeUtils;
import com.dornemex.abi.data.util.valueconvert.PrimaryDataValueHandlerDelegate;
import com.dornemex.abi.datasource.meta.DataType;
import com.dornemex.abi.util.LogUtil;
import com.dornemex.abi.util.StringUtils;

import java.sql.Timestamp;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CompareFilter implements IRuntimeFilter {

    private String _fieldName;
    private FilterItem.CompareOp _op;
    private String _comparedValue;

    private RelativeDateRange _relativeDateRange;
    private ValueMode _valueMode;

    /**
     * Set only by check. If check is never called it stays false, so getComparedValueObject always
     * attempts the conversion.
     */
    private boolean _isInvalid;
    /**
     * 源信息
     */
    private AbstractSource _source;
    protected RuntimeEntity _runtimeEntity;
    // 原始字段名
    protected String _associateName;
    //比较的类型
    protected DataType _dataType;
    //原始数据类型
    protected DataType _rawDataType;

    /**
     * The compared value after the supplier's value handler converts it. It is null when the
     * filter is invalid or the conversion throws IllegalArgumentException.
     */
    protected Object _runtimeComparedValue;

    private RuntimeProperty _runtimeProperty;
    /**
     * 比较器运行时API服务
     */
    private AbstractComparatorRuntimeApiSupplier _comparatorRuntimeApiSupplier;

    private UserContext _userContext;
    private CompareType _compareType;
    /**
     * Built on first use by getComparator and then kept, so later changes to the compared value
     * never reach it.
     */
    private IComparator _comparator;

    /**
     * The cast fails at runtime unless the factory returns an AbstractComparatorRuntimeApiSupplier
     * for this op. A later setCompareOp does not reselect the supplier.
     */
    public final void init(FilterItem item) {
        _fieldName = item.getProprety();
        _op = item.getCompareOp();
        _comparedValue = item.getValue();
        _compareType = item.getCompareType();
        _relativeDateRange = item.getRelativeDateRange();
        _valueMode = item.getValueMode();
        _comparatorRuntimeApiSupplier = (AbstractComparatorRuntimeApiSupplier) ComparatorRuntimeApiSupplierFactory.select(_op);
        _comparatorRuntimeApiSupplier.setCompareFilter(this);
    }

    protected IComapratorRuntimeApiSupplier getComparatorRuntimeApiSupplier() {
        return _comparatorRuntimeApiSupplier;
    }

    /**
     * bindRuntimeInfo
     *
     * @param userContext
     * @param allProperties all properties for current designtime entity
     */
    @Override
    public void bindRuntimeInfo(UserContext userContext, RuntimeEntity runtimeEntity, Map<String, RuntimeProperty> allProperties) {
        this._userContext = userContext;
        this._runtimeEntity = runtimeEntity;

        // Order matters here: _runtimeProperty must be set before isCompareWithRawType reads it,
        // and _dataType before getComparedValueObject logs it. The field must be present in
        // allProperties, otherwise these lines throw NullPointerException.
        _runtimeProperty = allProperties.get(getFieldName());
        _dataType = isCompareWithRawType() ? _runtimeProperty.getInputDataType() : _runtimeProperty.getOutputDataType();
        _associateName = _runtimeProperty.getAssociateName();
        _runtimeComparedValue = this.getComparedValueObject();
        _rawDataType = _runtimeProperty.getInputDataType();
    }

    /**
     * Raw comparison applies when the input and output types already match, or when the item asks
     * for CompareType.RAW. For example, input STRING with output DATE and a non-RAW compare type
     * compares on the output value.
     */
    protected boolean isCompareWithRawType() {
        if (_runtimeProperty.getInputDataType().equals(_runtimeProperty.getOutputDataType())) {
            return true;
        }
        if (CompareType.RAW == _compareType) {
            return true;
        } else {
            return false;
        }

    }

    public Object getRuntimeComparedValue() {
        return _runtimeComparedValue;
    }

    public final UserContext getUserContext() {
        return _userContext;
    }

    public ValueMode getValueMode() {
        return _valueMode;
    }

    /**
     * 收集需要的属性
     *
     * @param properties
     */
    @Override
    public void collectProperties(List<RuntimeProperty> properties) {
        // For a calculated property, its dependences are added before the property itself, so the
        // list carries every input the calculation needs. Duplicates already in the list are not
        // filtered out.
        if (isCalculationalFilter()&&_runtimeProperty.getDependences()!=null) {
            properties.addAll(_runtimeProperty.getDependences());
        }
        properties.add(_runtimeProperty);
    }

    public String getFilterName() {
        return this.getAssociateName();
    }

    public final String getFieldName() {
        return _fieldName;
    }

    /**
     * Requires bindRuntimeInfo to have set the runtime entity first, otherwise this throws
     * NullPointerException.
     */
    public String getTableName() {
        return _runtimeEntity.getAssociateName();
    }

    public final void setFieldName(String fieldName) {
        this._fieldName = fieldName;
    }

    public final String getAssociateName() {
        return _associateName;
    }

    public final FilterItem.CompareOp getCompareOp() {
        return _op;
    }

    public final void setCompareOp(FilterItem.CompareOp op) {
        this._op = op;
    }

    /**
     * For RELATIVE_DATE_RANGE the range object replaces the string value, so callers receive one
     * of two types depending on the operator.
     */
    public final Object getComparedValue() {
        if (_op == FilterItem.CompareOp.RELATIVE_DATE_RANGE) {
            return this._relativeDateRange;
        } else {
            return this._comparedValue;
        }
    }

    public RuntimeProperty getRuntimeProperty() {
        return _runtimeProperty;
    }

    public final RuntimeEntity getRuntimeEntity() {
        return _runtimeEntity;
    }

    public final void setComparedValue(String value) {
        this._comparedValue = value;
    }

    public final DataType getDataType() {
        return this._dataType;
    }

    public final DataType getRawDataType() {
        return this._rawDataType;
    }

    /**
     * Marks the filter invalid when its field is not among the given names. This must run before
     * bindRuntimeInfo for the value conversion to be skipped.
     */
    @Override
    public void check(Set<String> fields) {
        _isInvalid = !fields.contains(_fieldName);
    }

    @Override
    public boolean isInvalid() {
        return _isInvalid;
    }

    /**
     * This and collectUnPushdownableFilter use the same test with opposite outcomes, so each
     * filter lands in exactly one of the two lists.
     */
    @Override
    public void collectPushDownFilter(List<IRuntimeFilter> pushDownFilters) {
        if (!isUnPushdownableFilter()) {
            pushDownFilters.add(this);
        }
    }

    public boolean supportEmptyStrFilter() {
        return this._dataType == DataType.STRING;
    }

    public boolean supportEmptyOrNotExistFilter() {
        return false;
    }

    /**
     * Empty-string filters are keyed by the associate name rather than the field name.
     */
    public IEntityFilter getEmptyStrFilter() {
        return new SimpleEntityFilter(getFilterName(), "=", "");
    }

    public IEntityFilter getNotEmptyStrFilter() {
        return new SimpleEntityFilter(getFilterName(), "!=", "");
    }

    public IEntityFilter getEmptyOrNotExistFilter() {
        return new SimpleEntityFilter(getFilterName(), "empty or not exist", "");
    }

    @Override
    public void collectUnPushdownableFilter(List<IRuntimeFilter> filtersCollected) {
        if (isUnPushdownableFilter()) {
            filtersCollected.add(this);
        }
    }

    @Override
    public boolean isCalculationalFilter() {
        return _runtimeProperty.isCalculation();
    }

    /**
     * 不能下推的过滤器
     * 1. 非空值判断且不按原始类型比较
     * 2. 输出过滤器，计算属性不能下推
     *
     * @return
     */
    @Override
    public boolean isUnPushdownableFilter() {
        // Example: a non-calculated select property compared on its output type with EQUAL stays
        // unpushed. The same property tested with NULL is pushed down.
        return isCalculationalFilter() ||
                (_op != FilterItem.CompareOp.NOT_NULL
                        && _op != FilterItem.CompareOp.NULL
                        && !isCompareWithRawType()) ||
                _runtimeProperty.isInvalid4Union() || !_runtimeProperty.isSelectProperty();
    }

    /**
     * Converts the configured value, a string or for RELATIVE_DATE_RANGE the range object, with
     * the supplier's value handler. A conversion IllegalArgumentException is logged and yields
     * null, so binding still completes.
     */
    private Object getComparedValueObject() {
        if (isInvalid()) {
            return null;
        }
        try {
            return _comparatorRuntimeApiSupplier.getValueHandler().toRuntimeValue(getComparedValue());
        } catch (IllegalArgumentException e) {
            LogUtil.warn("convert runtime value error,dataType:" + _dataType.name());
            return null;
        }
    }


    public CompareType getCompareType() {
        return _compareType;
    }

    public RelativeDateRange getRelativeDateRange() {
        return _relativeDateRange;
    }

    /**
     * The comparator comes from the supplier and gets its value exactly once. If the property has
     * an enum map and the value maps to something, the mapped value is used. For example, compared
     * value "1" with enum map {"1":"Active"} compares against "Active".
     */
    private IComparator getComparator() {
        if (_comparator == null) {
            _comparator = _comparatorRuntimeApiSupplier.getComparator();
            if (getEnumValue(_runtimeComparedValue) != null) {
                _comparator.setCompareValue(getEnumValue(_runtimeComparedValue));
            } else {
                _comparator.setCompareValue(_runtimeComparedValue);
            }
        }
        return _comparator;
    }

    /**
     * Returns null when the property has no enum map or the key is absent. Collections are mapped
     * element by element.
     */
    private Object getEnumValue(Object key) {
        Object enumValue = null;
        Map<String, String> enumMap = _runtimeProperty.getEnumValue();
        if (null != enumMap) {
            if (key instanceof Collection) {
                enumValue = getCollectionEnumValue((Collection) key, enumMap);
            } else {
                enumValue = enumMap.get(key);
            }
        }
        return enumValue;
    }

    /**
     * Builds an empty collection of the same class through its no-argument constructor. If that
     * fails, the error is logged and null is returned, and the caller keeps the unmapped value.
     * Elements are cast to String, and keys whose mapped value is null or empty are dropped, e.g.
     * {"1","2"} with map {"1":"A"} gives {"A"}. An empty result is still non-null and so replaces
     * the original value.
     */
    private Object getCollectionEnumValue(Collection key, Map<String, String> enumMap) {
        Class<? extends Collection> clazz = key.getClass();
        Collection collection = null;
        try {
            collection = clazz.newInstance();
        } catch (Exception e) {
            LogUtil.error("Collection Create Error", e);
        }
        if (collection == null) {
            return null;
        }
        Iterator iterator = key.iterator();
        while (iterator.hasNext()) {
            String keyTemp = (String) iterator.next();
            String value = enumMap.get(keyTemp);
            if (StringUtils.isNotEmpty(value)) {
                collection.add(value);
            }
        }
        return collection;
    }

    /**
     * Each part is wrapped separately. For example, delimiters "[" and "]" with table t and column
     * c give [t].[c].
     */
    public String getFieldFullName(String leftDelimiter, String rightDelimiter) {
        StringBuilder sb = new StringBuilder();
        sb.append(leftDelimiter);
        sb.append(getTableName());
        sb.append(rightDelimiter);
        sb.append(".");
        sb.append(leftDelimiter);
        sb.append(this.getAssociateName());
        sb.append(rightDelimiter);
        return sb.toString();
    }

    public boolean needConvertFilterValueToString() {
        return false;
    }

    /**
     * Kylin and ClickHouse DB sources get their own delegates, which also receive the design-time
     * property. Every other case, including a null entity or a non-DB source, gets the generic
     * delegate. The source is taken from the runtime entity, not from setSource.
     */
    public PrimaryDataValueHandlerDelegate getPrimaryDataValueHandler() {
        RuntimeEntity runtimeEntity = this.getRuntimeEntity();
        if (runtimeEntity != null) {
            AbstractSource source = runtimeEntity.getSource();
            if (source instanceof DBSource) {
                DBSource.DBType dbType = ((DBSource) source).getDbType();
                // kylin数据源主实体传递类型和数据库里的一致
                if (DBSource.DBType.KYLIN == dbType) {
                    return new KylinDataValueHandlerDelegate(this._dataType, this._op,this._runtimeProperty.getProperty());
                }
                if (DBSource.DBType.CLICKHOUSE == dbType) {
                    return new ClickhouseDataValueHandlerDelegate(this._dataType, this._op,this._runtimeProperty.getProperty());
                }
            }
        }
        return new ComparePrimaryDataValueHandlerDelegate(this._dataType, this._op);
    }

    /**
     * Reads only the primary row. In raw mode the value is normalised to _dataType first;
     * otherwise it reaches the comparator unconverted.
     */
    @Override
    public boolean innerExcuteFilterWtihRawValue(Map<String, Object> primaryRowData) {
        if (isCompareWithRawType()) {
            Object otherValue = primaryRowData.get(getFieldName());
            Object comparaValue = OutputDataTypeUtils.handle(_dataType, otherValue);
            return getComparator().excute(comparaValue);
        } else {
            Object otherValue = primaryRowData.get(getFieldName());
            return getComparator().excute(otherValue);
        }
    }

    /**
     * Raw mode reads the primary row and other modes read the output row, both keyed by field
     * name. Either way the value is normalised to _dataType before comparing.
     */
    @Override
    public final boolean innerExcuteFilter(Map<String, Object> primaryRowData, Map<String, Object> outputRowData) {
        Object otherValue = null;
        if (isCompareWithRawType()) {
            otherValue = primaryRowData.get(getFieldName());
        } else {
            otherValue = outputRowData.get(getFieldName());
        }
        Object comparaValue = OutputDataTypeUtils.handle(_dataType, otherValue);
        return getComparator().excute(comparaValue);
    }

    @Override
    public void setSource(AbstractSource source) {
        this._source = source;
    }

    public AbstractSource getSource() {
        return _source;
    }

    /**
     * Uses the source given through setSource, which may differ from the entity source used by
     * getPrimaryDataValueHandler. Returns null when no source is set or it is not a DB source.
     */
    public DBSource.DBType getDbType() {
        if (null == _source) {
            return null;
        }
        if (_source.getType() == SourceType.DB) {
            return ((DBSource) _source).getDbType();
        }
        return null;
    }

    public void setRelativeDateRange(RelativeDateRange relativeDateRange) {
        this._relativeDateRange = relativeDateRange;
    }

    /**
     * Renders against the property alias and the unconverted configured value, not the runtime
     * compare value.
     */
    @Override
    public String getUnpushdownFilterExpress() {
        return formatSqlExpressFromObject(this._dataType,this._runtimeProperty.getAlias(), this._op, getComparedValue());
    }

    /**
     * Output is the property name, a space, then the operator text. For example, a non-string type
     * with GREATER and "10" on alias amt gives "amt > 10". A STRING EQUAL with value O'Neil on
     * alias name gives "name = 'O''Neil'".
     */
    private String formatSqlExpressFromObject(DataType propertyType,String propertyName, FilterItem.CompareOp opt, Object propertyValue) {
        StringBuilder formatSql = new StringBuilder();
        formatSql.append(propertyName).append(" ");
        Timestamp relativeStartDate = null;
        Timestamp relativeEndDate = null;
        // For date types, a range is resolved into start and end timestamps. Any other value must
        // be epoch milliseconds in text form, or Long.parseLong throws NumberFormatException.
        if ((DataType.DATE == propertyType || DataType.DATETIME == propertyType) && propertyValue != null) {
            if (propertyValue instanceof RelativeDateRange) {
                RelativeDateRange relativeDateRange = (RelativeDateRange) propertyValue;
                RuntimeRelativeDateRange runtimeRelativeDateRange = new RuntimeRelativeDateRange(relativeDateRange);
                runtimeRelativeDateRange.parseRange();
                relativeStartDate = new Timestamp(runtimeRelativeDateRange.getDateStart());
                relativeEndDate = new Timestamp(runtimeRelativeDateRange.getDateEnd());
            } else {
                propertyValue = new Timestamp(Long.parseLong(propertyValue.toString()));
            }
        }
        switch (opt) {
            case EQUAL:
                formatSql.append("= ").append(formatSqlValue(propertyType, propertyValue));
                break;
            case NOT_EQUAL:
                formatSql.append("<> ").append(formatSqlValue(propertyType, propertyValue));
                break;
            case GREATER:
                formatSql.append("> ").append(formatSqlValue(propertyType, propertyValue));
                break;
            case GREATER_EQUAL:
                formatSql.append(">= ").append(formatSqlValue(propertyType, propertyValue));
                break;
            case LESS:
                formatSql.append("< ").append(formatSqlValue(propertyType, propertyValue));
                break;
            case LESS_EQUAL:
                formatSql.append("<= ").append(formatSqlValue(propertyType, propertyValue));
                break;
            case INCLUDE:
                // Pattern operators add their own quotes and only double single quotes. Any % or _
                // in the value acts as a LIKE wildcard.
                formatSql.append("LIKE '%").append(escapeSqlLiteral(propertyValue)).append("%'");
                break;
            case NOT_INCLUDE:
                formatSql.append("NOT LIKE '%").append(escapeSqlLiteral(propertyValue)).append("%'");
                break;
            case START_WITH:
                formatSql.append("LIKE '").append(escapeSqlLiteral(propertyValue)).append("%'");
                break;
            case END_WITH:
                formatSql.append("LIKE '%").append(escapeSqlLiteral(propertyValue)).append("'");
                break;
            case NOT_START_WITH:
                formatSql.append("NOT LIKE '").append(escapeSqlLiteral(propertyValue)).append("%'");
                break;
            case NOT_END_WITH:
                formatSql.append("NOT LIKE '%").append(escapeSqlLiteral(propertyValue)).append("'");
                break;
            case NULL:
                // NULL tests ignore the value. The name's trailing space plus this leading space
                // gives a double space.
                formatSql.append(" IS NULL ");
                break;
            case NOT_NULL:
                formatSql.append(" IS NOT NULL ");
                break;
            case IN:
                // IN and NOT IN append the value's toString text unquoted.
                formatSql.append("IN ").append(propertyValue);
                break;
            case NOT_IN:
                formatSql.append("NOT IN ").append(propertyValue);
                break;
            case RELATIVE_DATE_RANGE:
                // Half-open range: start inclusive, end exclusive, matching
                // RelativeDateRangeComparator. Both bounds stay null unless the type is DATE or
                // DATETIME and the value is non-null.
                formatSql.append(">= ").append(relativeStartDate).append(" AND ")
                        .append(propertyName).append(" < ").append(relativeEndDate);
                break;
            case VARIABALE_MATCH:
                formatSql.append("= ").append(propertyValue);
                break;
            case CUSTOM_VARIABALE_MATCH:
                formatSql.append("= ").append(propertyValue);
                break;
            default:
                // Operators not listed above print the enum constant followed by the value.
                formatSql.append(opt).append(" ").append(propertyValue);
        }
        return formatSql.toString();
    }

    /**
     * Doubles each single quote. A null value returns null, which StringBuilder appends as "null".
     */
    private static String escapeSqlLiteral(Object value) {
        if (value == null) {
            return null;
        }
        return value.toString().replace("'", "''");
    }

    /**
     * Only non-null STRING values are quoted. Other values, including the Timestamps built above,
     * use toString, and null stays null.
     */
    private static String formatSqlValue(DataType propertyType, Object value) {
        if (DataType.STRING == propertyType && value != null) {
            return "'" + escapeSqlLiteral(value) + "'";
        }
        return value == null ? null : value.toString();
    }
}
