/*
 * Builds the detail view for a message whose business id names a sync group. It looks up the
 * publish ids recorded for that group and loads their file resources through PublishInfoDao. The
 * resources that carry a source id are wrapped into a PublishAuthMessageVO. Both DAOs are created
 * lazily from the inherited dbExecutor and reused for the life of the object. The base class fills
 * the common message fields through setBaseMessageVo.
 */
package com.dornemex.abi.publish.domain;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.filesystem.manager.fileresource.model.FileResourceVO;
import com.dornemex.abi.message.domain.AbstractMessageDomain;
import com.dornemex.abi.message.model.po.MessagePO;
import com.dornemex.abi.message.model.vo.AbstractMessageDetailVO;
import com.dornemex.abi.publish.dao.PubLappSyncRecordDao;
import com.dornemex.abi.publish.dao.PublishInfoDao;
import com.dornemex.abi.publish.model.PublishAuthMessageVO;
import com.dornemex.abi.util.CollectionUtils;
import com.dornemex.abi.util.StringUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class LappSyncPubMessageDomain extends AbstractMessageDomain {

    private PublishInfoDao publishInfoDao;

    private PubLappSyncRecordDao pubLappSyncRecordDao;

    public LappSyncPubMessageDomain(UserContext userContext, IDBExecutor dbExecutor, ITransactionManagement tx) {
        super(userContext, dbExecutor, tx);
    }

    private PublishInfoDao getPublishInfoDao() {
        if (publishInfoDao == null) {
            publishInfoDao = new PublishInfoDao(dbExecutor);
        }
        return publishInfoDao;
    }

    private PubLappSyncRecordDao getPubLappSyncRecordDao() {
        if (pubLappSyncRecordDao == null) {
            pubLappSyncRecordDao = new PubLappSyncRecordDao(dbExecutor);
        }
        return pubLappSyncRecordDao;
    }

    @Override
    public AbstractMessageDetailVO queryMessageDetailById(MessagePO messagePO, String userId) throws AbstractIntegratedException, SQLException {
        // The message's bizId is used as the group id, and each group can map to zero or more
        // publish ids.
        List<String> publishIds = getPubLappSyncRecordDao().queryPublishIdsByGroupId(messagePO.getBizId());
        List<FileResourceVO> fileResourceVOS = new ArrayList<>();
        // With no publish ids, the resource query is skipped and the result carries an empty list,
        // not null.
        if (CollectionUtils.isNotEmpty(publishIds)) {
            List<FileResourceVO> fileResourceVOList = getPublishInfoDao().findResourceFileByIds(publishIds);
            for (FileResourceVO fileResourceVO : fileResourceVOList) {
                // Resources whose fromId is empty are dropped, so only resources with a source id
                // reach the message.
                if (StringUtils.isNotEmpty(fileResourceVO.getFromId())) {
                    fileResourceVOS.add(fileResourceVO);
                }
            }
        }
        PublishAuthMessageVO publishAuthMessageVO = new PublishAuthMessageVO();
        publishAuthMessageVO.setFileResourceVO(fileResourceVOS);
        setBaseMessageVo(publishAuthMessageVO, messagePO, userId);
        return publishAuthMessageVO;
    }

}
