/*
 * Stores and reads messages created when someone replies to a share. The whole ReplyVO is
 * serialized with fastjson as the content. Every read method returns those raw JSON strings, not
 * objects. Messages are found by receiver openId, optionally narrowed by unionId.
 */
package com.dornemex.abi.lightapp.service.impl;

import com.alibaba.fastjson.JSON;
import com.dornemex.abi.lightapp.model.page.Page;
import com.dornemex.abi.lightapp.model.page.PageImpl;
import com.dornemex.abi.lightapp.model.page.Pageable;
import com.dornemex.abi.lightapp.model.share.MessageDO;
import com.dornemex.abi.lightapp.model.share.ReplyVO;
import com.dornemex.abi.lightapp.model.share.SharingDO;
import com.dornemex.abi.lightapp.repository.MessageRepository;
import com.dornemex.abi.lightapp.service.MessageService;
import com.dornemex.abi.lightapp.util.PageUtil;
import com.dornemex.abi.util.StringUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 消息服务：点评产生给分享人的消息，消息内容为点评信息的json
 */
public class MessageServiceImpl implements MessageService {

    private MessageRepository messageRepository;

    private MessageRepository getMessageRepository() {
        if (messageRepository == null) {
            messageRepository = new MessageRepository();
        }
        return messageRepository;
    }

    @Override
    public void add(ReplyVO reply, SharingDO sharing) {
        MessageDO messageDO = new MessageDO();
        // The receiver falls back to the share's creator when the reply names none.
        messageDO.setReceiveOpenId(reply.getReceiveOpenId() == null ? sharing.getCreatorId() : reply.getReceiveOpenId());
        messageDO.setSendOpenId(reply.getSenderOpenId());
        // unionId comes from the share, not from the reply.
        messageDO.setUnionId(sharing.getUnionId());
        messageDO.setReplyId(reply.getId());
        messageDO.setSharingId(sharing.getId());
        messageDO.setContent(JSON.toJSONString(reply));
        getMessageRepository().saveOrUpdate(messageDO);
    }

    @Override
    public List<String> getMessages(String shareOpenId, String unionId) {
        // With no unionId, the filter is by receiver only; otherwise receiver and unionId must
        // both match.
        List<MessageDO> messageDOs = StringUtils.isEmpty(unionId)
                ? getMessageRepository().findByReceiveOpenId(shareOpenId, false)
                : getMessageRepository().findByReceiveOpenIdAndUnionId(shareOpenId, unionId);
        List<String> result = new ArrayList<String>();
        for (MessageDO messageDO : messageDOs) {
            result.add(messageDO.getContent());
        }
        return result;
    }

    @Override
    public void deleteByOpenId(String receiveOpenId, String unionId) {
        getMessageRepository().deleteByReceiveOpenIdAndUnionId(receiveOpenId, unionId);
    }

    @Override
    public Page<String> query(String openId, String keyword, Date timeStamp, Pageable pageable) {
        List<String> contents = new ArrayList<String>();
        for (MessageDO messageDO : getMessageRepository().findByReceiveOpenId(openId, false)) {
            // timeStamp is an upper bound: messages created after it are dropped, while messages
            // with no create time always pass.
            if (timeStamp != null && messageDO.getCreateTime() != null && messageDO.getCreateTime().after(timeStamp)) {
                continue;
            }
            // The keyword is matched against the raw JSON text, so it can also hit field names as
            // well as values.
            if (StringUtils.isNotEmpty(keyword) && (messageDO.getContent() == null || !messageDO.getContent().contains(keyword))) {
                continue;
            }
            contents.add(messageDO.getContent());
        }
        // Filtering happens in memory before paging, so the total is the filtered count. A null
        // slice from PageUtil becomes an empty page.
        List<String> subList = PageUtil.subList(pageable, contents);
        return new PageImpl<String>(subList == null ? new ArrayList<String>() : subList, pageable, contents.size());
    }

    @Override
    public int getUnReadCountByOpenId(String openId, boolean isDeleted) {
        return getMessageRepository().countUnRead(openId, isDeleted);
    }

    @Override
    public void logicDelete(long id, String openId) {
        getMessageRepository().logicDelete(id, openId);
    }

    @Override
    public void deleteById(String openId, long id) {
        getMessageRepository().deleteByIdAndOpenId(id, openId);
    }
}
