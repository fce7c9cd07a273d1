/*
 * Creates a script runtime through javax.script. It looks up the engine named "javascript", puts
 * each given object into the engine's scope as a global, then evaluates the class path scripts one
 * after another, so later scripts see what earlier ones define. The returned runtime calls global
 * functions through Invocable, one call at a time.
 */
package com.dornemex.abi.common.jsengine;

import com.dornemex.abi.common.jsengine.exception.JavaScriptException;

import javax.script.Invocable;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Builds a JavaScript runtime through javax.script: the JavaScript engine found on the class
 * path, the given objects put as globals, then the scripts (class path resources) evaluated in
 * order.
 */
public class JsEngineFactory {

    private JsEngineFactory() {
    }

    public static IJsRtEnv createJsEngine(Map<String, Object> prePutObjects, String[] scriptPaths)
            throws JavaScriptException {
        ScriptEngine engine = new ScriptEngineManager().getEngineByName("javascript");
        if (engine == null) {
            throw new JavaScriptException("No JavaScript engine is available.");
        }
        // A null map means no globals, but scriptPaths must not be null.
        if (prePutObjects != null) {
            for (Map.Entry<String, Object> entry : prePutObjects.entrySet()) {
                engine.put(entry.getKey(), entry.getValue());
            }
        }
        for (String path : scriptPaths) {
            // Resolved by Class.getResourceAsStream, so a path without a leading slash is relative
            // to this class's package.
            InputStream in = JsEngineFactory.class.getResourceAsStream(path);
            if (in == null) {
                throw new JavaScriptException("Script not found: " + path);
            }
            // Scripts are read as UTF-8, and the reader closes the stream even when evaluation
            // fails.
            try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                engine.eval(reader);
            } catch (ScriptException e) {
                throw new JavaScriptException(e, "Script error in " + path + ": " + e.getMessage());
            } catch (IOException e) {
                throw new JavaScriptException(e, "Script read error: " + path);
            }
        }
        return new ScriptEngineRtEnv(engine);
    }

    private static class ScriptEngineRtEnv implements IJsRtEnv {
        private final ScriptEngine engine;

        ScriptEngineRtEnv(ScriptEngine engine) {
            this.engine = engine;
        }

        @Override
        public synchronized Object executeFunction(String function, Object... args) {
            try {
                return ((Invocable) engine).invokeFunction(function, args);
            } catch (ScriptException | NoSuchMethodException e) {
                throw new IllegalStateException("JavaScript function " + function + " failed: " + e.getMessage(), e);
            }
        }
    }
}
