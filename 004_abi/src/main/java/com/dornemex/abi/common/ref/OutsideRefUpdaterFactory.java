/*
 * Keeps a static list of updater classes and builds one instance of each for a given database
 * executor and reference type, in registration order.
 */
package com.dornemex.abi.common.ref;

import com.dornemex.abi.common.dao.IDBExecutor;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

/**
 * 外部引用更新器的注册与创建
 */
public class OutsideRefUpdaterFactory {

    private static final List<Class<? extends OutsideRefUpdater>> list = new ArrayList<Class<? extends OutsideRefUpdater>>(8);

    /**
     * Neither duplicates nor the required constructor are checked here. A class lacking the
     * constructor only fails when getAllRefUpdater runs.
     */
    public static void addRefUpdater(Class<? extends OutsideRefUpdater> refUpdater) {
        list.add(refUpdater);
    }

    /**
     * Any reflection failure, such as a missing constructor or a constructor that throws, is
     * wrapped in a RuntimeException and discards the instances already built. An empty registry
     * returns an empty list.
     */
    public static List<OutsideRefUpdater> getAllRefUpdater(IDBExecutor dbExecutor, String refType) {
        List<OutsideRefUpdater> mapRefUpdaters = new ArrayList<OutsideRefUpdater>();
        try {
            for (int i = 0; i < list.size(); i++) {
                Class<? extends OutsideRefUpdater> clazz = list.get(i);
                Constructor<? extends OutsideRefUpdater> constructor = clazz.getConstructor(IDBExecutor.class, String.class);
                OutsideRefUpdater mapRefUpdater = constructor.newInstance(dbExecutor, refType);
                mapRefUpdaters.add(mapRefUpdater);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return mapRefUpdaters;
    }
}
