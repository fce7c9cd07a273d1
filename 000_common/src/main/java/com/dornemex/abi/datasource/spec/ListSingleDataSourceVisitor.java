/*
 * Joins several single-table visitors that share one structure into a single source. The structure
 * comes from the first visitor, and data is present if any visitor has some. The scopes are merged
 * into the widest range. iterator builds one sub iterator per visitor and wraps them in
 * ListDataIterator, which inits all of them, reads them one after another and closes all of them.
 */
package com.dornemex.abi.datasource.spec;

import com.dornemex.abi.datasource.exception.AbstractDataSourceException;
import com.dornemex.abi.datasource.meta.DSFieldKey;
import com.dornemex.abi.datasource.meta.DSMeta;
import com.dornemex.abi.datasource.meta.MetaInfo;
import com.dornemex.abi.datasource.model.filter.IPushdownFilter;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Several single-table sources of the same structure read one after another as one source.
 */
public class ListSingleDataSourceVisitor extends AbstractSingleDataSourceVisitor {

    /**
     * Never null, because a null list becomes an empty one, so every method works with zero
     * visitors.
     */
    private final List<AbstractSingleDataSourceVisitor> visitors;

    public ListSingleDataSourceVisitor(List<AbstractSingleDataSourceVisitor> visitors) {
        this.visitors = visitors == null ? new ArrayList<AbstractSingleDataSourceVisitor>() : visitors;
    }

    @Override
    public MetaInfo getMetaInfo() {
        // With no visitors a new empty MetaInfo is returned; otherwise the first visitor's, since
        // all visitors share the structure.
        return visitors.isEmpty() ? new MetaInfo() : visitors.get(0).getMetaInfo();
    }

    @Override
    public DSMeta getMeta() {
        return visitors.isEmpty() ? new DSMeta() : visitors.get(0).getMeta();
    }

    @Override
    public boolean hasData() {
        // True as soon as one visitor has data; an empty list gives false.
        for (AbstractSingleDataSourceVisitor visitor : visitors) {
            if (visitor.hasData()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public IDataIterator iterator() throws AbstractDataSourceException {
        // The iterators are created now, in visitor order, and rows are read in that same order.
        List<IDataIterator> iterators = new ArrayList<IDataIterator>(visitors.size());
        for (AbstractSingleDataSourceVisitor visitor : visitors) {
            iterators.add(visitor.iterator());
        }
        return new ListDataIterator(iterators);
    }

    @Override
    public Calendar[] getDateScope(DSFieldKey field) throws AbstractDataSourceException, InterruptedException {
        // Keeps the earliest start and the latest end. A visitor without a scope is skipped, and a
        // null bound never replaces a known one. For example, [2020-01-01, 2020-06-30] and
        // [2019-05-01, null] give [2019-05-01, 2020-06-30]. The result is null only when no
        // visitor has a scope.
        Calendar[] result = null;
        for (AbstractSingleDataSourceVisitor visitor : visitors) {
            Calendar[] scope = visitor.getDateScope(field);
            if (scope == null) {
                continue;
            }
            if (result == null) {
                // A new array, so the updates below never write into the array a visitor returned.
                result = new Calendar[] { scope[0], scope[1] };
                continue;
            }
            if (scope[0] != null && (result[0] == null || scope[0].before(result[0]))) {
                result[0] = scope[0];
            }
            if (scope[1] != null && (result[1] == null || scope[1].after(result[1]))) {
                result[1] = scope[1];
            }
        }
        return result;
    }

    @Override
    public BigDecimal[] getNumberScope(DSFieldKey field) throws AbstractDataSourceException, InterruptedException {
        // Same merge as getDateScope, with compareTo; for example, [5, 10] and [3, 8] give [3,
        // 10].
        BigDecimal[] result = null;
        for (AbstractSingleDataSourceVisitor visitor : visitors) {
            BigDecimal[] scope = visitor.getNumberScope(field);
            if (scope == null) {
                continue;
            }
            if (result == null) {
                result = new BigDecimal[] { scope[0], scope[1] };
                continue;
            }
            if (scope[0] != null && (result[0] == null || scope[0].compareTo(result[0]) < 0)) {
                result[0] = scope[0];
            }
            if (scope[1] != null && (result[1] == null || scope[1].compareTo(result[1]) > 0)) {
                result[1] = scope[1];
            }
        }
        return result;
    }

    /**
     * Reads the iterators in order; each one gets its own copy of the fields and filters, since
     * init may change them.
     */
    private static class ListDataIterator implements IDataIterator {

        private final List<IDataIterator> iterators;

        /**
         * Index of the iterator being read. It only grows, so an exhausted iterator is never asked
         * again.
         */
        private int current;

        ListDataIterator(List<IDataIterator> iterators) {
            this.iterators = iterators;
        }

        @Override
        public void init(Set<DSFieldKey> fields, Set<IPushdownFilter> filters, String cacheSessionKey)
                throws AbstractDataSourceException, InterruptedException {
            for (IDataIterator iterator : iterators) {
                // The sub iterators get a null cache session key, so none of them caches its rows
                // under the caller's key.
                iterator.init(fields == null ? null : new HashSet<DSFieldKey>(fields),
                        filters == null ? null : new HashSet<IPushdownFilter>(filters), null);
            }
            // Every init starts reading again from the first iterator.
            current = 0;
        }

        @Override
        public boolean hasNextRow() throws AbstractDataSourceException, InterruptedException {
            // Moves past exhausted or empty iterators until one has a row. For example, with sizes
            // 2, 0 and 3, the third row comes from the third iterator.
            while (current < iterators.size()) {
                if (iterators.get(current).hasNextRow()) {
                    return true;
                }
                current++;
            }
            return false;
        }

        @Override
        public Map<String, Object> nextRow() throws AbstractDataSourceException, InterruptedException {
            // Relies on hasNextRow having moved current to an iterator that has a row; past the
            // end it returns null.
            return current < iterators.size() ? iterators.get(current).nextRow() : null;
        }

        @Override
        public void setAllFieldsNeeded(boolean isAllFieldsNeeded) {
            for (IDataIterator iterator : iterators) {
                iterator.setAllFieldsNeeded(isAllFieldsNeeded);
            }
        }

        @Override
        public void close() {
            // Closes every iterator, including those already exhausted or never read.
            for (IDataIterator iterator : iterators) {
                iterator.close();
            }
        }
    }
}
