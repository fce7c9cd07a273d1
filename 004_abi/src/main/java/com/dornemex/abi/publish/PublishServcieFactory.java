/*
 * Creates publish-management services by target type from a static registry of constructors. The
 * static block registers AnalysisCenterManageService under type 1, so that type is available once
 * the class loads. registPublishServcie can add further types by storing each class's no-argument
 * constructor.
 */
package com.dornemex.abi.publish;

import com.dornemex.abi.publish.target.analysiscenter.AnalysisCenterManageService;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

public class PublishServcieFactory {

    PublishServcieFactory(){
    }

    private static Map<Integer, Constructor<? extends AbstractPublishManageService>>  PUBLISH_TARGET_DOMAIN_CLASS_MAP = new HashMap<>();

    static {
        registPublishServcie(1,  AnalysisCenterManageService.class);
    }

    /**
     * 生成发布管理的服务，如果为空默认为分析中心
     */
    public static AbstractPublishManageService createPublishServcie(Integer targetType){

        // A null type falls back to 1. For example, a request with no target type gets an
        // AnalysisCenterManageService.
        if (targetType==null){
            targetType = 1; //默认为分析中心
        }
        Constructor<? extends AbstractPublishManageService> constructor = PUBLISH_TARGET_DOMAIN_CLASS_MAP.get(targetType);
        // A type with no registered constructor ends in a RuntimeException here, since every
        // exception from this step is wrapped.
        try {
            return constructor.newInstance();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static void registPublishServcie(int tartgetType , Class<? extends AbstractPublishManageService> clazz){

        try {
            // The class needs a public no-argument constructor, otherwise registration throws a
            // RuntimeException. Registering a type again replaces its entry.
            Constructor<? extends AbstractPublishManageService> constructor = clazz.getConstructor();
            PUBLISH_TARGET_DOMAIN_CLASS_MAP.put(tartgetType, constructor);
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }
}
