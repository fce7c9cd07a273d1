/*
 * Collects, for one user session, the file name behind each cached data source tag and the temp
 * file type that file belongs to, serving as the data source lookup for heartbeat temp file
 * handling. getFileInfos fetches the session once, looks up each tag's cached AbstractDataSource
 * and maps every file that source owns to a type.
 */
package com.dornemex.abi.common.heartbeat;

import com.dornemex.abi.common.cache.AbstractDataSource;
import com.dornemex.abi.common.cache.MultiFileDataSource;
import com.dornemex.abi.common.cache.SingleFileDataSource;
import com.dornemex.abi.common.session.IUserSession;
import com.dornemex.abi.common.session.SessionUtil;
import com.dornemex.abi.filesystem.manager.heartbeat.AbstractHeartbeatTempFileHandler;
import com.dornemex.abi.filesystem.manager.model.AbstractFileType;
import com.dornemex.abi.filesystem.manager.model.TempFileType;
import com.dornemex.abi.util.LogUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 获取用户会话中缓存的数据源所对应的文件信息，支持单文件和多文件数据源
 *
 */
public class DataSourceHandler implements AbstractHeartbeatTempFileHandler.IDataSourceHandler {

    @Override
    public Map<String, AbstractFileType> getFileInfos(String sessionId, List<String> tags) {

        // Keyed by file name, so a name seen twice keeps the type of the last put. An empty tag
        // list, or tags that resolve to nothing, give an empty map.
        Map<String, AbstractFileType> fileInfos = new HashMap<>();
        // Fetched once before the loop. If this returns null, the first getCache call throws a
        // NullPointerException.
        IUserSession qingSession = SessionUtil.getUserSession(sessionId);

        for (String tag : tags) {
            AbstractDataSource dataSource = qingSession
                    .getCache(AbstractDataSource.getCacheKey(tag), AbstractDataSource.class);

            // A null from getCache fails both instanceof checks and ends in the warning branch, so
            // the tag adds no entry.
            if (dataSource instanceof SingleFileDataSource) {
                SingleFileDataSource singleFileDataSource = (SingleFileDataSource) dataSource;
                AbstractFileType fileType = singleFileDataSource.getStoreFileType();
                String fileName = singleFileDataSource.getFileName();
                fileInfos.put(fileName, fileType);
            } else if (dataSource instanceof MultiFileDataSource) {
                MultiFileDataSource multiFileDataSource = (MultiFileDataSource) dataSource;
                String boxXMLModelFile = multiFileDataSource.getBoxXMLModelFile();
                String extractDataTraceSpansFile = multiFileDataSource.getExtractDataTraceSpansFile();
                // For a multi-file source the model and trace files are DS_CACHE and each data
                // file is TEMP_QS. For example, model m, trace t and data files {a: d1, b: d2}
                // give four entries.
                fileInfos.put(boxXMLModelFile, TempFileType.DS_CACHE);
                fileInfos.put(extractDataTraceSpansFile, TempFileType.DS_CACHE);

                Map<String, String> fileNames = multiFileDataSource.getDataFiles();
                for (String fileName : fileNames.values()) {
                    fileInfos.put(fileName, TempFileType.TEMP_QS);
                }
            } else {
                LogUtil.warn("abi.heartbeat: could not find data source by tag:" + tag);
            }
        }
        return fileInfos;
    }
}
