/*
 * Turns one stored message into a space message detail. setBaseMessageVo fills the base fields,
 * and the space fields are then decoded from the message's content bytes, read as UTF-8 JSON. The
 * raw content is cleared before the detail is returned. The space DAO is built lazily from the
 * inherited database executor.
 */
package com.dornemex.abi.collaboration.message;

import com.google.gson.JsonSyntaxException;
import com.dornemex.abi.collaboration.dao.CollaborationSpaceDao;
import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.message.domain.AbstractMessageDomain;
import com.dornemex.abi.message.model.po.MessagePO;
import com.dornemex.abi.message.model.vo.AbstractMessageDetailVO;
import com.dornemex.abi.util.JsonUtil;
import com.dornemex.abi.util.LogUtil;

import java.io.UnsupportedEncodingException;
import java.sql.SQLException;

/**
 * 协作空间消息
 *
 */
public class CollaborationSpaceMessageDomain extends AbstractMessageDomain
{
    /**
     * Stays null until getSpaceDao first runs.
     */
    private CollaborationSpaceDao spaceDao;

    public CollaborationSpaceMessageDomain(UserContext userContext, IDBExecutor dbExecutor, ITransactionManagement tx)
    {
        super(userContext, dbExecutor, tx);
    }

    /**
     * Creates the DAO on the first call and returns the same instance afterwards.
     */
    public CollaborationSpaceDao getSpaceDao()
    {
        if (spaceDao == null)
        {
            spaceDao = new CollaborationSpaceDao(dbExecutor);
        }
        return spaceDao;
    }

    @Override
    public AbstractMessageDetailVO queryMessageDetailById(MessagePO messagePO, String userId) throws AbstractIntegratedException, SQLException
    {
        CollaborationSpaceMessage spaceMessage = new CollaborationSpaceMessage();
        setBaseMessageVo(spaceMessage, messagePO, userId);
        // Only non-empty content is parsed; null or zero-length content leaves the space fields
        // null and both role types at -1.
        if (spaceMessage.getMessageContent() != null && spaceMessage.getMessageContent().length > 0)
        {
            try
            {
                // 解析消息内容中的空间信息
                CollaborationSpaceMessage messageDetail = JsonUtil.decodeFromString(new String(messagePO.getMessageContent(), "UTF-8"), CollaborationSpaceMessage.class);
                // The fields are copied one by one onto spaceMessage rather than returning the
                // decoded object, so the base fields set by setBaseMessageVo are kept.
                spaceMessage.setSpaceId(messageDetail.getSpaceId());
                spaceMessage.setSpaceName(messageDetail.getSpaceName());
                spaceMessage.setSpaceCreator(messageDetail.getSpaceCreator());
                spaceMessage.setSpaceCreatorName(messageDetail.getSpaceCreatorName());
                spaceMessage.setPrevRoleType(messageDetail.getPrevRoleType());
                spaceMessage.setCurRoleType(messageDetail.getCurRoleType());
            }
            catch (UnsupportedEncodingException e)
            {
                // A decoding failure is logged and swallowed; the detail is still returned, with
                // its base fields set and no space fields.
                LogUtil.warn("Unsupported utf-8 charset.");
            }
            catch (JsonSyntaxException e)
            {
                LogUtil.warn("Invalid space message content.");
            }
        }
        // The raw content bytes are dropped after parsing, so callers see only the parsed space
        // fields.
        spaceMessage.setMessageContent(null);
        return spaceMessage;
    }
}
