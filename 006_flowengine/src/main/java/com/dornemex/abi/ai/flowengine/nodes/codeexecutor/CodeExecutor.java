/*
 * Writes the node's code plus a runner snippet to a temporary script and runs the interpreter on
 * it, talking over the standard streams. Inputs go in as JSON on stdin, and main's result comes
 * back as JSON between two tags on stdout. executeWorkflowCodeTemplate picks interpreter and
 * runner and cuts out the result; run owns the temp folder, process, timeout and cleanup. Every
 * failure becomes a FlowEngineException.
 */
package com.dornemex.abi.ai.flowengine.nodes.codeexecutor;

import com.dornemex.abi.ai.flowengine.exception.FlowEngineException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;

/**
 * Runs a code node's code on this machine: "python3" code through the python3 command,
 * "javascript" code through node (commands set by abi.flowengine.python / abi.flowengine.node).
 * The code defines main; main gets the inputs (Python as keyword arguments, JavaScript as one
 * object) and returns an object, which is the result. The run ends after abi.flowengine.code.timeout
 * seconds (default 60).
 */
public class CodeExecutor {

    /**
     * Marks both ends of the result in stdout, so anything the code prints itself is ignored.
     */
    private static final String RESULT_TAG = "<<RESULT>>";

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Appended after the user code. It reads all of stdin as JSON, passes it to main as keyword
     * arguments and prints the result as JSON between tags. ensure_ascii=False keeps non-ASCII
     * text unescaped.
     */
    private static final String PYTHON_RUNNER = "\n\nimport json as __flow_json\nimport sys as __flow_sys\n"
            + "__flow_result = main(**__flow_json.loads(__flow_sys.stdin.read()))\n"
            + "print('" + RESULT_TAG + "' + __flow_json.dumps(__flow_result, ensure_ascii=False) + '" + RESULT_TAG + "')\n";

    /**
     * Promise.resolve accepts a sync or async main, and readFileSync(0) reads stdin. A thrown or
     * rejected error goes to stderr with exit code 1, which run reports.
     */
    private static final String JAVASCRIPT_RUNNER = "\n\nPromise.resolve(main(JSON.parse(require('fs').readFileSync(0, 'utf8'))))\n"
            + "    .then(r => process.stdout.write('" + RESULT_TAG + "' + JSON.stringify(r) + '" + RESULT_TAG + "\\n'))\n"
            + "    .catch(e => { console.error(e && e.stack ? e.stack : String(e)); process.exit(1); });\n";

    @SuppressWarnings("unchecked")
    public static Map<String, Object> executeWorkflowCodeTemplate(String language, String code, Map<String, Object> inputs,
                                                                  boolean enableNetwork) {
        if (!enableNetwork) {
            // The code runs as a plain local process, which cannot be cut off from the network.
            throw new FlowEngineException("Running code without network access is not supported");
        }
        String command;
        String script;
        String fileName;
        if ("python3".equals(language)) {
            command = System.getProperty("abi.flowengine.python", "python3");
            script = code + PYTHON_RUNNER;
            fileName = "main.py";
        } else if ("javascript".equals(language)) {
            command = System.getProperty("abi.flowengine.node", "node");
            script = code + JAVASCRIPT_RUNNER;
            fileName = "main.js";
        } else {
            throw new FlowEngineException("Unsupported code language: " + language);
        }

        String stdout = run(command, fileName, script, inputs);
        // The text between the first and last tag is the result: output hi followed by
        // <<RESULT>>{"a":1}<<RESULT>> gives {"a":1}. A single tag makes start equal end and counts
        // as no result.
        int start = stdout.indexOf(RESULT_TAG);
        int end = stdout.lastIndexOf(RESULT_TAG);
        if (start < 0 || end <= start) {
            throw new FlowEngineException("Code produced no result: " + stdout.trim());
        }
        try {
            Object result = MAPPER.readValue(stdout.substring(start + RESULT_TAG.length(), end), Object.class);
            // Only a JSON object is accepted; an array, a number or null from main is rejected.
            if (!(result instanceof Map)) {
                throw new FlowEngineException("The code's main must return an object, got: " + result);
            }
            return (Map<String, Object>) result;
        } catch (IOException e) {
            throw new FlowEngineException("Invalid code result: " + e.getMessage(), e);
        }
    }

    private static String run(String command, String fileName, String script, Map<String, Object> inputs) {
        long timeout = Long.getLong("abi.flowengine.code.timeout", 60L);
        Path dir = null;
        Process process = null;
        try {
            // A new temp folder per run, also used as the working directory, so runs share no
            // files.
            dir = Files.createTempDirectory("flowengine-code");
            Path file = dir.resolve(fileName);
            Files.write(file, script.getBytes(StandardCharsets.UTF_8));
            // Output goes to files rather than pipes, so the process never blocks on a full pipe
            // while this thread waits.
            File out = dir.resolve("stdout").toFile();
            File err = dir.resolve("stderr").toFile();
            // Command and script path go as separate arguments with no shell; a missing command
            // fails here with IOException.
            process = new ProcessBuilder(command, file.toString())
                    .directory(dir.toFile())
                    .redirectOutput(out)
                    .redirectError(err)
                    .start();
            // Closing stdin after writing the inputs lets the runner's read of stdin finish; left
            // open, the script would wait until the timeout.
            try (OutputStream stdin = process.getOutputStream()) {
                stdin.write(MAPPER.writeValueAsBytes(inputs));
            }
            // On timeout the process is killed and the run fails without using any output.
            if (!process.waitFor(timeout, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                throw new FlowEngineException("Code execution timed out after " + timeout + " s");
            }
            // A non-zero exit reports stderr as the message, such as a Python traceback or the
            // error the JavaScript runner printed.
            if (process.exitValue() != 0) {
                throw new FlowEngineException("Code execution failed: "
                        + FileUtils.readFileToString(err, StandardCharsets.UTF_8).trim());
            }
            return FileUtils.readFileToString(out, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new FlowEngineException("Code execution failed: " + e.getMessage(), e);
        } catch (InterruptedException e) {
            // On interruption the process is killed and the interrupt flag restored before
            // failing.
            if (process != null) {
                process.destroyForcibly();
            }
            Thread.currentThread().interrupt();
            throw new FlowEngineException(e);
        } finally {
            // Removes the script and captured output on every path, success or failure.
            if (dir != null) {
                FileUtils.deleteQuietly(dir.toFile());
            }
        }
    }
}
