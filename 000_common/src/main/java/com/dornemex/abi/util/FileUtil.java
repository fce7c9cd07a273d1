/*
 * Thin java.io.File helpers, chiefly a recursive delete.
 */
package com.dornemex.abi.util;

import java.io.File;

/**
 * 本地文件工具
 */
public class FileUtil {

    private FileUtil() {
    }

    public static File newFile(String path) {
        return new File(path);
    }

    /**
     * 递归删除目录及其内容（也可删单个文件）；不存在时什么也不做
     */
    public static boolean deleteDir(File dir) {
        if (dir == null || !dir.exists()) {
            return true;
        }
        // Children go first because a non-empty directory cannot be deleted; listFiles gives null
        // for a plain file, which ends the recursion.
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteDir(child);
            }
        }
        return dir.delete();
    }
}
