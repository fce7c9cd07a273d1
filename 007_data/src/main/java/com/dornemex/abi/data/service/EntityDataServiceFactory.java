/*
 * Chooses the entity data service for an entity by its runtime class. Plain entities get the
 * simple service, union entities get the union service, and anything else gets a placeholder
 * service that does no work. Callers see only the IEntityDataService interface, so they must cope
 * with the placeholder's null and zero results.
 */
package com.dornemex.abi.data.service;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.data.domain.unionsource.EntityExtractContext;
import com.dornemex.abi.data.domain.unionsource.impl.SimpleEntityDataService;
import com.dornemex.abi.data.domain.unionsource.impl.UnionEntityDataService;
import com.dornemex.abi.data.exception.AbstractSourceException;
import com.dornemex.abi.data.model.designtime.AbstractEntity;
import com.dornemex.abi.data.model.designtime.Entity;
import com.dornemex.abi.data.model.designtime.UnionEntity;
import com.dornemex.abi.data.model.vo.Entities;
import com.dornemex.abi.data.model.vo.PreviewDataModel;
import com.dornemex.abi.data.model.vo.Sources;
import com.dornemex.abi.datasource.exception.DataSourcePersistenceException;
import com.dornemex.abi.filesystem.manager.api.IFileVisitor;

import java.util.Map;

/**
 * 实体数据服务工厂类。简单实体类型和联合实体类型的数据服务：{@link IEntityDataService}
 *
 */
public class EntityDataServiceFactory {

  public static IEntityDataService newDataService(final AbstractEntity entity) {
    // Entity is tested before UnionEntity; a null entity fails both instanceof tests and falls
    // through to the placeholder rather than throwing.
    if (entity instanceof Entity) {
      return new SimpleEntityDataService(((Entity) entity));
    } else if (entity instanceof UnionEntity) {
      return new UnionEntityDataService(((UnionEntity) entity));
    } else {
      return new UnkownEntityDataService();
    }
  }

  /**
   * 未知实体类型的数据服务，所有操作均返回空结果
   */
  private static class UnkownEntityDataService implements IEntityDataService {

    @Override
    public String extractEntityData(final EntityExtractContext context)
        throws AbstractSourceException, DataSourcePersistenceException,
        AbstractIntegratedException, InterruptedException {
      // Returns null instead of an extraction data set ID, so no extraction happens for
      // unrecognised entity types.
      return null;
    }

    @Override
    public PreviewDataModel getPreviewData(final UserContext userContext, int previewRows,
        final Entities entities, final Sources sources,
        final Map<Entity, IFileVisitor> qingFileVisitorMap)
        throws AbstractSourceException, AbstractIntegratedException {
      // Null rather than an empty preview model; callers must check before reading rows.
      return null;
    }

    @Override
    public PreviewDataModel getPreviewData(UserContext userContext, final int previewRows,
        final int offset, final Entities entities, final Sources sources,
        final Map<Entity, IFileVisitor> qingFileVisitorMap)
        throws AbstractSourceException, AbstractIntegratedException {
      return null;
    }

    @Override
    public long getDataCount(final UserContext userContext, final Entities entities,
        Sources sources, Map<Entity, IFileVisitor> qingFileVisitorMap)
        throws AbstractSourceException, AbstractIntegratedException {
      // Zero rows, which matches the empty results of the other methods.
      return 0;
    }
  }
}
