/*
 * Forwards date-range, number-range and distinct-value queries for meta fields to a data source
 * visitor, naming each field by its table name and pure name. A distinct-value request from an
 * analytical field is first widened with its parent-child id, parent id and sort fields. It is
 * then turned into field keys plus per-field date confirmers, and can be restricted by discrete
 * pushdown filters. Each row the visitor reports has its date values converted through the
 * confirmers before it reaches the caller's collector, which can also stop the scan early. An
 * interruption of any visitor call is rethrown as UserStoppedException.
 */
package com.dornemex.abi.core.engine;

import com.dornemex.abi.core.engine.date.DateDimensionMemberConfirmer;
import com.dornemex.abi.core.exception.UserStoppedException;
import com.dornemex.abi.core.model.analysis.common.AnalyticalField;
import com.dornemex.abi.core.model.meta.DataType;
import com.dornemex.abi.core.model.meta.MetaField;
import com.dornemex.abi.datasource.exception.AbstractDataSourceException;
import com.dornemex.abi.datasource.meta.DSFieldKey;
import com.dornemex.abi.datasource.model.filter.IPushdownFilter;
import com.dornemex.abi.datasource.model.filter.UnderDSDiscreteFilter;
import com.dornemex.abi.datasource.spec.IDataSourceVisitor;
import com.dornemex.abi.datasource.spec.IDistinctValueCollecter;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 通过这个类可以绿色通道查询数据源<br>
 */
public class DataSourceGreenChannel {

    /**
     * Receives every query; this reference is the only state the class holds.
     */
    private IDataSourceVisitor _dataSourceVisitor;

    public DataSourceGreenChannel(IDataSourceVisitor dataSourceVisitor) {
        _dataSourceVisitor = dataSourceVisitor;
    }

    public Calendar[] getDateScope(AnalyticalField analyticalField)
            throws AbstractDataSourceException, UserStoppedException {
        MetaField mf = analyticalField.getMetaField();
        return getDateScope(mf);
    }
    
    /**
     * Catching InterruptedException here turns a cancelled query into the engine's user-stop
     * exception instead of letting the interrupt escape.
     */
    public Calendar[] getDateScope(MetaField mf)
            throws AbstractDataSourceException, UserStoppedException {
        DSFieldKey dsField = new DSFieldKey(mf.getMetaTable().getName(),
                mf.getPureName());
        try {
            return _dataSourceVisitor
                    .getDateScope(dsField);
        }
        catch (InterruptedException e) {
            throw new UserStoppedException();
        }
    }

    /**
     * Uses the same key construction and interruption handling as getDateScope and returns the
     * visitor's range unchanged.
     */
    public BigDecimal[] getNumberScope(AnalyticalField analyticalField)
            throws AbstractDataSourceException, UserStoppedException {
        MetaField mf = analyticalField.getMetaField();
        DSFieldKey dsField = new DSFieldKey(mf.getMetaTable().getName(),
                mf.getPureName());
        try {
            return _dataSourceVisitor.getNumberScope(dsField);
        }
        catch (InterruptedException e) {
            throw new UserStoppedException();
        }
    }

    /**
     * Queries the field together with its helper fields and without filters; any DATE fields among
     * them get their values confirmed.
     */
    public void getDistinctValue(AnalyticalField analyticalField,
            AbstractValueCollecter valueCollecter)
            throws AbstractDataSourceException, UserStoppedException{
        List<AnalyticalField> analyticalFields = parseAnalyticalField(analyticalField);
        getDistinctValueWithFilter(analyticalFields, null, valueCollecter);
    }

