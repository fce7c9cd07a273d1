/*
 * Visitor for a source with no data. Its iterator yields no rows, both scopes are null and hasData
 * is false. getMeta and getMetaInfo build a new default object on every call.
 */
package com.dornemex.abi.datasource.spec;

import com.dornemex.abi.datasource.exception.AbstractDataSourceException;
import com.dornemex.abi.datasource.meta.DSFieldKey;
import com.dornemex.abi.datasource.meta.DSMeta;
import com.dornemex.abi.datasource.meta.MetaInfo;
import com.dornemex.abi.datasource.model.filter.IPushdownFilter;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Map;
import java.util.Set;

public class EmptySingleDataSourceVisitor extends AbstractSingleDataSourceVisitor{

    @Override
    public IDataIterator iterator() throws AbstractDataSourceException {
        return new EmptySingleDataSourceIDataIterator(getMetaInfo());
    }

    @Override
    public Calendar[] getDateScope(DSFieldKey field) throws AbstractDataSourceException, InterruptedException{
        return null;
    }

    @Override
    public BigDecimal[] getNumberScope(DSFieldKey field) throws AbstractDataSourceException, InterruptedException{
        return null;
    }
    
    /**
     * Iterator with no rows. The base init still prunes filters and, given a cache key, starts an
     * empty cache that close then finishes.
     */
    public static class EmptySingleDataSourceIDataIterator extends AbstractDataIterator{

        public EmptySingleDataSourceIDataIterator(MetaInfo metaInfo) {
            super(metaInfo);
        }
        
        @Override
        protected Map<String, Object> nextRowImpl() throws AbstractDataSourceException, InterruptedException {
            // Returning null means nextRow adds no row id and caches nothing.
            return null;
        }

        @Override
        protected void initImpl(Set<DSFieldKey> fields, Set<IPushdownFilter> filters) throws AbstractDataSourceException, InterruptedException {
            
        }

        @Override
        protected boolean hasNextRowImpl() throws AbstractDataSourceException, InterruptedException {
            return false;
        }

        @Override
        protected void closeImpl() {
            
        }

        /**
         * Accepts the flag and ignores it.
         */
        public void setAllFieldsNeeded(boolean isAllFieldsNeeded) {
            
        }

    }
    
    @Override
    public DSMeta getMeta() {
        DSMeta dsMeta = new DSMeta();
        return dsMeta;
    }

    @Override
    public MetaInfo getMetaInfo() {
        // A new MetaInfo is built on every call, so iterator and isFieldsExisted each work on a
        // separate instance.
        MetaInfo metaInfo = new MetaInfo();
        return metaInfo;
    }

	@Override
	public boolean hasData() {
		return false;
	}

}
