/*
 * Maps a private-cloud flag to one of two env objects, both created once when the class loads.
 * Each call returns the same shared instance; neither env class has instance fields, so sharing
 * carries no per-caller state.
 */
package com.dornemex.abi.publish.lapp.env;

import java.util.HashMap;
import java.util.Map;

/**
 * @description:   轻应用环境工厂类
 */
public class LappEnvFactory {

    private static final String LAPPENV_PRIVATE = "LAPPENV_PRIVATE";
    private static final String LAPPENV_PUBLIC = "LAPPENV_PUBLIC";

    private static final Map<String, AbstractLappEnv> factory = new HashMap<>(16);
    static {
        factory.put(LAPPENV_PRIVATE, new LappPrivateEnv());
        factory.put(LAPPENV_PUBLIC, new LappPublicEnv());
    }

    /**
     * 获取环境类对象
     *
     * @param isPrivate 标识是否私有云
     * @return 当前环境对应的环境对象
     */
    public static AbstractLappEnv getLappEnv(boolean isPrivate) {
        // Both keys are filled in the static block, so the result is never null.
        String currentLappEnv = isPrivate ? LAPPENV_PRIVATE : LAPPENV_PUBLIC;
        return factory.get(currentLappEnv);
    }
}