    /**
     * decodeFullName yields the table name at index 0 and the pure name at index 1. No date
     * confirmers or filters are passed, so values arrive as the visitor reports them.
     */
    public void getDistinctValue(String metaFieldFullName,
            AbstractValueCollecter valueCollecter)
            throws AbstractDataSourceException, UserStoppedException{
        String[] parts = MetaField.decodeFullName(metaFieldFullName);
        DSFieldKey dsField = new DSFieldKey(parts[0], parts[1]);
        
        List<DSFieldKey> dsFields = new ArrayList<DSFieldKey>(1);
        dsFields.add(dsField);

        collectDistinctValueWithFilter(null, dsFields, null, valueCollecter);
    }

    public void getDistinctValue(Set<String> metaFieldFullNames,
            AbstractValueCollecter valueCollecter)
            throws AbstractDataSourceException, UserStoppedException{
        // An empty set gives an empty key list, which is still passed to the visitor.
        List<DSFieldKey> dsFields = new ArrayList<DSFieldKey>(metaFieldFullNames.size());
        
        for(String fullName : metaFieldFullNames){
            String[] parts = MetaField.decodeFullName(fullName);
            DSFieldKey dsField = new DSFieldKey(parts[0], parts[1]);
            
            dsFields.add(dsField);
        }

        collectDistinctValueWithFilter(null, dsFields, null, valueCollecter);
    }

    /**
     * A null filters map means no pushdown filters; otherwise each entry restricts its meta field
     * to the listed values.
     */
    public void getDistinctValueWithFilter(
            List<AnalyticalField> analyticalFields,
            Map<MetaField, List<String>> filters,
            AbstractValueCollecter valueCollecter)
            throws AbstractDataSourceException, UserStoppedException {
        int count = analyticalFields.size();
        List<DSFieldKey> dsFields = new ArrayList<DSFieldKey>(count);
        Map<String, DateDimensionMemberConfirmer> dateProcessers = null;
        for (int i = 0; i < count; i++) {
            AnalyticalField field = analyticalFields.get(i);
            MetaField mf = field.getMetaField();
            DSFieldKey dsField = new DSFieldKey(mf.getMetaTable().getName(),
                    mf.getPureName());
            // Index i always equals the current size, so this appends and keeps the keys aligned
            // with analyticalFields.
            dsFields.add(i, dsField);

            // Only DATE fields get a confirmer, keyed by meta full name to match the row map. The
            // map stays null when there are none, which lets collect skip the conversion.
            if (DataType.DATE == mf.getDataType()) {
                DateDimensionMemberConfirmer dp = new DateDimensionMemberConfirmer(
                        field);
                if (dateProcessers == null) {
                    dateProcessers = new HashMap<String, DateDimensionMemberConfirmer>();
                }
                dateProcessers.put(mf.getFullName(), dp);
            }
        }

        Set<IPushdownFilter> dsFilters = parseFilters(filters);
        collectDistinctValueWithFilter(dsFilters, dsFields, dateProcessers,
                valueCollecter);
    }

    private void collectDistinctValueWithFilter(
            Set<IPushdownFilter> dsFilters,
            List<DSFieldKey> dsFields,
            final Map<String, DateDimensionMemberConfirmer> dateProcessers,
            final AbstractValueCollecter valueCollecter)
            throws AbstractDataSourceException, UserStoppedException {
        try {
            _dataSourceVisitor.collectDistinctValue(
                    new IDistinctValueCollecter() {
                        // Polled by the visitor so that the caller's collector can end the scan.
                        public boolean isBreak() {
                            return valueCollecter.isBreak();
                        }
    
                        // Rewrites the row map in place, then hands the same map to the caller.
                        public void collect(Map<String, Object> values) {
                            if (dateProcessers != null) {
                                Iterator<Map.Entry<String, DateDimensionMemberConfirmer>> it = dateProcessers
                                        .entrySet().iterator();
                                while (it.hasNext()) {
                                    Map.Entry<String, DateDimensionMemberConfirmer> dateProcesserEntry = it
                                            .next();
                                    String fieldFullName = dateProcesserEntry.getKey();
                                    DateDimensionMemberConfirmer dp = dateProcesserEntry
                                            .getValue();
                                    Object value = values.get(fieldFullName);
                                    // Only Long values are converted; any other value is put back
                                    // unchanged, and a field absent from the row is written back
                                    // as an explicit null entry.
                                    if (value instanceof Long) {
                                        value = dp.confirm((Long) value);
                                    }
                                    values.put(fieldFullName, value);
                                }
                            }
    
                            valueCollecter.accept(values);
                        }
                    }, dsFields, dsFilters);
        }
        catch (InterruptedException e) {
            throw new UserStoppedException();
        }
    }

