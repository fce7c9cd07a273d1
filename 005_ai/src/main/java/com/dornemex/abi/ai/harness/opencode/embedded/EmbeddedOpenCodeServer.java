package com.dornemex.abi.ai.harness.opencode.embedded;

import com.dornemex.abi.ai.harness.constant.OpenCodeProperties;
import com.dornemex.abi.common.lock.ILock;
import com.dornemex.abi.common.lock.LockFactory;
import com.dornemex.abi.common.session.SessionUtil;
import com.dornemex.abi.util.LogUtil;
import com.dornemex.abi.util.NetUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Lifecycle manager for the embedded OpenCode server.
 * <p>
 * Only one instance should be running across the cluster.
 * </p>
 */
public class EmbeddedOpenCodeServer {

    public enum State {
        NOT_STARTED, STARTING, READY, FAILED, STOPPED
    }

    private static final EmbeddedOpenCodeServer INSTANCE = new EmbeddedOpenCodeServer();

    private static final String STARTUP_LOCK_KEY = "abi.opencode.embedded.startup";
    private static final String ENDPOINT_CACHE_KEY = "abi.opencode.embedded.endpoint";
    private static final String RESTART_COUNT_CACHE_KEY = "abi.opencode.embedded.restart.count";
    /**
     * When domain.contextUrl equals this local URL, every cache read, write and removal is
     * skipped, so each JVM finds no endpoint and launches its own process.
     */
    private static final boolean IS_DEV_ENV = "http://localhost:8080/ierp".equals(System.getProperty("domain.contextUrl"));
    private static final int CACHE_TTL_SECONDS = 300;
    private static final int HEARTBEAT_INTERVAL_SECONDS = 60;
    private static final long HEALTH_CHECK_INITIAL_DELAY_MS = 500;
    private static final long HEALTH_CHECK_MAX_DELAY_MS = 5_000;
    private static final long HEALTH_CHECK_TIMEOUT_MS = 60_000;
    private static final long SHUTDOWN_TIMEOUT_SECONDS = 30;
    private static final int MAX_AUTO_RESTART_ATTEMPTS = 3;
    private static final String PID_FILE_NAME = "opencode.pid";

    private final AtomicReference<State> state = new AtomicReference<>(State.NOT_STARTED);
    private volatile Process process;
    private volatile int port;
    private volatile String endpoint;
    private volatile boolean leader;
    private volatile File extractDir;
    private volatile Thread shutdownHook;
    private volatile Thread heartbeatThread;
    private volatile EmbeddedOpenCodeExtractor extractor;

    private EmbeddedOpenCodeServer() {
    }

    public static EmbeddedOpenCodeServer getInstance() {
        return INSTANCE;
    }

    public State getState() {
        return state.get();
    }

    public boolean isReady() {
        return state.get() == State.READY;
    }

