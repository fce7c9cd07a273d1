package com.dornemex.abi.lightapp.service;

import com.dornemex.abi.lightapp.model.user.UserDO;
import com.dornemex.abi.lightapp.model.user.UserType;
import com.dornemex.abi.lightapp.model.user.UserVO;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 用户相关服务接口类
 * 
 */
public interface UserService {


    /**
     * 拼接所有的user和accessunit和tenant，填充user的字段
     *
     * @param userDOS 用户信息列表
     * @return 用户DO列表set
     */
    Set<UserDO> completeUserDOs(List<UserDO> userDOS);

    /**
     * 查询满足publish Ids的用户DO信息
     *
     * @param cancelRelationList publish Id列表
     * @return 用户DO列表
     */
    Set<UserDO> findAllUserDOByPublishIds(List<String> cancelRelationList);

    /**
     * 根据外部用户类型和外部用户Id获取轻分析用户
     * @param externalUserId 外部用户id
     * @param externalUserType 外部平台类型
     * @return 轻分析用户
     */
    UserDO loadByExternalUserIdAndExternalUserType(String externalUserId, UserType externalUserType);

    /**
     * Returns a Set, so one unionId can yield several UserDO entries.
     */
    Set<UserDO> findByUnionId(String unionId);

    /**
     * The result is keyed by unionId string.
     */
    Map<String, UserDO> findByUnionIds(Set<String> createrOrPublisherUnionIds);

    /**
     * Keyed by UserType, so the map holds at most one String per type.
     */
    Map<UserType, String> findAllUser(List<UserVO> allUserVos);

    /**
     * Takes only the unionId.
     */
    void delUserByUnionId(String unionId);

}