    /**
     * Returns the field first. For a parent-child dimension it then adds the id, parent id and
     * sort-according fields; for other fields it adds only the sort-according field. The starting
     * field is registered by its analytical name and added fields by their meta full name, so a
     * helper whose full name matches either is added only once.
     */
    private static List<AnalyticalField> parseAnalyticalField(
            AnalyticalField field) {
        Set<String> existFieldChecker = new HashSet<String>();

        List<AnalyticalField> fields = new ArrayList<AnalyticalField>();
        fields.add(field);
        existFieldChecker.add(field.getName());

        if (field.isParentChildDimension()) {
            MetaField pcdIdMf = field.getParentChildDimensionIdField();
            MetaField pcdParentIdMf = field
                    .getParentChildDimensionParentIdField();
            MetaField sortAccordingMf = field.getSortAccordingField();

            collectFields(pcdIdMf, fields, existFieldChecker);
            collectFields(pcdParentIdMf, fields, existFieldChecker);
            collectFields(sortAccordingMf, fields, existFieldChecker);
        }
        else if (field.getSortAccordingField() != null) {
            collectFields(field.getSortAccordingField(), fields,
                    existFieldChecker);
        }

        return fields;
    }

    private static void collectFields(MetaField mf,
            List<AnalyticalField> fields, Set<String> existFieldChecker) {
        // Skips null meta fields and ones already collected. Each new field is a dimension named
        // by its meta full name and bound to that meta field.
        if (mf != null && !existFieldChecker.contains(mf.getFullName())) {
            AnalyticalField field = new AnalyticalField();
            field.setName(mf.getFullName());
            field.setRole("dimension");
            field.bindMetaField(mf);
            fields.add(field);
            existFieldChecker.add(mf.getFullName());
        }
    }

    private static Set<IPushdownFilter> parseFilters(
            Map<MetaField, List<String>> filters) {
        // Null stays null, so collectDistinctValueWithFilter passes no filter set to the visitor.
        if (filters == null) {
            return null;
        }

        Set<IPushdownFilter> result = new HashSet<IPushdownFilter>(
                filters.size());

        Iterator<Map.Entry<MetaField, List<String>>> it = filters.entrySet()
                .iterator();
        while (it.hasNext()) {
            Map.Entry<MetaField, List<String>> filterEntry = it.next();
            MetaField metaField = filterEntry.getKey();
            List<String> values = filterEntry.getValue();

            DSFieldKey dsField = new DSFieldKey(
                    metaField.getMetaTable().getName(), metaField.getPureName());
            // Each entry becomes an including discrete filter on the listed values, with the meta
            // field's fiscal year start and no part value.
            UnderDSDiscreteFilter underDSDiscreteFilter = new UnderDSDiscreteFilter(
                    dsField);
            underDSDiscreteFilter.setFiscalYearStart(metaField
                    .getFiscalYearStart());
            underDSDiscreteFilter.setPartValue(null);
            underDSDiscreteFilter.setExclude(false);
            underDSDiscreteFilter.setSelected(values);
            result.add(underDSDiscreteFilter);
        }

        return result;
    }

    /**
     * Callers subclass this to receive each distinct-value row through accept. isBreak returns
     * false by default, so the scan runs to the end unless it is overridden.
     */
    public abstract static class AbstractValueCollecter {
        public abstract void accept(Map<String, Object> values);
        
        public boolean isBreak(){
            return false;
        }
    }

}
