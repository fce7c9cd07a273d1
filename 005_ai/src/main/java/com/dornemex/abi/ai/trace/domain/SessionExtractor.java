/*
 * Turns a session's message list into one plain-text transcript for the trace prompt. Each user
 * message becomes a User block. Each assistant message adds one Assistant block of its text and
 * reasoning, plus one Tool block per tool call it keeps. Calls to read, write or skill are
 * dropped, and so are sql_execute calls whose parsed output code is not a success code. Messages
 * with any other role, or with no info or parts, contribute nothing. Text is normalized line by
 * line, and blocks are joined by blank lines.
 */
package com.dornemex.abi.ai.trace.domain;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dornemex.abi.ai.harness.opencode.sdk.model.session.SessionMessagesResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public class SessionExtractor {

    /**
     * Tool names are matched after trimming and lowercasing, so " Read " is ignored too.
     */
    private static final Set<String> IGNORED_TOOLS = new HashSet<String>(Arrays.asList("read", "write", "skill"));
    /**
     * Holds both integers and strings so that a numeric or textual code matches; lookup uses
     * equals, so the code's runtime type must be Integer or String.
     */
    private static final Set<Object> SUCCESS_CODES = new HashSet<Object>(Arrays.asList(0, 200, "0", "200"));
    /**
     * Matches runs of three or more newlines, which normalizeText collapses.
     */
    private static final Pattern MULTI_NEWLINE = Pattern.compile("\\n{3,}");

    private SessionExtractor() {
    }

    public static String extract(List<SessionMessagesResponse> messages) {
        // An empty or null list gives an empty transcript.
        if (messages == null || messages.isEmpty()) {
            return "";
        }

        List<String> blocks = new ArrayList<String>();
        for (SessionMessagesResponse msg : messages) {
            Map<String, Object> info = msg.getInfo();
            if (info == null) continue;
            String role = (String) info.get("role");
            List<Map<String, Object>> parts = msg.getParts();
            if (parts == null) continue;

            if ("user".equals(role)) {
                String text = collectText(parts, "text");
                // A user turn always yields a block, with a fixed placeholder when it has no text,
                // so the turn stays visible in the transcript.
                blocks.add(wrapBlock("User", text.isEmpty() ? "\uff08\u7a7a\uff09" : text));
                continue;
            }

            if ("assistant".equals(role)) {
                // Text and reasoning parts are merged in the order they appear in the parts list.
                String text = collectText(parts, "text", "reasoning");
                if (!text.isEmpty()) {
                    blocks.add(wrapBlock("Assistant", text));
                }
                // Tool blocks always follow the assistant's text block, wherever the tool parts
                // sit among the other parts.
                for (Map<String, Object> part : parts) {
                    if (!"tool".equals(part.get("type")) || shouldIgnoreTool(part)) {
                        continue;
                    }
                    blocks.add(wrapBlock("Tool", formatTool(part)));
                }
            }
        }

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < blocks.size(); i++) {
            // Blocks are separated by exactly one blank line.
            if (i > 0) sb.append("\n\n");
            sb.append(blocks.get(i));
        }
        return sb.toString();
    }

    private static String collectText(List<Map<String, Object>> parts, String... types) {
        // A part with no type never matches, because the set holds no null.
        java.util.Set<String> typeSet = new HashSet<String>(Arrays.asList(types));
        List<String> chunks = new ArrayList<String>();
        for (Map<String, Object> part : parts) {
            String partType = (String) part.get("type");
            if (!typeSet.contains(partType)) continue;
            String text = getStringValue(part, "text");
            // The text key wins; the content key is used only when text is missing or empty.
            if (text.isEmpty()) {
                text = getStringValue(part, "content");
            }
            text = normalizeText(text);
            if (!text.isEmpty()) {
                chunks.add(text);
            }
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < chunks.size(); i++) {
            if (i > 0) sb.append("\n\n");
            sb.append(chunks.get(i));
        }
        return sb.toString();
    }

    private static boolean shouldIgnoreTool(Map<String, Object> part) {
        // A missing tool name becomes "", which is never ignored on its name alone.
        String toolName = getStringValue(part, "tool").trim().toLowerCase();
        if (IGNORED_TOOLS.contains(toolName)) {
            return true;
        }
        // An sql_execute call is dropped only when its output parses to an object with a code
        // outside SUCCESS_CODES. For example, code 500 drops the call, while code "200", no code,
        // no state or unparsable output keeps it.
        if ("sql_execute".equals(toolName)) {
            @SuppressWarnings("unchecked")
            Map<String, Object> state = (Map<String, Object>) part.get("state");
            if (state == null) return false;
            Object outputRaw = state.get("output");
            JSONObject output = parseJsonPayload(outputRaw);
            if (output != null && output.containsKey("code")) {
                return !SUCCESS_CODES.contains(output.get("code"));
            }
        }
        return false;
    }

    private static String formatTool(Map<String, Object> part) {
        @SuppressWarnings("unchecked")
        Map<String, Object> state = (Map<String, Object>) part.get("state");
        // An empty map lets the lookups below yield "" or "null" instead of failing.
        if (state == null) state = Collections.emptyMap();

        StringBuilder lines = new StringBuilder();
        // "unknown" stands in when the part has no tool name.
        lines.append("tool: ").append(getStringValue(part, "tool").isEmpty() ? "unknown" : getStringValue(part, "tool"));
        String status = getStringValue(state, "status");
        if (!status.isEmpty()) lines.append("\nstatus: ").append(status);
        String callId = getStringValue(part, "callID");
        if (!callId.isEmpty()) lines.append("\ncall_id: ").append(callId);
        // A null title becomes "", and any other title is normalized like message text.
        String title = normalizeText(String.valueOf(state.get("title") == null ? "" : state.get("title")));
        if (!title.isEmpty()) lines.append("\ntitle: ").append(title);
        // Input and output are always printed, even when absent, in which case they show "null".
        lines.append("\n\ninput:\n").append(formatPayload(state.get("input")));
        lines.append("\n\noutput:\n").append(formatPayload(state.get("output")));
        return lines.toString();
    }

    private static String wrapBlock(String name, String content) {
        // The content is trimmed so the markers sit directly around the text.
        return "=== " + name + " Start ===\n" + content.trim() + "\n=== " + name + " End ===";
    }

    private static String normalizeText(String text) {
        if (text == null) return "";
        // CRLF and lone CR become LF before splitting, so each line break counts once.
        text = text.replace("\r\n", "\n").replace("\r", "\n");
        // The -1 limit keeps trailing empty strings, so no line breaks are lost.
        String[] lines = text.split("\n", -1);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < lines.length; i++) {
            if (i > 0) sb.append("\n");
            String line = lines[i];
            int end = line.length();
            // Only trailing space characters are stripped; tabs and leading spaces stay.
            while (end > 0 && line.charAt(end - 1) == ' ') {
                end--;
            }
            sb.append(line.substring(0, end));
        }
        String result = sb.toString().trim();
        // After the outer trim, three or more newlines collapse to two; for example, "a\n\n\n\nb"
        // becomes "a\n\nb".
        return MULTI_NEWLINE.matcher(result).replaceAll("\n\n");
    }

    private static String formatPayload(Object payload) {
        if (payload == null) return "null";
        if (payload instanceof Map || payload instanceof java.util.List) {
            // Maps and lists are pretty-printed as JSON.
            return JSON.toJSONString(payload, true);
        }
        if (payload instanceof String) {
            String str = (String) payload;
            try {
                // A string that parses to a JSON object or array is pretty-printed; scalars and
                // invalid JSON fall through to plain normalized text.
                Object parsed = JSON.parse(str);
                if (parsed instanceof JSONObject || parsed instanceof JSONArray) {
                    return JSON.toJSONString(parsed, true);
                }
            } catch (Exception ignored) {
            }
            return normalizeText(str);
        }
        return normalizeText(String.valueOf(payload));
    }

    private static JSONObject parseJsonPayload(Object payload) {
        if (payload instanceof Map) {
            // A plain map is wrapped so that its code can be read the same way as parsed JSON.
            return new JSONObject((Map) payload);
        }
        if (payload instanceof JSONObject) {
            return (JSONObject) payload;
        }
        if (payload instanceof String) {
            try {
                Object parsed = JSON.parse((String) payload);
                // A JSON array or scalar gives null, which makes shouldIgnoreTool keep the call.
                if (!(parsed instanceof JSONObject)) return null;
                return (JSONObject) parsed;
            } catch (Exception ignored) {
                return null;
            }
        }
        return null;
    }

    private static String getStringValue(Map<String, Object> map, String key) {
        Object value = map.get(key);
        // A missing or null value becomes "", and anything else, such as a number, becomes its
        // string form.
        return value == null ? "" : String.valueOf(value);
    }
}
