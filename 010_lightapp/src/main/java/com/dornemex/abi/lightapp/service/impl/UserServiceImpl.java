/*
 * Maps external users, each an id plus a UserType, to stored UserDO records that carry a unionId.
 * loadByExternalUserIdAndExternalUserType is the central path: it returns the stored user, or
 * creates and saves one with a fresh unionId. completeUserDOs and findAllUser both go through it,
 * so they can insert users as a side effect. The remaining methods are lookups by publish id or
 * unionId. They return insertion-ordered sets, or a map keyed by unionId, and an empty or null
 * input gives an empty result.
 */
package com.dornemex.abi.lightapp.service.impl;

import com.dornemex.abi.lightapp.exception.PersistentModelParseException;
import com.dornemex.abi.lightapp.model.user.UserDO;
import com.dornemex.abi.lightapp.model.user.UserType;
import com.dornemex.abi.lightapp.model.user.UserVO;
import com.dornemex.abi.lightapp.repository.UserRepository;
import com.dornemex.abi.lightapp.service.UserService;
import com.dornemex.abi.lightapp.thirdapp.UserContextConverterUtil;
import com.dornemex.abi.util.LogUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * 轻应用用户服务：外部用户与统一用户id（unionId）的对应，首次出现的外部用户分配新的unionId
 */
public class UserServiceImpl implements UserService {

    private UserRepository userRepository;

    private UserRepository getUserRepository() {
        if (userRepository == null) {
            userRepository = new UserRepository();
        }
        return userRepository;
    }

    @Override
    public Set<UserDO> completeUserDOs(List<UserDO> userDOS) {
        Set<UserDO> result = new LinkedHashSet<UserDO>();
        for (UserDO userDO : userDOS) {
            // The input records only supply the external key. Each result is the stored or newly
            // created record, and duplicates collapse according to UserDO's equals.
            result.add(loadByExternalUserIdAndExternalUserType(userDO.getExternalUserId(), userDO.getExternalUserType()));
        }
        return result;
    }

    @Override
    public Set<UserDO> findAllUserDOByPublishIds(List<String> publishIds) {
        Set<UserDO> result = new LinkedHashSet<UserDO>();
        if (publishIds == null || publishIds.isEmpty()) {
            return result;
        }
        // Deduplicates by database id across both queries. Directly found users come before
        // authorized ones, and a user found by both queries keeps its first position.
        Set<Long> ids = new HashSet<Long>();
        for (UserDO userDO : getUserRepository().findUserDOByPublishIds(publishIds)) {
            if (ids.add(userDO.getId())) {
                result.add(userDO);
            }
        }
        for (UserDO userDO : getUserRepository().findAuthorizedUserDOByPublishIds(publishIds)) {
            if (ids.add(userDO.getId())) {
                result.add(userDO);
            }
        }
        return result;
    }

    @Override
    public UserDO loadByExternalUserIdAndExternalUserType(String externalUserId, UserType externalUserType) {
        UserDO userDO = getUserRepository().findByExternalUserIdAndExternalUserType(externalUserId, externalUserType);
        if (userDO == null) {
            userDO = new UserDO();
            userDO.setExternalUserId(externalUserId);
            userDO.setExternalUserType(externalUserType);
            // The new unionId is a random UUID with its hyphens removed: 32 hexadecimal
            // characters.
            userDO.setUnionId(UUID.randomUUID().toString().replace("-", ""));
            getUserRepository().saveOrUpdate(userDO);
        }
        return userDO;
    }

    @Override
    public Set<UserDO> findByUnionId(String unionId) {
        // Copies the list into a LinkedHashSet, which keeps the repository's order and drops equal
        // duplicates.
        return new LinkedHashSet<UserDO>(getUserRepository().findByUnionId(unionId));
    }

    @Override
    public Map<String, UserDO> findByUnionIds(Set<String> unionIds) {
        Map<String, UserDO> result = new HashMap<String, UserDO>();
        if (unionIds == null || unionIds.isEmpty()) {
            return result;
        }
        for (UserDO userDO : getUserRepository().findByUnionIds(unionIds)) {
            // Several users can share one unionId; when they do, the last one the repository
            // returns wins in the map.
            result.put(userDO.getUnionId(), userDO);
        }
        return result;
    }

    @Override
    public Map<UserType, String> findAllUser(List<UserVO> allUserVos) {
        Map<UserType, String> result = new HashMap<UserType, String>();
        if (allUserVos == null) {
            return result;
        }
        for (UserVO userVO : allUserVos) {
            try {
                // A parse or conversion failure is logged and that user is skipped. The result is
                // keyed by UserType, so with two users of the same type only the later one's
                // unionId remains.
                UserType userType = UserType.fromPersistance(userVO.getLappUserType());
                String externalUserId = UserContextConverterUtil.convertToExternalUserId(userVO.getLappUserId(), userType);
                result.put(userType, loadByExternalUserIdAndExternalUserType(externalUserId, userType).getUnionId());
            } catch (PersistentModelParseException e) {
                LogUtil.error("用户获取失败！", e);
            } catch (Exception e) {
                LogUtil.error("用户获取失败！", e);
            }
        }
        return result;
    }

    @Override
    public void delUserByUnionId(String unionId) {
        getUserRepository().delUserByUnionId(unionId);
    }
}
