/*
 * Declares the data operations an entity-specific service offers: extracting source data and
 * returning a data ID, previewing rows with or without an offset, and counting total rows. Every
 * call receives the user context together with the entity and source descriptions as arguments,
 * while extraction takes everything it needs from its extraction context.
 */
package com.dornemex.abi.table.service;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.lock.LockRequireException;
import com.dornemex.abi.data.domain.unionsource.EntityExtractContext;
import com.dornemex.abi.data.exception.AbstractSourceException;
import com.dornemex.abi.data.model.vo.Entities;
import com.dornemex.abi.data.model.vo.PreviewDataModel;
import com.dornemex.abi.data.model.vo.Sources;
import com.dornemex.abi.datasource.exception.AbstractDataSourceException;

/**
 * EntityDataServiceFactory returns implementations of this interface, chosen by entity type.
 */
public interface IEntityDataService {

    /**
     * 获取实体源数据
     *
     * @return dataID
     * @throws AbstractSourceException
     * @throws AbstractDataSourceException
     */
    String extractEntityData(EntityExtractContext extractContext)
            throws AbstractSourceException, AbstractDataSourceException, AbstractIntegratedException, InterruptedException, LockRequireException;

    /**
     * 预览的实体源数据
     *
     * @throws AbstractSourceException
     */
    PreviewDataModel getPreviewData(UserContext userContext, int previewRows,
                                    Entities entities,
                                    Sources sources) throws AbstractSourceException, AbstractIntegratedException;

    /**
     * 预览的实体源数据
     *
     * @throws AbstractSourceException
     */
    PreviewDataModel getPreviewData(UserContext userContext, int previewRows, int offset,
                                    Entities entities,
                                    Sources sources) throws AbstractSourceException, AbstractIntegratedException;

    /**
     * 实体源总数据行数
     *
     * @return 总行数
     * @throws AbstractSourceException  Abstract Source Exception
     */
    long getDataCount(UserContext userContext, Entities entities,
                      Sources sources) throws AbstractSourceException, AbstractIntegratedException;


}
