/*
 * Streams query rows to a caller through a bounded queue that a background task fills, and can
 * copy each row the caller reads into a cache. init records the requested fields, filters and
 * cache key, then submits the task. The task builds a join graph from the meta's relations and
 * turns the used entities into a query plan. It then pushes either one total-count row or one map
 * per result row into the queue. hasNextRow and nextRow drain the queue on the caller's thread,
 * and close cancels the task and finishes the cache, removing it if any error was recorded or rows
 * were left unread.
 */
package com.dornemex.abi.data.domain.visitor;

import com.dornemex.abi.data.model.designtime.AbstractEntity;
import com.dornemex.abi.data.model.designtime.Property;
import com.dornemex.abi.data.util.direct.DirectModelQueryHelper;
import com.dornemex.abi.datasource.cache.DataSourceCache;
import com.dornemex.abi.datasource.exception.AbstractDataSourceException;
import com.dornemex.abi.datasource.exception.DataSourcePersistenceException;
import com.dornemex.abi.datasource.exception.UnAnalysableException;
import com.dornemex.abi.datasource.meta.DSFieldKey;
import com.dornemex.abi.datasource.meta.DSMeta;
import com.dornemex.abi.datasource.meta.DataType;
import com.dornemex.abi.datasource.meta.MetaInfo;
import com.dornemex.abi.datasource.model.filter.IPushdownFilter;
import com.dornemex.abi.datasource.spec.IDataSourceWriter;
import com.dornemex.abi.datasource.spec.IPaginatedDataIterator;
import com.dornemex.abi.datasource.spec.direct.IDirectDataSourceProvider;
import com.dornemex.abi.query.api.common.query.MeasureQueryField;
import com.dornemex.abi.query.api.common.query.QueryPlan;
import com.dornemex.abi.query.api.common.query.QueryTable;
import com.dornemex.abi.query.api.common.query.SortOrderType;
import com.dornemex.abi.query.api.exception.QueryException;
import com.dornemex.abi.query.api.utils.LogUtils;
import com.dornemex.abi.query.api.utils.QueryEngineUtils;
import com.dornemex.abi.query.api.utils.analyse.model.JoinGraph;
import com.dornemex.abi.query.api.utils.helper.FilterExpressionHelper;
import com.dornemex.abi.util.LogUtil;
import com.dornemex.abi.util.StringUtils;
import com.dornemex.abi.util.ThreadPoolManage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * 类说明：QueryDirectModelDataIterator
 */
public class QueryDirectModelDataIterator implements IPaginatedDataIterator {

    /**
     * 后台查询任务写入的行数据
     */
    private final BlockingQueue<Map<String, Object>> queue = new ArrayBlockingQueue<>(100);

    private final DSMeta dSMeta;
    private final List<AbstractEntity> entities;
    private final IDirectDataSourceProvider dataSourceInfoProvider;

    /**
     * Background task that fills the queue; once it is done, hasNextRow knows that no more rows
     * will arrive.
     */
    private Future<?> futureTask;
    private Map<String, Object> currentRow;
    /**
     * First error from the task, an interrupt, an early close or the cache writer; it is volatile
     * because the worker thread writes it and the caller's thread reads it. Once set, hasNextRow
     * rethrows it after the queue runs dry, and closeCacheWriter drops the cache entry.
     */
    private volatile Exception exception;

    private Set<DSFieldKey> fields;
    private Set<IPushdownFilter> filters;
    private String cacheKey;
    /**
     * Cache field list in write order; it is set only when a cache writer is started, and
     * preHandleRowForCache uses it to lay out each row.
     */
    private MetaInfo cacheDataMetaInfo;

    private DataSourceCache cacheDataSourceCache;
    private IDataSourceWriter cacheDataSourceWriter;

    /**
     * Offset and limit take effect only when limit is above zero; paged mode also adds every
     * selected field as a measure sorted ascending.
     */
    private long offset = 0L;

    private long limit = 0L;

    /**
     * When true, the task only counts rows and queues a single map under TOTAL_COUNT, and no cache
     * writer is started.
     */
    private boolean calculateTotal = false;

    private boolean needDistinct;

