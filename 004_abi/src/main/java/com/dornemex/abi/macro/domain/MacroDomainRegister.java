/*
 * Maps each MacroType to an AbstractMacroDomain subclass in a static HashMap and creates instances
 * of that subclass on demand by reflection. Registering a type again replaces its previous class.
 * Each lookup builds a new instance through a constructor taking an IDBExecutor, an
 * ITransactionManagement and a UserContext, so every registered class must declare a constructor
 * with exactly those parameter types.
 */
package com.dornemex.abi.macro.domain;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.macro.exception.MacroException;
import com.dornemex.abi.macro.model.MacroType;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

/**
 * 
 * 各宏指令领域层注册器
 * 
 */
public class MacroDomainRegister {
    /**
     * 宏指令全局注册池
     */
    private static Map<MacroType, Class<? extends AbstractMacroDomain>> map = new HashMap<MacroType, Class<? extends AbstractMacroDomain>>();

    /**
     * 注册各宏指令领域层实现类
     * 
     * @param macroType 宏指令类型
     * @param domainClass 宏指令领域层实现类型
     */
    public static void regist(MacroType macroType, Class<? extends AbstractMacroDomain> domainClass) {
        map.put(macroType, domainClass);
    }

    /**
     * 根据宏指令类型获取宏指令领域层实现类
     * 
     * @param type 宏指令类型
     * @param dbExecutor 数据库执行类
     * @param tx 事务
     * @param userContext 用户上下文
     * @return 宏指令领域层实现类实例
     */
    public static AbstractMacroDomain getMacroDomain(MacroType type, IDBExecutor dbExecutor,
            ITransactionManagement tx, UserContext userContext) throws MacroException {
        Class<? extends AbstractMacroDomain> clazz = map.get(type);
        try {
            Constructor<? extends AbstractMacroDomain> constructor = clazz.getDeclaredConstructor(IDBExecutor.class, ITransactionManagement.class, UserContext.class);
            // An exception thrown inside the constructor arrives as InvocationTargetException; it
            // and every other reflection failure, including a missing constructor, are wrapped in
            // MacroException with the original exception as cause.
            return constructor.newInstance(dbExecutor, tx, userContext);
        } catch (InstantiationException e) {
            throw new MacroException(e);
        } catch (IllegalAccessException e) {
            throw new MacroException(e);
        } catch (NoSuchMethodException e) {
            throw new MacroException(e);
        } catch (SecurityException e) {
            throw new MacroException(e);
        } catch (IllegalArgumentException e) {
            throw new MacroException(e);
        } catch (InvocationTargetException e) {
            throw new MacroException(e);
        }
    }
}
