/*
 * Builds absolute paths under the local data folder.
 */
package com.dornemex.abi.filesystem.manager.localimpl;

/**
 * 本地数据目录下的路径
 */
public class FileSysUtil {

    private FileSysUtil() {
    }

    /**
     * @param relativePath 以分隔符开头的相对路径，如 "/AiDocStorage"
     * @return 数据目录（abi.data.dir）下该路径的绝对路径
     */
    public static String getAbsoluteFilePath(String relativePath) {
        // Plain concatenation with no separator added: a folder "/data" and the argument
        // "AiDocStorage" would give "/dataAiDocStorage".
        return LocalFile.getDataFolder().getPath() + relativePath;
    }
}