    public QueryDirectModelDataIterator(DSMeta dSMeta,
                                        List<AbstractEntity> entities,
                                        IDirectDataSourceProvider dataSourceInfoProvider) {
        this.dataSourceInfoProvider = dataSourceInfoProvider;
        this.dSMeta = dSMeta;
        this.entities = entities;
    }

    public void setNeedDistinct(boolean needDistinct) {
        this.needDistinct = needDistinct;
    }

    @Override
    public void init(Set<DSFieldKey> fields,
                     Set<IPushdownFilter> filters, String cacheKey) throws AbstractDataSourceException, InterruptedException {
        this.fields = fields;
        this.filters = filters;
        this.cacheKey = cacheKey;
        // Returns right after submitting, so rows arrive asynchronously; the pagination, total and
        // distinct settings are read by the task when it builds the plan, so they need to be set
        // before this call.
        this.futureTask = ThreadPoolManage.submit(ThreadPoolManage.ABIThreadPoolName.ABI_LONG_TIME_TASK_HANDLER,
                () -> {
                    // Requested fields are reduced to full names, which decide which fields become
                    // measures, and to entity names, which choose the entities to query.
                    Set<String> fullNames =
                            fields.stream().map(DSFieldKey::toFullName).collect(Collectors.toSet());
                    Set<String> entityNames = fields.stream().map(DSFieldKey::getEntityName).collect(Collectors.toSet());
                    getDataWithRelation(fullNames, entityNames, filters);
                });
    }

    private void getDataWithRelation(Set<String> fullNames,
                                     Set<String> entityNames, Set<IPushdownFilter> otherFilters) {
        try {
            // The join graph is set up through static JoinGraph calls rather than passed to
            // getData, and it is cleared in finally so it lasts only for this query.
            JoinGraph.builtJoinGraph(dSMeta.getRelations());
            getData(fullNames, entityNames, otherFilters);
        } catch (QueryException e) {
            LogUtils.error("get data error", e);
            // The error is recorded here; hasNextRow rethrows it after the queue has
            // been drained.
            this.exception = new UnAnalysableException("get data error", e);
        } catch (RuntimeException e) {
            // Runtime failures are recorded the same way, so the caller sees an error instead of a
            // silent end of data.
            LogUtils.error("get data error", e);
            this.exception = new UnAnalysableException("get data error", e);
        } finally {
            JoinGraph.clear();
        }
    }

    /**
     * 获取数据
     */
    private void getData(Set<String> fullNames,
                         Set<String> entityNames,
                         Set<IPushdownFilter> otherFilters) throws QueryException {
        // 查询结果中要取值的字段名
        List<String> queryFieldNames = new ArrayList<>();
        //查询启用的实体
        Map<String, AbstractEntity> usedEntities = DirectModelQueryHelper.buildUsedEntities(dSMeta, entities,
                entityNames);

        //构造明细查询计划
        QueryPlan query = createDetailQueryPlan(fullNames, usedEntities, otherFilters, queryFieldNames);
        //缓存元数据
        MetaInfo cacheDataMetaInfo = createCacheMetaInfo(fullNames, usedEntities);
        // A cache is written only for row queries with a non-empty cache key, and the writer is
        // started here, before the first row is queued.
        if (!calculateTotal && StringUtils.isNotEmpty(cacheKey)) {
            this.cacheDataMetaInfo = cacheDataMetaInfo;
            this.cacheDataSourceCache = new DataSourceCache(cacheKey);
            this.cacheDataSourceWriter = cacheDataSourceCache.createWriter();
            this.cacheDataSourceWriter.start(cacheDataMetaInfo);
        }

        //总行数
        if (calculateTotal) {
            long totalCount = QueryEngineUtils.calcTotalCount(query, dataSourceInfoProvider);
            Map<String, Object> result = new HashMap<>();
            result.put("TOTAL_COUNT", totalCount);
            try {
                // The count is delivered as an ordinary row, so the caller reads it with the same
                // hasNextRow and nextRow loop; an interrupt is recorded and the thread's interrupt
                // flag is restored.
                queue.put(result);
            } catch (InterruptedException e) {
                LogUtils.error("get data error ", e);
                this.exception = e;
                Thread.currentThread().interrupt();
            }
        } else {
            // Each result row is copied into a map keyed by the formulas collected while the plan
            // was built, then handed over with a blocking put; the queue holds 100 rows, so the
            // task waits whenever the caller falls that far behind.
            QueryEngineUtils.calc(query, dataSourceInfoProvider, (row, queryPlan) -> {
                Map<String, Object> result = new HashMap<>();
                queryFieldNames.forEach(fieldName -> result.put(fieldName, row.getData(fieldName)));
                try {
                    queue.put(result);
                } catch (InterruptedException e) {
                    LogUtils.error("get data error ", e);
                    this.exception = e;
                    Thread.currentThread().interrupt();
                    // close cancels the task with interruption, which ends a put blocked on a full
                    // queue with this exception; it is recorded and rethrown out of the row
                    // callback.
                    throw e;
                }
                return true;
            });
        }
    }

