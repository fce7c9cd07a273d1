/*
 * Sends actions to the server's tui endpoints. Each is a POST to a fixed path with the directory
 * as a query parameter, and the reply is decoded as a Boolean. Methods that take a params object
 * send it as the body and read the directory from it; the others take the directory directly and
 * send a null body. No path needs String.format, and the class keeps no state, so calls can come
 * in any order.
 */
package com.dornemex.abi.ai.harness.opencode.sdk.api;

import com.dornemex.abi.ai.harness.opencode.sdk.OpenCodeConfig;
import com.dornemex.abi.ai.harness.opencode.sdk.model.tui.TuiAppendPromptParams;
import com.dornemex.abi.ai.harness.opencode.sdk.model.tui.TuiExecuteCommandParams;
import com.dornemex.abi.ai.harness.opencode.sdk.model.tui.TuiShowToastParams;

import java.util.Map;

import static com.dornemex.abi.ai.harness.opencode.sdk.constants.ApiPaths.TUI_APPEND_PROMPT;
import static com.dornemex.abi.ai.harness.opencode.sdk.constants.ApiPaths.TUI_CLEAR_PROMPT;
import static com.dornemex.abi.ai.harness.opencode.sdk.constants.ApiPaths.TUI_EXECUTE_COMMAND;
import static com.dornemex.abi.ai.harness.opencode.sdk.constants.ApiPaths.TUI_OPEN_HELP;
import static com.dornemex.abi.ai.harness.opencode.sdk.constants.ApiPaths.TUI_OPEN_MODELS;
import static com.dornemex.abi.ai.harness.opencode.sdk.constants.ApiPaths.TUI_OPEN_SESSIONS;
import static com.dornemex.abi.ai.harness.opencode.sdk.constants.ApiPaths.TUI_OPEN_THEMES;
import static com.dornemex.abi.ai.harness.opencode.sdk.constants.ApiPaths.TUI_SHOW_TOAST;
import static com.dornemex.abi.ai.harness.opencode.sdk.constants.ApiPaths.TUI_SUBMIT_PROMPT;

public class TuiApi extends BaseApi {
    public TuiApi(OpenCodeConfig config) {
        super(config);
    }

    /**
     * Sends params as the body. A null params throws NullPointerException at getDirectory before
     * any request is made.
     */
    public Boolean appendPrompt(TuiAppendPromptParams params) {
        Map<String, String> queryParams = directoryParams(params.getDirectory());
        return post(TUI_APPEND_PROMPT, queryParams, params, Boolean.class);
    }

    /**
     * Bodiless POST; only the path picks the action.
     */
    public Boolean clearPrompt(String directory) {
        Map<String, String> queryParams = directoryParams(directory);
        return post(TUI_CLEAR_PROMPT, queryParams, null, Boolean.class);
    }

    /**
     * Like appendPrompt, the directory is read from the params object, which also becomes the
     * body.
     */
    public Boolean executeCommand(TuiExecuteCommandParams params) {
        Map<String, String> queryParams = directoryParams(params.getDirectory());
        return post(TUI_EXECUTE_COMMAND, queryParams, params, Boolean.class);
    }

    /**
     * openHelp, openModels, openSessions and openThemes differ only in their path constant; each
     * is a bodiless POST returning the decoded Boolean.
     */
    public Boolean openHelp(String directory) {
        Map<String, String> queryParams = directoryParams(directory);
        return post(TUI_OPEN_HELP, queryParams, null, Boolean.class);
    }

    public Boolean openModels(String directory) {
        Map<String, String> queryParams = directoryParams(directory);
        return post(TUI_OPEN_MODELS, queryParams, null, Boolean.class);
    }

    public Boolean openSessions(String directory) {
        Map<String, String> queryParams = directoryParams(directory);
        return post(TUI_OPEN_SESSIONS, queryParams, null, Boolean.class);
    }

    public Boolean openThemes(String directory) {
        Map<String, String> queryParams = directoryParams(directory);
        return post(TUI_OPEN_THEMES, queryParams, null, Boolean.class);
    }

    /**
     * Sends params as the body, with its directory also copied into the query.
     */
    public Boolean showToast(TuiShowToastParams params) {
        Map<String, String> queryParams = directoryParams(params.getDirectory());
        return post(TUI_SHOW_TOAST, queryParams, params, Boolean.class);
    }

    /**
     * Sends no body, unlike appendPrompt, which carries its text in params.
     */
    public Boolean submitPrompt(String directory) {
        Map<String, String> queryParams = directoryParams(directory);
        return post(TUI_SUBMIT_PROMPT, queryParams, null, Boolean.class);
    }
}
