/*
 * Exposes a direct-query data model to the data source layer by running queries through the given
 * provider. Row access goes through new QueryDirectModelDataIterator instances, and distinct
 * values come from a distinct-mode iterator with no cache key. Date and number ranges come from a
 * one-row min/max query on a single entity. Entity lookups for union-table filters, type checks
 * and scope queries all go through DirectModelQueryHelper.findEntityByName with the held meta and
 * entity list.
 */
package com.dornemex.abi.data.domain.visitor;

import com.dornemex.abi.common.framework.server.task.ServerRequestInvokeContext;
import com.dornemex.abi.data.model.designtime.AbstractEntity;
import com.dornemex.abi.data.model.designtime.DesigningDataType;
import com.dornemex.abi.data.model.designtime.Property;
import com.dornemex.abi.data.util.UnionTableFilterUtil;
import com.dornemex.abi.data.util.direct.DirectModelQueryHelper;
import com.dornemex.abi.datasource.exception.AbstractDataSourceException;
import com.dornemex.abi.datasource.exception.UnAnalysableException;
import com.dornemex.abi.datasource.meta.DSFieldKey;
import com.dornemex.abi.datasource.meta.DSMeta;
import com.dornemex.abi.datasource.model.DistinctCompositeKey;
import com.dornemex.abi.datasource.model.filter.IPushdownFilter;
import com.dornemex.abi.datasource.spec.AbstractDataSourceVisitor;
import com.dornemex.abi.datasource.spec.IDataIterator;
import com.dornemex.abi.datasource.spec.IDataSourceExtend;
import com.dornemex.abi.datasource.spec.IDistinctValueCollecter;
import com.dornemex.abi.datasource.spec.direct.IDirectDataSourceProvider;
import com.dornemex.abi.query.api.common.query.MeasureQueryField;
import com.dornemex.abi.query.api.common.query.QueryPlan;
import com.dornemex.abi.query.api.common.query.QueryTable;
import com.dornemex.abi.query.api.exception.QueryException;
import com.dornemex.abi.query.api.result.QueryResult;
import com.dornemex.abi.query.api.result.RowData;
import com.dornemex.abi.query.api.utils.QueryEngineUtils;
import com.dornemex.abi.util.CloseUtil;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 类说明：QueryDirectModelDataSourceVisitor
 */
public class QueryDirectModelDataSourceVisitor extends AbstractDataSourceVisitor implements IDataSourceExtend
{

    private final IDirectDataSourceProvider dataSourceInfoProvider;
    private final List<AbstractEntity> entities;

    private final DSMeta dsMeta;

    public QueryDirectModelDataSourceVisitor(DSMeta dsMeta, List<AbstractEntity> entities,
            IDirectDataSourceProvider dataSourceInfoProvider)
    {
        this.dsMeta = dsMeta;
        this.entities = entities;
        this.dataSourceInfoProvider = dataSourceInfoProvider;
    }

    public boolean hasData()
    {
        // Reports data as present without running any query.
        return true;
    }

    public boolean isFieldsExisted(Collection<String> fieldNames)
    {
        throw new UnsupportedOperationException("not supported");
    }

    public Map<String, String> getUnionTableAdditionFilter(String unionTableName, String subTableBizName)
    {

        // The entity resolver is passed as a method reference so the utility resolves table names
        // against this model's entities.
        return UnionTableFilterUtil.getUnionTableAdditionFilter(unionTableName, subTableBizName,
                this::findEntityByName);
    }

    private AbstractEntity findEntityByName(String tableName)
    {
        return DirectModelQueryHelper.findEntityByName(dsMeta, entities, tableName);
    }

    public IDataIterator iterator() throws AbstractDataSourceException
    {
        // Returns an iterator that has not been initialised; callers must call init before
        // reading, and each iterator gets its own background task and queue.
        return new QueryDirectModelDataIterator(getMeta(), entities, dataSourceInfoProvider);
    }

    public void collectDistinctValue(IDistinctValueCollecter valueCollecter, List<DSFieldKey> fields,
            Set<IPushdownFilter> filters) throws AbstractDataSourceException, InterruptedException
    {
        // Distinct mode with no cache key and no paging means the plan contains only the requested
        // fields and no cache is written.
        QueryDirectModelDataIterator iterator = new QueryDirectModelDataIterator(getMeta(), entities,
                dataSourceInfoProvider);
        iterator.setNeedDistinct(true);
        ServerRequestInvokeContext serverRequestInvokeContext = ServerRequestInvokeContext.get();
        try
        {
            // init takes a set, so duplicate keys in the list collapse for the query, while the
            // composite key below still walks the original list.
            Set<DSFieldKey> keys = new HashSet<>(fields);
            iterator.init(keys, filters, null);
            while (iterator.hasNextRow())
            {
                // The request is checked for interruption before each row is processed; the
                // finally block closes the iterator whichever way the loop ends.
                ServerRequestInvokeContext.staticCheckInterrupt(serverRequestInvokeContext);
                Map<String, ?> row = iterator.nextRow();
                DistinctCompositeKey distinctCompositeKey = new DistinctCompositeKey();
                for (DSFieldKey field : fields)
                {
                    // Null entries are skipped; each member is looked up by the field's full name,
                    // the same key the iterator uses in its row maps.
                    if (field != null)
                    {
                        String fieldKey = field.toFullName();
                        Object member = row.get(fieldKey);
                        distinctCompositeKey.addMember(fieldKey, member);
                    }
                }
                valueCollecter.collect(distinctCompositeKey.getDims());
                // Stopping early leaves rows unread; close then cancels the background task.
                if (valueCollecter.isBreak())
                {
                    break;
                }
            }
        }
        finally
        {
            CloseUtil.close(iterator);
        }

    }

