/*
 * Holds one process-wide table of SQL function implementations, keyed by function name and then by
 * dialect, both lower-cased. On class load it scans for annotated implementations, registers each
 * one, and logs any function that has no postgresql or starrocks version. Callers look up an
 * implementation with get, which falls back to a wildcard dialect entry.
 */
package com.dornemex.abi.query.sql.context.dialect.exp.registry;

import com.dornemex.abi.query.api.utils.LogUtils;
import com.dornemex.abi.query.sql.context.dialect.exp.annotation.SqlFunctionBinding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Dialect function registry.
 */
public class DialectFunctionRegistry {
    /**
     * Declared before the static block so that registryAndCheck finds the instance already built
     * when it calls getInstance.
     */
    private static final DialectFunctionRegistry INSTANCE = new DialectFunctionRegistry();

    private final Map<String, Map<String, DialectFunction>> implMap = new HashMap<>();

    // register and validate all dialect functions on class load
    static { registryAndCheck(); }

    /**
     * @return Returns the dialect function registry instance.
     */
    public static DialectFunctionRegistry getInstance() {
        return INSTANCE;
    }

    private static void registryAndCheck(){
        List<DialectFunction> impls = FunctionAutoLoader.load("com.dornemex.abi.query.sql.context.dialect.exp");
        DialectFunctionRegistry registry = DialectFunctionRegistry.getInstance();
        impls.forEach(registry::register);
        registry.validate(new String[]{"postgresql", "starrocks"});
    }

    /**
     * Register a dialect function.
     * @param impl Dialect function implementation.
     */
    public void register(DialectFunction impl) {
        SqlFunctionBinding meta = impl.getClass().getAnnotation(SqlFunctionBinding.class);
        // Classes without the binding annotation are silently ignored.
        if(meta == null){
            return;
        }
        for (String dialect : meta.dialects()) {
            // A second implementation for the same name and dialect replaces the first.
            implMap.computeIfAbsent(meta.name().toLowerCase(), k -> new HashMap<>())
                   .put(dialect.toLowerCase(), impl);
        }
    }

    /**
     * Get the dialect implementation of a function.
     * @param fn Function name.
     * @param dialect Dialect.
     * @return The dialect implementation of the function.
     */
    public Optional<DialectFunction> get(String fn, String dialect) {
        Map<String, DialectFunction> map = implMap.get(fn.toLowerCase());
        if(map == null){
            return Optional.empty();
        }
        DialectFunction dialectFunction = map.get(dialect.toLowerCase());
        if(dialectFunction == null){
            // With no exact dialect match, an implementation registered under "*" serves every
            // dialect; for example, get("SUBSTITUTE", "StarRocks") finds the starrocks entry for
            // substitute.
            dialectFunction = map.get("*");
        }
        return Optional.ofNullable(dialectFunction);
    }

    /** 启动检查：输出缺失组合 */
    public void validate(String[] dialects) {
        List<String> missing = new ArrayList<>();
        for (Map.Entry<String, Map<String, DialectFunction>> entry : implMap.entrySet()) {
            String fn = entry.getKey();
            // Functions with a wildcard entry count as covered for all dialects.
            if (entry.getValue().containsKey("*")) {
                continue;
            }
            for (String dialect : dialects) {
                // Keys are stored lower-cased, so dialect names passed here must be lower-case to
                // match; a substitute function with only a starrocks entry yields "[MISSING]
                // substitute@postgresql".
                if (!entry.getValue().containsKey(dialect)) {
                    missing.add("[MISSING] " + fn + "@" + dialect);
                }
            }
        }
        if (!missing.isEmpty()) {
            // Gaps are only logged, never thrown, so startup continues.
            missing.forEach(msg -> LogUtils.error("WARN: " + msg));
        }
    }
}
