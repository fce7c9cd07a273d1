/*
 * Loads a physical table model directly from the database through SourceTableDomain, with no
 * caching. It can serve as the delegate of CachingSourceTableModelReader.
 */
package com.dornemex.abi.ai.recall.data.semantic;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.data.model.designtime.SourceTableBox;
import com.dornemex.abi.table.domain.SourceTableDomain;

/**
 * {@link SourceTableModelReader} 默认实现。
 * <p>
 * 内部持有 IDBExecutor，每次读取时通过 SourceTableDomain 加载物理表模型。
 */
public class DefaultSourceTableModelReader implements SourceTableModelReader {

    private final IDBExecutor dbExecutor;

    public DefaultSourceTableModelReader(IDBExecutor dbExecutor) {
        this.dbExecutor = dbExecutor;
    }

    @Override
    public SourceTableBox load(String subjectId, String tableId) {
        try {
            // Each call builds a new domain object with the user context that is current at call
            // time.
            return new SourceTableDomain(dbExecutor, null, UserContext.getCurrent())
                    .loadSourceTableModel(subjectId, tableId);
        } catch (Exception e) {
            // Checked failures are rethrown unchecked to fit the interface, with the original kept
            // as the cause.
            throw new RuntimeException(e);
        }
    }
}