    public boolean isFailed() {
        return state.get() == State.FAILED;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public boolean isLeader() {
        return leader;
    }

    /**
     * Starts the embedded OpenCode server asynchronously.
     * If the server is already running/starting (per state), this call is a no-op.
     */
    public synchronized void startAsync() {
        // State never returns to NOT_STARTED in this class, so only the first call ever launches
        // anything.
        if (state.get() != State.NOT_STARTED) {
            LogUtil.info("Embedded OpenCode server already in state: " + state.get() + ", skipping start");
            return;
        }
        state.set(State.STARTING);
        // Both fields are set before the thread starts; Thread.start makes these writes visible to
        // doStart.
        port = OpenCodeProperties.EMBEDDED_PORT.getProperty();
        // A fixed directory under the temp dir, shared by every JVM on the host with the same temp
        // dir. It also holds the PID file.
        extractDir = new File(System.getProperty("java.io.tmpdir"), "opencode-embedded");
        Thread startupThread = new Thread(this::doStart, "opencode-embedded-startup");
        startupThread.setDaemon(true);
        startupThread.start();
    }

    /**
     * Coordinates startup across cluster instances:
     * <ol>
     *     <li>Try to read a previously-published endpoint from global cache.</li>
     *     <li>If present, verify health and reuse that endpoint.</li>
     *     <li>Otherwise acquire the global startup lock, re-check cache; if still absent,
     *         launch the process and publish the endpoint to global cache.</li>
     * </ol>
     */
    private void doStart() {
        // Step 1: discover an already-running endpoint from cache (fast path)
        String existingEndpoint = readEndpointFromCache();
        // A cached endpoint that fails its health probe is ignored, and this instance goes on to
        // compete for the lock.
        if (existingEndpoint != null && checkHealth(existingEndpoint)) {
            leader = false;
            endpoint = existingEndpoint;
            state.set(State.READY);
            LogUtil.info("Discovered existing OpenCode server at " + endpoint + " (follower mode)");
            return;
        }

        // Step 2: acquire global lock and re-check
        ILock lock = LockFactory.createGlobalLock(STARTUP_LOCK_KEY);
        try {
            // Waits up to HEALTH_CHECK_TIMEOUT_MS for the lock. If it is not granted, another
            // instance is taken to be launching, and this one polls the cache as a follower for up
            // to the same limit again.
            if (!lock.tryLock(HEALTH_CHECK_TIMEOUT_MS)) {
                LogUtil.info("Another instance is starting OpenCode, waiting for endpoint...");
                if (waitForEndpointFromCache()) {
                    return; // leader set by waitForEndpointFromCache
                }
                state.set(State.FAILED);
                LogUtil.error("Timed out waiting for OpenCode endpoint from another instance");
                return;
            }

            // Double-check after acquiring the lock
            existingEndpoint = readEndpointFromCache();
            if (existingEndpoint != null && checkHealth(existingEndpoint)) {
                leader = false;
                endpoint = existingEndpoint;
                state.set(State.READY);
                LogUtil.info("Discovered existing OpenCode server at " + endpoint + " (follower mode)");
                return;
            }

            // We are the leader: extract + launch + publish endpoint.
            leader = true;
            // leader is set before launching, so stopProcess and restart treat this instance as
            // the owner even if the launch fails partway.
            doStartAsLeader();

        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            state.set(State.FAILED);
            LogUtil.error("Interrupted while acquiring OpenCode startup lock");
        } catch (Exception e) {
            state.set(State.FAILED);
            LogUtil.error("Failed to start embedded OpenCode server", e);
        } finally {
            lock.unlock();
        }
    }

    private void doStartAsLeader() throws IOException {
        // Extract config + ensure binary is in place
        String configDirPath = OpenCodeProperties.EMBEDDED_CONFIG_DIR.getProperty();
        File configDir = new File(configDirPath);
        // Kept in a field because restart() and reload() reuse it; it stays null on followers.
        extractor = new EmbeddedOpenCodeExtractor(extractDir, configDir);
        extractor.extract();

        launchAndAwaitReady();
    }

    /**
     * Cleans up any orphaned OpenCode process from a previous crash, starts a new process,
     * waits for readiness, publishes the endpoint, registers the shutdown hook, and starts
     * the heartbeat thread. Assumes the config has already been extracted to {@link #extractDir}.
     */
    private void launchAndAwaitReady() throws IOException {
        // Clean up any orphaned process from a previous crash
        cleanupOrphanedProcess();

        start();
        registerShutdownHook();

        // The published endpoint uses a routable local IP so other instances can reach it, since
        // the process binds 0.0.0.0. Readiness is probed through localhost on the same port.
        String localEndpoint = "http://" + NetUtil.getValidLocalIp() + ":" + port;

        // Wait for server to be ready (health check via localhost)
        String healthUrl = "http://localhost:" + port;
        boolean ready = waitForReady(healthUrl);

        // The endpoint is published and the heartbeat started only after the localhost probe
        // succeeds. On timeout, only the state changes, to FAILED.
        if (ready) {
            endpoint = localEndpoint;
            publishEndpointToCache(endpoint);
            // Ready first: the heartbeat loop runs only while the state is READY.
            state.set(State.READY);
            // Start heartbeat to keep cache entry alive (TTL = 300s > interval)
            startHeartbeat();
            LogUtil.info("Embedded OpenCode server is ready at " + endpoint + " (leader mode)");
        } else {
            state.set(State.FAILED);
            LogUtil.error("Embedded OpenCode server failed to become ready within timeout");
        }
    }

    private void publishEndpointToCache(String endpointUrl) {
        try {
            if (IS_DEV_ENV) {
                return;
            }
            SessionUtil.getGlobalSessionImpl().set(ENDPOINT_CACHE_KEY, endpointUrl, CACHE_TTL_SECONDS, TimeUnit.SECONDS);
        } catch (Exception e) {
            LogUtil.warn("Failed to publish OpenCode endpoint to cache: " + e.getMessage());
        }
    }

    private String readEndpointFromCache() {
        try {
            if (IS_DEV_ENV) {
                return null;
            }
            return SessionUtil.getGlobalSessionImpl().get(ENDPOINT_CACHE_KEY);
        } catch (Exception e) {
            LogUtil.warn("Failed to read OpenCode endpoint from cache: " + e.getMessage());
            return null;
        }
    }

    private void removeEndpointFromCache() {
        try {
            if (IS_DEV_ENV) {
                return;
            }
            SessionUtil.getGlobalSessionImpl().remove(ENDPOINT_CACHE_KEY);
        } catch (Exception e) {
            LogUtil.warn("Failed to remove OpenCode endpoint from cache: " + e.getMessage());
        }
    }

    /**
     * Atomically increments and returns the restart count from session.
     * Sets TTL on the key after first increment to auto-expire.
     */
    private long incrAndGetRestartCount() {
        // Since this is global session, other instances share the same counter.
        long count = SessionUtil.getGlobalSessionImpl().incrBy(RESTART_COUNT_CACHE_KEY, 1);
        // Set TTL on first increment (count == 1) so it auto-expires after cache TTL
        if (count == 1) {
            // The TTL is set only on the first increment, so the 300-second window counts from the
            // first failure and later increments do not extend it.
            SessionUtil.getGlobalSessionImpl().expireAfter(RESTART_COUNT_CACHE_KEY, CACHE_TTL_SECONDS, TimeUnit.SECONDS);
        }
        return count;
    }

    /**
     * Starts a daemon thread that periodically refreshes the endpoint TTL in cache,
     * verifies local process health, and auto-restarts if the process dies.
     */
    private void startHeartbeat() {
        if (heartbeatThread != null && heartbeatThread.isAlive()) {
            return;
        }
        // The loop runs only while this instance is a READY leader. When restart() is called from
        // inside this loop, its startHeartbeat() call finds this thread still alive and returns,
        // so the same loop carries on after the restart.
        heartbeatThread = new Thread(() -> {
            while (state.get() == State.READY && leader) {
                try {
                    Thread.sleep(HEARTBEAT_INTERVAL_SECONDS * 1000L);
                    // Rechecked after the sleep because stop() or a failed restart may have
                    // changed the state in the meantime.
                    if (state.get() != State.READY || !leader) {
                        break;
                    }
                    // Refresh TTL
                    publishEndpointToCache(endpoint);

                    // Auto-restart check
                    boolean autoRestart = OpenCodeProperties.EMBEDDED_AUTO_RESTART.getProperty();
                    if (autoRestart && !checkHealth(endpoint)) {
                        LogUtil.warn("OpenCode heartbeat health check failed for " + endpoint);
                        // The counter lives in the global session, so all instances share it, and
                        // it expires 300 seconds after the first failure. With a 60-second
                        // heartbeat, at most three restarts happen in that window and the fourth
                        // failure marks the server FAILED.
                        long restartCount = incrAndGetRestartCount();
                        if (restartCount <= MAX_AUTO_RESTART_ATTEMPTS) {
                            LogUtil.info("Auto-restarting OpenCode (attempt "
                                    + restartCount + "/" + MAX_AUTO_RESTART_ATTEMPTS + ")");
                            restart();
                        } else {
                            LogUtil.error("OpenCode auto-restart limit reached, giving up");
                            state.set(State.FAILED);
                            break;
                        }
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                } catch (Exception e) {
                    // Other errors are logged and the loop continues. Only an interrupt, a state
                    // change or the restart limit ends it.
                    LogUtil.error("Error in heartbeat thread", e);
                }
            }
        }, "opencode-heartbeat");
        heartbeatThread.setDaemon(true);
        heartbeatThread.start();
    }

    /**
     * Polls cache for the endpoint published by the previous leader (the instance that
     * won the startup lock). Once found, verifies health and marks this instance as a follower.
     *
     * @return {@code true} if an endpoint was discovered and verified
     */
    private boolean waitForEndpointFromCache() {
        long startTime = System.currentTimeMillis();
        long delay = HEALTH_CHECK_INITIAL_DELAY_MS;

        while ((System.currentTimeMillis() - startTime) < HEALTH_CHECK_TIMEOUT_MS) {
            try {
                Thread.sleep(delay);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }

            String cachedEndpoint = readEndpointFromCache();
            if (cachedEndpoint != null && checkHealth(cachedEndpoint)) {
                leader = false;
                endpoint = cachedEndpoint;
                state.set(State.READY);
                LogUtil.info("Discovered OpenCode server at " + endpoint + " (follower mode)");
                return true;
            }
            // Same backoff as waitForReady: 500 ms doubling up to a 5 s cap, bounded by the
            // 60-second limit.
            delay = Math.min(delay * 2, HEALTH_CHECK_MAX_DELAY_MS);
        }
        return false;
    }

    private void start() throws IOException {
        File binaryFile = extractor.getBinaryFile();
        File configFile = extractor.getConfigFile();
        File configDir = extractor.getConfigDir();
        File dataDir = ensureDirExists(OpenCodeProperties.EMBEDDED_DATA_DIR.getProperty());
        File cacheDir = ensureDirExists(OpenCodeProperties.EMBEDDED_CACHE_DIR.getProperty());

        ProcessBuilder pb = new ProcessBuilder(
                binaryFile.getAbsolutePath(),
                "serve",
                "--port", String.valueOf(port),
                "--hostname", "0.0.0.0",
                "--log-level", OpenCodeProperties.EMBEDDED_LOG_LEVEL.getProperty(),
                "--print-logs"
        );
        // These settings go to the child process only: one npm fetch attempt with a 10-second
        // timeout.
        pb.environment().put("npm_config_fetch_retries", "0");
        pb.environment().put("npm_config_fetch_timeout", "10000");
        // Inject dedicated OpenCode config into subprocess environment (not host JVM).
        pb.environment().put("OPENCODE_CONFIG", configFile.getAbsolutePath());
        pb.environment().put("OPENCODE_CONFIG_DIR", configDir.getAbsolutePath());
        // Dedicated data/cache paths for the embedded OpenCode instance
        pb.environment().put("XDG_DATA_HOME", dataDir.getAbsolutePath());
        pb.environment().put("XDG_CACHE_HOME", cacheDir.getAbsolutePath());
        pb.directory(extractDir);
        // Stdout and stderr stay separate, and each gets its own drain thread below.
        pb.redirectErrorStream(false);

        LogUtil.info("Starting embedded OpenCode server: " + pb.command()
                + " OPENCODE_CONFIG=" + configFile.getAbsolutePath()
                + " OPENCODE_CONFIG_DIR=" + configDir.getAbsolutePath()
                + " XDG_DATA_HOME=" + dataDir.getAbsolutePath()
                + " XDG_CACHE_HOME=" + cacheDir.getAbsolutePath());
        process = pb.start();
        // Written right after launch, so a crash of this JVM leaves a PID that
        // cleanupOrphanedProcess can find on the next start.
        writePidFile(process);

        // Consume stdout in a separate thread
        Thread stdoutThread = new Thread(
                () -> consumeStream(process.getInputStream(), "opencode-stdout"),
                "opencode-stdout-consumer");
        stdoutThread.setDaemon(true);
        stdoutThread.start();

        // Consume stderr in a separate thread
        Thread stderrThread = new Thread(
                () -> consumeStream(process.getErrorStream(), "opencode-stderr"),
                "opencode-stderr-consumer");
        stderrThread.setDaemon(true);
        stderrThread.start();
    }

    private File ensureDirExists(String dirPath) {
        File dir = new File(dirPath);
        dir.mkdirs();
        return dir;
    }

    /**
     * Reads until EOF, which arrives when the process closes the pipe. Draining keeps the child
     * from blocking on a full pipe buffer. An IOException from a closed stream is ignored.
     */
    private void consumeStream(InputStream inputStream, String label) {
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                LogUtil.info("[" + label + "] " + line);
            }
        } catch (IOException e) {
            // Process terminated, stream closed
        }
    }

