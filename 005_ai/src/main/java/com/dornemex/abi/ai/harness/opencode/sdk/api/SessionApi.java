/*
 * Wraps the session endpoints of the server as typed Java calls. Each request method builds a
 * query map from a directory, taken either from an argument or from the params object, and, where
 * the path needs them, fills one or two ids into an ApiPaths template with String.format. It then
 * hands path, query, an optional body and a target type to the inherited get, post, patch or
 * delete helpers. The class keeps no state of its own, so calls need no particular order. Several
 * templates serve more than one operation and are told apart only by HTTP method. Generic results
 * are described with Gson TypeTokens so that the element type survives erasure.
 */
package com.dornemex.abi.ai.harness.opencode.sdk.api;

import com.google.gson.reflect.TypeToken;
import com.dornemex.abi.ai.harness.opencode.sdk.OpenCodeConfig;
import com.dornemex.abi.ai.harness.opencode.sdk.model.message.AssistantMessage;
import com.dornemex.abi.ai.harness.opencode.sdk.model.session.FileDiff;
import com.dornemex.abi.ai.harness.opencode.sdk.model.session.Session;
import com.dornemex.abi.ai.harness.opencode.sdk.model.session.SessionCommandParams;
import com.dornemex.abi.ai.harness.opencode.sdk.model.session.SessionCommandResponse;
import com.dornemex.abi.ai.harness.opencode.sdk.model.session.SessionForkParams;
import com.dornemex.abi.ai.harness.opencode.sdk.model.session.SessionInitParams;
import com.dornemex.abi.ai.harness.opencode.sdk.model.session.SessionMessageResponse;
import com.dornemex.abi.ai.harness.opencode.sdk.model.session.SessionMessagesResponse;
import com.dornemex.abi.ai.harness.opencode.sdk.model.session.SessionNewParams;
import com.dornemex.abi.ai.harness.opencode.sdk.model.session.SessionPermissionRespondParams;
import com.dornemex.abi.ai.harness.opencode.sdk.model.session.SessionPromptParams;
import com.dornemex.abi.ai.harness.opencode.sdk.model.session.SessionPromptResponse;
import com.dornemex.abi.ai.harness.opencode.sdk.model.session.SessionRevertParams;
import com.dornemex.abi.ai.harness.opencode.sdk.model.session.SessionShellParams;
import com.dornemex.abi.ai.harness.opencode.sdk.model.session.SessionStatus;
import com.dornemex.abi.ai.harness.opencode.sdk.model.session.SessionSummarizeParams;
import com.dornemex.abi.ai.harness.opencode.sdk.model.session.SessionUpdateParams;
import com.dornemex.abi.ai.harness.opencode.sdk.model.session.Todo;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

import static com.dornemex.abi.ai.harness.opencode.sdk.constants.ApiPaths.SESSION;
import static com.dornemex.abi.ai.harness.opencode.sdk.constants.ApiPaths.SESSION_ABORT;
import static com.dornemex.abi.ai.harness.opencode.sdk.constants.ApiPaths.SESSION_BY_ID;
import static com.dornemex.abi.ai.harness.opencode.sdk.constants.ApiPaths.SESSION_CHILDREN;
import static com.dornemex.abi.ai.harness.opencode.sdk.constants.ApiPaths.SESSION_COMMAND;
import static com.dornemex.abi.ai.harness.opencode.sdk.constants.ApiPaths.SESSION_DIFF;
import static com.dornemex.abi.ai.harness.opencode.sdk.constants.ApiPaths.SESSION_FORK;
import static com.dornemex.abi.ai.harness.opencode.sdk.constants.ApiPaths.SESSION_INIT;
import static com.dornemex.abi.ai.harness.opencode.sdk.constants.ApiPaths.SESSION_MESSAGE;
import static com.dornemex.abi.ai.harness.opencode.sdk.constants.ApiPaths.SESSION_MESSAGES;
import static com.dornemex.abi.ai.harness.opencode.sdk.constants.ApiPaths.SESSION_PERMISSIONS_RESPOND;
import static com.dornemex.abi.ai.harness.opencode.sdk.constants.ApiPaths.SESSION_PROMPT;
import static com.dornemex.abi.ai.harness.opencode.sdk.constants.ApiPaths.SESSION_PROMPT_ASYNC;
import static com.dornemex.abi.ai.harness.opencode.sdk.constants.ApiPaths.SESSION_REVERT;
import static com.dornemex.abi.ai.harness.opencode.sdk.constants.ApiPaths.SESSION_SHARE;
import static com.dornemex.abi.ai.harness.opencode.sdk.constants.ApiPaths.SESSION_SHELL;
import static com.dornemex.abi.ai.harness.opencode.sdk.constants.ApiPaths.SESSION_STATUS;
import static com.dornemex.abi.ai.harness.opencode.sdk.constants.ApiPaths.SESSION_SUMMARIZE;
import static com.dornemex.abi.ai.harness.opencode.sdk.constants.ApiPaths.SESSION_TODO;
import static com.dornemex.abi.ai.harness.opencode.sdk.constants.ApiPaths.SESSION_UNREVERT;

