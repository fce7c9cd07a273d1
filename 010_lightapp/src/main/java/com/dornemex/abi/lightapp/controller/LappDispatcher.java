/*
 * Routes a light-app request to a controller method by reflection and sets up the per-thread state
 * that method needs. dispatch splits the path into a controller prefix and a method name, installs
 * a JDBC executor and a transaction manager, and builds a LappContext with the resolved user,
 * request body and content type. It then invokes the public method that takes the parameter map
 * and a ResponseResult. Any failure from that point on is written into the returned response as an
 * error wrap, and the context is removed in finally.
 */
package com.dornemex.abi.lightapp.controller;

import com.dornemex.abi.lightapp.cache.CacheServiceFactory;
import com.dornemex.abi.lightapp.cache.MemoryCacheService;
import com.dornemex.abi.lightapp.context.ContextManager;
import com.dornemex.abi.lightapp.context.LappContext;
import com.dornemex.abi.lightapp.exception.PersistentModelParseException;
import com.dornemex.abi.lightapp.file.FileManagerUtil;
import com.dornemex.abi.lightapp.file.LocalFileManager;
import com.dornemex.abi.lightapp.exception.QingLappException;
import com.dornemex.abi.lightapp.exception.QingProgramException;
import com.dornemex.abi.lightapp.model.datacenter.DatacenterDO;
import com.dornemex.abi.lightapp.model.user.UserDO;
import com.dornemex.abi.lightapp.model.user.UserType;
import com.dornemex.abi.lightapp.response.ResponseErrorWrap;
import com.dornemex.abi.lightapp.response.ResponseResult;
import com.dornemex.abi.lightapp.response.ResponseUtil;
import com.dornemex.abi.lightapp.service.impl.DatacenterServiceImpl;
import com.dornemex.abi.lightapp.service.impl.UserServiceImpl;
import com.dornemex.abi.lightapp.thirdapp.AbstractUserContext;
import com.dornemex.abi.lightapp.thirdapp.robot.RobotContext;
import com.dornemex.abi.lightapp.thirdapp.yzj.YZJUserContext;
import com.dornemex.abi.server.JdbcDBExecutor;
import com.dornemex.abi.server.JdbcTransactionManagement;
import com.dornemex.abi.server.Repository;
import com.dornemex.abi.util.StringUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * 轻应用请求入口：把 "<prefix>/<method>" 交给 ControllerFactory 的Controller，
 * 期间在当前线程设置 LappContext、IDBExecutor、ITransactionManagement。
 * 用户：参数 lappUserId/lappUserType（发布端调用），否则为登录用户id（云之家用户类型）。
 */
public class LappDispatcher {

    static {
        // Runs once, when the class loads and before any dispatch: each cache name gets its own
        // MemoryCacheService, so session, code and token entries never share a map.
        CacheServiceFactory.regist(CacheServiceFactory.CACHE_NAME_SESSION, new MemoryCacheService());
        CacheServiceFactory.regist(CacheServiceFactory.CACHE_NAME_CODE, new MemoryCacheService());
        CacheServiceFactory.regist(CacheServiceFactory.CACHE_NAME_TOKEN, new MemoryCacheService());
        FileManagerUtil.setImpl(new LocalFileManager());
    }

