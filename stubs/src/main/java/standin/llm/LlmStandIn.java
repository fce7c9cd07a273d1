// Stand-in for an OpenAI-compatible LLM and embedding service (the provider that the OpenCode
// embedded config and abi.ai.aicc.url / abi.ai.embedding.default point at), served on this machine
// with the JDK's HTTP server:
// - POST <base>/chat/completions: answers from the request itself, no canned answers. Without
//   response_format the last user message is echoed (shortened); when the request asks for JSON
//   the answer is a JSON object taken from it. response_format json_schema gets an object that
//   satisfies the schema (values found after the property names in the request text, else values
//   of the right type); json_object gets an object built from the request. Usage counts included.
// - POST <base>/embeddings: deterministic hashed-token vectors (letter/digit runs and single CJK
//   characters, each hashed into the vector, L2-normalised) of the requested "dimensions", else of
//   the system property abi.ai.embedding.dimension (default 1024).
// Start beside the server: java -cp <classpath> standin.llm.LlmStandIn <port>
package standin.llm;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Answers chat and embedding calls on a loopback-bound JDK HTTP server through one handler, which
 * routes by path suffix, parses the body once and hands it to the chat or embeddings method.
 * Unlike the hosted service it runs no model: every answer is computed from the request text
 * alone, so apart from timestamps and date fields the same request always gives the same content
 * and vectors.
 */
public class LlmStandIn {

    public static final String DIMENSION_PROPERTY = "abi.ai.embedding.dimension";
    private static final int DEFAULT_DIMENSION = 1024;
    private static final int SUMMARY_LENGTH = 200;
    private static final Pattern KEY_VALUE_LINE = Pattern.compile("^\\s*[-*]?\\s*([\\p{L}_][\\p{L}\\p{N}_ .]{0,40}?)\\s*[:：=]\\s*(.+?)\\s*$");

    private final HttpServer server;

    private LlmStandIn(HttpServer server) {
        this.server = server;
    }