/**
 * Declares no fields; every request goes through the helpers inherited from BaseApi.
 */
public class SessionApi extends BaseApi {
    /**
     * Hands the config to BaseApi, whose request helpers every method below calls.
     */
    public SessionApi(OpenCodeConfig config) {
        super(config);
    }

    /**
     * POSTs the whole params object as the request body to the bare session path, and also sends
     * its directory as a query parameter. A null params throws NullPointerException at
     * getDirectory before any request is made.
     */
    public Session create(SessionNewParams params) {
        Map<String, String> queryParams = directoryParams(params.getDirectory());
        return post(SESSION, queryParams, params, Session.class);
    }

    /**
     * PATCH on session/{id}. get and delete use the same SESSION_BY_ID template with GET and
     * DELETE, so only the HTTP method tells the three apart.
     */
    public Session update(String id, SessionUpdateParams params) {
        Map<String, String> queryParams = directoryParams(params.getDirectory());
        return patch(String.format(SESSION_BY_ID, id), queryParams, params, Session.class);
    }

    public List<Session> list(String directory) {
        Map<String, String> queryParams = directoryParams(directory);
        // The anonymous TypeToken subclass keeps List<Session> at runtime; with a raw List type
        // the elements would not be decoded as Session objects.
        Type listType = new TypeToken<List<Session>>(){}.getType();
        return get(SESSION, queryParams, listType);
    }

    /**
     * Calls the inherited four-argument delete, not itself: Java picks that overload by argument
     * count. The request carries no body.
     */
    public Boolean delete(String id, String directory) {
        Map<String, String> queryParams = directoryParams(directory);
        return delete(String.format(SESSION_BY_ID, id), queryParams, null, Boolean.class);
    }

    public Session get(String id, String directory) {
        Map<String, String> queryParams = directoryParams(directory);
        // Resolves to BaseApi's three-argument get, not this two-argument method, so the call does
        // not recurse.
        return get(String.format(SESSION_BY_ID, id), queryParams, Session.class);
    }

    public Boolean abort(String id, String directory) {
        Map<String, String> queryParams = directoryParams(directory);
        // A bodiless POST; only the path and the directory query carry data.
        return post(String.format(SESSION_ABORT, id), queryParams, null, Boolean.class);
    }

    public List<Session> children(String id, String directory) {
        Map<String, String> queryParams = directoryParams(directory);
        Type listType = new TypeToken<List<Session>>(){}.getType();
        // Decoded the same way as list, so the result is a List<Session> built from the children
        // path.
        return get(String.format(SESSION_CHILDREN, id), queryParams, listType);
    }

    public SessionCommandResponse command(String id, SessionCommandParams params) {
        Map<String, String> queryParams = directoryParams(params.getDirectory());
        return post(String.format(SESSION_COMMAND, id), queryParams, params, SessionCommandResponse.class);
    }

    public Boolean init(String id, SessionInitParams params) {
        Map<String, String> queryParams = directoryParams(params.getDirectory());
        return post(String.format(SESSION_INIT, id), queryParams, params, Boolean.class);
    }

    /**
     * SESSION_MESSAGE takes two placeholders in order. For id "s1" and messageId "m2" the path is
     * session/s1/message/m2. deleteMessage sends DELETE to the same path.
     */
    public SessionMessageResponse message(String id, String messageId, String directory) {
        Map<String, String> queryParams = directoryParams(directory);
        return get(String.format(SESSION_MESSAGE, id, messageId), queryParams, SessionMessageResponse.class);
    }

    /**
     * GET on session/{id}/message. prompt POSTs to the identical path, because SESSION_MESSAGES
     * and SESSION_PROMPT hold the same template.
     */
    public List<SessionMessagesResponse> messages(String id, String directory) {
        Map<String, String> queryParams = directoryParams(directory);
        Type listType = new TypeToken<List<SessionMessagesResponse>>(){}.getType();
        return get(String.format(SESSION_MESSAGES, id), queryParams, listType);
    }

