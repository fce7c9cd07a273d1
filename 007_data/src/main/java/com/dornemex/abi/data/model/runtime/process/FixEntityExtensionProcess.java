/*
 * Fixes an entity's extension data and tree properties for a given scene by delegating to the data
 * source domain. Nothing happens when the designtime data object is null or the scene is analysis.
 * Otherwise the domain fixes extensions first; then, if it supplies a tree processor, that
 * processor fixes tree properties for the same scene.
 */
package com.dornemex.abi.data.model.runtime.process;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.data.domain.source.AbstractDataSourceDomain;
import com.dornemex.abi.data.model.designtime.AbstractEntity;
import com.dornemex.abi.data.model.designtime.AbstractSource;
import com.dornemex.abi.data.model.designtime.Entity;
import com.dornemex.abi.data.model.vo.DesigntimeDataObject;

import java.util.Map;

/**
 * 变更实体扩展属性
 */
public class FixEntityExtensionProcess
{
    private BoxFixScene boxFixScene;

    public FixEntityExtensionProcess(BoxFixScene boxFixScene)
    {
        this.boxFixScene = boxFixScene;
    }

    /**
     * 固化实体扩展属性及树属性
     *
     * @param userContext 用户上下文
     * @param sourceDomain 数据源领域对象
     * @param source 待分析元模型
     * @param dmEntity  待处理实体
     * @param entitysMap 所有实体的KV
     * @param designtimeDataObject 待变更实体属性
     */
    public void process(UserContext userContext, AbstractDataSourceDomain sourceDomain, AbstractSource source, Entity dmEntity,
            Map<String, ? extends AbstractEntity> entitysMap, DesigntimeDataObject designtimeDataObject)
    {
        if (designtimeDataObject == null)
        {
            return;
        }
        // 分析场景不处理
        if (boxFixScene == BoxFixScene.analysis)
        {
            return;
        }
        // 扩展参照固化
        sourceDomain.fixEntityExtension(userContext, dmEntity, designtimeDataObject);

        // 固化树实体
        ITreePropertyProcessor treePropertyProcessor = sourceDomain.createTreePropertyProcessor();
        // A domain may return no tree processor, in which case only the extension fixing takes
        // place.
        if (null != treePropertyProcessor)
        {
            treePropertyProcessor.fixTreeProperty(boxFixScene, dmEntity);
        }
    }

}
