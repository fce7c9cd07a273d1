/*
 * Manages a user's agent sessions by pairing OpenCode client calls with the user-session rows kept
 * by OpenCodeSessionDao. The current user comes from the platform RequestContext. Most operations
 * on a given session first call assertSessionOwnership, which looks up that row, before touching
 * the remote session. Creating, deleting and the metadata updates run inside a transaction opened
 * with beginRequired and always closed with end. setDBExecutor and setTransactionManagement must
 * be called before any method that uses the DAO or a transaction.
 */
package com.dornemex.abi.ai.harness.domain;

import com.dornemex.abi.ai.harness.dao.OpenCodeSessionDao;
import com.dornemex.abi.ai.harness.model.ChatSession;
import com.dornemex.abi.ai.harness.opencode.OpenCodeClientFactory;
import com.dornemex.abi.ai.harness.opencode.OpenCodeDirectoryResolver;
import com.dornemex.abi.ai.harness.opencode.sdk.OpenCodeClient;
import com.dornemex.abi.ai.harness.opencode.sdk.model.question.QuestionRequest;
import com.dornemex.abi.ai.harness.opencode.sdk.model.session.Session;
import com.dornemex.abi.ai.harness.opencode.sdk.model.session.SessionMessagesResponse;
import com.dornemex.abi.ai.harness.opencode.sdk.model.session.SessionNewParams;
import com.dornemex.abi.ai.harness.opencode.sdk.model.session.SessionRevertParams;
import com.dornemex.abi.ai.harness.opencode.sdk.model.session.SessionStatus;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.filesystem.manager.FileFactory;
import com.dornemex.abi.filesystem.manager.api.IFile;
import com.dornemex.abi.filesystem.manager.api.IFileWriter;
import com.dornemex.abi.filesystem.manager.model.TempFileType;
import com.dornemex.abi.util.CloseUtil;
import com.dornemex.abi.util.JsonUtil;
import com.dornemex.abi.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;

/**
 * OpenCode 会话领域类。
 * <p/>
 * 封装会话的生命周期管理：创建、查询、删除、标题/主题 ID 更新、
 * 消息查询、会话中止、会话回滚、所有权校验以及会话导出。
 */
public class OpenCodeSessionDomain {

  /**
   * Must be set before the DAO is first used; getUserSessionDao captures it once and keeps that
   * DAO even if this field changes later.
   */
  private IDBExecutor dbExecutor;
  /**
   * Needed by every method that opens a transaction: create, delete, and both metadata updates.
   */
  private ITransactionManagement tx;
  private OpenCodeSessionDao openCodeSessionDao;

  /**
   * 设置数据库执行器。
   */
  public void setDBExecutor(IDBExecutor dbExecutor) {
    this.dbExecutor = dbExecutor;
  }

  /**
   * 设置事务管理器。
   */
  public void setTransactionManagement(ITransactionManagement tx) {
    this.tx = tx;
  }

  /**
   * 获取 OpenCode 会话数据访问对象。延迟初始化。
   *
   * @return OpenCodeSessionDao 实例
   */
  private OpenCodeSessionDao getUserSessionDao() {
    // Not synchronised; the first caller builds the DAO from whatever dbExecutor holds at that
    // moment.
    if (openCodeSessionDao == null) {
      openCodeSessionDao = new OpenCodeSessionDao(dbExecutor);
    }
    return openCodeSessionDao;
  }

  /**
   * 获取当前用户 ID。
   *
   * @return 当前用户 ID
   */
  private String getCurrUserId() {
    RequestContext requestContext = RequestContext.get();
    // A missing context or a user id of -101101 is treated as no current user, and every caller
    // stops with IllegalStateException.
    if (requestContext == null || requestContext.getCurrUserId() == -101101L) {
      throw new IllegalStateException("current user is unavailable");
    }
    // The numeric id is converted to the string form stored in FUSERID.
    return String.valueOf(requestContext.getCurrUserId());
  }

  // ==================== 会话生命周期 ====================

