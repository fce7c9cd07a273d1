/*
 * Loads the first IQProfilerSupporter found by ServiceLoader once, on first use, and hands that
 * same instance, or null, to every later caller.
 */
package com.dornemex.abi.util;

import com.dornemex.abi.common.spi.IQProfilerSupporter;

import java.util.Iterator;
import java.util.ServiceLoader;

/**
 * 取得通过 ServiceLoader 注册的性能分析扩展，没有时为 null
 */
public final class QProfilerSupporter {

    /**
     * The volatile flag makes the double-checked lock work. supporter is written before loaded
     * becomes true, so a thread that sees loaded as true also sees supporter.
     */
    private static volatile boolean loaded;

    private static IQProfilerSupporter supporter;

    private QProfilerSupporter() {
    }

    public static IQProfilerSupporter getProfilerSupporter() {
        if (!loaded) {
            synchronized (QProfilerSupporter.class) {
                if (!loaded) {
                    Iterator<IQProfilerSupporter> it = ServiceLoader.load(IQProfilerSupporter.class).iterator();
                    // Only the first provider is used, and any others are ignored.
                    supporter = it.hasNext() ? it.next() : null;
                    loaded = true;
                }
            }
        }
        return supporter;
    }
}
