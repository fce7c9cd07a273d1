/*
 * Single-source visitor that checks field existence against its MetaInfo and gathers distinct
 * value combinations of dimension fields. collectDistinctValue keeps only fields found in the
 * metadata and marks missing ones as null in the caller's list. doCollectDistinctValue then passes
 * a new iterator from this visitor to collectDistinctValueWithIterator. That method starts the
 * iterator without caching, gives each row's combination to the collector until it asks to stop,
 * and closes the iterator in a finally block.
 */
package com.dornemex.abi.datasource.spec;

import com.dornemex.abi.common.framework.server.task.ServerRequestInvokeContext;
import com.dornemex.abi.datasource.exception.AbstractDataSourceException;
import com.dornemex.abi.datasource.meta.DSFieldKey;
import com.dornemex.abi.datasource.meta.MetaInfo;
import com.dornemex.abi.datasource.model.DistinctCompositeKey;
import com.dornemex.abi.datasource.model.filter.IPushdownFilter;
import com.dornemex.abi.util.CloseUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class AbstractSingleDataSourceVisitor extends  AbstractDataSourceVisitor{

    public abstract MetaInfo getMetaInfo();

	/**
	 * Stops at the first name whose index is -1; an empty collection gives true.
	 */
	@Override
	public boolean isFieldsExisted(Collection<String> searchFields) {
		
		MetaInfo metaInfo = getMetaInfo();
		for(String fieldKey:searchFields){
			if(metaInfo.getFieldNameIndex(fieldKey) == -1){
				return false;
			}
		}
		return true;
	}
	
    /**
     * 收集符合下推条件的数据源维字段
     * @param valueCollecter
     * @param fields
     * @param filters
     */
    public void collectDistinctValue(IDistinctValueCollecter valueCollecter,List<DSFieldKey> fields,Set<IPushdownFilter> filters) throws AbstractDataSourceException, InterruptedException {

        // With no collector or no fields, nothing is read and no iterator is opened.
        if (valueCollecter == null) {
            return;
        }

        if (fields == null || fields.isEmpty()) {
            return;
        }
        
        //若维度字段和条件字段实体编号都相同，传入的fields为dse内部字段：fieldname
        List<DSFieldKey> newFields = new ArrayList<DSFieldKey>(fields);
        // Filter fields join the dimension fields only when filters is non-null.
        if (filters != null) {
            for (IPushdownFilter filter : filters) {
                newFields.addAll(filter.getAssociatedFields());
            }
        }
        
        // The check covers dimension and filter fields. For example, A.x and A.y with a filter on
        // A.z leave it false, so bare property names are looked up; a filter on B.w makes it true,
        // so full names are used.
        boolean differentEntity = false;
        String firstEntityName =null;
        for(int index = 0 ;index<newFields.size(); index++){
            DSFieldKey field = newFields.get(index);
            String entityName = field.getEntityName();
            if(firstEntityName == null){
                firstEntityName = entityName;
            }else if(!firstEntityName.equals(entityName)){
                differentEntity = true;
                break;
            }
        }
        List<DSFieldKey> exsitField = new ArrayList<DSFieldKey>();
        boolean hasFieldExsit = false ;
        MetaInfo metaInfo = getMetaInfo();
        for(int index = 0 ;index<fields.size(); index++){
            DSFieldKey field = fields.get(index);
            String fieldName = null;
            if(differentEntity){
                fieldName = field.toFullName();
            }else{
                fieldName = field.getPropertyName();
            }
            int fieldNameIndex = metaInfo.getFieldNameIndex(fieldName);
            if(fieldNameIndex < 0){
               // Missing fields are set to null in the caller's list, keeping positions, so row
               // keys are later built only from the found fields.
               fields.set(index, null);
            }else{
                hasFieldExsit = true;
                exsitField.add(field);
            }
        }
        // If no field exists, no iterator is opened.
        if(!hasFieldExsit){
            return;
        }
        
        doCollectDistinctValue(valueCollecter,fields,exsitField,filters);
        
    }
        
        
        
    public void doCollectDistinctValue(IDistinctValueCollecter valueCollecter,List<DSFieldKey> fields,List<DSFieldKey> exsitFields,Set<IPushdownFilter> filters) throws AbstractDataSourceException, InterruptedException{
        // Opens a new iterator from this visitor on every call.
        AbstractSingleDataSourceVisitor.collectDistinctValueWithIterator(this.iterator(), valueCollecter, fields,exsitFields,filters);
    }
        
    
    public static void collectDistinctValueWithIterator(IDataIterator iterator,IDistinctValueCollecter valueCollecter,List<DSFieldKey> fields,List<DSFieldKey> exsitField,Set<IPushdownFilter> filters) throws AbstractDataSourceException, InterruptedException{
        // The context is captured once and checked for interruption before each row is read.
        ServerRequestInvokeContext serverRequestInvokeContext = ServerRequestInvokeContext.get();
        try {
            //需要读取的字段
            HashSet<DSFieldKey> keys = new HashSet<DSFieldKey>();
            keys.addAll(exsitField);
            // Pre-aggregating iterators are given the dimensions by full name, with no second
            // value, before init.
            if(iterator instanceof IPreAggDataIterator){
                Set<IPreAggDataIterator.Dimension> dimensions = new HashSet<IPreAggDataIterator.Dimension>(keys.size());
                for (DSFieldKey key:keys) {
                    dimensions.add(new IPreAggDataIterator.Dimension(key.toFullName(),null));
                }
                ((IPreAggDataIterator)iterator).appointDimensions(dimensions);
            }
            // A null cache key means the rows are not written to any cache.
            iterator.init(keys, filters,null);
            while(iterator.hasNextRow()){
                ServerRequestInvokeContext.staticCheckInterrupt(serverRequestInvokeContext);
                Map<String, ?> row = iterator.nextRow();
                DistinctCompositeKey distinctCompositeKey = new DistinctCompositeKey();
                // Values are looked up by full name. Fields marked null are skipped, so each key
                // holds only existing fields, in the caller's order.
                for (DSFieldKey field : fields) {
                    if(field != null){
                        String fieldKey = field.toFullName();
                        Object member = row.get(fieldKey);
                        distinctCompositeKey.addMember(fieldKey, member);
                    }
                }
                valueCollecter.collect(distinctCompositeKey.getDims());
                // isBreak lets the collector end the scan early; the finally block still closes
                // the iterator.
                if(valueCollecter.isBreak()){
                    break;
                }
            }
        }finally{
            CloseUtil.close(iterator);
        }
    }
}