    /**
     * Blocks for the server's reply to the prompt and decodes it. promptAsync sends the same
     * params to the prompt_async path instead.
     */
    public SessionPromptResponse prompt(String id, SessionPromptParams params) {
        Map<String, String> queryParams = directoryParams(params.getDirectory());
        return post(String.format(SESSION_PROMPT, id), queryParams, params, SessionPromptResponse.class);
    }

    public void promptAsync(String id, SessionPromptParams params) {
        Map<String, String> queryParams = directoryParams(params.getDirectory());
        // The response is read as Void and the result is dropped, so the caller gets nothing back.
        post(String.format(SESSION_PROMPT_ASYNC, id), queryParams, params, Void.class);
    }

    public Session revert(String id, SessionRevertParams params) {
        Map<String, String> queryParams = directoryParams(params.getDirectory());
        return post(String.format(SESSION_REVERT, id), queryParams, params, Session.class);
    }

    /**
     * share and unshare use the same session/{id}/share path: POST here, DELETE in unshare. Both
     * decode the returned Session.
     */
    public Session share(String id, String directory) {
        Map<String, String> queryParams = directoryParams(directory);
        return post(String.format(SESSION_SHARE, id), queryParams, null, Session.class);
    }

    /**
     * Unlike most calls here, the reply is decoded as an AssistantMessage rather than a Session or
     * Boolean.
     */
    public AssistantMessage shell(String id, SessionShellParams params) {
        Map<String, String> queryParams = directoryParams(params.getDirectory());
        return post(String.format(SESSION_SHELL, id), queryParams, params, AssistantMessage.class);
    }

    public Boolean summarize(String id, SessionSummarizeParams params) {
        Map<String, String> queryParams = directoryParams(params.getDirectory());
        return post(String.format(SESSION_SUMMARIZE, id), queryParams, params, Boolean.class);
    }

    /**
     * A bodiless POST. Pair it with revert, which sends SessionRevertParams to the revert path.
     */
    public Session unrevert(String id, String directory) {
        Map<String, String> queryParams = directoryParams(directory);
        return post(String.format(SESSION_UNREVERT, id), queryParams, null, Session.class);
    }

    public Session unshare(String id, String directory) {
        Map<String, String> queryParams = directoryParams(directory);
        // DELETE on the share path; the inherited four-argument delete is chosen by argument
        // count.
        return delete(String.format(SESSION_SHARE, id), queryParams, null, Session.class);
    }

    /**
     * Takes no session id. The reply is decoded through a Map TypeToken, so keys stay strings and
     * values become SessionStatus objects.
     */
    public Map<String, SessionStatus> status(String directory) {
        Map<String, String> queryParams = directoryParams(directory);
        Type mapType = new TypeToken<Map<String, SessionStatus>>(){}.getType();
        return get(SESSION_STATUS, queryParams, mapType);
    }

    public List<Todo> todo(String id, String directory) {
        Map<String, String> queryParams = directoryParams(directory);
        Type listType = new TypeToken<List<Todo>>(){}.getType();
        return get(String.format(SESSION_TODO, id), queryParams, listType);
    }

    public Session fork(String id, SessionForkParams params) {
        Map<String, String> queryParams = directoryParams(params.getDirectory());
        return post(String.format(SESSION_FORK, id), queryParams, params, Session.class);
    }

    /**
     * Lists file diffs for a session, optionally narrowed by a message id sent as a query
     * parameter.
     */
    public List<FileDiff> diff(String id, String messageID, String directory) {
        Map<String, String> queryParams = directoryParams(directory);
        // messageID is added only when it has text. With messageID "m7" the query gains
        // messageID=m7; with null or "" only the directory entries remain. The put needs
        // directoryParams to return a map that accepts additions.
        if (messageID != null && !messageID.isEmpty()) {
            queryParams.put("messageID", messageID);
        }
        Type listType = new TypeToken<List<FileDiff>>(){}.getType();
        return get(String.format(SESSION_DIFF, id), queryParams, listType);
    }

    /**
     * Same two-placeholder path as message, sent with DELETE and no body.
     */
    public Boolean deleteMessage(String id, String messageId, String directory) {
        Map<String, String> queryParams = directoryParams(directory);
        return delete(String.format(SESSION_MESSAGE, id, messageId), queryParams, null, Boolean.class);
    }

    /**
     * The path takes sessionId first and permissionId second; swapping the arguments builds a
     * different path.
     */
    public Boolean respondPermission(String sessionId, String permissionId, SessionPermissionRespondParams params) {
        Map<String, String> queryParams = directoryParams(params.getDirectory());
        return post(String.format(SESSION_PERMISSIONS_RESPOND, sessionId, permissionId), queryParams, params, Boolean.class);
    }
}
