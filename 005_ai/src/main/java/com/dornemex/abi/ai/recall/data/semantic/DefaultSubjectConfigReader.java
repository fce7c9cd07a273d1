/*
 * Reads a subject's AI query configuration from the database through AiDataQueryConfigDomain. A
 * null result is passed on as is, and the model builder reports it as SUBJECT_NOT_FOUND.
 */
package com.dornemex.abi.ai.recall.data.semantic;

import com.dornemex.abi.ai.config.domain.AiDataQueryConfigDomain;
import com.dornemex.abi.ai.config.model.vo.SubjectConfigVO;
import com.dornemex.abi.common.dao.IDBExecutor;

/**
 * {@link SubjectConfigReader} 默认实现。
 * <p>
 * 内部持有 IDBExecutor，通过 AiDataQueryConfigDomain 读取子主体配置。
 */
public class DefaultSubjectConfigReader implements SubjectConfigReader {

    private final IDBExecutor dbExecutor;

    public DefaultSubjectConfigReader(IDBExecutor dbExecutor) {
        this.dbExecutor = dbExecutor;
    }

    @Override
    public SubjectConfigVO findBySubjectId(String subjectId) {
        try {
            return AiDataQueryConfigDomain.getInstance(dbExecutor).findBySubjectId(subjectId);
        } catch (Exception e) {
            // Any exception is wrapped in a RuntimeException, with the original kept as the cause.
            throw new RuntimeException(e);
        }
    }
}
