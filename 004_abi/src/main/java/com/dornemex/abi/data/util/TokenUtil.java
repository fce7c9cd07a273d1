/*
 * Obtains access tokens for an auth model and caches each one in the global session. There are two
 * flows: a two-call flow that gets an app token and then logs in, or a single enhanced getToken
 * call. getAccessToken is the entry point: it resolves the server address and account id, reports
 * the address through the caller's map, and builds a cache key from every input. Only on a cache
 * miss does it call createEnhancedAccessToken or createAccessToken, and the latter calls
 * createAppToken first. Each create method posts JSON through HttpUtil and reads the token from
 * the reply's data object.
 */
package com.dornemex.abi.data.util;

import com.dornemex.abi.data.exception.api.OpenAPIErrorCode;
import com.google.gson.JsonObject;
import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.session.IGlobalSession;
import com.dornemex.abi.common.session.SessionUtil;
import com.dornemex.abi.common.strategy.CustomStrategyRegistrar;
import com.dornemex.abi.common.strategy.environment.IEnvironmentStrategy;
import com.dornemex.abi.data.exception.api.OpenAPIAuthException;
import com.dornemex.abi.data.model.designtime.source.authmodel.CosmicAuthModel;
import com.dornemex.abi.util.DateUtils;
import com.dornemex.abi.util.HttpUtil;
import com.dornemex.abi.util.JsonUtil;
import com.dornemex.abi.util.LogUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.binary.Base64;

/**
 * 创建应用用途的accessToken
 *
 */
public class TokenUtil {
    /**
     * Each path is appended to the server address with no separator added, so the address is
     * expected without a trailing slash.
     */
    private static final String GET_APP_TOKEN = "/api/getAppToken.do";
    private static final String GET_ACCESS_TOKEN = "/api/login.do";
    private static final String GET_ENHANCED_ACCESS_TOKEN = "/kapi/oauth2/getToken";
    /**
     * Sent as the language field by createAppToken and createEnhancedAccessToken; the login
     * request in createAccessToken does not carry it.
     */
    private static final String LANGUAGE = "zh_CN";


    /**
     * 获取某个空间经过认证后的accessToken
     *
     * @param headsMap        回传参数给调用方（serverAddress）
     */
    public static String getAccessToken(CosmicAuthModel cosmicAuthModel, Map headsMap)
            throws OpenAPIAuthException {
        UserContext userContext = UserContext.getCurrent();
        String cosmicServerAddress = cosmicAuthModel.getCosmicServerAddress();
        String accountId = cosmicAuthModel.getAccountId();

        // For a Local model the server address and account id come from the running environment;
        // every other type uses the model's own values.
        if (CosmicAuthModel.CosmicType.Local == cosmicAuthModel.getCosmicType()) {
            IEnvironmentStrategy environmentStrategy = CustomStrategyRegistrar.getStrategy(IEnvironmentStrategy.class);
            // A missing strategy or a non-Cosmic environment throws OpenAPIAuthException before
            // headsMap is touched or any request is made.
            if (null != environmentStrategy && environmentStrategy.isCosmicEnv()) {
                cosmicServerAddress = environmentStrategy.getDomainContextUrl();
                // With no current user context the model's accountId is kept and only a warning is
                // logged.
                if (null == userContext) {
                    LogUtil.warn("getAccessToken context is null");
                } else {
                    accountId = userContext.getAccountId();
                }
            } else {
                // 判断是否是超脑环境
                throw new OpenAPIAuthException(OpenAPIErrorCode.COSMIC_AUTH_ENV_ERROR);
            }
        }

        // Set before the cache lookup, so the caller gets the resolved address on a cache hit as
        // well as on a fresh fetch.
        headsMap.put("serverAddress", cosmicServerAddress);

        // A null user type stays null and appears as the text null in the cache key.
        String userType = cosmicAuthModel.getUserType() == null ? null : cosmicAuthModel.getUserType().toPersistance();
        String userTypeValue = cosmicAuthModel.getUserTypeValue();

        // The key joins every input that affects the issued token. appId and appSecret are
        // appended with no separator between them, and null parts become the text null, giving a
        // shape such as COSMIC_<appId><appSecret>_<userType>_..._true.
        StringBuilder sb = new StringBuilder("COSMIC_");
        sb.append(cosmicAuthModel.getAppId()).append(cosmicAuthModel.getAppSecret()).append("_")
                .append(userType).append("_").append(userTypeValue).append("_")
                .append(cosmicAuthModel.getProxyUser()).append("_").append(accountId).append("_")
                .append(cosmicServerAddress).append("_").append(cosmicAuthModel.isTokenEnhanced());
        String cacheKey = sb.toString();

        IGlobalSession globalQingSession = SessionUtil.getGlobalSessionImpl();
        String accessToken = globalQingSession.get(cacheKey);
        // Only a miss makes network calls; if a create call throws, nothing is cached and the
        // exception propagates.
        if (accessToken == null) {
            // The enhanced flow passes the proxy user as the user name and ignores userType and
            // userTypeValue; the plain flow uses those two and ignores the proxy user.
            if (cosmicAuthModel.isTokenEnhanced()) {
                accessToken = createEnhancedAccessToken(cosmicServerAddress,
                        cosmicAuthModel.getProxyUser(), accountId,
                        cosmicAuthModel.getAppId(), cosmicAuthModel.getAppSecret());
            } else {
                accessToken = createAccessToken(cosmicServerAddress, userType, userTypeValue,
                        accountId, cosmicAuthModel.getAppId(), cosmicAuthModel.getAppSecret());
            }
            // token 缓存1小时
            globalQingSession.set(cacheKey, accessToken, 1, TimeUnit.HOURS);
        }
        return accessToken;
    }


