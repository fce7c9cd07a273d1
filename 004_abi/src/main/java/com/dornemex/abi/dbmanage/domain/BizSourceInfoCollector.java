/*
 * Keeps one process-wide IBizSourceInfoCollect in a static field so callers can hand any
 * AbstractSource to collect without knowing the implementation. registerImpl must run before
 * collect does anything, and a later registration replaces the earlier one.
 */
package com.dornemex.abi.dbmanage.domain;

import com.dornemex.abi.data.model.designtime.AbstractSource;

/**
 * 业务源信息收集器
 */
public class BizSourceInfoCollector {
    /**
     * 业务源信息收集器实现类
     */
    private static IBizSourceInfoCollect collectorImpl;

    /**
     * 业务源信息收集器实现类
     * @param impl 实现类
     */
    public static void registerImpl(IBizSourceInfoCollect impl){
        BizSourceInfoCollector.collectorImpl = impl;
    }

    /**
     * 收集业务源信息
     * @param source 业务源
     */
    public static void collect(AbstractSource source) {
        // With nothing registered, collect silently does nothing.
        if (collectorImpl == null) {
            return;
        }
        BizSourceInfoCollector.collectorImpl.collect(source);
    }

    /**
     * 业务源信息收集器接口
     */
    public static interface IBizSourceInfoCollect {
        public void collect(AbstractSource source);
    }
}
