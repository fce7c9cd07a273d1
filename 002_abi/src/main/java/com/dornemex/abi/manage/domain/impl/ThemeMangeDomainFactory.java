/*
 * Builds theme management domain objects from a theme type string. A static map, shared by all
 * callers, links each type key to an AbstractThemeManageDomain subclass. It starts with "0" and
 * "1" and grows through register. create looks up the key, then reflectively calls the subclass
 * constructor that takes UserContext, ITransactionManagement, IDBExecutor and IScheduleEngine in
 * that order, passing its arguments straight through.
 */
package com.dornemex.abi.manage.domain.impl;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.manage.domain.AbstractThemeManageDomain;
import com.dornemex.abi.schedule.IScheduleEngine;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

public class ThemeMangeDomainFactory {

    private static Map<String, Class<?extends AbstractThemeManageDomain>> map = new HashMap<String, Class<? extends AbstractThemeManageDomain>>();

    static {
        map.put("0", SubjectManageDomain.class);
        map.put("1", DashboardManageDomain.class);
    }

    /**
     * 
     * 注册器，如果themeType存在，则不重复注册
     * 
     * @param themeType 专题业务类型
     * @param clazz 该专题类型的实现类
     */
    public static void register(String themeType, Class<? extends AbstractThemeManageDomain> clazz) {
        // First registration wins: registering "0" again leaves SubjectManageDomain in place, and
        // no error is raised.
        if (map.get(themeType) == null) {
            map.put(themeType, clazz);
        }
    }

    public static AbstractThemeManageDomain create(String themeType, UserContext userContext,
                                              ITransactionManagement tx, IDBExecutor dbExecutor, IScheduleEngine scheduleEngine) {

        Class<? extends AbstractThemeManageDomain> clazz = map.get(themeType);
        // An unregistered type yields null rather than an exception, so callers must check the
        // result.
        if (clazz == null) {
            return null;
        }

        try {
            // Each registered class must declare a constructor with exactly these four parameter
            // types in this order, or NoSuchMethodException is raised.
            Constructor<? extends AbstractThemeManageDomain> constructor =
                    clazz.getDeclaredConstructor(UserContext.class, ITransactionManagement.class,
                            IDBExecutor.class, IScheduleEngine.class);
            AbstractThemeManageDomain instance = constructor.newInstance(userContext, tx, dbExecutor, scheduleEngine);
            return instance;
        } catch (NoSuchMethodException e) {
            // Every reflective failure is rethrown unchecked with the original as its cause. This
            // includes an exception thrown inside the constructor, which arrives wrapped in
            // InvocationTargetException.
            throw new RuntimeException(e);
        }
        catch (SecurityException e) {
            throw new RuntimeException(e);
        }
        catch (InstantiationException e) {
            throw new RuntimeException(e);
        }
        catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        catch (IllegalArgumentException e) {
            throw new RuntimeException(e);
        }
        catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }
}
