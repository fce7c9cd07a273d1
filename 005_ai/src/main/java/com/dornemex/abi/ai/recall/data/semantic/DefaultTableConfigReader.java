/*
 * Reads all table configs of a subject from the database through AiTableConfigDomain, passing the
 * subject id to findBySubjectConfigId. Filtering out disabled tables is left to the caller.
 */
package com.dornemex.abi.ai.recall.data.semantic;

import com.dornemex.abi.ai.config.domain.AiTableConfigDomain;
import com.dornemex.abi.ai.config.model.vo.TableConfigVO;
import com.dornemex.abi.common.dao.IDBExecutor;

import java.util.List;

/**
 * {@link TableConfigReader} 默认实现。
 * <p>
 * 内部持有 IDBExecutor，通过 AiTableConfigDomain 读取子主体下的表配置。
 */
public class DefaultTableConfigReader implements TableConfigReader {

    private final IDBExecutor dbExecutor;

    public DefaultTableConfigReader(IDBExecutor dbExecutor) {
        this.dbExecutor = dbExecutor;
    }

    @Override
    public List<TableConfigVO> findBySubjectId(String subjectId) {
        try {
            return AiTableConfigDomain.getInstance(dbExecutor).findBySubjectConfigId(subjectId);
        } catch (Exception e) {
            // Any exception is rethrown unchecked, with the original kept as the cause.
            throw new RuntimeException(e);
        }
    }
}
