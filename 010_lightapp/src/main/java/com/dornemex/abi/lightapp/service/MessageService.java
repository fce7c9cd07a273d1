package com.dornemex.abi.lightapp.service;

import com.dornemex.abi.lightapp.model.page.Page;
import com.dornemex.abi.lightapp.model.page.Pageable;
import com.dornemex.abi.lightapp.model.share.ReplyVO;
import com.dornemex.abi.lightapp.model.share.SharingDO;

import java.util.Date;
import java.util.List;

/**
 * 点评回复信息相关服务接口类
 * 
 */
public interface MessageService {

    /**
     * 依据分享和对应点评信息，生成对应的待发送的消息
     *
     * @param reply 点评信息
     * @param sharing 分享信息
     */
    void add(ReplyVO reply, SharingDO sharing);

    /**
     * 查询用户下的消息(用于消息推送)
     * 
     * @param shareOpenId 分享人openId
     * @param unionId union id
     * @return 查询到的消息列表
     */
    List<String> getMessages(String shareOpenId, String unionId);

    /**
     * 删除给定接收人openId的消息
     * 
     * @param receiveOpenId 消息接收人的openId
     * @param unionId union id
     */
    void deleteByOpenId(String receiveOpenId, String unionId);

    /**
     * 根据关键字，单个openId下的消息时间戳查询单个openId下的消息
     *
     * @param openId 接收人openId
     * @param keyword 关键字
     * @param timeStamp 时间戳
     * @param pageable 分页
     * @return 满足条件的当前分页消息列表
     */
    Page<String> query(String openId, String keyword, Date timeStamp, Pageable pageable);

    /**
     * 统计单个接收人openId下的未读消息条数
     *
     * @param openId 接收人的openId
     * @param isDeleted 消息未被删除的状态（即读取未删除的消息）
     * @return 未读消息的条数
     */
    int getUnReadCountByOpenId(String openId, boolean isDeleted);

    /**
     * 依据消息ID逻辑删除相关数据
     * 
     * @param id 消息ID
     * @param openId 接收人openId
     */
    void logicDelete(long id, String openId);

    /**
     * 物理删除消息
     * 
     * @param openId 发送人的openId
     * @param id 消息id
     */
    void deleteById(String openId,long id);

}
