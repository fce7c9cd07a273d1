package com.dornemex.abi.core.engine;

import java.util.Collection;

/**
 * 引擎计算结果的暴露接口。
 *
 */
public interface IEngineOutput {
    
    /**
     * 获取计算结果的核心事实结构。
     * @return 获取计算结果的核心事实结构。
     */
    Cuboid getCuboid();

    /**
     * 获取子Cuboid的标记集合。
     * @return 子Cuboid的标记集合。
     */
    Collection<SubCuboidKey> getSubCuboidTags();

    /**
     * 通过子Cuboid的唯一标记key获取对应的子Cuboid。
     * @param key 子Cuboid的唯一标记key。
     * @return 子Cuboid。
     */
    Cuboid getSubCuboid(SubCuboidKey key);

    /**
     * 判断指定的父子维度成员在指定维度位置上是否作为父节点被搜索到。
     * @param dimIdx 维度位置。
     * @param pcdm 指定的父子维度成员。
     * @return 搜索结果。
     */
    boolean searchPcdAsParent(int dimIdx, ParentChildDimensionMember pcdm);

}
