package com.dornemex.abi.publish.domain;

import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.publish.exception.PublishException;
import com.dornemex.abi.publish.model.AbstractPublishSourceModel;
import com.dornemex.abi.publish.model.PublishPO;

import java.util.List;
import java.util.Map;

/**
 * 
 * <p>描述:单据发布源领域接口</p>
 */
public interface IBillPublishSourceDomain{
    /**
     * 添加单据发布信息带进度字段
     *
     *
     * @param publishInfo  添加分类
     * @param publishSourceModelList 发布信息
     * @param exprInfo  计划还未传过来，先留一份，解析表达式用的。
     * @return 发布信息
     * @throws PublishException
     * @throws AbstractIntegratedException
     */
    PublishPO savePublishWithCtrlKey(PublishPO publishInfo, List<AbstractPublishSourceModel> publishSourceModelList, Map<String, Object> exprInfo)throws PublishException, AbstractIntegratedException;

    /**
     * 覆盖单据发布信息带进度字段
     *
     * @param publishInfo
     * @throws AbstractIntegratedException
     */
    void overwritePublishWithCtrlKey(PublishPO publishInfo,PublishPO oldPublishInfo,List<AbstractPublishSourceModel> publishSourceModelList, Map<String, Object> exprInfo) throws AbstractIntegratedException ,PublishException;
}