    /**
     * 根据表达式创建查询
     */
    private QueryPlan createDetailQueryPlan(Set<String> fullNames,
                                            Map<String, AbstractEntity> usedEntities,
                                            Set<IPushdownFilter> otherFilters, List<String> queryFieldNames) {
        QueryPlan query = new QueryPlan();
        query.addFilters(FilterExpressionHelper.buildPushdownFilterExpression(otherFilters));
        new DirectModelQueryHelper();
        usedEntities.forEach((entityName, entity) -> {
            QueryTable queryTable = new QueryTable(entityName);
            List<Property> properties = entity.getProperties();
            for (Property property : properties) {
                // Only selected properties enter the query table at all; unselected ones are
                // skipped entirely.
                if (!property.isSelected()) {
                    continue;
                }
                String formula = entityName + "." + property.getName();
                MeasureQueryField measureQueryField = new MeasureQueryField(formula, formula, "[" + formula + "]",
                        DirectModelQueryHelper.getDataType(property.getDataType()));
                // In plain mode, for example with fields {Order.amount}, no cache key and no
                // limit, only Order.amount becomes a measure, while other selected Order
                // properties are added to the table only.
                if (fullNames.contains(formula) || this.cacheKey != null || this.limit > 0) { // 缓存或分页模式下，取全字段
                    //分页查询时，将当前字段的排序类型设为正序
                    if (this.limit > 0) {
                        measureQueryField.setSortOrder(SortOrderType.ASC);
                    }
                    query.addMeasure(measureQueryField);
                    // queryFieldNames lists the measure formulas in plan order; getData later
                    // reads exactly these keys from each result row.
                    if (queryFieldNames != null) {
                        queryFieldNames.add(formula);
                    }
                }
                queryTable.addField(measureQueryField);
            }
            query.addTable(queryTable);
        });
        query.setQueryMode(needDistinct ? QueryPlan.QueryModeSelector.DISTINCT : QueryPlan.QueryModeSelector.DETAIL);

        query.setProperty("showDetailData", "true");
        // With limit 0 both values are written as 0; for example, setPagination(30, 0) still
        // queries from the start with no limit.
        query.setOffset(this.limit > 0 ? this.offset : 0);
        query.setLimit(this.limit > 0 ? this.limit : 0);
        return query;
    }

    /**
     * 创建缓存元数据
     *
     * @param usedEntities 使用到的实体集合
     */
    private MetaInfo createCacheMetaInfo(Set<String> fullNames, Map<String, AbstractEntity> usedEntities) {
        MetaInfo cacheDataMetaInfo = new MetaInfo();
        usedEntities.forEach((entityName, entity) -> {
            List<Property> properties = entity.getProperties();
            for (Property property : properties) {
                String formula = entityName + "." + property.getName();
                // Without a cache key only requested fields are kept; with one, every property of
                // each used entity is kept, selected or not.
                if (!fullNames.contains(formula) && this.cacheKey == null) {
                    continue;
                }
                // The type is converted by its name, so a property type name missing from DataType
                // makes valueOf throw IllegalArgumentException.
                cacheDataMetaInfo.addField(formula, property.getName(),
                        DataType.valueOf(property.getDataType().toString()));
            }
        });
        return cacheDataMetaInfo;
    }

