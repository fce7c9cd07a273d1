/*
 * Builds the list of choosable values for a discrete dashboard filter. The chosen meta fields
 * become dimension analytical fields, and the additional filters become a map from meta field to
 * selected strings. Both go into a distinct-value query through DataSourceGreenChannel, which
 * hands each row to ValueCollector, and ValueCollector feeds a shared sorting value gainer. In
 * light-weight mode the collector asks to stop once more than MAX_ITEM_COUNT items are gathered,
 * and the domain then throws a too-many-items exception instead of returning a result. Data source
 * failures are rethrown as FilterPreparedValueException, while an empty data source yields
 * whatever the collector gathered.
 */
package com.dornemex.abi.domain;

import com.dornemex.abi.common.i18n.II18nContext;
import com.dornemex.abi.core.engine.DataSourceGreenChannel;
import com.dornemex.abi.core.engine.FilterPreparedValueGainer;
import com.dornemex.abi.core.exception.DataParseException;
import com.dornemex.abi.core.exception.UserStoppedException;
import com.dornemex.abi.core.model.analysis.common.AnalyticalField;
import com.dornemex.abi.core.model.analysis.common.PartValue;
import com.dornemex.abi.core.model.exhibition.common.filter.AbstractPreparedValue;
import com.dornemex.abi.core.model.meta.DataType;
import com.dornemex.abi.core.model.meta.Meta;
import com.dornemex.abi.core.model.meta.MetaField;
import com.dornemex.abi.dashboard.exception.DashboardException;
import com.dornemex.abi.dashboard.exception.FilterPreparedValueException;
import com.dornemex.abi.dashboard.exception.FilterPreparedValueTooManyItemsException;
import com.dornemex.abi.datasource.exception.AbstractDataSourceException;
import com.dornemex.abi.datasource.exception.DataSourceNoDataException;
import com.dornemex.abi.datasource.spec.IDataSourceVisitor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DashboardDomain extends AbstractDomain {

    /**
     * Limit applies only in light-weight mode and is exceeded strictly: at 1000 gathered items the
     * query goes on, at 1001 it stops.
     */
    private static final int MAX_ITEM_COUNT = 1000;

    public DashboardDomain(IDataSourceCreator dataSourceCreator){
        super(dataSourceCreator);
    }

    /**
     * Carries two flags shared with getDiscreteValue: light-weight is set before the query runs,
     * and too-many-items is set by the subclass when it breaks early and is read after the query
     * finishes.
     */
    private abstract static class AbstractMyValueCollecter extends DataSourceGreenChannel.AbstractValueCollecter{
        private boolean _isLightWeight = true;
        private boolean _isTooManyItems = false;

        public final void setLightWeight(boolean isLightWeight){
            _isLightWeight = isLightWeight;
        }

        protected final boolean isLightWeight(){
            return _isLightWeight;
        }

        public final boolean isTooManyItems(){
            return _isTooManyItems;
        }

        protected final void setTooManyItems(boolean isTooManyItems){
            _isTooManyItems = isTooManyItems;
        }

        abstract public AbstractPreparedValue getResult();
    }

    /**
     * Creates a new data source visitor on every call, so no visitor state carries over between
     * filter requests.
     */
    public AbstractPreparedValue getFilterPreparedValue(FilterFormalizedType type, MetaField valueMetaField, MetaField displayMetaField, MetaField orderByMetaField, boolean isOrderByAsc, Meta meta, AdditionalFilterDomain.AdditionalFilters myFilters, boolean isLightWeight) throws DashboardException, UserStoppedException{
        if (type == FilterFormalizedType.Discrete){
            IDataSourceVisitor dataSourceVisitor = getDataSourceVisitor();
            return getDiscreteValue(dataSourceVisitor, valueMetaField, displayMetaField, orderByMetaField, isOrderByAsc, meta, myFilters, isLightWeight);
        }

        throw new RuntimeException("Modify here.");
    }

    /**
     * Turns a parse failure while creating the visitor into a FilterPreparedValueException, so the
     * data source setup error reaches callers as a filter error.
     */
    private IDataSourceVisitor getDataSourceVisitor() throws FilterPreparedValueException {
        try{
            return createDataSourceVisitor();
        }catch (DataParseException ex){
            throw new FilterPreparedValueException(ex);
        }
    }

    private AbstractPreparedValue getDiscreteValue(IDataSourceVisitor dataSourceVisitor,
                                                  MetaField valueMetaField, MetaField displayMetaField, MetaField orderByMetaField,
                                                  boolean isOrderByAsc,
                                                  Meta meta, AdditionalFilterDomain.AdditionalFilters additionalFilters, boolean isLightWeight)
            throws DashboardException, UserStoppedException{
        // The value field is always queried first, followed by the display field and then the
        // order-by field when they are given; the collector looks up row values by field name, not
        // by position.
        AnalyticalField valueField = createAnalyticalField(valueMetaField);
        AnalyticalField displayField = null;
        AnalyticalField orderByField = null;
        List<AnalyticalField> fields = new ArrayList<AnalyticalField>();
        fields.add(valueField);
        if (displayMetaField != null){
            displayField = createAnalyticalField(displayMetaField);
            fields.add(displayField);
        }
        if (orderByMetaField != null){
            orderByField = createAnalyticalField(orderByMetaField);
            fields.add(orderByField);
        }
        // The collector gets the same AnalyticalField objects that are queried, so the names it
        // reads match the keys of each row map.
        AbstractMyValueCollecter collector = new ValueCollector(valueField, displayField, orderByField, getI18nContext(), isOrderByAsc);
        collector.setLightWeight(isLightWeight);
        // Null when no additional filters are supplied, which the query receives as is.
        Map<MetaField, List<String>> filters = createFilters(additionalFilters, meta);
        DataSourceGreenChannel greenChannel = new DataSourceGreenChannel(dataSourceVisitor);
        try{
            // When the data source has no data, this is not an error, and the collector's result
            // is returned with nothing gathered.
            greenChannel.getDistinctValueWithFilter(fields, filters, collector);
        }catch (DataSourceNoDataException ex){
            // do nothing.
        }catch(AbstractDataSourceException ex){
            throw new FilterPreparedValueException(ex);
        }
        // Checked only after the query returns, because isBreak merely stops collection and
        // records the flag; the partial result is then discarded.
        if (collector.isTooManyItems()){
            throw new FilterPreparedValueTooManyItemsException();
        }
        return collector.getResult();
    }

    /**
     * Every field is a dimension named by the meta field's full name. Date fields are cut to their
     * year-month-day part and formatted as yyyy-MM-dd, so their distinct values are per day.
     */
    private static AnalyticalField createAnalyticalField(MetaField metaField){
        AnalyticalField analyticalField = new AnalyticalField();
        analyticalField.setRole("dimension");
        analyticalField.setName(metaField.getFullName());
        analyticalField.bindMetaField(metaField);
        if (DataType.DATE == metaField.getDataType()){
            analyticalField.setPartValue(PartValue.DATE_YMD);
            analyticalField.setDateFormat("yyyy-MM-dd");
        }
        return analyticalField;
    }

    /**
     * Returns null when additionalFilters is null; otherwise a map sized to the item count. An
     * item is skipped when its field full name is not in the meta or when the field's DataType
     * name differs from the stored value data type. If two items name the same field, the later
     * one overwrites the earlier.
     */
    private static Map<MetaField, List<String>> createFilters(AdditionalFilterDomain.AdditionalFilters additionalFilters, Meta meta){
        Map<MetaField, List<String>> filters = null;
        if (additionalFilters != null){
            filters = new HashMap<MetaField, List<String>>(additionalFilters.getItems().size());
            Map<String, MetaField> metaFieldsMap = meta.createSearchingMap();
            for (AdditionalFilterDomain.AdditionalFilterItem item : additionalFilters.getItems()){
                MetaField mf = metaFieldsMap.get(item.getMetaFieldFullName());
                if (mf==null || !mf.getDataType().name().equals(item.getValueDataType())){
                    //TODO: ... 数据元已改？
                    continue;
                }
                List<String> selecteds = item.getSelectedValue();
                filters.put(mf, selecteds);
            }
        }
        return filters;
    }

    private static class ValueCollector extends AbstractMyValueCollecter{
        private String _valueFieldName;
        private String _displayFieldName;
        private String _orderByFieldName;
        /**
         * Holds all gathered items; accept adds to it, isBreak counts them and getResult reads
         * them.
         */
        private FilterPreparedValueGainer.SharedMultiValueGainer _gainer;

        public ValueCollector(AnalyticalField valueField, AnalyticalField displayField, AnalyticalField orderByField, II18nContext i18nCtx, boolean isAsc){
            super();
            _valueFieldName = valueField.getName();
            _displayFieldName = displayField == null ? null : displayField.getName();
            _orderByFieldName = orderByField == null ? null : orderByField.getName();
            _gainer = new FilterPreparedValueGainer.SharedMultiValueGainer(valueField, displayField, orderByField, i18nCtx);
            // Items are always sorted, ascending or descending as the caller asked, and empty
            // values are not forced to the front.
            _gainer.setToSort(true);
            _gainer.setAsc(isAsc);
            _gainer.setEmptyAheadAlways(false);
        }

        public void accept(Map<String, Object> values) {
            Object value = values.get(_valueFieldName);
            // A missing display or order-by field passes null to the gainer for that slot.
            Object display = _displayFieldName == null? null : values.get(_displayFieldName);
            Object orderBy = _orderByFieldName == null? null : values.get(_orderByFieldName);
            _gainer.gain(value, display, orderBy);
        }

        /**
         * Returns true to ask the channel to stop, and only when light-weight mode is on and the
         * count has passed the limit. The flag is recorded so getDiscreteValue can throw
         * afterwards.
         */
        public boolean isBreak() {
            if (isLightWeight() && _gainer.getItemsCount() > MAX_ITEM_COUNT){
                setTooManyItems(true);
                return true;
            }
            return false;
        }

        public AbstractPreparedValue getResult() {
            return _gainer.getFruit().getPreparedValue();
        }
    }

    public static enum FilterFormalizedType{Discrete}
}