  /**
   * 创建会话。在事务中创建 OpenCode 会话并写入本地用户会话关联记录。
   *
   * @param title     会话标题
   * @param subjectId 会话主体 ID
   * @return 带主体 ID 的会话 DTO
   */
  public Session createSession(String title, String subjectId) {
    // Titles longer than 200 characters are cut to the first 200; for example, a 250-character
    // title keeps characters 0 to 199. Null or empty titles pass through unchanged.
    if (StringUtils.isNotEmpty(title) && title.length() > 200) {
      title = title.substring(0, 200);
    }
    // Resolved without a session id because the session does not exist yet.
    String directory = OpenCodeDirectoryResolver.resolve();
    // The agent server works in this folder: it must exist before the first message.
    new File(directory).mkdirs();
    OpenCodeClient client = OpenCodeClientFactory.getClient();
    SessionNewParams params = SessionNewParams.builder()
        .title(title)
        .directory(directory)
        .build();
    // The user is read before the transaction, so a missing user fails before any remote session
    // is created.
    String userId = getCurrUserId();

    Session session;
    try {
      // The remote create and the local insert share this transaction; if either throws,
      // markRollback undoes the local work and the caller gets a RuntimeException. The method
      // returns the ChatSession carrying subjectId, not the bare client Session.
      tx.beginRequired();
      session = client.session().create(params);
      ChatSession chatSession = ChatSession.from(session);
      chatSession.setSubjectId(subjectId);
      getUserSessionDao().insertUserSession(userId, chatSession);
      return chatSession;
    } catch (Exception e) {
      tx.markRollback();
      throw new RuntimeException("failed to create session", e);
    } finally {
      // end runs on both success and failure, so every beginRequired is matched by an end.
      tx.end();
    }
  }

  /**
   * 查询当前用户的所有会话列表。
   *
   * @return 用户会话列表
   */
  public List<? extends Session> listSessions() {
    String userId = getCurrUserId();
    // Served only from the local table, newest update first; no client call is made.
    return getUserSessionDao().listSessionsByUserId(userId);
  }

  /**
   * 删除会话。在事务中删除 OpenCode 会话和本地用户会话关联记录。
   *
   * @param sessionId 会话ID
   * @return 是否删除成功
   */
  public Boolean deleteSession(String sessionId) {
    // The directory and user are resolved before the transaction opens.
    String directory = OpenCodeDirectoryResolver.resolve(sessionId);
    OpenCodeClient client = OpenCodeClientFactory.getClient();
    String userId = getCurrUserId();
    Boolean deleted;
    try {
      tx.beginRequired();
      // Ownership is checked inside the transaction and before the client delete, so a session
      // that belongs to another user is never deleted remotely.
      assertSessionOwnership(sessionId);
      deleted = client.session().delete(sessionId, directory);
      // The local row is removed whatever Boolean the client returned, and that Boolean is the
      // method's result.
      getUserSessionDao().deleteByUserIdAndSessionId(userId, sessionId);
    } catch (Exception e) {
      tx.markRollback();
      throw new RuntimeException("failed to delete session", e);
    } finally {
      tx.end();
    }
    return deleted;
  }

  // ==================== 消息操作 ====================

  /**
   * 获取会话消息。包含对会话所有权的完整校验。
   *
   * @param sessionId 会话ID
   * @return 消息响应列表
   */
  public List<SessionMessagesResponse> getMessages(String sessionId) {
    // Ownership is checked before any client call; an id the user does not own throws
    // IllegalStateException.
    assertSessionOwnership(sessionId);
    String directory = OpenCodeDirectoryResolver.resolve(sessionId);
    OpenCodeClient client = OpenCodeClientFactory.getClient();
    return client.session().messages(sessionId, directory);
  }