    /**
     * Makes two requests per call: createAppToken first, then a login post that carries that app
     * token with the account and user identity. A reply without a data object makes
     * getAsJsonObject return null, and reading access_token then throws NullPointerException.
     */
    public static String createAccessToken(String cosmicServerAddress, String userType,
                                           String userTypeValue, String accountId, String appId, String appSecret) {
        String appToken = createAppToken(cosmicServerAddress, accountId, appId, appSecret);
        Map<String, String> requestBody = new HashMap<String, String>(5);
        requestBody.put("accountId", accountId);
        requestBody.put("apptoken", appToken);
        requestBody.put("usertype", userType);
        requestBody.put("user", userTypeValue);

        String accessTokenResult =
                HttpUtil.post(cosmicServerAddress + GET_ACCESS_TOKEN, null,
                        JsonUtil.encodeToString(requestBody));
        JsonObject jsonObject =
                JsonUtil.decodeFromString(accessTokenResult, JsonObject.class);
        JsonObject resultObject = jsonObject.getAsJsonObject("data");
        String accessToken = resultObject.get("access_token").getAsString();
        return accessToken;
    }

    /**
     * Posts the app id, the decoded secret, the account id and the language, then returns
     * data.app_token from the JSON reply.
     */
    public static String createAppToken(String cosmicServerAddress, String accountId, String appId,
                                        String appSecret) {
        Map<String, String> requestBody = new HashMap<String, String>(5);
        requestBody.put("appId", appId);
        // appSecret参数应明文传输，获取时 base64 解码
        requestBody.put("appSecret", new String(Base64.decodeBase64(appSecret)));
        requestBody.put("accountId", accountId);
        requestBody.put("language", LANGUAGE);

        String appTokenResult =
                HttpUtil.post(cosmicServerAddress + GET_APP_TOKEN, null,
                        JsonUtil.encodeToString(requestBody));
        JsonObject jsonObject =
                JsonUtil.decodeFromString(appTokenResult, JsonObject.class);
        JsonObject resultObject = jsonObject.getAsJsonObject("data");
        String appToken = resultObject.get("app_token").getAsString();
        return appToken;
    }

    /**
     * Makes one request with the client credentials, user name and account, plus a fresh nonce and
     * a timestamp to the second, then returns data.access_token.
     */
    public static String createEnhancedAccessToken(String cosmicServerAddress, String userName,
                                                   String accountId, String appId, String appSecret) {
        Map<String, String> requestBody = new HashMap<String, String>();
        requestBody.put("client_id", appId);

        // appSecret参数应明文传输，获取时 base64 解码
        requestBody.put("client_secret", new String(Base64.decodeBase64(appSecret)));

        requestBody.put("username", userName);
        requestBody.put("accountId", accountId);
        // A new random UUID is made on each call, so each request carries its own nonce.
        requestBody.put("nonce", UUID.randomUUID().toString());
        String timeStamp = DateUtils.currentFormatDate("yyyy-MM-dd HH:mm:ss");
        requestBody.put("timestamp", timeStamp);
        requestBody.put("language", LANGUAGE);

        String accessTokenResult =
                HttpUtil.post(cosmicServerAddress + GET_ENHANCED_ACCESS_TOKEN, null,
                        JsonUtil.encodeToString(requestBody));
        JsonObject jsonObject;
        // Only decoding of the reply is guarded; on failure the request parameters and the raw
        // reply are logged, then the same exception is rethrown.
        try {

            jsonObject =
                    JsonUtil.decodeFromString(accessTokenResult, JsonObject.class);
        } catch (Exception e) {
            // 日志中不输出密钥
            Map<String, String> logParams = new HashMap<String, String>(requestBody);
            // The copy is edited, so requestBody itself stays unchanged.
            logParams.remove("client_secret");
            LogUtil.error("createEnhancedAccessToken params:" + JsonUtil.encodeToString(logParams) + ", response:" + accessTokenResult);
            throw e;
        }
        // A parsed reply that lacks data or access_token fails here with NullPointerException,
        // outside the logging catch.
        JsonObject resultObject = jsonObject.getAsJsonObject("data");
        return resultObject.get("access_token").getAsString();
    }

}
