package com.dornemex.abi.lightapp.service;

import com.dornemex.abi.lightapp.model.page.Page;
import com.dornemex.abi.lightapp.model.page.Pageable;
import com.dornemex.abi.lightapp.model.share.ReplyVO;

import java.util.Date;

/**
 * 点评回复相关服务接口类
 *
 * 
 */
public interface ReplyService {

    /**
     * 设置点评的已读标示
     */
    int setReaded(Long id);

    /**
     * 逻辑删除点评回复
     * 
     * @param id 点评回复的id
     */
    void logicDelete(long id);

    /**
     * 清空发送列表
     * 
     * @param openId 发列表人的openId
     */
    void clearSendList(String openId);

    /**
     * 根据条件查询指定的点评回复
     *
     * @param sharingTargetId 分享id
     * @param startTime 起始时间
     * @param pageable 分页信息
     * @return 满足条件和分页信息的分享列表
     */
    Page<ReplyVO> query(long sharingTargetId, Date startTime, Pageable pageable);

    /**
     * 根据条件查询回复的推送列表
     *
     * @param openId 接收方openId
     * @param startTime 起始时间
     * @param pageable 分页信息
     * @return 满足条件和分页信息的分享列表
     */
    Page<ReplyVO> queryReceivedList(String openId, Date startTime, Pageable pageable);

    /**
     * @param openId 发送方的openId
     * @param startTime 起始时间
     * @param pageable 分页信息
     * @return 满足条件和分页信息的分享列表
     */
    Page<ReplyVO> querySendedList(String openId, Date startTime, Pageable pageable);

    /**
     * 根据接收openId清空对应的回复列表
     * 
     * @param openId 接收者的openId
     */
    void clearReceiveList(String openId);

    /**
     * 统计指定分享中未读回复数目
     * 
     * @param targetId 分享id
     * @param isDeleted 逻辑删除标示
     * @return 对应回复的数量
     */
    int getUnReadCountByTargetId(long targetId, boolean isDeleted);

    /**
     * 统计指定receiveOpenId对应的指定分享中未读回复数目
     * 
     * @param receiveOpenId 接收者openId
     * @param targetId 分享id
     * @param isDeleted 逻辑删除标示
     * @return 对应回复的数量
     */
    int getReceiveUnReadCountByTargetId(String receiveOpenId, long targetId, boolean isDeleted);

    /**
     * Returns a long, unlike MessageService.add, which returns nothing.
     */
    long add(ReplyVO replyVO);

    /**
     * 查询未读的回复列表
     *
     * @param openId 接收者openId
     * @param startTime 起始时间
     * @param pageable 分页信息
     * @return 满足上述要求的未读回复列表
     */
    Page<ReplyVO> queryReceivedUnreadedList(String openId, Date startTime, Pageable pageable);

    /**
     * 统计openId对应的未读回复数目
     * 
     * @param openId 接收者openId
     * @param isDeleted 逻辑删除标示
     * @return 对应未读回复的数量
     */
    int getUnReadCountByOpenId(String openId, boolean isDeleted);

    /**
     * Takes only the openId.
     */
    void updateReadedStatus(String openId);

    /**
     * 查询给定分享上的评论数
     *
     * @param targetId 分享id
     * @return 评论总数
     */
    int getCommentCount(long targetId);
}
