/*
 * Collects the relative URL paths of the server's HTTP endpoints as string constants. Paths that
 * need ids hold %s placeholders, which callers fill with String.format in argument order. No path
 * has a leading slash. Some templates are shared by several operations that differ only in HTTP
 * method, so editing one constant can change more than one call.
 */
package com.dornemex.abi.ai.harness.opencode.sdk.constants;

/**
 * Final, with a private constructor: the class holds only constants and cannot be instantiated or
 * subclassed.
 */
public final class ApiPaths {
    private ApiPaths() {}

    public static final String GLOBAL_HEALTH = "global/health";
    public static final String GLOBAL_EVENT = "global/event";
    public static final String GLOBAL_SYNC_EVENT = "global/sync-event";
    public static final String GLOBAL_CONFIG = "global/config";
    public static final String GLOBAL_DISPOSE = "global/dispose";
    public static final String GLOBAL_UPGRADE = "global/upgrade";
    /**
     * One placeholder, so String.format(AUTH_BY_PROVIDER, "x") gives auth/x.
     */
    public static final String AUTH_BY_PROVIDER = "auth/%s";
    public static final String EVENT = "event";
    public static final String PATH = "path";
    public static final String LOG = "log";
    public static final String CONFIG_PROVIDERS = "config/providers";
    public static final String AGENT = "agent";
    public static final String FIND = "find";
    public static final String FIND_FILE = "find/file";
    public static final String FIND_SYMBOL = "find/symbol";
    public static final String FILE = "file";
    public static final String FILE_CONTENT = "file/content";
    public static final String FILE_STATUS = "file/status";
    public static final String CONFIG = "config";
    public static final String COMMAND = "command";
    public static final String PROJECT = "project";
    public static final String PROJECT_CURRENT = "project/current";

    /**
     * SessionApi uses SESSION for both create (POST) and list (GET). Every template below that has
     * a placeholder takes the session id first.
     */
    public static final String SESSION = "session";
    public static final String SESSION_STATUS = "session/status";
    /**
     * Shared by update (PATCH), get (GET) and delete (DELETE) in SessionApi.
     */
    public static final String SESSION_BY_ID = "session/%s";
    public static final String SESSION_ABORT = "session/%s/abort";
    public static final String SESSION_CHILDREN = "session/%s/children";
    public static final String SESSION_TODO = "session/%s/todo";
    public static final String SESSION_FORK = "session/%s/fork";
    public static final String SESSION_COMMAND = "session/%s/command";
    public static final String SESSION_INIT = "session/%s/init";
    /**
     * Two placeholders, session id then message id. SessionApi's message and deleteMessage both
     * use this path.
     */
    public static final String SESSION_MESSAGE = "session/%s/message/%s";
    /**
     * SESSION_MESSAGES and SESSION_PROMPT hold the same string. SessionApi sends GET for one and
     * POST for the other, so changing only one of them moves just that call to a new path.
     */
    public static final String SESSION_MESSAGES = "session/%s/message";
    public static final String SESSION_PROMPT = "session/%s/message";
    public static final String SESSION_PROMPT_ASYNC = "session/%s/prompt_async";
    public static final String SESSION_REVERT = "session/%s/revert";
    /**
     * SessionApi's share posts to this path and unshare deletes on it.
     */
    public static final String SESSION_SHARE = "session/%s/share";
    public static final String SESSION_DIFF = "session/%s/diff";
    public static final String SESSION_SHELL = "session/%s/shell";
    public static final String SESSION_SUMMARIZE = "session/%s/summarize";
    public static final String SESSION_UNREVERT = "session/%s/unrevert";
    /**
     * Session id first, then permission id, matching the argument order in
     * SessionApi.respondPermission.
     */
    public static final String SESSION_PERMISSIONS_RESPOND = "session/%s/permissions/%s";

    public static final String QUESTION = "question";
    /**
     * QUESTION_REPLY and QUESTION_REJECT each take one id in the same position.
     */
    public static final String QUESTION_REPLY = "question/%s/reply";
    public static final String QUESTION_REJECT = "question/%s/reject";

    public static final String PERMISSION = "permission";
    public static final String PERMISSION_REPLY = "permission/%s/reply";

    public static final String SKILL = "skill";
    /**
     * The tui paths have no placeholders; TuiApi passes them to post exactly as written.
     */
    public static final String TUI_APPEND_PROMPT = "tui/append-prompt";
    public static final String TUI_CLEAR_PROMPT = "tui/clear-prompt";
    public static final String TUI_EXECUTE_COMMAND = "tui/execute-command";
    public static final String TUI_OPEN_HELP = "tui/open-help";
    public static final String TUI_OPEN_MODELS = "tui/open-models";
    public static final String TUI_OPEN_SESSIONS = "tui/open-sessions";
    public static final String TUI_OPEN_THEMES = "tui/open-themes";
    public static final String TUI_SHOW_TOAST = "tui/show-toast";
    public static final String TUI_SUBMIT_PROMPT = "tui/submit-prompt";
}
