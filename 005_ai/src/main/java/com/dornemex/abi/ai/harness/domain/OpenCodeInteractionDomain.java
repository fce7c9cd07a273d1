/*
 * Passes a user's answers on to the running agent: replying to or rejecting a pending question,
 * and answering a permission request. Each method resolves the session's working directory with
 * OpenCodeDirectoryResolver and takes the client from OpenCodeClientFactory. It returns the
 * Boolean from the client call unchanged.
 */
package com.dornemex.abi.ai.harness.domain;

import com.dornemex.abi.ai.harness.opencode.OpenCodeClientFactory;
import com.dornemex.abi.ai.harness.opencode.OpenCodeDirectoryResolver;
import com.dornemex.abi.ai.harness.opencode.sdk.OpenCodeClient;
import com.dornemex.abi.ai.harness.opencode.sdk.model.question.QuestionReplyParams;
import com.dornemex.abi.ai.harness.opencode.sdk.model.session.SessionPermissionRespondParams;

import java.util.List;

/**
 * OpenCode 交互操作领域类。
 * <p/>
 * 封装用户交互操作：回复问题、拒绝问题、回复权限等。
 * 所有操作通过 {@code OpenCodeDirectoryResolver} 解析工作目录。
 */
public class OpenCodeInteractionDomain {

  /**
   * 回复 AI 提出的问题。
   */
  public Boolean replyQuestion(String sessionId, String requestId, List<List<String>> answers) {
    // Here the session id is used only to resolve the directory; requestId names the question in
    // the client call. The answers are passed through as given, one inner list per answer.
    String directory = OpenCodeDirectoryResolver.resolve(sessionId);
    OpenCodeClient client = OpenCodeClientFactory.getClient();
    QuestionReplyParams params = QuestionReplyParams.builder()
        .answers(answers)
        .directory(directory)
        .build();
    return client.question().reply(requestId, params);
  }

  /**
   * 拒绝 AI 提出的问题。
   */
  public Boolean rejectQuestion(String sessionId, String requestId) {
    // Rejecting sends only the request id and directory, with no answers.
    String directory = OpenCodeDirectoryResolver.resolve(sessionId);
    OpenCodeClient client = OpenCodeClientFactory.getClient();
    return client.question().reject(requestId, directory);
  }

  /**
   * 回复 AI 发起的权限请求。
   */
  public Boolean replyPermission(String sessionId, String permissionId, String reply) {
    // Unlike the question calls, this one sends the session id to the client together with the
    // permission id, and passes reply through unchanged as the response.
    String directory = OpenCodeDirectoryResolver.resolve(sessionId);
    OpenCodeClient client = OpenCodeClientFactory.getClient();
    SessionPermissionRespondParams params = SessionPermissionRespondParams.builder()
        .response(reply)
        .directory(directory)
        .build();
    return client.session().respondPermission(sessionId, permissionId, params);
  }
}