  /**
   * 中止会话。包含对会话所有权的完整校验。
   *
   * @param sessionId 要中止的会话ID
   * @return 中止结果
   */
  public Boolean abortSession(String sessionId) {
    // Same ownership gate as getMessages, checked before the abort is sent.
    assertSessionOwnership(sessionId);
    String directory = OpenCodeDirectoryResolver.resolve(sessionId);
    OpenCodeClient client = OpenCodeClientFactory.getClient();
    return client.session().abort(sessionId, directory);
  }

  // ==================== 会话状态查询 ====================

  /**
   * 获取会话详情。包含对会话所有权的完整校验。
   *
   * @param sessionId 会话ID
   * @return 会话信息
   */
  public Session getSession(String sessionId) {
    assertSessionOwnership(sessionId);
    String directory = OpenCodeDirectoryResolver.resolve(sessionId);
    OpenCodeClient client = OpenCodeClientFactory.getClient();
    return client.session().get(sessionId, directory);
  }

  /**
   * 获取指定会话的状态。
   */
  public SessionStatus getSessionStatus(String sessionId) {
    // Null or empty ids are refused because the result below is looked up by this id.
    if (sessionId == null || sessionId.isEmpty()) {
      throw new IllegalArgumentException("sessionId is required");
    }
    OpenCodeClient client = OpenCodeClientFactory.getClient();
    // The client returns a map of statuses keyed by session id; only this session's entry is
    // picked out.
    Map<String, SessionStatus> statuses = client.session().status(OpenCodeDirectoryResolver.resolve(sessionId));
    if (statuses != null && statuses.containsKey(sessionId)) {
      return statuses.get(sessionId);
    }
    // A null map or an id missing from it yields an empty SessionStatus with no fields set, never
    // null.
    return SessionStatus.builder().build();
  }

  // ==================== 会话元数据更新 ====================

  /**
   * 更新会话标题。在事务中更新本地用户会话关联记录。
   *
   * @param sessionId 要更新的会话ID
   * @param title 新标题
   * @return 更新是否成功
   */
  public boolean updateSessionTitle(String sessionId, String title) {
    // Ownership is checked before the transaction opens; the title is then cut to 200 characters,
    // as in createSession.
    assertSessionOwnership(sessionId);
    if (StringUtils.isNotEmpty(title) && title.length() > 200) {
      title = title.substring(0, 200);
    }
    String userId = getCurrUserId();
    try {
      tx.beginRequired();
      // Returns false when no row for this user and session changed.
      return getUserSessionDao().updateSessionTitle(userId, sessionId, title);
    } catch (Exception e) {
      tx.markRollback();
      throw new RuntimeException("failed to update session title", e);
    } finally {
      tx.end();
    }
  }

  /**
   * 更新会话的 subjectId。在事务中更新本地用户会话关联记录。
   *
   * @param sessionId 要更新的会话ID
   * @param subjectId 新的 subjectId
   * @return 更新是否成功
   */
  public boolean updateSubjectId(String sessionId, String subjectId) {
    assertSessionOwnership(sessionId);
    String userId = getCurrUserId();
    try {
      tx.beginRequired();
      // The DAO stores a null subjectId as a single space.
      return getUserSessionDao().updateSubjectId(userId, sessionId, subjectId);
    } catch (Exception e) {
      tx.markRollback();
      throw new RuntimeException("failed to update session subjectId", e);
    } finally {
      tx.end();
    }
  }

  // ==================== 所有权校验 ====================

  /**
   * 检查当前用户是否拥有指定会话。
   *
   * @param sessionId 要检查的会话ID
   * @return 拥有该会话返回 true，否则返回 false
   */
  public boolean existsUserSession(String sessionId) {
    // True when the DAO finds at least one row for the current user and this session id.
    String userId = getCurrUserId();
    return getUserSessionDao().existsByUserIdAndSessionId(userId, sessionId);
  }

  /**
   * 校验当前用户是否拥有指定会话。如果校验失败则抛出异常。
   *
   * @param sessionId 要校验的会话ID
   * @throws IllegalStateException 如果会话不属于当前用户
   */
  public void assertSessionOwnership(String sessionId) {
    if (!existsUserSession(sessionId)) {
      throw new IllegalStateException("session does not belong to current user");
    }
  }

