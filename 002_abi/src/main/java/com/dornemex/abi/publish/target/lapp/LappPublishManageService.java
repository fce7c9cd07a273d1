/*
 * Answers the light-app requests of the publish service. Each public method decodes its
 * parameters, runs one lookup inside output, and returns the encoded response bytes. Light-app
 * identities come from the registered ILappStrategy. getLappContexts builds a UserContext per user
 * id that copies the caller's account and tenant, so one request can resolve many users.
 */
package com.dornemex.abi.publish.target.lapp;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.strategy.CustomStrategyRegistrar;
import com.dornemex.abi.publish.lapp.model.LappUserContext;
import com.dornemex.abi.publish.lapp.model.PublishLappConfigVO;
import com.dornemex.abi.publish.target.lapp.strategy.ILappStrategy;
import com.dornemex.abi.response.ResponseSuccessWrap;
import com.dornemex.abi.response.ResponseUtil;
import com.dornemex.abi.util.JsonUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * 轻应用发布与定时推送的服务：用户在轻应用上的身份由宿主的轻应用策略（ILappStrategy）给出
 */
public class LappPublishManageService extends AbstractLappService {

    @Override
    protected LappUserContext getLappContext(String appId) {
        // appId is ignored, so the identity depends only on the current user.
        return getLappContextOf(userContext);
    }

    private LappUserContext getLappContextOf(UserContext user) {
        // Passes an empty list of light-app configs, so the strategy receives no configuration
        // entries to work from.
        return CustomStrategyRegistrar.getStrategy(ILappStrategy.class).getLappUserContext(
                new ArrayList<PublishLappConfigVO>(), user, dbExecutor, tx, scheduleEngine);
    }

    /**
     * 各用户在轻应用上的身份：userId、lappUserId、lappUserType
     */
    private LappContextResult getLappContexts(Collection<String> userIds) {
        List<Map<String, String>> authorizedUsers = new ArrayList<Map<String, String>>(userIds.size());
        for (String userId : userIds) {
            // Only userId, accountId and tenantId are set, so the strategy sees each user inside
            // the caller's account and tenant.
            UserContext user = new UserContext();
            user.setUserId(userId);
            user.setAccountId(userContext.getAccountId());
            user.setTenantId(userContext.getTenantId());
            LappUserContext lappUserContext = getLappContextOf(user);
            // Each entry has exactly three keys. For user u1 it reads {userId=u1, lappUserId=...,
            // lappUserType=...}, with the last two values taken from the strategy.
            Map<String, String> authorizedUser = new HashMap<String, String>(4);
            authorizedUser.put("userId", userId);
            authorizedUser.put("lappUserId", lappUserContext.getLappUserId());
            authorizedUser.put("lappUserType", lappUserContext.getLappUserType());
            authorizedUsers.add(authorizedUser);
        }
        LappContextResult result = new LappContextResult();
        result.setAuthorizedUsers(authorizedUsers);
        return result;
    }

    private static byte[] output(Callable<Object> data) {
        try {
            // Any exception from the lookup, checked or not, is turned into an error response here
            // instead of being thrown to the caller.
            return ResponseUtil.output(new ResponseSuccessWrap(data.call()));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    @Override
    public byte[] loadThirdPartyConfig(Map<String, String> params) {
        return output(() -> getPublishManageDomain().loadThirdPartyConfig());
    }

    @Override
    public byte[] loadDatacenterInfo(Map<String, String> params) {
        return output(() -> getLappSyncDomain().loadDatacenterInfoMap());
    }

    @Override
    public byte[] getLappContext(Map<String, String> params) {
        return output(() -> getLappContext(params.get("appId")));
    }

    @Override
    public byte[] getLappContextsByIds(Map<String, String> params) {
        // userIds arrives as a JSON array of strings in the request parameters.
        return output(() -> getLappContexts(JsonUtil.<String>decodeFromStringToList(params.get("userIds"), String.class)));
    }

    @Override
    public byte[] loadPermissionLappContexts(Map<String, String> params) {
        return output(() -> {
            Set<String> userIds = new HashSet<String>();
            // Only the second set, userIds, is read afterwards; the map and the third set are
            // discarded once the call returns.
            getPublishManageDomain().collectPermissionUserInfos(new HashMap<String, Set<String>>(), userIds,
                    new HashSet<String>(), JsonUtil.<String>decodeFromStringToList(params.get("publishIds"), String.class));
            return getLappContexts(userIds);
        });
    }

    @Override
    public byte[] getAllLappContextsByUserIds(Map<String, String> params) {
        // Returns the same result as getLappContextsByIds and reads the same userIds parameter.
        return getLappContextsByIds(params);
    }
}