    /**
     * @param path 轻应用地址之后的路径，如 "lappAnalysisMgr/get"
     * @param parameters 请求参数（查询与表单）
     * @param body 请求体，ControllerFactory 指定为json体的接口使用，上传文件的接口从 LappContext 读取
     * @param contentType 请求体的类型
     * @param userId 登录用户id，可为null
     * @return 响应：json，或二进制内容
     */
    public static ResponseResult dispatch(String path, Map<String, String[]> parameters, byte[] body, String contentType,
            String userId) {
        // Example: "/lappAnalysisMgr/get" trims to "lappAnalysisMgr/get", and the split at the
        // last slash gives prefix "lappAnalysisMgr" and method "get"; "a/b/c" gives prefix "a/b".
        String trimmed = path.startsWith("/") ? path.substring(1) : path;
        int slash = trimmed.lastIndexOf('/');
        // A slash index of -1 (no slash) or 0 (a leading slash left after trimming) leaves no
        // prefix. This throws before the try, so the caller gets the exception, not an error
        // response; a trailing slash instead yields an empty method name, which fails later as
        // method not found.
        if (slash <= 0) {
            throw new IllegalArgumentException("lightapp path must be <prefix>/<method>: " + path);
        }
        String prefix = trimmed.substring(0, slash);
        String methodName = trimmed.substring(slash + 1);
        // Works on a copy, so adding the body entry never changes the caller's map.
        Map<String, String[]> params = new HashMap<String, String[]>(parameters);
        // Only endpoints that ControllerFactory marks as JSON-bodied get the body, decoded as
        // UTF-8, under the reserved key.
        if (ControllerFactory.isLappBodyJson(prefix, methodName) && body != null) {
            params.put(AbstractController.LAPP_BODY_JSON_KEY, new String[] { new String(body, StandardCharsets.UTF_8) });
        }

        Repository repository = Repository.get();
        // These are set before the user context is built, because the user lookup in
        // createUserContext needs the database.
        ContextManager.setCurrentDBExecutor(new JdbcDBExecutor(repository));
        ContextManager.setCurrentTransactionManagement(new JdbcTransactionManagement(repository));
        ResponseResult response = new ResponseResult();
        try {
            LappContext lappContext = new LappContext();
            // createUserContext installs a temporary LappContext of its own; the one set below
            // replaces it and adds the body and content type.
            lappContext.setUserContext(createUserContext(params, userId));
            lappContext.setRequestBody(body);
            lappContext.setRequestContentType(contentType);
            ContextManager.set(lappContext);

            AbstractController controller = ControllerFactory.getController(prefix);
            // getMethod finds only public methods, so an action must be public and take exactly
            // (Map, ResponseResult).
            Method method = controller.getClass().getMethod(methodName, Map.class, ResponseResult.class);
            method.invoke(controller, params, response);
        } catch (InvocationTargetException e) {
            // Unwraps the reflection wrapper so that the controller's own exception decides the
            // error wrap.
            writeError(response, e.getCause());
        } catch (NoSuchMethodException e) {
            writeError(response, new QingProgramException("method not found: " + path));
        } catch (Exception e) {
            // Also catches failures from the user and controller lookups that run before the
            // invoke.
            writeError(response, e);
        } finally {
            ContextManager.remove();
        }
        return response;
    }

    /**
     * Lapp exceptions and runtime exceptions are wrapped as they are; any other throwable, such as
     * an IOException from a controller, is first wrapped in a RuntimeException.
     */
    private static void writeError(ResponseResult response, Throwable e) {
        if (e instanceof QingLappException) {
            ResponseUtil.writeResponse(response, new ResponseErrorWrap((QingLappException) e));
        } else if (e instanceof RuntimeException) {
            ResponseUtil.writeResponse(response, new ResponseErrorWrap((RuntimeException) e));
        } else {
            ResponseUtil.writeResponse(response, new ResponseErrorWrap(new RuntimeException(e)));
        }
    }

    private static AbstractUserContext createUserContext(Map<String, String[]> params, String userId)
            throws PersistentModelParseException, QingProgramException {
        // The lappUserId parameter takes precedence over the login userId, and lappUserType is
        // read only together with it. Example: lappUserId=u1 with no type gives u1 as YZJ_OPENID;
        // with no parameter, a userId of u2 gives u2, also as YZJ_OPENID.
        String externalUserId = first(params, "lappUserId");
        UserType userType = UserType.YZJ_OPENID;
        if (StringUtils.isNotEmpty(externalUserId)) {
            String lappUserType = first(params, "lappUserType");
            if (StringUtils.isNotEmpty(lappUserType)) {
                userType = UserType.fromPersistance(lappUserType);
            }
        } else {
            externalUserId = userId;
        }
        if (StringUtils.isEmpty(externalUserId)) {
            // 无用户的接口：图片、一次性code
            return null;
        }
        // Only ROBOT_PUSH gets a RobotContext; every other type uses YZJUserContext.
        AbstractUserContext userContext = userType == UserType.ROBOT_PUSH ? new RobotContext() : new YZJUserContext();
        userContext.setExternalUserId(externalUserId);
        userContext.setExternalUserType(userType);
        // The corp id comes from the eid parameter and is null when that parameter is absent.
        userContext.setCorpid(first(params, "eid"));
        // 先放入上下文：查询与建立用户需要数据库访问
        LappContext lappContext = new LappContext();
        lappContext.setUserContext(userContext);
        ContextManager.set(lappContext);
        UserDO userDO = new UserServiceImpl().loadByExternalUserIdAndExternalUserType(externalUserId, userType);
        userContext.setUnionId(userDO.getUnionId());
        // A datacenter is attached only when the request names one.
        String datacenterUUID = first(params, "datacenterUUID");
        if (StringUtils.isNotEmpty(datacenterUUID)) {
            DatacenterDO datacenterDO = new DatacenterServiceImpl().findByDatacenterUUID(datacenterUUID);
            userContext.setDatacenterDO(datacenterDO);
        }
        return userContext;
    }

    /**
     * A missing or empty parameter array reads as null; values after the first are ignored.
     */
    private static String first(Map<String, String[]> params, String name) {
        String[] values = params.get(name);
        return values == null || values.length == 0 ? null : values[0];
    }
}
