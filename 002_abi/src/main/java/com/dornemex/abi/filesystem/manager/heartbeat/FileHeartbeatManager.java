/*
 * Wires one heartbeat handler for the TEMP_QS and DS_CACHE folders into static entry points.
 * heartbeat renews a client's files on demand, and start schedules the idle sweep.
 */
package com.dornemex.abi.filesystem.manager.heartbeat;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import com.dornemex.abi.common.heartbeat.DataSourceHandler;
import com.dornemex.abi.filesystem.manager.model.TempFileType;
import com.dornemex.abi.util.ThreadPoolManage;

/**
 * 临时文件心跳服务：客户端的数据源标签存于全局会话（键见 getTagKey，存活 TAG_ID_TTL 分钟），
 * 标签所指的数据源缓存文件由心跳续期，超过 TAG_ID_TTL 分钟未续期的定期清除
 */
public class FileHeartbeatManager {

    /**
     * 客户端标签集合及其文件的存活分钟数
     */
    public static final long TAG_ID_TTL = 30;

    private static final String TAG_KEY_PREFIX = "abi.heartbeat.tags.";

    /**
     * compareAndSet makes start schedule the sweep only once, even when several threads call it.
     */
    private static final AtomicBoolean STARTED = new AtomicBoolean();

    private static final AbstractHeartbeatTempFileHandler DATA_SOURCE_FILE_HANDLER = new AbstractHeartbeatTempFileHandler(
            new DataSourceHandler()) {
        @Override
        protected List<TempFileType> getFileTypes() {
            return Arrays.asList(TempFileType.TEMP_QS, TempFileType.DS_CACHE);
        }
    };

    private FileHeartbeatManager() {
    }

    public static String getTagKey(String clientId) {
        return TAG_KEY_PREFIX + clientId;
    }

    /**
     * 启动定期清理，多次调用只启动一次
     */
    public static void start() {
        if (STARTED.compareAndSet(false, true)) {
            // The first run comes after 30 minutes, then one every 30. A file touched just after a
            // run is just under 30 minutes old at the next run and survives it, so an untouched
            // file can remain for up to about 60 minutes.
            ThreadPoolManage.scheduleAtFixRate(new Runnable() {
                @Override
                public void run() {
                    DATA_SOURCE_FILE_HANDLER.clean(TimeUnit.MINUTES.toMillis(TAG_ID_TTL));
                }
            }, TAG_ID_TTL, TAG_ID_TTL, TimeUnit.MINUTES);
        }
    }

    /**
     * 客户端心跳：续期该客户端标签所指的文件
     */
    public static void heartbeat(String sessionId, String clientId) {
        DATA_SOURCE_FILE_HANDLER.keepAlive(sessionId, clientId);
    }
}
