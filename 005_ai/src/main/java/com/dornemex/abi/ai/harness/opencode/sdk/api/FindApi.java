package com.dornemex.abi.ai.harness.opencode.sdk.api;

import com.google.gson.reflect.TypeToken;
import com.dornemex.abi.ai.harness.opencode.sdk.OpenCodeConfig;
import com.dornemex.abi.ai.harness.opencode.sdk.model.find.FindTextResult;
import com.dornemex.abi.ai.harness.opencode.sdk.model.find.Symbol;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

/**
 * Find API for searching files, symbols, and text.
 */
public class FindApi extends BaseApi {

    public FindApi(OpenCodeConfig config) {
        super(config);
    }

    /**
     * Find files.
     *
     * @param query     search query
     * @param directory optional working directory
     * @return list of file paths
     */
    public List<String> files(String query, String directory) {
        Map<String, String> params = directoryParams(directory);
        // query is always put into the map, even when null or empty.
        params.put("query", query);
        // File search results are plain path strings, so the element type is String.
        Type listType = new TypeToken<List<String>>() {}.getType();
        return get("find/file", params, listType);
    }

    /**
     * Find symbols.
     *
     * @param query     search query
     * @param directory optional working directory
     * @return list of symbols
     */
    public List<Symbol> symbols(String query, String directory) {
        Map<String, String> params = directoryParams(directory);
        params.put("query", query);
        Type listType = new TypeToken<List<Symbol>>() {}.getType();
        return get("find/symbol", params, listType);
    }

    /**
     * Find text in files.
     *
     * @param pattern   search pattern
     * @param directory optional working directory
     * @return list of text matches
     */
    public List<FindTextResult> text(String pattern, String directory) {
        Map<String, String> params = directoryParams(directory);
        // Text search differs from files and symbols, which use "query" under find/file and
        // find/symbol. It uses the key "pattern" and the bare find path.
        params.put("pattern", pattern);
        Type listType = new TypeToken<List<FindTextResult>>() {}.getType();
        return get("find", params, listType);
    }
}
