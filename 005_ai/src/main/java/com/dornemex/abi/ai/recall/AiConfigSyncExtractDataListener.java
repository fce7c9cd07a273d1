/*
 * Reacts to completed data extractions by passing the event's subject and table ids to whichever
 * IAiConfigSyncStrategy is registered. With no registered strategy it logs a warning and does
 * nothing, and any exception from the sync is logged and swallowed so it never reaches the code
 * that fired the event.
 */
package com.dornemex.abi.ai.recall;

import com.dornemex.abi.ai.config.IAiConfigSyncStrategy;
import com.dornemex.abi.common.strategy.CustomStrategyRegistrar;
import com.dornemex.abi.table.event.ExtractDataEvent;
import com.dornemex.abi.table.event.IExtractDataListener;
import com.dornemex.abi.util.LogUtil;

/**
 * AI 配置同步监听器
 * 当提取数据完成后，委托给已注册的 IAiConfigSyncStrategy 实现
 * 若无实现则跳过同步，若有实现则调度执行
 */
public class AiConfigSyncExtractDataListener implements IExtractDataListener {

    private static final String LOG_PREFIX = "ABI-AI-SYNC";

    @Override
    public void onExtractDataCompleted(ExtractDataEvent event) {
        String subjectId = event.getSubjectId();
        String tableId = event.getTableId();

        LogUtil.info(LOG_PREFIX + " onExtractDataCompleted start, subjectId=" + subjectId + ", tableId=" + tableId);

        try {
            // The strategy is looked up on every event rather than cached, so a strategy
            // registered after this listener was created is still used.
            IAiConfigSyncStrategy strategy = CustomStrategyRegistrar.getStrategy(IAiConfigSyncStrategy.class);
            if (strategy != null) {
                strategy.syncTable(subjectId, tableId);
                LogUtil.info(LOG_PREFIX + " onExtractDataCompleted syncTable completed, subjectId=" + subjectId + ", tableId=" + tableId);
            } else {
                LogUtil.warn(LOG_PREFIX + " onExtractDataCompleted no IAiConfigSyncStrategy registered, skipped, subjectId=" + subjectId + ", tableId=" + tableId);
            }
        } catch (Exception e) {
            LogUtil.warn(LOG_PREFIX + " onExtractDataCompleted syncTable failed, subjectId=" + subjectId + ", tableId=" + tableId + ", error=" + e.getMessage());
        }
    }
}