    public Calendar[] getDateScope(DSFieldKey field) throws AbstractDataSourceException
    {
        // Only DATETIME fields get a range; an unknown entity gives a null type and therefore a
        // null result.
        DesigningDataType dataType = getFieldDataType(field);
        //日期类型要加判断，只能是DATETIME
        if (DesigningDataType.DATETIME != dataType)
        {
            return null;
        }
        // data[0] holds the min and data[1] the max, following the measure order in getData; an
        // empty result or a non-Calendar value gives null.
        Object[] data = getData(field, 4);
        if (data == null)
        {
            return null;
        }
        if (!(data[0] instanceof Calendar) || !(data[1] instanceof Calendar))
        {
            return null;
        }
        return new Calendar[] { (Calendar) data[0], (Calendar) data[1] };
    }

    private DesigningDataType getFieldDataType(DSFieldKey field)
    {
        AbstractEntity entity = getDSMetaEntity(field);
        if (entity == null)
        {
            return null;
        }
        List<Property> properties = entity.getProperties();
        // NUMBER is the fallback when no property matches the field's property name, so a missing
        // property still passes the check in getNumberScope but fails the one in getDateScope.
        DesigningDataType dataType = DesigningDataType.NUMBER;
        String propertyName;
        for (Property property : properties)
        {
            propertyName = property.getName();
            if (propertyName.equals(field.getPropertyName()))
            {
                dataType = property.getDataType();
                break;
            }
        }
        return dataType;
    }

    public BigDecimal[] getNumberScope(DSFieldKey field) throws AbstractDataSourceException
    {

        DesigningDataType dataType = getFieldDataType(field);
        //数字类型要加判断，只能是NUMBER
        if (DesigningDataType.NUMBER != dataType)
        {
            return null;
        }
        Object[] data = getData(field, 2);
        if (data == null)
        {
            return null;
        }
        if (!(data[0] instanceof BigDecimal) || !(data[1] instanceof BigDecimal))
        {
            return null;
        }
        return new BigDecimal[] { (BigDecimal) data[0], (BigDecimal) data[1] };
    }

    private AbstractEntity getDSMetaEntity(DSFieldKey field)
    {
        return findEntityByName(field.getEntityName());
    }

    private Object[] getData(DSFieldKey field, int dataType) throws UnAnalysableException
    {
        QueryPlan query = new QueryPlan();
        // Adds two aggregate measures over the field's full name, for example min([Order.amount])
        // and max([Order.amount]), tagged with the caller's type code; the query table lists every
        // property of the entity, not only the measured one.
        query.addMeasure(new MeasureQueryField("min", "min", String.format("min([%s])", field.toFullName()), dataType));
        query.addMeasure(new MeasureQueryField("max", "max", String.format("max([%s])", field.toFullName()), dataType));
        new DirectModelQueryHelper();
        AbstractEntity entity = getDSMetaEntity(field);
        if (entity == null)
        {
            return null;
        }
        String entityName = field.getEntityName();
        QueryTable queryTable = new QueryTable(entityName);
        List<Property> properties = entity.getProperties();
        for (Property property : properties)
        {
            String fieldName = property.getName();
            String formula = entityName + "." + fieldName;
            queryTable.addField(new MeasureQueryField(fieldName, formula, formula,
                    DirectModelQueryHelper.getDataType(property.getDataType())));
        }
        query.addTable(queryTable);
        try
        {
            // With a null row callback the result is returned whole; a null or empty result makes
            // both scope methods return null.
            QueryResult calc = QueryEngineUtils.calc(query, dataSourceInfoProvider, null);
            if(calc == null || calc.getCount() == 0){
                return null;
            }
            // Only the first row is read, since the two aggregates produce a single row.
            RowData row = calc.getRow(0);
            return row.getDataArray();
        }
        catch (QueryException e)
        {
            // Query failures surface as UnAnalysableException, the same type the iterator uses for
            // its errors.
            throw new UnAnalysableException("get data error", e);
        }
    }

    public DSMeta getMeta()
    {
        return dsMeta;
    }
}
