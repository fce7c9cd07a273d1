/*
 * Maps each publish source type to a constructor that takes a user context, database executor and
 * transaction manager. Registration resolves the constructor once, and each create call builds a
 * fresh domain from it, so a type must be registered before it is requested. The name helpers
 * build a domain for one type and ask it. confirmSourceTypeByPublishInfo asks each registered
 * domain in turn to recognise a record, then falls back to dashboard or subject.
 */
package com.dornemex.abi.publish.domain;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.publish.exception.MismatchSourceTypeException;
import com.dornemex.abi.publish.model.PublishPO;
import com.dornemex.abi.publish.model.PublishSourceEnum;
import com.dornemex.abi.util.LogUtil;

import java.lang.reflect.Constructor;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * <p>描述:发布源领域工厂</p>
 */
public class PublishSourceDomainFactory {

    /**
     * Static and shared by every caller; registering a type again replaces its constructor, and
     * the HashMap gives no defined order when its keys are iterated.
     */
    private static Map<PublishSourceEnum,Constructor<? extends IPublishSourceDomain>> PUBLISH_SOURCE_DOMAIN_CLASS_MAP = new HashMap<PublishSourceEnum,Constructor<? extends IPublishSourceDomain>>();


    /**
     * Package-private; every member is static.
     */
    PublishSourceDomainFactory(){

    }

    /**
     * 通过发布源类型，创建发布源领域接口对象
     * @param userContext
     * @param dbExecutor
     * @param tx
     * @param publishSourceEnum 发布源类型
     * @throws MismatchSourceTypeException 源类型没有维护
     */
    public static IPublishSourceDomain createPublishSourceDomain(UserContext userContext,IDBExecutor dbExecutor,ITransactionManagement tx,PublishSourceEnum publishSourceEnum)throws MismatchSourceTypeException{
        Constructor<? extends IPublishSourceDomain> constructor =  PUBLISH_SOURCE_DOMAIN_CLASS_MAP.get(publishSourceEnum);
        // A type that was never registered fails with MismatchSourceTypeException naming the type.
        if(constructor == null){
            throw new MismatchSourceTypeException("can't confirm SourceType : " + publishSourceEnum.name());
        }
        try {
            // Reflection errors, including exceptions thrown inside the domain's constructor,
            // surface as an unchecked RuntimeException.
            return constructor.newInstance(userContext,dbExecutor,tx);
        }catch (Exception e){
            throw new RuntimeException(e);
        }
    }

    /**
     * 注册发布源领域
     * @param publishSource
     * @param clazz
     */
    public static void registPublishSourceDomain(PublishSourceEnum publishSource,Class<? extends IPublishSourceDomain> clazz){
        try{
            // The class needs a public constructor with exactly these three parameter types in
            // this order; otherwise NoSuchMethodException is rethrown unchecked and nothing is
            // registered.
            Constructor<? extends IPublishSourceDomain> constructor = clazz.getConstructor(UserContext.class, IDBExecutor.class, ITransactionManagement.class);
            PUBLISH_SOURCE_DOMAIN_CLASS_MAP.put(publishSource,constructor);
        }catch (Exception e){
            throw new RuntimeException(e.getMessage(),e);
        }

    }

    /**
     * 获取发布名称
     * @param userContext
     * @param tx
     * @param dbExecutor
     * @param bizTag 角色标识
     * @param publishSourceEnum 源类型
     * @throws SQLException
     * @throws AbstractIntegratedException
     */
    public static String getPublishSourceName(UserContext userContext, ITransactionManagement tx, IDBExecutor dbExecutor, String bizTag, PublishSourceEnum publishSourceEnum)throws SQLException, AbstractIntegratedException, MismatchSourceTypeException {
        IPublishSourceDomain publishSourceDomain = PublishSourceDomainFactory.createPublishSourceDomain(userContext,dbExecutor,tx,publishSourceEnum);
        if(publishSourceDomain != null){
            // The enum's name is passed as the source type name.
            return publishSourceDomain.getPublishSourceName(bizTag,publishSourceEnum.name());
        }
        return bizTag;
    }

    /***
     * 获取发布分组名称
     * @param userContext
     * @param tx
     * @param dbExecutor
     * @param bizTag 角色标识
     * @param publishSourceEnum 源类型
     * @throws SQLException
     * @throws AbstractIntegratedException
     */
    public static String getPublishSourceGroupName(UserContext userContext, ITransactionManagement tx, IDBExecutor dbExecutor, String bizTag, PublishSourceEnum publishSourceEnum)throws SQLException, AbstractIntegratedException, MismatchSourceTypeException {
        IPublishSourceDomain publishSourceDomain = PublishSourceDomainFactory.createPublishSourceDomain(userContext,dbExecutor,tx,publishSourceEnum);
        if(publishSourceDomain != null){
            return publishSourceDomain.getPublishSourceGroupName(bizTag,publishSourceEnum.name());
        }
        return bizTag;
    }

    /**
     * 通过发布信息多出源文件信息匹配源文件类型
     * @param userContext  用户上下文
     * @param tx    事务管理器
     * @param dbExecutor 数据库执行器
     * @param publishInfo 发布信息
     * @return
     * @throws AbstractIntegratedException
     * @throws SQLException
     */
    public static PublishSourceEnum confirmSourceTypeByPublishInfo(UserContext userContext,ITransactionManagement tx,IDBExecutor dbExecutor,PublishPO publishInfo)throws AbstractIntegratedException, SQLException {
        if(publishInfo == null){
            return null;
        }
        // A type already stored on the record wins without consulting any domain.
        if(publishInfo.getPublishSourceType() != null){
            return publishInfo.getPublishSourceType();
        }
        Set<PublishSourceEnum> keyset  = PUBLISH_SOURCE_DOMAIN_CLASS_MAP.keySet();
        // Each registered type builds its own domain, and the first non-null answer is returned,
        // in whatever order the HashMap yields keys.
        for(PublishSourceEnum key : keyset ){
            IPublishSourceDomain publishSourceDomain;
            try {
                publishSourceDomain = PublishSourceDomainFactory.createPublishSourceDomain(userContext,dbExecutor,tx,key);
            }catch (MismatchSourceTypeException e){
                LogUtil.error(e.getMessage(),e);
                continue;
            }

            PublishSourceEnum  sourceType = publishSourceDomain.confirmSourceTypeByPublishInfo(publishInfo);
            if(sourceType != null){
               return sourceType;
            }
        }
        // Fallback when no domain recognises the record: a record with no schema id is treated as
        // a dashboard; one with, for example, schema id "S1" is treated as a subject.
        if(publishInfo.getSchemaId() == null){
            return PublishSourceEnum.dashboard;
        }
        return PublishSourceEnum.subject;
    }
}
