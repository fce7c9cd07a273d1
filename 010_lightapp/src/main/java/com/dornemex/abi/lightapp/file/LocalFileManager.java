/*
 * Stores uploaded images as uniquely named files in lapp/image under the abi.data.dir directory
 * and maps those names back to files. getImageFile is the single check on names: save produces
 * names that it accepts, and deleteFile and isInWhiteList go through it. Any name it rejects
 * counts as whitelisted and is never deleted.
 */
package com.dornemex.abi.lightapp.file;

import com.dornemex.abi.lightapp.util.SystemPropertyUtil;
import com.dornemex.abi.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * 图片文件保存在数据目录的 lapp/image 下，以文件名为路径；
 * 不是该目录下的文件名（如默认图标的地址）属于白名单，不删除。
 */
public class LocalFileManager implements IFileManager {

  public static File getImageDir() {
    return new File(SystemPropertyUtil.getProperty("abi.data.dir"), "lapp/image");
  }

  /**
   * 文件名对应的图片文件，不是合法文件名时为null
   */
  public static File getImageFile(String filePath) {
    // Only letters, digits, underscore, dot and hyphen are allowed, with no leading dot.
    // "img12.png" passes, while "a/b.png" and ".." give null, so a file always sits directly in
    // the image directory.
    if (StringUtils.isBlank(filePath) || !filePath.matches("[\\w.-]+") || filePath.startsWith(".")) {
      return null;
    }
    return new File(getImageDir(), filePath);
  }

  /**
   * 保存上传的图片，返回其路径（文件名）
   */
  public static String save(byte[] content, String fileName) throws IOException {
    // Keeps the last extension only when the name ends in a dot followed by word characters:
    // "a.b.png" gives ".png", while "noext" and "x." give "".
    String suffix = fileName != null && fileName.matches(".*\\.\\w+") ? fileName.substring(fileName.lastIndexOf('.')) : "";
    File dir = getImageDir();
    Files.createDirectories(dir.toPath());
    // createTempFile picks a fresh name starting with img, so two uploads with the same file name
    // never overwrite each other.
    File file = File.createTempFile("img", suffix, dir);
    Files.write(file.toPath(), content);
    return file.getName();
  }

  @Override
  public void deleteFile(String filePath) throws IOException {
    File file = getImageFile(filePath);
    if (file != null) {
      Files.deleteIfExists(file.toPath());
    }
  }

  @Override
  public boolean isInWhiteList(String filePath) {
    return getImageFile(filePath) == null;
  }

  /**
   * 下载地址（...?path=文件名）转为文件名，已是文件名的原样返回
   */
  @Override
  public String convertToPersistentFile(String fileUrl) {
    int index = fileUrl.lastIndexOf("path=");
    // Takes everything after the last "path=" and URL-decodes it, so "...?path=img1.png" gives
    // "img1.png".
    return index < 0 ? fileUrl : URLDecoder.decode(fileUrl.substring(index + 5), StandardCharsets.UTF_8);
  }
}
