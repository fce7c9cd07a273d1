package com.dornemex.abi.lightapp.file;

import java.io.IOException;

/**
 * 文件管理实现接口
 * 
 */
public interface IFileManager {
 
  /**
   * 删除一个文件
   * @param filePath 文件路径
   * @throws IOException
   */
  public void deleteFile(String filePath) throws IOException;
  
  /**
   * 判断文件是否在白名单内
   */
  public boolean isInWhiteList(String filePath);

  /**
   * 转换为持久化文件
   */
  public String convertToPersistentFile(String fileUrl);
}
