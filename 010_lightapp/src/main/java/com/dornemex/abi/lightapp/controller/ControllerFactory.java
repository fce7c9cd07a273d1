/*
 * Maps a path prefix key to a controller class and creates a fresh instance for each lookup, so
 * controller fields do not carry over between lookups. The class table is filled with the built-in
 * controllers at class load and can be extended or overridden through regist. A second list holds
 * prefix and method pairs, and isLappBodyJson reports whether a pair is in it.
 */
package com.dornemex.abi.lightapp.controller;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Controller工厂
 * 
 */
public class ControllerFactory {
    /**
     * controller类映射
     */
    private static Map<String, Class<? extends AbstractController>> CONTROLLER_CLASS_MAP = new HashMap<String, Class<? extends AbstractController>>();

    private static List<String> LAPP_BODY_JSON = new ArrayList<>();

    static {
        CONTROLLER_CLASS_MAP.put("lappAnalysisMgr", AnalysisController.class);
        CONTROLLER_CLASS_MAP.put("behavior", BehaviorController.class);
        CONTROLLER_CLASS_MAP.put("config", ConfigController.class);
        CONTROLLER_CLASS_MAP.put("lappDatacenter", DatacenterController.class);
        CONTROLLER_CLASS_MAP.put("lappDirectoryMgr", DirectoryController.class);
        CONTROLLER_CLASS_MAP.put("image", ImageController.class);
        CONTROLLER_CLASS_MAP.put("message", MessageController.class);
        CONTROLLER_CLASS_MAP.put("praise", PraiseController.class);
        CONTROLLER_CLASS_MAP.put("reply", ReplyController.class);
        CONTROLLER_CLASS_MAP.put("sharing", SharingController.class);
        CONTROLLER_CLASS_MAP.put("sharingTarget", SharingTargetController.class);
        CONTROLLER_CLASS_MAP.put("webApi", WebApiController.class);

        LAPP_BODY_JSON.add("lappAnalysisMgr,deleteAnalysisAndShare");
        LAPP_BODY_JSON.add("lappAnalysisMgr,loadByPublishIds");
        LAPP_BODY_JSON.add("lappAnalysisMgr,loadOwnByPublishIds");
        LAPP_BODY_JSON.add("lappAnalysisMgr,rollBack");
        LAPP_BODY_JSON.add("lappAnalysisMgr,deleteLargeThumb");
    }

    /**
     * Replaces any controller already registered under the same path, including the built-in ones.
     */
    public static void regist(String path, Class<? extends AbstractController> clazz) {
        CONTROLLER_CLASS_MAP.put(path, clazz);
    }

    /**
     * 根据请求路径获得Controller对象
     * 
     * @param servletPathPrefix key
     * @return Controller
     */
    public static AbstractController getController(String servletPathPrefix) {
        Class<? extends AbstractController> clazz = CONTROLLER_CLASS_MAP.get(servletPathPrefix);
        if (clazz == null) {
            throw new RuntimeException("controller class not found");
        }
        try {
            // The class needs an accessible no-argument constructor; any failure to create it is
            // rethrown as a RuntimeException that wraps the cause.
            return (AbstractController) clazz.newInstance();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static boolean isLappBodyJson(String urlPrefix, String methodName) {
        // Joins the prefix and method with a comma, so ("lappAnalysisMgr", "rollBack") gives
        // "lappAnalysisMgr,rollBack", which is in the list. The match is exact and case-sensitive.
        return LAPP_BODY_JSON.contains(urlPrefix + "," + methodName);
    }
}
