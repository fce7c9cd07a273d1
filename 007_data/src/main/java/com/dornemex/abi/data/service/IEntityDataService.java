/*
 * Defines the data operations carried out for one entity: extracting its data into a data set
 * identified by a returned ID, previewing rows and counting rows. Preview and count calls receive
 * the entities, sources and per-entity file visitors as arguments instead of holding them.
 * Extraction takes everything from one context object and may surface an interruption as
 * InterruptedException.
 */
package com.dornemex.abi.data.service;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.lock.LockRequireException;
import com.dornemex.abi.data.domain.unionsource.EntityExtractContext;
import com.dornemex.abi.data.exception.AbstractSourceException;
import com.dornemex.abi.data.model.designtime.Entity;
import com.dornemex.abi.data.model.vo.Entities;
import com.dornemex.abi.data.model.vo.PreviewDataModel;
import com.dornemex.abi.data.model.vo.Sources;
import com.dornemex.abi.datasource.exception.AbstractDataSourceException;
import com.dornemex.abi.filesystem.manager.api.IFileVisitor;

import java.util.Map;

/**
 * 实体数据服务。服务的数据操作目标是特定给定的实体
 */
public interface IEntityDataService {

  /**
   * 抽取实体的数据，并且返回对应的抽取数据集
   *
   * @param context 当前实体数据抽取逻辑所依赖的上下文信息
   * @return 对应的抽取数据集ID
   */
  String extractEntityData(final EntityExtractContext context)
      throws AbstractSourceException, AbstractDataSourceException,
      AbstractIntegratedException, InterruptedException,LockRequireException;

  /**
   * 获取当前实体的数据预览结果
   *
   * @param previewRows      预览的数据行数
   * @param entities         数据集
   * @param sources          当前的数据来源
   * @param qingFileVisitorMap 各个实体对应的文件访问接口
   */
  PreviewDataModel getPreviewData(final UserContext userContext, final int previewRows,
      final Entities entities, final Sources sources,
      final Map<Entity, IFileVisitor> qingFileVisitorMap)
      throws AbstractSourceException, AbstractIntegratedException;

  /**
   * Overload of the preview call that takes an offset argument alongside the row count; the
   * placeholder service in this document returns null from both overloads.
   */
  PreviewDataModel getPreviewData(UserContext userContext,final int previewRows,
      final int offset,
      final Entities entities, final Sources sources,
      final Map<Entity, IFileVisitor> qingFileVisitorMap)
      throws AbstractSourceException, AbstractIntegratedException;

  /**
   * 获取当前场景的总数据量
   */
  long getDataCount(final UserContext userContext,final Entities entities, final Sources sources,
      Map<Entity, IFileVisitor> qingFileVisitorMap)
      throws AbstractSourceException, AbstractIntegratedException;
}
