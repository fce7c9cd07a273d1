/*
 * Static holder for the single IFileManager in use. getImpl returns null until setImpl runs, and
 * each setImpl call replaces the previous one.
 */
package com.dornemex.abi.lightapp.file;

/**
 * 文件管理工具类
 */
public class FileManagerUtil {

  private static IFileManager fileManager;

  public static void setImpl(IFileManager fileManagerImpl) {
    FileManagerUtil.fileManager = fileManagerImpl;
  }

  public static IFileManager getImpl() {
    return fileManager;
  }
}