  // ==================== 会话回溯 ====================

  /**
   * 回溯会话到指定的消息或部分。
   *
   * @param sessionId 要回溯的会话ID
   * @param messageId 要回溯到的消息ID
   * @param partId 要回溯到的部分ID
   * @return 更新后的会话数据
   */
  public Session revertSession(String sessionId, String messageId, String partId) {
    // Ownership is checked first, so only the user's own session can be reverted.
    assertSessionOwnership(sessionId);
    String directory = OpenCodeDirectoryResolver.resolve(sessionId);
    OpenCodeClient client = OpenCodeClientFactory.getClient();
    SessionRevertParams params = SessionRevertParams.builder()
        .messageID(messageId)
        .partID(partId)
        .directory(directory)
        .build();
    // The client returns the session as it is after the revert; messageId and partId are passed as
    // given, including null.
    return client.session().revert(sessionId, params);
  }

  // ==================== 问题管理 ====================

  /**
   * 获取 AI 提出的待处理问题列表。
   */
  public List<QuestionRequest> getQuestion(String sessionId) {
    String directory = OpenCodeDirectoryResolver.resolve(sessionId);
    OpenCodeClient client = OpenCodeClientFactory.getClient();
    // Lists the questions for the whole working directory resolved from the session id; nothing
    // here filters them by session.
    return client.question().list(directory);
  }

  // ==================== 导出操作 ====================

  /**
   * 获取会话消息内部方法。
   *
   * @param sessionId 会话ID
   * @return 消息响应列表
   */
  private List<SessionMessagesResponse> getMessagesInternal(String sessionId) {
    // Same as getMessages without the ownership check; exportSession calls it after running its
    // own check.
    String directory = OpenCodeDirectoryResolver.resolve(sessionId);
    OpenCodeClient client = OpenCodeClientFactory.getClient();
    return client.session().messages(sessionId, directory);
  }

  /**
   * 导出会话信息到临时文件。
   *
   * @param sessionId 要导出的会话ID
   * @return 导出文件名
   */
  public String exportSession(String sessionId) {
    // The export JSON is an object with two keys: info, from getSessionInternal, and messages,
    // from getMessagesInternal. Both are read after a single ownership check.
    assertSessionOwnership(sessionId);
    Map<String, Object> exportMap = new HashMap<>();
    exportMap.put("info", getSessionInternal(sessionId));
    exportMap.put("messages", getMessagesInternal(sessionId));
    String json = JsonUtil.encodeToString(exportMap);

    IFile exportFile = null;
    IFileWriter fileWriter = null;
    OutputStream outputStream = null;
    try {
      exportFile = FileFactory.newTempFile(TempFileType.EXPORT);
      fileWriter = exportFile.createWriter();
      outputStream = fileWriter.getOutputStream();
      // The whole JSON string is written as UTF-8 bytes in one call.
      outputStream.write(json.getBytes(StandardCharsets.UTF_8));
      outputStream.flush();
      // Only the temp file name is returned; the caller finds the file through that name.
      return exportFile.getName();
    } catch (IOException e) {
      // On a write failure the temp file is removed before the error is rethrown.
      FileFactory.clearFile(exportFile);
      throw new RuntimeException("Failed to export session: " + sessionId, e);
    } finally {
      // The stream is closed before the writer, and both are closed on every path, including the
      // successful return.
      CloseUtil.close(outputStream);
      if (fileWriter != null) {
        fileWriter.close(null);
      }
    }
  }

  /**
   * 获取会话信息内部方法。
   *
   * @param sessionId 要查询的会话ID
   * @return 会话信息
   */
  private Session getSessionInternal(String sessionId) {
    // Used only by exportSession, which has already checked ownership.
    String directory = OpenCodeDirectoryResolver.resolve(sessionId);
    OpenCodeClient client = OpenCodeClientFactory.getClient();
    return client.session().get(sessionId, directory);
  }
}