    /**
     * Polls the health endpoint with exponential backoff until the server is ready.
     */
    private boolean waitForReady(String healthUrl) {
        long startTime = System.currentTimeMillis();
        long delay = HEALTH_CHECK_INITIAL_DELAY_MS;

        // Sleeps are 500, 1000, 2000 and 4000 ms, then 5000 ms each, so about 14 probes fit in 60
        // s when probes fail fast. Slow probes count against the same limit.
        while ((System.currentTimeMillis() - startTime) < HEALTH_CHECK_TIMEOUT_MS) {
            // Check if process has exited prematurely
            if (process != null && !process.isAlive()) {
                LogUtil.error("Embedded OpenCode process exited prematurely with code: "
                        + process.exitValue());
                return false;
            }

            try {
                Thread.sleep(delay);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }

            if (checkHealth(healthUrl)) {
                return true;
            }

            // Exponential backoff: 500ms -> 1s -> 2s -> 4s -> 5s (cap)
            delay = Math.min(delay * 2, HEALTH_CHECK_MAX_DELAY_MS);
        }
        return false;
    }

    private boolean checkHealth(String healthUrl) {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(healthUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(10_000);
            conn.setReadTimeout(10_000);
            int code = conn.getResponseCode();
            // A 4xx still proves a listener is answering; only 5xx, connection failures and
            // timeouts count as unhealthy. One probe can take up to 20 seconds: 10 s to connect
            // plus 10 s to read.
            return code >= 200 && code < 500; // Any non-5xx response means the server is alive
        } catch (Exception e) {
            return false;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Stops the child process only, leaving the state and heartbeat thread untouched.
     * Used internally by {@link #restart()} and {@link #stop()}.
     */
    private synchronized void stopProcess() {
        // The endpoint is removed before the null check, so a leader clears the cache entry even
        // when it holds no process.
        if (leader) {
            removeEndpointFromCache();
        }
        if (process == null) {
            return;
        }
        LogUtil.info("Stopping embedded OpenCode server...");
        try {
            process.destroy();
            // Normal termination is tried first with up to 30 seconds to exit. Only after that is
            // the process killed forcibly, with 5 more seconds of waiting.
            boolean exited = process.waitFor(SHUTDOWN_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            if (!exited) {
                LogUtil.warn("Embedded OpenCode server did not exit gracefully, forcing shutdown");
                process.destroyForcibly();
                process.waitFor(5, TimeUnit.SECONDS);
            }
            LogUtil.info("Embedded OpenCode server stopped");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            process.destroyForcibly();
        } finally {
            // Runs on every path, so the PID file and the process reference are cleared together.
            deletePidFile();
            process = null;
        }
    }

    /**
     * Stops the embedded OpenCode server gracefully.
     * Destroys the child process and waits for it to exit.
     */
    public synchronized void stop() {
        State currentState = state.get();
        if (currentState == State.STOPPED) {
            return;
        }
        // Set before the interrupt so the heartbeat loop sees STOPPED and exits instead of looping
        // again. startAsync and restart both refuse this state.
        state.set(State.STOPPED);
        // Interrupt heartbeat thread (must be done here, not in stopProcess,
        // so restart() can reuse the thread)
        if (heartbeatThread != null) {
            heartbeatThread.interrupt();
        }
        stopProcess();
    }

    /**
     * Restarts the embedded OpenCode server using already-extracted config and binary.
     * Only valid for the leader instance in {@link State#READY} or {@link State#FAILED} state.
     *
     * @throws IllegalStateException if this instance is not the leader, or if the server
     *                               is not in READY or FAILED state
     */
    public synchronized void restart() {
        if (!leader) {
            throw new IllegalStateException("Cannot restart OpenCode: this instance is not the leader");
        }
        if (extractor == null) {
            throw new IllegalStateException("Cannot restart OpenCode: server was never started as leader");
        }
        State currentState = state.get();
        // STARTING is rejected, so a restart cannot overlap a launch that is still in progress.
        if (currentState != State.READY && currentState != State.FAILED) {
            throw new IllegalStateException("Cannot restart OpenCode: current state is " + currentState);
        }
        LogUtil.info("Restarting embedded OpenCode server...");
        // Clears the cache entry and the PID file first. The new process is published again only
        // once it is healthy.
        stopProcess();
        state.set(State.STARTING);
        try {
            launchAndAwaitReady();
        } catch (IOException e) {
            state.set(State.FAILED);
            LogUtil.error("Failed to restart embedded OpenCode server", e);
        }
    }

    /**
     * Reloads the embedded OpenCode config by re-extracting it, then restarting.
     */
    public synchronized void reload() {
        try {
            LogUtil.info("Reloading embedded OpenCode config...");
            // If extraction fails the running process is left untouched. restart() then enforces
            // the leader and state rules.
            extractor.extract();
        } catch (IOException e) {
            LogUtil.error("Failed to extract config, aborting reload", e);
            return; // Old process keeps running
        }
        restart();
    }

    // ==================== PID tracking (orphan process detection) ====================

    private static final boolean IS_UNIX = !System.getProperty("os.name", "")
            .toLowerCase().startsWith("win");

    private void writePidFile(Process proc) {
        if (!IS_UNIX) {
            return;
        }
        File pidFile = getPidFile();
        try {
            // Java 8 Process has no pid() method; use reflection (Unix only)
            long pid = getProcessPid(proc);
            if (pid > 0) {
                Files.write(pidFile.toPath(), String.valueOf(pid).getBytes(StandardCharsets.UTF_8));
                LogUtil.info("Wrote OpenCode PID file: " + pidFile.getAbsolutePath() + " (pid=" + pid + ")");
            }
        } catch (Exception e) {
            LogUtil.warn("Failed to write PID file: " + e.getMessage());
        }
    }

    @SuppressWarnings("JavaReflection")
    private static long getProcessPid(Process process) {
        try {
            // The public pid() method exists from Java 9. On Java 8 the Unix Process
            // implementation holds an int field named pid. When neither can be reached this
            // returns -1, and writePidFile writes nothing.
            Method pidMethod = Process.class.getMethod("pid");
            return (Long) pidMethod.invoke(process);
        } catch (Exception e) {
            // pid() is Java 9+ only
            try {
                Field pidField = process.getClass().getDeclaredField("pid");
                pidField.setAccessible(true);
                return pidField.getInt(process);
            } catch (Exception ex) {
                return -1;
            }
        }
    }

    private void deletePidFile() {
        if (!IS_UNIX) {
            return;
        }
        File pidFile = getPidFile();
        if (pidFile.exists()) {
            pidFile.delete();
        }
    }

    private File getPidFile() {
        return new File(extractDir, PID_FILE_NAME);
    }

    /**
     * Checks for and kills an orphaned OpenCode process from a previous unclean shutdown.
     */
    void cleanupOrphanedProcess() {
        if (!IS_UNIX) {
            return;
        }
        File pidFile = getPidFile();
        if (!pidFile.exists()) {
            return;
        }
        try {
            String pidStr = new String(Files.readAllBytes(pidFile.toPath()), StandardCharsets.UTF_8).trim();
            long pid = Long.parseLong(pidStr);

            // Check if the process is still running (Unix)
            ProcessBuilder checkPb = new ProcessBuilder("kill", "-0", String.valueOf(pid));
            checkPb.redirectErrorStream(true);
            Process checkProc = checkPb.start();
            // kill -0 sends no signal; exit code 0 means the PID exists and may be signalled. A
            // check that does not finish within 5 seconds counts as not alive.
            boolean isAlive = checkProc.waitFor(5, TimeUnit.SECONDS) && checkProc.exitValue() == 0;

            if (isAlive) {
                LogUtil.info("Killing orphaned OpenCode process (pid=" + pid + ")");
                // A plain kill sends SIGTERM. A process still present after 5 seconds gets SIGKILL
                // below.
                ProcessBuilder killPb = new ProcessBuilder("kill", String.valueOf(pid));
                killPb.redirectErrorStream(true);
                Process killProc = killPb.start();
                killProc.waitFor(5, TimeUnit.SECONDS);
                // Verify death
                ProcessBuilder recheck = new ProcessBuilder("kill", "-0", String.valueOf(pid));
                recheck.redirectErrorStream(true);
                Process recheckProc = recheck.start();
                boolean stillAlive = recheckProc.waitFor(5, TimeUnit.SECONDS) && recheckProc.exitValue() == 0;
                if (stillAlive) {
                    // Force kill
                    ProcessBuilder forceKill = new ProcessBuilder("kill", "-9", String.valueOf(pid));
                    forceKill.redirectErrorStream(true);
                    forceKill.start().waitFor(5, TimeUnit.SECONDS);
                }
            }
            // Clean up stale PID file regardless
            pidFile.delete();
        } catch (Exception e) {
            LogUtil.warn("Error during orphaned process cleanup: " + e.getMessage());
            // The PID file is deleted even when parsing or a kill command fails, so a bad file is
            // not retried on the next start.
            pidFile.delete();
        }
    }

    private void registerShutdownHook() {
        // Registered once per JVM; restarts reuse the same hook, which calls stop() on JVM exit.
        if (shutdownHook != null) {
            return;
        }
        shutdownHook = new Thread(this::stop, "opencode-shutdown-hook");
        Runtime.getRuntime().addShutdownHook(shutdownHook);
    }
}
