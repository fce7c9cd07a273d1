/*
 * Fixes business union entities one tree at a time. Roots are the unions whose parent name is
 * null, and each root's tree is gathered by matching parent names recursively. A
 * UnionEntityFixContext is prepared for that tree and handed to FixBizUnionEntityProcess. All
 * trees share a single source, looked up from the first child of the first root. Every element of
 * bizUnionEntities must be a UnionEntity, because each one is cast.
 */
package com.dornemex.abi.data.model.runtime.process;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.data.model.designtime.AbstractEntity;
import com.dornemex.abi.data.model.designtime.AbstractSource;
import com.dornemex.abi.data.model.designtime.Entity;
import com.dornemex.abi.data.model.designtime.UnionEntity;
import com.dornemex.abi.data.model.vo.DesigntimeDataObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FixBizUnionEntityBatchProcess {

  private UserContext userContext;
  private BoxFixScene fixScene;

  public FixBizUnionEntityBatchProcess(UserContext userContext, BoxFixScene boxFixScene) {
    this.userContext = userContext;
    this.fixScene = boxFixScene;
  }

  /**
   * 按union树修复union实体
   *
   * @param bizUnionEntities  需要处理union
   * @param designtimeDataObjectMap 全集实例数据对象
   * @param sourcesMap        全集源头
   */
  public void fixBizUnionEntity(List<AbstractEntity> bizUnionEntities,
      Map<String, DesigntimeDataObject> designtimeDataObjectMap,
      Map<String, AbstractSource> sourcesMap) {

    List<UnionEntity> rootUnionEntities = selectRoot(bizUnionEntities);

    if (rootUnionEntities.isEmpty()) {
      return;
    }

    // 取第一个根union的第一个子实体的源头，作为所有union共用的源头
    Entity anyRootEntity = rootUnionEntities.get(0).getChildren().get(0);
    // This requires the first root to have at least one child. The source is null when sourcesMap
    // has no entry for that child's source.
    AbstractSource source = sourcesMap.get(anyRootEntity.getSource());

    for (Iterator<UnionEntity> rootEntityIterator = rootUnionEntities.iterator(); rootEntityIterator.hasNext(); ) {
      UnionEntity root = rootEntityIterator.next();
      // Each root gets a fresh list, so each tree gets its own context and process object.
      List<UnionEntity> unionEntityInSameTree = new ArrayList<UnionEntity>();

      // 根节点本身也属于该树
      unionEntityInSameTree.add(root);

      // Collection is depth-first, so a child's own children come before its later siblings. For
      // example, root R with children A and B, where A has child A1, yields R, A, A1, B.
      findEntityInSameTree(root, bizUnionEntities, unionEntityInSameTree);

      UnionEntityFixContext unionEntityFixContext
          = new UnionEntityFixContext(unionEntityInSameTree, fixScene);

      // The context is prepared before the process object is created, because that object receives
      // this context.
      unionEntityFixContext.prepare(userContext, designtimeDataObjectMap, source);

      FixBizUnionEntityProcess unionEntityProcess
          = new FixBizUnionEntityProcess(userContext, unionEntityFixContext);
      unionEntityProcess.fixUnionEntity();
    }
  }

  private List<UnionEntity> selectRoot(List<AbstractEntity> bizUnionEntities) {
    List<UnionEntity> rootUnions = new ArrayList<UnionEntity>();

    // 没有父union的即为根
    for (AbstractEntity unionEntity : bizUnionEntities) {
      if (unionEntity.getParentName() == null) {
        rootUnions.add((UnionEntity) unionEntity);
      }
    }

    return rootUnions;
  }

  /**
   * A union counts as a child when its parent name equals the current union's name. Unions with no
   * parent name are roots and are skipped here.
   */
  private void findEntityInSameTree(UnionEntity parentUnionEntity,
      List<AbstractEntity> bizUnionEntities,
      List<UnionEntity> unionEntityInSameTree) {

    for (AbstractEntity entity : bizUnionEntities) {
      UnionEntity currentUnion = (UnionEntity) entity;
      String parentName = currentUnion.getParentName();
      if (null == parentName) {
        continue;
      }

      if (parentName.equals(parentUnionEntity.getName())) {
        unionEntityInSameTree.add(currentUnion);
        findEntityInSameTree(currentUnion, bizUnionEntities, unionEntityInSameTree);
      }
    }
  }

}
