/*
 * Saves replies to a sharing and lists them. add reads the reply model from JSON and stamps the
 * current user as sender. Inside one required transaction it then looks up the sharing, fills in
 * the receiver, stores the reply and creates a message for the sharer; any failure marks the
 * transaction for rollback. query converts the stored replies of one sharing target into view
 * objects.
 */
package com.dornemex.abi.lightapp.controller;

import com.alibaba.fastjson.JSON;
import com.dornemex.abi.lightapp.context.ContextManager;
import com.dornemex.abi.lightapp.context.TXManageHelper;
import com.dornemex.abi.lightapp.model.share.ReplyDO;
import com.dornemex.abi.lightapp.model.share.ReplyVO;
import com.dornemex.abi.lightapp.model.share.SharingDO;
import com.dornemex.abi.lightapp.repository.ReplyRepository;
import com.dornemex.abi.lightapp.response.ResponseResult;
import com.dornemex.abi.lightapp.response.ResponseUtil;
import com.dornemex.abi.lightapp.service.MessageService;
import com.dornemex.abi.lightapp.service.SharingService;
import com.dornemex.abi.lightapp.service.impl.MessageServiceImpl;
import com.dornemex.abi.lightapp.service.impl.SharingServiceImpl;
import com.dornemex.abi.lightapp.util.BeanUtils;
import com.dornemex.abi.response.ResponseSuccessWrap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 点评回复Controller：点评保存后给分享人生成消息
 */
public class ReplyController extends AbstractController {

    private ReplyRepository replyRepository;

    private SharingService sharingService;

    private MessageService messageService;

    /**
     * Created on first use and kept for the life of this controller instance, as in the two
     * getters below.
     */
    private ReplyRepository getReplyRepository() {
        if (replyRepository == null) {
            replyRepository = new ReplyRepository();
        }
        return replyRepository;
    }

    private SharingService getSharingService() {
        if (sharingService == null) {
            sharingService = new SharingServiceImpl();
        }
        return sharingService;
    }

    private MessageService getMessageService() {
        if (messageService == null) {
            messageService = new MessageServiceImpl();
        }
        return messageService;
    }

    public void add(Map<String, String[]> reqParameterMap, ResponseResult response) throws IOException {
        String modelJsonString = (String) getRequestParamValue(reqParameterMap, "model", DataType.String);
        ReplyVO replyVO = JSON.parseObject(modelJsonString, ReplyVO.class);
        // The sender always comes from the current user, replacing any value in the model, so this
        // needs a user context.
        replyVO.setSenderOpenId(ContextManager.get().getUserContext().getExternalUserId());
        try {
            TXManageHelper.beginRequired();
            SharingDO sharingDO = getSharingService().findBySharingTargetId(replyVO.getSharingTargetId());
            // The receiver falls back to the sharing's creator only when the model gave none and a
            // sharing exists.
            if (replyVO.getReceiveOpenId() == null && sharingDO != null) {
                replyVO.setReceiveOpenId(sharingDO.getCreatorId());
            }
            ReplyDO replyDO = new ReplyDO();
            BeanUtils.copyProperties(replyVO, replyDO);
            // BaseDO treats id 0 as unsaved, so any id copied from the model is dropped and the
            // reply is stored as new.
            replyDO.setId(0);
            replyVO.setId(getReplyRepository().saveOrUpdate(replyDO));
            // createTime is read from replyDO after the save, so it reflects whatever saveOrUpdate
            // put there.
            replyVO.setCreateTime(replyDO.getCreateTime());
            // No message is created when the target has no sharing.
            if (sharingDO != null) {
                getMessageService().add(replyVO, sharingDO);
            }
        } catch (Exception e) {
            // Rollback is marked before end runs in finally, so the transaction ends with a
            // rollback; the rethrow reaches LappDispatcher as a RuntimeException.
            TXManageHelper.markRollback();
            throw new RuntimeException(e);
        } finally {
            TXManageHelper.end();
        }
        // Reached only when the transaction ended without an exception; the response carries the
        // new reply id.
        ResponseUtil.writeResponse(response, new ResponseSuccessWrap(replyVO.getId()));
    }

    public void query(Map<String, String[]> reqParameterMap, ResponseResult response) throws IOException {
        long sharingTargetId = (Long) getRequestParamValue(reqParameterMap, "sharingTargetId", DataType.Long);
        List<ReplyVO> result = new ArrayList<ReplyVO>();
        // Each stored reply is copied property by property into a ReplyVO.
        for (ReplyDO replyDO : getReplyRepository().findBySharingTargetId(sharingTargetId)) {
            ReplyVO replyVO = new ReplyVO();
            BeanUtils.copyProperties(replyDO, replyVO);
            result.add(replyVO);
        }
        ResponseUtil.writeResponse(response, new ResponseSuccessWrap(result));
    }
}
