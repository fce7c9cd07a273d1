/*
 * Builds the detail view for messages that ask for access to a publish. It loads the file
 * resources for the message's business id and keeps those with a non-empty fromId. If a menu
 * strategy is registered, the strategy then fills in their menu paths. The result is wrapped with
 * the base message fields.
 */
package com.dornemex.abi.publish.domain;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.strategy.CustomStrategyRegistrar;
import com.dornemex.abi.common.strategy.publishmenu.IPublishMenuStrategy;
import com.dornemex.abi.filesystem.manager.fileresource.model.FileResourceVO;
import com.dornemex.abi.message.domain.AbstractMessageDomain;
import com.dornemex.abi.message.model.po.MessagePO;
import com.dornemex.abi.message.model.vo.AbstractMessageDetailVO;
import com.dornemex.abi.publish.dao.PublishInfoDao;
import com.dornemex.abi.publish.model.PublishAuthMessageVO;
import com.dornemex.abi.util.CollectionUtils;
import com.dornemex.abi.util.LogUtil;
import com.dornemex.abi.util.StringUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 类描述：发布值申请授权模块的message消息源
 */
public class PublishAuthorizedMessageDomain extends AbstractMessageDomain {

    /**
     * Built on first use from the inherited dbExecutor.
     */
    private PublishInfoDao publishInfoDao;

    private PublishInfoDao getPublishInfoDao(){
        if(publishInfoDao == null){
            publishInfoDao = new PublishInfoDao(this.dbExecutor);
        }
        return publishInfoDao;
    }

    public PublishAuthorizedMessageDomain(UserContext userContext, IDBExecutor dbExecutor, ITransactionManagement tx) {
        super(userContext, dbExecutor, tx);
    }

    @Override
    public AbstractMessageDetailVO queryMessageDetailById(MessagePO messagePO, String userId) throws AbstractIntegratedException, SQLException {
        // The message's bizId is the only resource id queried, passed as a one-element list.
        List<FileResourceVO> fileResourceVOList = getPublishInfoDao().findResourceFileByIds(Collections.singletonList(messagePO.getBizId()));
        //所有的参数必须要有，否则报错
        List<FileResourceVO> fileResourceVOS = new ArrayList<>();
        for(FileResourceVO fileResourceVO : fileResourceVOList){
            // Resources without a fromId are dropped from the view.
            if(StringUtils.isNotEmpty(fileResourceVO.getFromId()))
                fileResourceVOS.add(fileResourceVO);
        }
        if(CollectionUtils.isNotEmpty(fileResourceVOS)){
            // No strategy may be registered, in which case menu paths are left unset.
            IPublishMenuStrategy publishMenuStrategy = CustomStrategyRegistrar.getStrategy(IPublishMenuStrategy.class);
            if(null != publishMenuStrategy){
                try{
                    // The user id of the first kept resource is used for the whole list; any
                    // failure is logged and swallowed, so the detail is still returned without
                    // paths.
                    publishMenuStrategy.buildMenuPath(fileResourceVOS,fileResourceVOS.get(0).getUserId(), userContext, tx, dbExecutor);
                }catch (Exception e){
                    LogUtil.error(e.getMessage(), e);
                }
            }
        }
        PublishAuthMessageVO publishAuthMessageVO = new PublishAuthMessageVO();
        // The list may be empty when no resource had a fromId.
        publishAuthMessageVO.setFileResourceVO(fileResourceVOS);
        setBaseMessageVo(publishAuthMessageVO, messagePO, userId);
        return publishAuthMessageVO;
    }
}
