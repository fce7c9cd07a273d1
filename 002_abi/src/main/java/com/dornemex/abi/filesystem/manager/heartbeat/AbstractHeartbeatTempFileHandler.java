/*
 * Keeps temporary files alive while clients use them and deletes them once idle, using the file's
 * modification time as its last-use stamp. keepAlive reads a client's tag set from the global
 * session, renews its expiry and touches each file the data source handler maps from those tags.
 * clean scans the folders of the subclass's file types and removes files older than the idle
 * window. The two methods meet only through lastModified, so anything else that changes it also
 * shifts cleanup.
 */
package com.dornemex.abi.filesystem.manager.heartbeat;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import com.dornemex.abi.common.session.IGlobalSession;
import com.dornemex.abi.common.session.SessionUtil;
import com.dornemex.abi.filesystem.manager.FileFactory;
import com.dornemex.abi.filesystem.manager.localimpl.LocalFile;
import com.dornemex.abi.filesystem.manager.model.AbstractFileType;
import com.dornemex.abi.filesystem.manager.model.TempFileType;
import com.dornemex.abi.util.LogUtil;

/**
 * 心跳维持的临时文件：客户端在用的数据源标签（tag）所对应的文件随心跳续期，久未续期的文件被清除
 */
public abstract class AbstractHeartbeatTempFileHandler {

    /**
     * 由用户会话中按 tag 缓存的数据源找出其文件：文件名到文件类型
     */
    public interface IDataSourceHandler {
        Map<String, AbstractFileType> getFileInfos(String sessionId, List<String> tags);
    }

    private final IDataSourceHandler dataSourceHandler;

    protected AbstractHeartbeatTempFileHandler(IDataSourceHandler dataSourceHandler) {
        this.dataSourceHandler = dataSourceHandler;
    }

    /**
     * 本处理器负责清理的临时文件类型
     */
    protected abstract List<TempFileType> getFileTypes();

    /**
     * 客户端心跳：续期其标签集合，并把标签所指的文件标记为刚刚使用
     */
    public void keepAlive(String sessionId, String clientId) {
        IGlobalSession globalSession = SessionUtil.getGlobalSessionImpl();
        String tagKey = FileHeartbeatManager.getTagKey(clientId);
        String[] tags = globalSession.getSetValues(tagKey);
        // With no tags, the set's expiry is not renewed and no file is touched.
        if (tags == null || tags.length == 0) {
            return;
        }
        // Renewed before touching files, so the tag set lives TAG_ID_TTL minutes from this
        // heartbeat.
        globalSession.expireAfter(tagKey, FileHeartbeatManager.TAG_ID_TTL, TimeUnit.MINUTES);
        long now = System.currentTimeMillis();
        for (Map.Entry<String, AbstractFileType> entry : dataSourceHandler.getFileInfos(sessionId, Arrays.asList(tags))
                .entrySet()) {
            if (entry.getKey() == null || entry.getValue() == null) {
                continue;
            }
            try {
                File file = FileFactory.newFileVisitor(entry.getValue(), entry.getKey()).getLocalFileSystemFile();
                // Directories and missing files are skipped.
                if (file.isFile()) {
                    file.setLastModified(now);
                }
            } catch (IOException e) {
                // A file that cannot be resolved is logged and skipped, so the remaining files
                // still get renewed.
                LogUtil.warn("abi.heartbeat: can not touch file " + entry.getKey());
            }
        }
    }

    /**
     * 删除负责类型中超过 idleMillis 未被写入或续期的文件
     */
    public void clean(long idleMillis) {
        // Example: with an idleMillis of 30 minutes, a file whose last touch came more than 30
        // minutes before this run is removed.
        long deadline = System.currentTimeMillis() - idleMillis;
        for (TempFileType fileType : getFileTypes()) {
            File[] files = LocalFile.getTypeFolder(fileType).listFiles();
            // listFiles gives null when the folder is missing or unreadable, and then that type is
            // skipped.
            if (files == null) {
                continue;
            }
            for (File file : files) {
                if (file.isFile() && file.lastModified() < deadline) {
                    FileFactory.clearTempFile(fileType, file.getName());
                }
            }
        }
    }
}
