/*
 * Chooses the data service implementation for an entity by its runtime type. A plain Entity gets a
 * SimpleEntityDataService bound to it. A UnionEntity and every other case, including null because
 * instanceof is false for null, get a new UnkownEntityDataService.
 */
package com.dornemex.abi.table.service;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.data.domain.unionsource.EntityExtractContext;
import com.dornemex.abi.data.exception.AbstractSourceException;
import com.dornemex.abi.data.model.designtime.AbstractEntity;
import com.dornemex.abi.data.model.designtime.Entity;
import com.dornemex.abi.data.model.designtime.UnionEntity;
import com.dornemex.abi.data.model.vo.Entities;
import com.dornemex.abi.data.model.vo.PreviewDataModel;
import com.dornemex.abi.data.model.vo.Sources;
import com.dornemex.abi.datasource.exception.DataSourcePersistenceException;
import com.dornemex.abi.table.domain.entity.SimpleEntityDataService;

public class EntityDataServiceFactory {

    /**
     * Returns a new instance on every call, so nothing is cached or shared between entities.
     */
    public static IEntityDataService newDataService(AbstractEntity entity) {
        if (entity instanceof Entity) {
            return new SimpleEntityDataService((Entity) entity);
        } else if (entity instanceof UnionEntity) {
            return new UnkownEntityDataService();
        } else {
            return new UnkownEntityDataService();
        }
    }

    /**
     * Every method ignores its arguments: extraction and both preview calls return null and the
     * count returns 0, so callers of newDataService must handle null results.
     */
    private static class UnkownEntityDataService implements IEntityDataService {

        @Override
        public String extractEntityData(EntityExtractContext extractContext)
                throws AbstractSourceException, DataSourcePersistenceException, AbstractIntegratedException, InterruptedException {
            return null;
        }

        @Override
        public PreviewDataModel getPreviewData(UserContext userContext, int previewRows, Entities entities, Sources sources)
                throws AbstractSourceException, AbstractIntegratedException {
            return null;
        }

        @Override
        public PreviewDataModel getPreviewData(UserContext userContext, int previewRows, int offset, Entities entities, Sources sources)
                throws AbstractSourceException, AbstractIntegratedException {
            return null;
        }

        @Override
        public long getDataCount(UserContext userContext, Entities entities, Sources sources) throws AbstractSourceException, AbstractIntegratedException {
            return 0;
        }
    }
}
