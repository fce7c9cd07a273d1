package com.dornemex.abi.lightapp.service;

import com.alibaba.fastjson.JSONObject;

/**
 * 查询云之家信息相关服务接口类
 */
public interface YzjService {

    /**
     * 依据accessToken和群组ID，查询对应的群组信息
     * 
     * @param accessToken 访问令牌
     * @param groupId 群组ID
     * @return 群组信息
     */
    JSONObject getGroupInfo(String accessToken, String groupId);

}
