/*
 * Reads the file status and file contents of an agent session's working directory through the
 * OpenCode client. Both public methods first resolve the directory from the session id with
 * OpenCodeDirectoryResolver and pass it to each client call. Before a read, validateFilePath turns
 * the caller's path into a normalised path relative to that directory and rejects anything that
 * leaves it. Only that checked path reaches the client.
 */
package com.dornemex.abi.ai.harness.domain;

import com.dornemex.abi.ai.harness.opencode.OpenCodeClientFactory;
import com.dornemex.abi.ai.harness.opencode.OpenCodeDirectoryResolver;
import com.dornemex.abi.ai.harness.opencode.sdk.OpenCodeClient;
import com.dornemex.abi.ai.harness.opencode.sdk.model.file.FileInfo;
import com.dornemex.abi.ai.harness.opencode.sdk.model.file.FileReadResponse;

import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

/**
 * OpenCode 文件领域类。
 * <p/>
 * 封装文件状态和内容读取逻辑，二者都通过 {@code OpenCodeDirectoryResolver} 解析工作目录。
 */
public class OpenCodeFileDomain {

  /**
   * 获取指定会话的文件状态列表。
   */
  public List<FileInfo> listFileStatus(String sessionId) {
    // No caller-supplied path is involved here, so no validation runs; the method returns the
    // client's status list for the directory as is.
    String directory = OpenCodeDirectoryResolver.resolve(sessionId);
    OpenCodeClient client = OpenCodeClientFactory.getClient();
    return client.file().status(directory);
  }

  /**
   * 读取指定会话中文件的内容。
   */
  public FileReadResponse readFileContent(String sessionId, String filePath) {
    String directory = OpenCodeDirectoryResolver.resolve(sessionId);
    // 校验 filePath 防止路径穿越
    filePath = validateFilePath(filePath, directory);
    OpenCodeClient client = OpenCodeClientFactory.getClient();
    return client.file().read(filePath, directory);
  }

  /**
   * 校验文件路径，防止路径穿越攻击。
   * <p>
   * 验证用户提供的 filePath 解析后仍在 baseDirectory 内，并返回规范化的相对路径。
   * 不使用字符串前缀判断（易被同级兄弟目录绕过），而是校验规范化后的
   * absolutePath 是否以 basePath 为路径前缀。
   *
   * @param filePath  用户提供的文件路径（应为相对路径）
   * @param baseDirectory  会话工作目录
   * @return 规范化的相对路径
   * @throws IllegalArgumentException 如果路径穿越检测到或路径为空
   */
  String validateFilePath(String filePath, String baseDirectory) {
    // Null and empty paths are rejected before resolving, because resolving an empty path would
    // yield the base directory itself.
    if (filePath == null || filePath.isEmpty()) {
      throw new IllegalArgumentException("filePath must not be empty");
    }
    Path basePath;
    Path resolvedPath;
    try {
      // A relative baseDirectory is made absolute against the process working directory. An
      // absolute filePath comes back unchanged from resolve, so it passes only when it already
      // lies inside basePath.
      basePath = Paths.get(baseDirectory).normalize().toAbsolutePath();
      resolvedPath = basePath.resolve(filePath).normalize().toAbsolutePath();
    } catch (InvalidPathException e) {
      throw new IllegalArgumentException("Invalid file path: " + e.getMessage());
    }
    // 用 Path.startsWith 做路径边界检查，防止同级目录前缀混淆
    // 例如 baseDirectory="/data/workdir" 时，解析结果 "/data/workdir-evil" 按字符串前缀会误判为匹配
    if (!resolvedPath.startsWith(basePath)) {
      throw new IllegalArgumentException("Invalid file path: directory traversal not allowed");
    }
    // 返回规范化的相对路径，确保后续使用的是解析后的安全路径而非原始输入
    return basePath.relativize(resolvedPath).toString();
  }
}