    /**
     * Starts the service on 127.0.0.1.
     *
     * @param port the port, 0 for a free one
     */
    public static LlmStandIn start(int port) {
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            LlmStandIn standIn = new LlmStandIn(server);
            server.createContext("/", standIn::handle);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread thread = new Thread(r, "llm-stand-in");
                thread.setDaemon(true);
                return thread;
            }));
            server.start();
            return standIn;
        } catch (IOException e) {
            throw new IllegalStateException("cannot start the LLM stand-in on port " + port, e);
        }
    }

    /**
     * @return http://127.0.0.1:port/v1, the base URL that chat/completions and embeddings follow
     */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/v1";
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        LlmStandIn standIn = start(port);
        System.out.println("LLM stand-in listening at " + standIn.getBaseUrl());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().replaceAll("/+$", "");
            boolean chat = path.endsWith("/chat/completions");
            boolean embeddings = path.endsWith("/embeddings");
            if (!chat && !embeddings) {
                send(exchange, 404, error("no such endpoint: " + path));
                return;
            }
            if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
                send(exchange, 405, error("only POST is served"));
                return;
            }
            JSONObject request;
            try {
                request = JSON.parseObject(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8),
                        Feature.OrderedField);
            } catch (RuntimeException e) {
                request = null;
            }
            if (request == null) {
                send(exchange, 400, error("the request body is not a JSON object"));
                return;
            }
            if (chat) {
                chatCompletions(exchange, request);
            } else {
                embeddings(exchange, request);
            }
        } catch (RuntimeException e) {
            send(exchange, 500, error(String.valueOf(e)));
        } finally {
            exchange.close();
        }
    }

    // ---------------------------------------------------------------- chat

    private void chatCompletions(HttpExchange exchange, JSONObject request) throws IOException {
        JSONArray messages = request.getJSONArray("messages");
        if (messages == null || messages.isEmpty()) {
            send(exchange, 400, error("messages is required"));
            return;
        }
        StringBuilder all = new StringBuilder();
        String lastUser = "";
        for (int i = 0; i < messages.size(); i++) {
            JSONObject message = messages.getJSONObject(i);
            String text = contentText(message.get("content"));
            all.append(text).append('\n');
            if ("user".equals(message.getString("role"))) {
                lastUser = text;
            }
        }
        if (lastUser.isEmpty()) {
            lastUser = contentText(messages.getJSONObject(messages.size() - 1).get("content"));
        }
        String requestText = all.toString();

        JSONObject responseFormat = request.getJSONObject("response_format");
        String formatType = responseFormat == null ? null : responseFormat.getString("type");
        String content;
        String finishReason = "stop";
        if ("json_schema".equals(formatType)) {
            JSONObject jsonSchema = responseFormat.getJSONObject("json_schema");
            Object schema = jsonSchema == null ? null : jsonSchema.get("schema");
            if (!(schema instanceof JSONObject)) {
                send(exchange, 400, error("response_format.json_schema.schema must be a JSON schema object"));
                return;
            }
            JSONObject root = (JSONObject) schema;
            content = JSON.toJSONString(valueOf(root, root, null, requestText, lastUser, 0));
        } else if ("json_object".equals(formatType)) {
            content = JSON.toJSONString(objectFromRequest(requestText, lastUser));
        } else if (formatType != null && !"text".equals(formatType)) {
            send(exchange, 400, error("unsupported response_format type: " + formatType));
            return;
        } else if (requestText.toLowerCase(Locale.ROOT).contains("json") && !embeddedObjects(requestText).isEmpty()) {
            content = JSON.toJSONString(objectFromRequest(requestText, lastUser));
        } else {
            content = summary(lastUser);
            Integer maxTokens = request.getInteger("max_tokens");
            if (maxTokens != null && maxTokens > 0 && tokens(content).size() > maxTokens) {
                content = cutToTokens(content, maxTokens);
                finishReason = "length";
            }
        }

        int promptTokens = tokens(requestText).size();
        int completionTokens = tokens(content).size();
        JSONObject message = new JSONObject(true);
        message.put("role", "assistant");
        message.put("content", content);
        JSONObject choice = new JSONObject(true);
        // The request's "n" is ignored and exactly one choice at index 0 is always returned,
        // unlike the OpenAI API, which returns n choices when asked for more than one.
        choice.put("index", 0);
        choice.put("message", message);
        choice.put("finish_reason", finishReason);
        JSONArray choices = new JSONArray();
        choices.add(choice);
        JSONObject usage = new JSONObject(true);
        usage.put("prompt_tokens", promptTokens);
        usage.put("completion_tokens", completionTokens);
        usage.put("total_tokens", promptTokens + completionTokens);
        JSONObject response = new JSONObject(true);
        response.put("id", "chatcmpl-" + Long.toHexString(fnv1a(requestText + content)));
        response.put("object", "chat.completion");
        response.put("created", System.currentTimeMillis() / 1000);
        // The model name is copied back as given, even when absent or unknown, and never checked,
        // unlike the OpenAI API, which rejects a model that does not exist.
        response.put("model", request.getString("model"));
        response.put("choices", choices);
        response.put("usage", usage);
        if (request.getBooleanValue("stream")) {
            stream(exchange, response, choice);
        } else {
            send(exchange, 200, response);
        }
    }

    /**
     * The answer of a request with "stream": true, as server-sent chunks: the message as one delta,
     * then the finish reason with the usage, then [DONE].
     */
    private static void stream(HttpExchange exchange, JSONObject response, JSONObject choice) throws IOException {
        // The whole message goes out as one delta rather than as many small content deltas. Usage
        // is always attached to the finishing chunk, unlike the OpenAI API, which sends usage only
        // when stream_options.include_usage is set, and then in a separate last chunk whose
        // choices list is empty.
        StringBuilder events = new StringBuilder();
        for (int i = 0; i < 2; i++) {
            JSONObject chunkChoice = new JSONObject(true);
            chunkChoice.put("index", 0);
            chunkChoice.put("delta", i == 0 ? choice.get("message") : new JSONObject());
            chunkChoice.put("finish_reason", i == 0 ? null : choice.get("finish_reason"));
            JSONObject chunk = new JSONObject(true);
            chunk.put("id", response.get("id"));
            chunk.put("object", "chat.completion.chunk");
            chunk.put("created", response.get("created"));
            chunk.put("model", response.get("model"));
            chunk.put("choices", Collections.singletonList(chunkChoice));
            if (i == 1) {
                chunk.put("usage", response.get("usage"));
            }
            events.append("data: ").append(chunk.toJSONString()).append("\n\n");
        }
        byte[] bytes = events.append("data: [DONE]\n\n").toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/event-stream; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * The text of a message content: a string, or the text parts of a content array.
     */
    private static String contentText(Object content) {
        if (content == null) {
            return "";
        }
        if (content instanceof JSONArray) {
            StringBuilder sb = new StringBuilder();
            for (Object part : (JSONArray) content) {
                if (part instanceof JSONObject && ((JSONObject) part).get("text") != null) {
                    sb.append(((JSONObject) part).getString("text")).append('\n');
                } else if (part instanceof String) {
                    sb.append(part).append('\n');
                }
            }
            return sb.toString();
        }
        return content.toString();
    }

    /**
     * The answer to a JSON request: an object filling a JSON schema that the request carries, else
     * the largest JSON object written in it, else the "name: value" lines of the last user message,
     * else the message's summary under "answer".
     */
    private static Object objectFromRequest(String requestText, String lastUser) {
        List<Embedded> objects = embeddedObjects(requestText);
        for (int i = objects.size() - 1; i >= 0; i--) {
            Embedded candidate = objects.get(i);
            if (candidate.object.get("properties") instanceof JSONObject || candidate.object.containsKey("$schema")) {
                // the schema's own text is no source of values
                String text = requestText.substring(0, candidate.start) + requestText.substring(candidate.end);
                return valueOf(candidate.object, candidate.object, null, text, lastUser, 0);
            }
        }
        JSONObject largest = null;
        int largestLength = -1;
        for (Embedded candidate : objects) {
            int length = candidate.end - candidate.start;
            if (length > largestLength) {
                largest = candidate.object;
                largestLength = length;
            }
        }
        if (largest != null) {
            return largest;
        }
        JSONObject result = new JSONObject(true);
        for (String line : lastUser.split("\\r?\\n")) {
            Matcher matcher = KEY_VALUE_LINE.matcher(line);
            if (matcher.matches()) {
                result.put(matcher.group(1).trim(), scalar(matcher.group(2)));
            }
        }
        if (result.isEmpty()) {
            result.put("answer", summary(lastUser));
        }
        return result;
    }

    /**
     * The top-level JSON objects written in a text, in order.
     */
    private static List<Embedded> embeddedObjects(String text) {
        List<Embedded> objects = new ArrayList<Embedded>();
        int i = text.indexOf('{');
        while (i >= 0) {
            int end = matchingBrace(text, i);
            if (end < 0) {
                break;
            }
            JSONObject parsed = null;
            try {
                Object value = JSON.parse(text.substring(i, end + 1), Feature.OrderedField);
                if (value instanceof JSONObject) {
                    parsed = (JSONObject) value;
                }
            } catch (RuntimeException e) {
                parsed = null;
            }
            if (parsed != null) {
                objects.add(new Embedded(parsed, i, end + 1));
                i = text.indexOf('{', end + 1);
            } else {
                i = text.indexOf('{', i + 1);
            }
        }
        return objects;
    }

    private static final class Embedded {
        final JSONObject object;
        final int start;
        final int end;

        Embedded(JSONObject object, int start, int end) {
            this.object = object;
            this.start = start;
            this.end = end;
        }
    }

    private static int matchingBrace(String text, int start) {
        int depth = 0;
        boolean inString = false;
        for (int i = start; i < text.length(); i++) {
            char c = text.charAt(i);
            if (inString) {
                if (c == '\\') {
                    i++;
                } else if (c == '"') {
                    inString = false;
                }
            } else if (c == '"') {
                inString = true;
            } else if (c == '{') {
                depth++;
            } else if (c == '}' && --depth == 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A value that satisfies a JSON schema node.
     *
     * @param name the property name the value is for, null at the root
     */
    private static Object valueOf(JSONObject schema, JSONObject root, String name, String text, String lastUser, int depth) {
        if (schema == null || depth > 12) {
            return null;
        }
        String ref = schema.getString("$ref");
        if (ref != null) {
            return valueOf(resolve(root, ref), root, name, text, lastUser, depth + 1);
        }
        if (schema.containsKey("const")) {
            return schema.get("const");
        }
        JSONArray options = schema.getJSONArray("anyOf") != null ? schema.getJSONArray("anyOf") : schema.getJSONArray("oneOf");
        if (options != null && !options.isEmpty()) {
            JSONObject chosen = options.getJSONObject(0);
            for (int i = 0; i < options.size(); i++) {
                if (!"null".equals(options.getJSONObject(i).getString("type"))) {
                    chosen = options.getJSONObject(i);
                    break;
                }
            }
            return valueOf(chosen, root, name, text, lastUser, depth + 1);
        }
        JSONArray allOf = schema.getJSONArray("allOf");
        if (allOf != null && !allOf.isEmpty()) {
            return valueOf(allOf.getJSONObject(0), root, name, text, lastUser, depth + 1);
        }
        String found = name == null ? null : valueAfterName(text, name);
        JSONArray enumValues = schema.getJSONArray("enum");
        if (enumValues != null && !enumValues.isEmpty()) {
            for (Object value : enumValues) {
                if (value != null && (found != null ? found.contains(value.toString()) : text.contains(value.toString()))) {
                    return value;
                }
            }
            return enumValues.get(0);
        }
        String type = typeOf(schema);
        switch (type) {
            case "object": {
                JSONObject result = new JSONObject(true);
                JSONObject properties = schema.getJSONObject("properties");
                if (properties != null) {
                    for (Map.Entry<String, Object> property : properties.entrySet()) {
                        Object propertySchema = property.getValue();
                        result.put(property.getKey(), propertySchema instanceof JSONObject
                                ? valueOf((JSONObject) propertySchema, root, property.getKey(), text, lastUser, depth + 1)
                                : found(valueAfterName(text, property.getKey()), lastUser));
                    }
                }
                return result;
            }
            case "array": {
                JSONArray result = new JSONArray();
                Object items = schema.get("items");
                int count = Math.max(1, schema.getIntValue("minItems"));
                if (schema.containsKey("maxItems")) {
                    count = Math.min(count, schema.getIntValue("maxItems"));
                }
                for (int i = 0; i < count; i++) {
                    result.add(items instanceof JSONObject
                            ? valueOf((JSONObject) items, root, name, text, lastUser, depth + 1)
                            : found(found, lastUser));
                }
                return result;
            }
            case "integer": {
                Number number = number(found);
                return number != null ? Long.valueOf(number.longValue()) : Long.valueOf(schema.getLongValue("minimum"));
            }
            case "number": {
                Number number = number(found);
                return number != null ? Double.valueOf(number.doubleValue()) : Double.valueOf(schema.getDoubleValue("minimum"));
            }
            case "boolean":
                return found != null && found.toLowerCase(Locale.ROOT).startsWith("true");
            case "null":
                return null;
            default: {
                String format = schema.getString("format");
                String value;
                if (found == null && "date-time".equals(format)) {
                    value = OffsetDateTime.now().toString();
                } else if (found == null && "date".equals(format)) {
                    value = LocalDate.now().toString();
                } else {
                    value = found(found, lastUser);
                }
                if (schema.containsKey("maxLength") && value.length() > schema.getIntValue("maxLength")) {
                    value = value.substring(0, schema.getIntValue("maxLength"));
                }
                StringBuilder padded = new StringBuilder(value);
                while (padded.length() < schema.getIntValue("minLength")) {
                    padded.append(name == null ? "x" : name);
                }
                return padded.toString();
            }
        }
    }

    private static String found(String found, String lastUser) {
        return found != null ? found : summary(lastUser);
    }

    private static String typeOf(JSONObject schema) {
        Object type = schema.get("type");
        if (type instanceof JSONArray) {
            for (Object t : (JSONArray) type) {
                if (!"null".equals(t)) {
                    return String.valueOf(t);
                }
            }
            return "null";
        }
        if (type != null) {
            return type.toString();
        }
        if (schema.containsKey("properties")) {
            return "object";
        }
        return schema.containsKey("items") ? "array" : "string";
    }

    private static JSONObject resolve(JSONObject root, String ref) {
        if (!ref.startsWith("#")) {
            return null;
        }
        Object node = root;
        for (String part : ref.substring(1).split("/")) {
            if (part.isEmpty()) {
                continue;
            }
            if (!(node instanceof JSONObject)) {
                return null;
            }
            node = ((JSONObject) node).get(part.replace("~1", "/").replace("~0", "~"));
        }
        return node instanceof JSONObject ? (JSONObject) node : null;
    }

    /**
     * The text after a property name in the request ("name: value", "name = value", "name value"),
     * up to the end of its line; the snake_case form of the name is looked for too. Null when the
     * name doesn't appear with a value.
     */
    private static String valueAfterName(String text, String name) {
        String snake = name.replaceAll("([a-z0-9])([A-Z])", "$1_$2").toLowerCase(Locale.ROOT);
        for (String candidate : new String[] {name, snake}) {
            Matcher matcher = Pattern.compile("(?i)(?<![\\p{L}\\p{N}_])\"?" + Pattern.quote(candidate)
                    + "\"?(?![\\p{L}\\p{N}_])\\s*[:：=]?[ \\t]*\"?([^\\r\\n\"]*)").matcher(text);
            while (matcher.find()) {
                String value = matcher.group(1).trim().replaceAll("[,，;；]+$", "").trim();
                if (!value.isEmpty() && !value.startsWith("{") && !value.startsWith("[")) {
                    return value;
                }
            }
        }
        return null;
    }

    private static Number number(String value) {
        if (value == null) {
            return null;
        }
        Matcher matcher = Pattern.compile("-?\\d+(\\.\\d+)?").matcher(value);
        if (!matcher.find()) {
            return null;
        }
        return Double.valueOf(matcher.group());
    }

    private static Object scalar(String value) {
        String trimmed = value.trim();
        if ("true".equalsIgnoreCase(trimmed) || "false".equalsIgnoreCase(trimmed)) {
            return Boolean.valueOf(trimmed.toLowerCase(Locale.ROOT));
        }
        if (trimmed.matches("-?\\d{1,18}")) {
            return Long.valueOf(trimmed);
        }
        if (trimmed.matches("-?\\d+\\.\\d+")) {
            return Double.valueOf(trimmed);
        }
        return trimmed;
    }

    /**
     * The message with its white space collapsed, cut after the sentence that passes 200 characters.
     */
    private static String summary(String message) {
        String text = message == null ? "" : message.replaceAll("\\s+", " ").trim();
        if (text.length() <= SUMMARY_LENGTH) {
            return text;
        }
        int end = SUMMARY_LENGTH;
        for (int i = 0; i < SUMMARY_LENGTH; i++) {
            char c = text.charAt(i);
            if (c == '.' || c == '。' || c == '!' || c == '！' || c == '?' || c == '？') {
                end = i + 1;
            }
        }
        return text.substring(0, end).trim() + (end == SUMMARY_LENGTH ? "..." : "");
    }

    private static String cutToTokens(String text, int maxTokens) {
        int count = 0;
        boolean inWord = false;
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            boolean cjk = isCjk(cp);
            boolean letter = !cjk && Character.isLetterOrDigit(cp);
            if (cjk || (letter && !inWord)) {
                if (count == maxTokens) {
                    return text.substring(0, i).trim();
                }
                count++;
            }
            inWord = letter;
            i += Character.charCount(cp);
        }
        return text;
    }

    // ---------------------------------------------------------------- embeddings

    private void embeddings(HttpExchange exchange, JSONObject request) throws IOException {
        Object input = request.get("input");
        List<String> texts = new ArrayList<String>();
        if (input instanceof JSONArray) {
            for (Object item : (JSONArray) input) {
                // Arrays of token IDs, which the OpenAI API accepts as input, are embedded here as
                // the text of their numbers. A null item, or an empty string, gets the vector of
                // the empty token instead of the 400 error the API gives for empty input.
                texts.add(item == null ? "" : item.toString());
            }
        } else if (input != null) {
            texts.add(input.toString());
        }
        if (texts.isEmpty()) {
            send(exchange, 400, error("input is required"));
            return;
        }
        Integer requested = request.getInteger("dimensions");
        int dimension = requested != null ? requested : Integer.getInteger(DIMENSION_PROPERTY, DEFAULT_DIMENSION);
        if (dimension <= 0) {
            send(exchange, 400, error("dimensions must be positive"));
            return;
        }
        boolean base64 = "base64".equals(request.getString("encoding_format"));
        JSONArray data = new JSONArray();
        int tokenCount = 0;
        for (int i = 0; i < texts.size(); i++) {
            // The usage counts are the letter-and-digit runs and CJK characters found by tokens,
            // not the model tokenizer's counts, so they differ from what the hosted service
            // reports for the same text.
            List<String> tokens = tokens(texts.get(i));
            tokenCount += tokens.size();
            float[] vector = embed(tokens, dimension);
            JSONObject item = new JSONObject(true);
            item.put("object", "embedding");
            item.put("index", i);
            item.put("embedding", base64 ? base64(vector) : vector);
            data.add(item);
        }
        JSONObject usage = new JSONObject(true);
        usage.put("prompt_tokens", tokenCount);
        usage.put("total_tokens", tokenCount);
        JSONObject response = new JSONObject(true);
        response.put("object", "list");
        response.put("data", data);
        response.put("model", request.getString("model"));
        response.put("usage", usage);
        send(exchange, 200, response);
    }

    /**
     * Each token adds +1 or -1 (by its hash) at the position its hash picks; the sum is
     * L2-normalised. A text without tokens gets the unit vector of the empty token.
     */
    static float[] embed(List<String> tokens, int dimension) {
        float[] vector = new float[dimension];
        List<String> used = tokens.isEmpty() ? Collections.singletonList("") : tokens;
        for (String token : used) {
            long hash = fnv1a(token);
            int index = (int) Long.remainderUnsigned(hash, dimension);
            vector[index] += (hash >>> 63) == 0 ? 1f : -1f;
        }
        double norm = 0;
        for (float v : vector) {
            norm += v * v;
        }
        if (norm == 0) {
            vector[(int) Long.remainderUnsigned(fnv1a(used.get(0)), dimension)] = 1f;
            return vector;
        }
        float scale = (float) (1 / Math.sqrt(norm));
        for (int i = 0; i < dimension; i++) {
            vector[i] *= scale;
        }
        return vector;
    }

    /**
     * Lower-cased runs of letters and digits, and each CJK character on its own.
     */
    static List<String> tokens(String text) {
        List<String> tokens = new ArrayList<String>();
        StringBuilder current = new StringBuilder();
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            i += Character.charCount(cp);
            if (isCjk(cp)) {
                flush(current, tokens);
                tokens.add(new String(Character.toChars(cp)));
            } else if (Character.isLetterOrDigit(cp)) {
                current.appendCodePoint(Character.toLowerCase(cp));
            } else {
                flush(current, tokens);
            }
        }
        flush(current, tokens);
        return tokens;
    }

    private static void flush(StringBuilder current, List<String> tokens) {
        if (current.length() > 0) {
            tokens.add(current.toString());
            current.setLength(0);
        }
    }

    private static boolean isCjk(int cp) {
        Character.UnicodeScript script = Character.UnicodeScript.of(cp);
        return script == Character.UnicodeScript.HAN || script == Character.UnicodeScript.HIRAGANA
                || script == Character.UnicodeScript.KATAKANA || script == Character.UnicodeScript.HANGUL;
    }

    private static long fnv1a(String text) {
        long hash = 0xcbf29ce484222325L;
        for (byte b : text.getBytes(StandardCharsets.UTF_8)) {
            hash ^= b & 0xff;
            hash *= 0x100000001b3L;
        }
        return hash;
    }

    private static String base64(float[] vector) {
        ByteBuffer buffer = ByteBuffer.allocate(vector.length * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (float v : vector) {
            buffer.putFloat(v);
        }
        return Base64.getEncoder().encodeToString(buffer.array());
    }

    // ---------------------------------------------------------------- HTTP

    private static JSONObject error(String message) {
        // The error body carries only message and type, unlike the OpenAI API, whose error object
        // also has param and code fields.
        JSONObject detail = new JSONObject(true);
        detail.put("message", message);
        detail.put("type", "invalid_request_error");
        JSONObject error = new JSONObject(true);
        error.put("error", detail);
        return error;
    }

    private static void send(HttpExchange exchange, int status, JSONObject body) throws IOException {
        byte[] bytes = body.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
