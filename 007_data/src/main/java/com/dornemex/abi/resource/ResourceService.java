/*
 * Builds the cache key for a user's uploaded file by joining a fixed prefix, the user id and the
 * file URL with an underscore.
 */
package com.dornemex.abi.resource;

/**
 * 上传文件资源：会话中记录某用户刚上传的文件所用的键
 */
public class ResourceService {

    private static final String UPLOAD_FILE_CACHE_KEY_PREFIX = "abi_upload_file_";

    private ResourceService() {
    }

    public static String getUploadFileCacheKey(String userId, String fileUrl) {
        return UPLOAD_FILE_CACHE_KEY_PREFIX + userId + "_" + fileUrl;
    }
}
