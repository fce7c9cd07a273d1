/*
 * Base class for row iterators over a data source. The public methods init, hasNextRow, nextRow
 * and close are final wrappers around the subclass's Impl methods. init merges outer filters into
 * the pushdown filters and adds each filter's fields to the requested fields. It then builds the
 * iterator's column layout and prunes filters that cannot be pushed down; initImpl runs only if
 * pruning still allows data. nextRow stamps each row with a running row id and, when init got a
 * cache session key, writes a copy to a cache writer. Failures are kept so that close can finish
 * or discard that cache, and init must run first because nextRow uses the layout and writer it
 * sets up.
 */
package com.dornemex.abi.datasource.spec;

import com.dornemex.abi.datasource.cache.DataSourceCache;
import com.dornemex.abi.datasource.exception.AbstractDataSourceException;
import com.dornemex.abi.datasource.exception.DataSourceAccessException;
import com.dornemex.abi.datasource.exception.DataSourcePersistenceException;
import com.dornemex.abi.datasource.meta.DSFieldKey;
import com.dornemex.abi.datasource.meta.DataType;
import com.dornemex.abi.datasource.meta.MetaInfo;
import com.dornemex.abi.datasource.model.filter.AbstractUnderDSFilter;
import com.dornemex.abi.datasource.model.filter.DetailCombinationFilter;
import com.dornemex.abi.datasource.model.filter.IPushdownFilter;
import com.dornemex.abi.datasource.model.filter.UnderDSContinuousFilter;
import com.dornemex.abi.datasource.model.filter.UnderDSDiscreteFilter;
import com.dornemex.abi.util.LogUtil;
import com.dornemex.abi.util.NameUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class AbstractDataIterator implements IDataIterator{

    protected MetaInfo _metaInfo;

    /**
     * Indexes into _metaInfo that are handed to initSelectedField; init later scans them for
     * row-id columns.
     */
    protected List<Integer> _interestingFieldIndexs = new ArrayList<Integer>();
    /**
     * Subset of _interestingFieldIndexs whose decoded full name has "_ROWID_" as its second part.
     */
    protected Set<Integer> _interestingRowIDFieldIndexs = new HashSet<Integer>();
    protected List<String> _allFullFieldNames = new ArrayList<String>();
    
    /**
     * Outer filters that each init call adds to its pushdown filter set.
     */
    protected Set<AbstractUnderDSFilter> _outerFilter;
    
    /**
     * Result of clearIllegalFilters; when false, no row can match and initImpl is skipped.
     */
    protected boolean _hasData;
    
    /**
     * Key under which nextRow stores the running row number; also passed to initSelectedField.
     */
    private DSFieldKey _rowidFieldKey = new DSFieldKey("_ROWID_");
    private IDataSourceWriter _dataSourceWriter;
    /**
     * Exception recorded by init, hasNextRow or nextRow, or from finishing the cache; close passes
     * it to the writer and discards the cache when it is non-null.
     */
    private Exception _exception;
    private DataSourceCache _dataSoruceCache;   
    /**
     * True only when init received a non-null, non-empty cache session key.
     */
    private boolean _isCache = false;
    
    /**
     * Column layout returned by initSelectedField; it fixes both the column order of cached rows
     * and the writer's format.
     */
    private MetaInfo _iteratorMetaInfo;

    /**
     * Id for the next returned row; init resets it to 0.
     */
    private long _currentRowIndex = 0;

    
    
    public AbstractDataIterator(MetaInfo metaInfo){
        _metaInfo = metaInfo;
    }
    
    public void setOuterFilter(Set<AbstractUnderDSFilter> outerFilter) {
         _outerFilter = outerFilter;
    }

    public Set<AbstractUnderDSFilter> getOuterFilter() {
        return _outerFilter;
    }

    /**
     * fields must be non-null and writable because filter fields are added to it. filters may be
     * null; if outer filters exist and filters is null, a new local set is used, so the caller
     * sees none of the added filters. A null or empty cacheSessionKey disables caching.
     */
    public final void init(Set<DSFieldKey> fields, Set<IPushdownFilter> filters,String cacheSessionKey) throws AbstractDataSourceException, InterruptedException {
        try {
            if(_outerFilter != null && !_outerFilter.isEmpty()) {
                if(filters == null) {
                    filters = new HashSet<IPushdownFilter>();
                }
                // When the caller passed a non-null set, the outer filters are added into that
                // same set.
                filters.addAll(_outerFilter);
            }
            if(filters != null && !filters.isEmpty()) {
                for(IPushdownFilter filter:filters) {
                    // Filter fields are requested too, so the filters can be checked against
                    // selected columns; clearIllegalFilters drops any filter whose fields are
                    // still not in the layout.
                    fields.addAll(filter.getAssociatedFields());
                }
            }
                 _iteratorMetaInfo = _metaInfo.initSelectedField(_interestingFieldIndexs,_allFullFieldNames,fields,_rowidFieldKey,cacheSessionKey);
                
                // Maps the full name of each selected column to its type; clearIllegalFilters uses
                // it to test field presence and continuous-filter types.
                Map<String,DataType> allSelectedFieldDataType = new HashMap<String, DataType>(_iteratorMetaInfo.getSize());
                for(int index = 0; index < _iteratorMetaInfo.getSize(); ++index){
                    String fieldName = _iteratorMetaInfo.getFieldName(index);
                    allSelectedFieldDataType.put(fieldName, _iteratorMetaInfo.getFieldDataType(index));
                }
                
                for(Integer interestingFieldIndex:_interestingFieldIndexs){
    
                	String fieldName = _metaInfo.getFieldName(interestingFieldIndex);
    
                	String[] names = NameUtil.decodeFullName(fieldName);
                	if("_ROWID_".equals(names[1])){
                	    _interestingRowIDFieldIndexs.add(interestingFieldIndex);
                	}
                }
                // Row ids restart at 0 on every init.
                _currentRowIndex = 0;
                // 如果过滤条件中的字段在filterFields中已经不存在了，就要把该过滤条件从filters中剔除
                _hasData = clearIllegalFilters(filters, allSelectedFieldDataType);
        
                // initImpl receives the pruned filter set, not the one originally passed.
                if(_hasData){
                    initImpl(fields,filters);
                }
        } catch (AbstractDataSourceException e) {
            // Recording the exception lets close mark the cache as failed and remove it.
            _exception = e;
            throw e;
        } catch (InterruptedException e) {
            _exception = e;
            throw e;
        }
        // Reached only when nothing above threw. The writer is started even when _hasData is
        // false, so close still finishes an empty cache.
        if(cacheSessionKey !=null && !cacheSessionKey.isEmpty()){
        	_isCache = true;
        	_dataSoruceCache = new DataSourceCache(cacheSessionKey);
            _dataSourceWriter = _dataSoruceCache.createWriter();
            _dataSourceWriter.start(_iteratorMetaInfo);
        }else{
        	_isCache = false;
        	_dataSoruceCache = null;
        }
    }
    
    
    /**
     * Called only when clearIllegalFilters returned true. It receives fields with filter fields
     * added and only the filters that survived pruning.
     */
    protected abstract void initImpl(Set<DSFieldKey> fields, Set<IPushdownFilter> filters) throws AbstractDataSourceException, InterruptedException;

    public final boolean hasNextRow() throws AbstractDataSourceException, InterruptedException {
        try{
            return hasNextRowImpl();
        }catch(AbstractDataSourceException e){
            _exception = e;
            throw e;
        }catch(InterruptedException e){
            _exception = e;
            throw e;
        }
    }

    protected abstract boolean hasNextRowImpl() throws AbstractDataSourceException, InterruptedException;

    public final Map<String, Object> nextRow() throws AbstractDataSourceException, InterruptedException {
        try{
            Map<String, Object> row = nextRowImpl();
            if(row != null){
                // Post-increment, so the first non-null row gets 0 and the next gets 1. This
                // replaces any value nextRowImpl stored under the same key.
                row.put(_rowidFieldKey.toFullName(),_currentRowIndex++);
            }
            
            if(row != null && _isCache){
                // Copies values in _iteratorMetaInfo order, and names missing from the row give
                // null. The row id was added first, so it is cached if the layout includes it.
                Object[] newRow = new Object[_iteratorMetaInfo.getSize()];
            	for (int i = 0; i < _iteratorMetaInfo.getSize(); i++){
            		newRow[i] = row.get(_iteratorMetaInfo.getFieldName(i));
            	}
            	_dataSourceWriter.writeData(newRow);
            }
            
            
            return row;
        }catch(AbstractDataSourceException e){
            _exception = e;
            throw e;
        }catch(InterruptedException e){
            _exception = e;
            throw e;
        }
    }

    /**
     * Null means no row: no row id is added and nothing is cached.
     */
    protected abstract Map<String, Object> nextRowImpl() throws AbstractDataSourceException, InterruptedException;


    /**
     * closeImpl runs before the cache is finished; this wrapper never throws.
     */
    public final void close() {
        closeImpl();
        
        //写缓存数据相关
        if(_dataSourceWriter != null){
            try{
                _dataSourceWriter.finishWriteData();
            }catch(DataSourcePersistenceException e){
                // The first failure is kept; a later persistence error is only logged.
                if(_exception == null){
                    _exception = e;
                }else{
                    LogUtil.error(e.getMessage(), e);// 已有异常时只记录日志
                }
            }
            // The writer learns whether any step failed.
            _dataSourceWriter.close(_exception);
            // Clearing the writer makes a second close skip the cache steps.
            _dataSourceWriter = null;
            // After any recorded failure the cache is removed rather than kept.
            if(_exception != null){
                _dataSoruceCache.remove();
                _dataSoruceCache = null;
            }
        }
    }

    protected abstract void closeImpl();


    /**
     * 如果拥有多个过滤条件，其中一个过滤条件解析之后不能合法存在，应该将它剔除，不参与数据源下推；<br>
     * 如果拥有一个过滤条件，解析之后就不能合法存在，那么返回fasle,不再继续返回数据。
     * @param dsFilters
     * @param allFieldDataType
     * @return 过滤条件可能命中数据则返回true,否则返回false
     */
    protected final boolean clearIllegalFilters(Set<IPushdownFilter> dsFilters, Map<String,DataType> allFieldDataType) throws DataSourceAccessException {
        // Null or empty filters leave nothing to prune, so data is possible.
        if(dsFilters == null || dsFilters.isEmpty()){
            return true;
        }
        
        // Kept filters are gathered apart and copied back at the end, so an early false return
        // leaves dsFilters as passed.
        Set<IPushdownFilter> newDSFilters = new HashSet<IPushdownFilter>(dsFilters.size());
        for(IPushdownFilter dsFilter:dsFilters){
        	
             // 过滤字段不在所选字段中时，剔除该条件
              if(existIllegalField(allFieldDataType, dsFilter)) {
                        continue;
              }
        	
        	
            // A filter that accepts everything adds no restriction and is dropped.
            if(dsFilter instanceof AbstractUnderDSFilter){
                if(((AbstractUnderDSFilter)dsFilter).isAllAccepted()){
                    continue;
                }

                // 连续过滤只下推数值和日期类型的字段
                if(dsFilter instanceof UnderDSContinuousFilter){
                	UnderDSContinuousFilter ucf = (UnderDSContinuousFilter) dsFilter;
                	// 条件无效时跳过，不下推
                	if (isIneffectiveContinuousPushdownFilter(ucf)) {
                		continue;
                	}
                	// The field is known to exist from the check above. For example, a continuous
                	// filter on a text column is dropped, while one on an INT column is kept.
                	DataType dataType = allFieldDataType.get(((AbstractUnderDSFilter) dsFilter).getField().toFullName());
                    if (DataType.NUMBER != dataType && DataType.INT != dataType && DataType.DATE != dataType && DataType.DATETIME != dataType) {
                        continue;
                    }
                }else if(dsFilter instanceof UnderDSDiscreteFilter){
                    UnderDSDiscreteFilter underDSDiscreteFilter = (UnderDSDiscreteFilter) dsFilter;

                    if (underDSDiscreteFilter.isWildcardNoEffectiveCondition()) {
                    	// 通配符节点属性不足：忽略该条件，不下推；
                    	continue;
                    }
                    
                    String dMode = underDSDiscreteFilter.getFilterMode();
                    // Wildcard filters are kept unchanged, with no checks on the selection.
                    if (dMode != null && "WILDCARD".equals(dMode)) {
                    	// 通配符模式：按原条件下推
                    } else {
                    	List<String> selectedValues = underDSDiscreteFilter.getSelected();

                    	if(selectedValues == null){
                    		selectedValues = new ArrayList<String>();
                    	}

                    	boolean isExclud = underDSDiscreteFilter.isExclude();

                    	// Excluding the full value set means no row can match, so the whole result
                    	// is empty.
                    	if(underDSDiscreteFilter.isFullValue() && isExclud){
                    		return false;
                    	}
                    	// Including nothing also matches no row.
                    	if(selectedValues.isEmpty() && !isExclud){
                    		return false;
                    	}
                    	// Reached only when excluding an empty selection, which restricts nothing,
                    	// so the filter is dropped.
                    	if (selectedValues.isEmpty()){
                    		continue;
                    	}
                    }
                }

            }else if(dsFilter instanceof DetailCombinationFilter){
                
            }else{
                // A filter that is neither an AbstractUnderDSFilter nor a DetailCombinationFilter
                // fails the whole init.
                throw new DataSourceAccessException("Something must be wrong.");
            }
            newDSFilters.add(dsFilter);
        }
        dsFilters.clear();
        dsFilters.addAll(newDSFilters);
    
        return true;
    }

    /**
     * 是否为“可编辑/完整语义为空”的连续筛选下推条件：应在发往下游前剔除，不参与下推。
     */
    private static boolean isIneffectiveContinuousPushdownFilter(UnderDSContinuousFilter f) {
        // The date mode is checked first, then legacy Calendar bounds, then the numeric mode.
        String dateMode = f.getEffectiveDateMode();
        if ("SELECT".equals(dateMode)) {
            List<String> sel = f.getSelectedDates();
            if (sel != null && !sel.isEmpty()) {
                return false;
            }
            // SELECT with no dates counts as ineffective only when isFullValue is true.
            return f.isFullValue();
        }
        // A non-null date mode other than these three falls through to the numeric checks.
        if (dateMode != null) {
            if ("RANGE".equals(dateMode)) {
                return f.getFloor() == null || f.getCeiling() == null;
            }
            if ("START_FROM".equals(dateMode)) {
                return f.getFloor() == null;
            }
            if ("END_AT".equals(dateMode)) {
                return f.getCeiling() == null;
            }
        }
        // A filter with no date mode but a Calendar floor or ceiling is always kept, whatever its
        // numeric mode.
        boolean legacyDate = dateMode == null && (f.getFloor() instanceof Calendar || f.getCeiling() instanceof Calendar);
        if (legacyDate) {
            return false;
        }
        String nm = f.getEffectiveNumericMode();
        // For example, AT_LEAST with floor 10 and a null ceiling gives false, so the filter is
        // kept; RANGE with that filter would give true.
        if ("RANGE".equals(nm)) {
            return f.getFloor() == null || f.getCeiling() == null;
        }
        if ("AT_MOST".equals(nm)) {
            return f.getCeiling() == null;
        }
        if ("AT_LEAST".equals(nm)) {
            return f.getFloor() == null;
        }
        // A null or unrecognised numeric mode keeps the filter.
        return false;
    }
    
    /**
     * Returns true at the first associated field whose full name is not a selected column; an
     * empty field set gives false.
     */
    private boolean existIllegalField(Map<String, DataType> allFieldDataType, IPushdownFilter dsFilter)  {
        Set<DSFieldKey> fields = dsFilter.getAssociatedFields();
        for(DSFieldKey field : fields) {
          DataType dataType = allFieldDataType.get(field.toFullName());
          if(dataType == null) {
              return true;
          }
        }
        return false;
    }
    
    public  MetaInfo getMetaInfo(){
        return _metaInfo;
    }
}