    @Override
    public boolean hasNextRow() throws AbstractDataSourceException, InterruptedException {
        try {
            this.currentRow = null;
            // Polls without blocking first, then waits in 10 ms slices while the task runs, so a
            // finished or cancelled task ends the wait instead of blocking forever.
            while (this.currentRow == null) {
                this.currentRow = queue.poll();
                if (this.currentRow != null) {
                    break;
                }
                if (futureTask == null || futureTask.isDone()) {
                    // 如果任务终止，则直接返回，不再尝试读取数据
                    this.currentRow = queue.poll();
                    break;
                }
                this.currentRow = queue.poll(10, TimeUnit.MILLISECONDS);
            }

            // Errors surface only after every queued row has been returned; data-source exceptions
            // are rethrown as they are, and any other, such as an interrupt recorded by the task,
            // is wrapped.
            if (this.currentRow == null && this.exception != null) {
                if (this.exception instanceof AbstractDataSourceException)
                {
                    throw (AbstractDataSourceException) this.exception;
                } else
                {
                    throw new UnAnalysableException("get data error", this.exception);
                }
            }

            return this.currentRow != null;
        } catch (InterruptedException e) {
            // Recording the interrupt makes close treat the cache as failed and remove it.
            this.exception = e;
            throw e;
        }
    }

    @Override
    public Map<String, Object> nextRow() throws AbstractDataSourceException, InterruptedException {
        // Relies on currentRow from the preceding hasNextRow; each row is written to the cache as
        // it is handed out, so the cache receives only rows the caller consumed.
        preHandleRowForCache();
        return this.currentRow;
    }

    public void setAllFieldsNeeded(boolean isAllFieldsNeeded) {

    }

    @Override
    public void close() {
        // The incomplete-read error has to be set before closeCacheWriter runs, so that the
        // partial cache entry is removed.
        if (this.exception == null && (this.futureTask != null && !this.futureTask.isDone() || !this.queue.isEmpty())) {
            // Rows left unread mean the cache entry would be incomplete.
            this.exception = new InterruptedException("iterator closed before all rows were read");
        }
        if (this.futureTask != null && !this.futureTask.isDone()) {
            // cancel(true) interrupts the worker, which ends a put waiting on a full queue;
            // clearing the queue afterwards drops rows that were already produced.
            this.futureTask.cancel(true);
        }
        this.queue.clear();
        closeCacheWriter();
    }

    public void setPagination(long offset, long limit) {
        // Negative values are clamped to 0; for example, setPagination(-5, 20) gives offset 0 and
        // limit 20.
        this.offset = Math.max(0, offset);
        this.limit = Math.max(0, limit);
    }

    // 是否获取总行数
    public void setCalculateTotal(boolean calculateTotal) {
        this.calculateTotal = calculateTotal;
    }

    private void closeCacheWriter() {
        // Runs only from close; a finishWriteData failure becomes the recorded error unless one
        // already exists, in which case it is only logged so the first cause is kept.
        if (this.cacheDataSourceWriter != null) {
            try {
                this.cacheDataSourceWriter.finishWriteData();
            } catch (DataSourcePersistenceException e) {
                if (this.exception == null) {
                    this.exception = e;
                } else {
                    LogUtil.error(e.getMessage(), e);
                }
            }
            // The writer is closed with the final error state and then cleared, so a second close
            // skips this block.
            this.cacheDataSourceWriter.close(this.exception);
            this.cacheDataSourceWriter = null;

            // Any recorded error, whether from the query, an interrupt, an early close or
            // finishing the write, removes the cache entry so no partial data stays under the key.
            if (this.exception != null) {
                this.cacheDataSourceCache.remove();
                this.cacheDataSourceCache = null;
            }
        }
    }

    private void preHandleRowForCache() throws AbstractDataSourceException, InterruptedException {
        if (this.cacheDataSourceWriter != null) {
            // 按缓存元数据的字段顺序组装行数据
            Object[] newRow = new Object[this.cacheDataMetaInfo.getSize()];
            // Builds the row in cache meta order by looking up each field name the meta reports in
            // the query row map; names absent from the map give null entries.
            for (int index = 0; index < this.cacheDataMetaInfo.getSize(); index++) {
                newRow[index] = this.currentRow.get(this.cacheDataMetaInfo.getFieldName(index));
            }
            this.cacheDataSourceWriter.writeData(newRow);
        }
    }
}
