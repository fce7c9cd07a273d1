package com.dornemex.abi.ai.harness.opencode.sdk.api;

import com.google.gson.reflect.TypeToken;
import com.dornemex.abi.ai.harness.opencode.sdk.OpenCodeConfig;
import com.dornemex.abi.ai.harness.opencode.sdk.model.file.FileInfo;
import com.dornemex.abi.ai.harness.opencode.sdk.model.file.FileNode;
import com.dornemex.abi.ai.harness.opencode.sdk.model.file.FileReadResponse;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

/**
 * File API for file operations.
 */
public class FileApi extends BaseApi {

    public FileApi(OpenCodeConfig config) {
        super(config);
    }

    /**
     * List files at the given path.
     *
     * @param path      file path
     * @param directory optional working directory
     * @return list of file nodes
     */
    public List<FileNode> list(String path, String directory) {
        Map<String, String> params = directoryParams(directory);
        // path is always added, even when null, and goes after directory in the query.
        params.put("path", path);
        // The TypeToken keeps the FileNode element type for Gson.
        Type listType = new TypeToken<List<FileNode>>() {}.getType();
        return get("file", params, listType);
    }

    /**
     * Read file content.
     *
     * @param path      file path
     * @param directory optional working directory
     * @return file content
     */
    public FileReadResponse read(String path, String directory) {
        Map<String, String> params = directoryParams(directory);
        params.put("path", path);
        // The query has the same shape as list, but the result is a single FileReadResponse, so
        // the Class overload is enough.
        return get("file/content", params, FileReadResponse.class);
    }

    /**
     * Get file status for all files.
     *
     * @param directory optional working directory
     * @return list of file info
     */
    public List<FileInfo> status(String directory) {
        Map<String, String> params = directoryParams(directory);
        // Only the directory parameter is sent. The result type is kept by the TypeToken.
        Type listType = new TypeToken<List<FileInfo>>() {}.getType();
        return get("file/status", params, listType);
    }
}
