/*
 * Unpacks the OpenCode and ripgrep executables from architecture-specific zip resources. It fills
 * the config directory from the classpath or from a downloaded zip, then writes a merged
 * opencode.json and an env.json into it. extract() fixes the order: binaries, then config files,
 * then the two generated JSON files. The generated files must come last because every config
 * extraction path may delete configDir first. Binary and jar-config extraction are skipped when a
 * ".extracted" marker in the target directory holds the current jar manifest text. Outside a jar,
 * a random fingerprint forces re-extraction every time.
 */
package com.dornemex.abi.ai.harness.opencode.embedded;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.dornemex.abi.ai.harness.constant.OpenCodeProperties;
import com.dornemex.abi.util.FileUtil;
import com.dornemex.abi.util.HttpUtil;
import com.dornemex.abi.util.LogUtil;
import com.dornemex.abi.util.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kd.bos.url.UrlService;

/**
 * Extracts the embedded OpenCode and ripgrep binaries and the OpenCode config
 * to the local filesystem
 *
 * <p>Supports two config extraction modes</p>
 * <ul>
 *   <li><b>Classpath</b> — copies the opencode/config/ resource directory (default)</li>
 *   <li><b>Remote</b> — downloads and extracts a zip from the configured remote URL</li>
 * </ul>
 *
 */
public class EmbeddedOpenCodeExtractor {

    private static final String RESOURCE_BASE = "opencode/";
    /**
     * The trailing slash matters: it is both the prefix stripped from jar entry names and the
     * exact name of the directory entry that is skipped.
     */
    private static final String CONFIG_RESOURCE = "opencode/config/";

    /**
     * Marker file written last into each extracted directory; its trimmed content is compared with
     * the freshly computed fingerprint.
     */
    private static final String FINGERPRINT_FILE = ".extracted";

    /**
     * Shared by byte copying in copyBytes and char reading in readPresetConfig.
     */
    private static final int BUFFER_SIZE = 8192;

    /**
     * Destination of the OpenCode binary; unused for that purpose when a custom binary path is
     * configured.
     */
    private final File extractDir;

    /**
     * Deleted and rebuilt on each config re-extraction, so files placed here by anything else do
     * not survive.
     */
    private final File configDir;

    /**
     * Volatile so a thread calling getBinaryFile sees the value written during extract; null until
     * the OpenCode step has run successfully.
     */
    private volatile File binaryFile;

    /**
     * Only stores the paths; nothing touches the filesystem until extract is called.
     */
    public EmbeddedOpenCodeExtractor(File extractDir, File configDir) {
        this.extractDir = extractDir;
        this.configDir = configDir;
    }

    /**
     * Extract all embedded files to the configured local directory
     *
     * @throws IOException if extraction fails
     */
    public void extract() throws IOException {
        // configDir is not created here; each config extraction path creates it itself.
        extractDir.mkdirs();
        extractBinaryFiles();
        // Must follow binary extraction and precede the two write steps, which write into the
        // directory this step may have deleted and recreated.
        extractConfigFiles();
        writeMergedConfigFile();
        writeToolEnvFile();
    }

    /**
     * Get the extracted OpenCode binary file
     *
     * <p>Must be called after {@link #extract()}</p>
     *
     * @return the OpenCode executable
     */
    public File getBinaryFile() {
        // Still null if extract was never called or threw before the OpenCode step finished.
        return binaryFile;
    }

    /**
     * Get the extracted opencode.json config file
     *
     * @return the config file
     */
    public File getConfigFile() {
        // The path is built on each call and is not checked for existence.
        return new File(configDir, "opencode.json");
    }

    /**
     * Get the extracted config directory
     *
     * @return the config directory
     */
    public File getConfigDir() {
        return configDir;
    }

    /**
     * An OpenCode failure propagates and aborts extract, while a ripgrep failure is only logged
     * inside extractRgIfNeeded.
     */
    private void extractBinaryFiles() throws IOException {
        extractOpenCodeIfNeeded();
        extractRgIfNeeded();
    }

    private void extractOpenCodeIfNeeded() throws IOException {
        // A non-blank configured path bypasses extraction entirely, but it must point to an
        // existing executable file or extract fails.
        String customBinary = (String) OpenCodeProperties.EMBEDDED_BINARY.getProperty();
        if (customBinary != null && !customBinary.trim().isEmpty()) {
            File customFile = new File(customBinary.trim());
            if (!customFile.isFile() || !customFile.canExecute()) {
                throw new IOException(
                        "Configured OpenCode binary not found or not executable: " + customFile.getAbsolutePath());
            }
            this.binaryFile = customFile;
            LogUtil.info("Using configured OpenCode binary: " + binaryFile.getAbsolutePath());
            return;
        }

        // On Linux amd64 this resolves to "opencode/bin/opencode-linux-x64.zip", whose archive
        // must hold an entry named "opencode" at its top level.
        String resource = "opencode/bin/opencode-linux-" + resolveLinuxArch() + ".zip";
        this.binaryFile = extractBinaryIfNeeded(extractDir, resource, "opencode");
    }

    private void extractRgIfNeeded() {
        // Every exception, including an unsupported OS or architecture, is swallowed so OpenCode
        // can still start without ripgrep; the returned file is not kept.
        try {
            String cacheDirPath = (String) OpenCodeProperties.EMBEDDED_CACHE_DIR.getProperty();
            File rgDir = new File(cacheDirPath, "opencode/bin");
            String resource = "opencode/bin/ripgrep-linux-" + resolveLinuxArch() + ".zip";
            extractBinaryIfNeeded(rgDir, resource, "rg");
        } catch (Exception e) {
            LogUtil.warn("Failed to extract ripgrep, " + e.getMessage());
        }
    }

    private File extractBinaryIfNeeded(File destDir, String resourcePath, String binaryName) throws IOException {
        // Reuse needs three things: the file exists, it is executable, and the directory's marker
        // matches. Computing the fingerprint first makes a missing resource fail before anything
        // is written.
        File binaryFile = new File(destDir, binaryName);
        String fingerprint = computeResourceFingerprint(resourcePath);
        if (binaryFile.exists() && binaryFile.canExecute() && matchesFingerprint(destDir, fingerprint)) {
            LogUtil.info(binaryName + " binary already up-to-date, skipping: " + binaryFile.getAbsolutePath());
            return binaryFile;
        }

        // Existing files in destDir are overwritten entry by entry, not cleared first.
        destDir.mkdirs();

        LogUtil.info("Extracting " + binaryName + " binary (" + resourcePath + ") to: " + destDir.getAbsolutePath());

        try (InputStream is = getResourceStream(resourcePath);
             ZipInputStream zis = new ZipInputStream(is)) {
            // A null prefix unpacks every entry at its own path under destDir.
            extractZip(zis, destDir, null);
        }

        // The binary is looked up only at the zip's top level, so an archive that nests it in a
        // folder fails here.
        if (!binaryFile.exists()) {
            throw new IOException(binaryName + " binary not found after extraction in: " + destDir.getAbsolutePath());
        }

        // Zip entries carry no Unix mode through ZipInputStream, so the execute bits have to be
        // set explicitly.
        setExecutablePermission(binaryFile);

        // Extraction succeeded — now write the fingerprint so next call skips it
        if (fingerprint != null) {
            writeFingerprint(destDir, fingerprint);
        }

        LogUtil.info(binaryName + " binary extracted and marked executable: " + binaryFile.getAbsolutePath());
        return binaryFile;
    }

    private String computeResourceFingerprint(String resourcePath) throws IOException {
        // The resource URL's protocol shows whether the class is running from a packaged jar or
        // from plain directories.
        URL url = getClass().getClassLoader().getResource(resourcePath);
        if (url == null) {
            throw new IOException("Classpath resource not found: " + resourcePath);
        }

        String protocol = url.getProtocol();
        if (!"jar".equals(protocol)) {
            // Not packaged in a jar — a random fingerprint never matches, so always re-extract
            return String.valueOf(java.util.UUID.randomUUID());
        }

        // For a jar URL the path looks like "file:/app/lib/x.jar!/opencode/bin/...", so the
        // substring yields "/app/lib/x.jar", and decoding turns escapes like %20 back into spaces.
        String jarPath = url.getPath();
        String jarFilePath = jarPath.substring("file:".length(), jarPath.indexOf("!"));
        jarFilePath = java.net.URLDecoder.decode(jarFilePath, "UTF-8");

        // The fingerprint belongs to the whole jar, so any change to its manifest text invalidates
        // every directory extracted from it.
        try (JarFile jar = new JarFile(jarFilePath)) {
            return computeFingerprint(jar);
        }
    }

    static String resolveLinuxArch() throws IOException {
        // The OS name comparison ignores case; any non-Linux system is rejected before the
        // architecture is examined.
        String osName = System.getProperty("os.name", "");
        if (!osName.equalsIgnoreCase("Linux")) {
            throw new IOException("Unsupported OS: " + osName + ", only Linux is supported");
        }

        // Both common spellings map to one suffix: "amd64" or "x86_64" gives "x64", and "aarch64"
        // or "arm64" gives "arm64".
        String osArch = System.getProperty("os.arch", "").toLowerCase();
        if (osArch.equals("amd64") || osArch.equals("x86_64")) {
            return "x64";
        } else if (osArch.equals("aarch64") || osArch.equals("arm64")) {
            return "arm64";
        }
        throw new IOException("Unsupported architecture: " + osArch);
    }

    private void extractConfigFiles() throws IOException {
        // A non-blank remote URL takes priority; the classpath copy is used only when the property
        // is null or blank.
        String configUrl = (String) OpenCodeProperties.EMBEDDED_CONFIG_REMOTE_URL.getProperty();

        if (configUrl != null && !configUrl.trim().isEmpty()) {
            downloadRemoteConfig();
        } else {
            extractConfigFromClasspath();
        }
    }

    // ==================== Classpath extraction ====================

    private void extractConfigFromClasspath() throws IOException {
        // Looking up the directory itself, with its trailing slash, yields a URL whose protocol
        // tells which copy strategy applies.
        URL dirUrl = getClass().getClassLoader().getResource(CONFIG_RESOURCE);
        if (dirUrl == null) {
            throw new IOException("Config resource directory not found: " + CONFIG_RESOURCE);
        }

        String protocol = dirUrl.getProtocol();

        // "jar" means the resources are packaged, while "file" means they are exploded on disk,
        // for example when running from compiled classes.
        if ("jar".equals(protocol)) {
            extractConfigFromJar(dirUrl, configDir);
        } else if ("file".equals(protocol)) {
            extractConfigFromFileSystem(dirUrl, configDir);
        } else {
            throw new IOException("Unsupported resource protocol: " + protocol);
        }
    }

    private void extractConfigFromJar(URL jarUrl, File configDir) throws IOException {
        String jarPath = jarUrl.getPath();
        // Format: file:/path/to.jar!/opencode/config/
        String jarFilePath = jarPath.substring("file:".length(), jarPath.indexOf("!"));
        jarFilePath = java.net.URLDecoder.decode(jarFilePath, "UTF-8");

        try (JarFile jar = new JarFile(jarFilePath)) {
            String fingerprint = computeFingerprint(jar);
            // Compared before deletion, so an unchanged jar leaves configDir exactly as it is.
            if (matchesFingerprint(configDir, fingerprint)) {
                return;
            }

            FileUtil.deleteDir(configDir);

            LogUtil.info("Extracting OpenCode config to: " + configDir.getAbsolutePath());
            Enumeration<JarEntry> entries = jar.entries();
            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                String entryName = entry.getName();
                // Copies only entries below the config prefix with that prefix stripped; for
                // example "opencode/config/skills/a/SKILL.md" becomes configDir/skills/a/SKILL.md.
                if (entryName.startsWith(CONFIG_RESOURCE) && !entryName.equals(CONFIG_RESOURCE)) {
                    String relativePath = entryName.substring(CONFIG_RESOURCE.length());
                    if (entry.isDirectory()) {
                        new File(configDir, relativePath).mkdirs();
                    } else {
                        File destFile = new File(configDir, relativePath);
                        // Parents are created for each file because a jar may list a file before,
                        // or without, its directory entry.
                        destFile.getParentFile().mkdirs();
                        try (InputStream in = jar.getInputStream(entry);
                             FileOutputStream out = new FileOutputStream(destFile)) {
                            copyBytes(in, out);
                        }
                    }
                }
            }
            // Written only after every entry is copied, so an interrupted run leaves no marker and
            // the next run extracts again.
            writeFingerprint(configDir, fingerprint);
        }
    }

    private void extractConfigFromFileSystem(URL fileUrl, File configDir) throws IOException {
        File sourceDir;
        try {
            // toURI decodes escapes such as %20; the raw URL path is the fallback when the URL is
            // not a valid URI.
            sourceDir = new File(fileUrl.toURI());
        } catch (URISyntaxException e) {
            sourceDir = new File(fileUrl.getPath());
        }

        if (!sourceDir.isDirectory()) {
            throw new IOException("Config resource is not a directory: " + sourceDir.getAbsolutePath());
        }

        // This path keeps no fingerprint, so the copy is redone on every extract.
        FileUtil.deleteDir(configDir);

        copyDirectory(sourceDir, configDir);
    }

    /**
     * Recursively mirrors source into dest, overwriting files that already exist; listFiles
     * returns null when source is unreadable or not a directory.
     */
    private static void copyDirectory(File source, File dest) throws IOException {
        dest.mkdirs();
        File[] children = source.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            File target = new File(dest, child.getName());
            if (child.isDirectory()) {
                copyDirectory(child, target);
            } else {
                try (InputStream in = new FileInputStream(child);
                     OutputStream out = new FileOutputStream(target)) {
                    copyBytes(in, out);
                }
            }
        }
    }

    // ==================== Remote extraction ====================

    private void downloadRemoteConfig() throws IOException {
        // The existing configDir is deleted only after a non-empty download succeeds, so a failed
        // download leaves the previous config in place.
        String zipUrl = (String) OpenCodeProperties.EMBEDDED_CONFIG_REMOTE_URL.getProperty();
        String header = (String) OpenCodeProperties.EMBEDDED_CONFIG_REMOTE_HEADER.getProperty();
        String innerPath = (String) OpenCodeProperties.EMBEDDED_CONFIG_REMOTE_INNER_PATH.getProperty();

        Map<String, String> headers = parseHeaders(header);
        // The temp file is deleted in the finally block whether the download and unpacking succeed
        // or fail.
        File tempZip = File.createTempFile("opencode-remote-config-", ".zip");

        try {
            LogUtil.info("Downloading remote config from: " + zipUrl);
            try (OutputStream out = new FileOutputStream(tempZip)) {
                HttpUtil.downloadFile(zipUrl, headers, out);
            }

            if (tempZip.length() == 0) {
                throw new IOException("Downloaded remote config zip is empty from: " + zipUrl);
            }

            FileUtil.deleteDir(configDir);
            configDir.mkdirs();

            try (ZipInputStream zis = new ZipInputStream(Files.newInputStream(tempZip.toPath()))) {
                // A non-blank inner path limits extraction to that folder and strips it; for
                // example "cfg" makes "cfg/opencode.json" land at configDir/opencode.json.
                extractZip(zis, configDir, innerPath);
            }
        } finally {
            tempZip.delete();
        }
    }

    private static Map<String, String> parseHeaders(String headerJson) {
        // Blank input yields an empty, immutable map. Otherwise the JSON object's values are
        // stringified, so {"X-Token":123} becomes "123" and a JSON null becomes the text "null".
        if (headerJson == null || headerJson.trim().isEmpty()) {
            return java.util.Collections.emptyMap();
        }
        JSONObject json = JSON.parseObject(headerJson);
        Map<String, String> headers = new HashMap<>();
        for (Map.Entry<String, Object> entry : json.entrySet()) {
            headers.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
        return headers;
    }

    // ==================== Config merge ====================

    void writeMergedConfigFile() throws IOException {
        // The preset always comes from the classpath, so any opencode.json delivered by the remote
        // zip or jar copy is replaced by this merged result.
        JSONObject presetConfig = readPresetConfig();

        String userConfigJson = (String) OpenCodeProperties.EMBEDDED_CONFIG.getProperty();
        if (userConfigJson != null && !userConfigJson.trim().isEmpty()) {
            // The override may be raw JSON or base64-encoded JSON; a value that is neither aborts
            // extract with an IOException.
            JSONObject userConfig = parseJsonOrBase64(userConfigJson);
            // Deep merge: user values override preset, nested objects merge recursively
            deepMerge(presetConfig, userConfig);
            LogUtil.info("Merged user config override into preset opencode.json");
        }

        // Applied after the user merge, so these two permission entries win over any user value
        // set for the same keys.
        injectConfigDirPermission(presetConfig);

        File configFile = getConfigFile();
        try (Writer writer = new OutputStreamWriter(Files.newOutputStream(configFile.toPath()),
                StandardCharsets.UTF_8)) {
            // Pretty-printed; the OrderedField parsing keeps the preset's key order in the written
            // file.
            writer.write(JSON.toJSONString(presetConfig, true));
        }
    }

    /**
     * Inject config directory read permission so OpenCode external_directory
     * glob doesn't intercept file operations under the config directory
     */
    private void injectConfigDirPermission(JSONObject config) {
        JSONObject permission = config.getJSONObject("permission");
        if (permission == null) {
            // Created with ordered keys so new sections keep insertion order when written out.
            permission = new JSONObject(true);
            config.put("permission", permission);
        }

        String configPath = configDir.getAbsolutePath().replace('\\', '/');

        // Allow read access to config directory, especially skills/
        JSONObject externalDir = permission.getJSONObject("external_directory");
        if (externalDir == null) {
            externalDir = new JSONObject(true);
            permission.put("external_directory", externalDir);
        }

        // Overwrites any existing value under the same glob key.
        externalDir.put(configPath + "/skills/**", "allow");

        // prevent edit file under the config directory, especially skills/
        JSONObject edit = permission.getJSONObject("edit");
        if (edit == null) {
            edit = new JSONObject(true);
            permission.put("edit", edit);
        }

        edit.put(configPath + "/skills/**", "deny");
    }

    private void writeToolEnvFile() throws IOException {
        // The domain URL is looked up with an empty tenant code.
        String domainUrl = UrlService.getDomainContextUrlByTenantCode("");

        JSONObject presetEnv = new JSONObject();
        presetEnv.put("ABI_DOMAIN", domainUrl);
        presetEnv.put("ABI_APP_ID", "YOUR_APP_ID");
        presetEnv.put("ABI_APP_SECRET", "YOUR_APP_SECRET");
        presetEnv.put("ABI_SHIFT_KEY", OpenCodeProperties.SHIFT_KEY.getProperty());

        String env = (String) OpenCodeProperties.EMBEDDED_TOOL_ENV.getProperty();
        // Unlike the opencode.json override, this value is parsed as plain JSON only; when it is
        // empty the preset placeholders are kept unchanged.
        JSONObject userEnv = StringUtils.isNotEmpty(env) ? JSON.parseObject(env) : new JSONObject();

        deepMerge(presetEnv, userEnv);

        // Written beside opencode.json, so configDir must already exist from the config extraction
        // step.
        File envFile = new File(configDir, "env.json");
        try (Writer writer = new OutputStreamWriter(Files.newOutputStream(envFile.toPath()),
                StandardCharsets.UTF_8)) {
            writer.write(JSON.toJSONString(presetEnv, true));
        }
    }

    /**
     * Read the preset opencode.json from classpath
     *
     * @return parsed preset config
     */
    JSONObject readPresetConfig() throws IOException {
        // Throws IOException when the classpath copy is missing, even if the config itself came
        // from the remote zip.
        try (InputStream is = getResourceStream(CONFIG_RESOURCE + "opencode.json");
             Reader reader = new InputStreamReader(is, StandardCharsets.UTF_8)) {
            StringBuilder sb = new StringBuilder();
            char[] buf = new char[BUFFER_SIZE];
            int len;
            while ((len = reader.read(buf)) != -1) {
                sb.append(buf, 0, len);
            }
            // OrderedField keeps the preset's key order so the merged file stays close to the
            // source layout.
            return JSON.parseObject(sb.toString(), Feature.OrderedField);
        }
    }

    /**
     * Parse JSON string or base64-encoded JSON into JSONObject
     */
    public static JSONObject parseJsonOrBase64(String content) throws IOException {
        content = content.trim();
        // Try raw JSON first
        if (content.startsWith("{") && content.endsWith("}")) {
            try {
                return JSON.parseObject(content, Feature.OrderedField);
            } catch (Exception ignored) {
                // Not valid JSON, try base64
            }
        }

        // Try base64 decode
        try {
            String json = StringUtils.decodeBase64ToString(content);
            return JSON.parseObject(json, Feature.OrderedField);
        } catch (Exception e) {
            throw new IOException("Failed to parse preset config as JSON or base64-encoded JSON", e);
        }
    }

    /**
     * Deep merge source into target JSONObject (in-place)
     *
     * <p>Arrays and primitive values are replaced wholesale;
     * only nested objects merge recursively</p>
     *
     * @param target target object (modified in place)
     * @param source source object (not modified)
     */
    static void deepMerge(JSONObject target, JSONObject source) {
        // Example: a target {"a":{"x":1,"y":2},"b":[1]} merged with a source {"a":{"y":3},"b":[2]}
        // gives {"a":{"x":1,"y":3},"b":[2]}. A null source value overwrites the target value, and
        // a source object put under a new key is shared, not copied.
        for (String key : source.keySet()) {
            Object sourceVal = source.get(key);
            Object targetVal = target.get(key);

            if (sourceVal instanceof JSONObject && targetVal instanceof JSONObject) {
                deepMerge((JSONObject) targetVal, (JSONObject) sourceVal);
            } else {
                target.put(key, sourceVal);
            }
        }
    }

    // ==================== Internal helpers ====================

    private static void extractZip(ZipInputStream zis, File destDir, String prefix) throws IOException {
        // Normalises the prefix so "cfg" and "cfg/" behave the same and cannot match a sibling
        // such as "cfg2/".
        if (prefix != null && !prefix.endsWith("/")) {
            prefix = prefix + "/";
        }

        ZipEntry entry;
        while ((entry = zis.getNextEntry()) != null) {
            String entryName = entry.getName();

            String relativePath;
            if (prefix != null) {
                // Skips entries outside the prefix and the prefix's own directory entry, whose
                // relative path would be empty.
                if (!entryName.startsWith(prefix) || entryName.equals(prefix)) {
                    zis.closeEntry();
                    continue;
                }
                relativePath = entryName.substring(prefix.length());
            } else {
                relativePath = entryName;
            }

            String name = sanitizePath(relativePath);
            if (name == null || name.isEmpty()) {
                zis.closeEntry();
                continue;
            }

            File outFile = new File(destDir, name);

            // Canonical paths also resolve symlinks already present in destDir, so an entry that
            // would land outside destDir, or on destDir itself, is skipped.
            if (!outFile.getCanonicalPath().startsWith(destDir.getCanonicalPath() + File.separator)) {
                zis.closeEntry();
                continue;
            }

            if (entry.isDirectory()) {
                outFile.mkdirs();
            } else {
                outFile.getParentFile().mkdirs();
                try (FileOutputStream fos = new FileOutputStream(outFile)) {
                    // ZipInputStream reports end of stream at the end of the current entry, so
                    // only this entry's bytes are copied.
                    copyBytes(zis, fos);
                }
            }
            zis.closeEntry();
        }
    }

    private static String sanitizePath(String name) {
        // For example "\\tools\\rg" becomes "tools/rg", while any name containing "../" or "/.."
        // returns null and the caller skips it.
        name = name.replace('\\', '/');
        while (name.startsWith("/")) {
            name = name.substring(1);
        }
        if (name.contains("../") || name.contains("/..")) {
            return null;
        }
        return name;
    }

    private static void copyBytes(InputStream in, OutputStream out) throws IOException {
        // Neither stream is closed here; closing stays with the caller's try-with-resources.
        byte[] buf = new byte[BUFFER_SIZE];
        int len;
        while ((len = in.read(buf)) != -1) {
            out.write(buf, 0, len);
        }
    }

    private static void setExecutablePermission(File file) {
        try {
            // Adds execute for owner, group and others while keeping the existing bits. On a
            // filesystem without POSIX attributes, setExecutable(true, false) grants execute to
            // everyone instead, and its result is ignored.
            Set<PosixFilePermission> perms = new HashSet<>(Files.getPosixFilePermissions(file.toPath()));
            perms.add(PosixFilePermission.OWNER_EXECUTE);
            perms.add(PosixFilePermission.GROUP_EXECUTE);
            perms.add(PosixFilePermission.OTHERS_EXECUTE);
            Files.setPosixFilePermissions(file.toPath(), perms);
        } catch (Exception e) {
            file.setExecutable(true, false);
        }
    }

    private static String computeFingerprint(JarFile jar) throws IOException {
        // The manifest text serves as the jar's version. A jar without a manifest gets a random
        // value, which never matches, so it is extracted on every run.
        Manifest manifest = jar.getManifest();
        if (manifest == null) {
            return String.valueOf(java.util.UUID.randomUUID());
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        manifest.write(out);
        return out.toString("UTF-8").trim();
    }

    private static boolean matchesFingerprint(File configDir, String fingerprint) {
        // A missing or unreadable marker counts as a mismatch, so the worst case is a redundant
        // re-extraction.
        File file = new File(configDir, FINGERPRINT_FILE);
        if (!file.isFile()) {
            return false;
        }
        try {
            String stored = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
            return fingerprint.equals(stored);
        } catch (IOException e) {
            return false;
        }
    }

    private static void writeFingerprint(File configDir, String fingerprint) {
        try {
            // A failed write is only logged; the extracted files stay usable, and the next run
            // extracts again.
            Files.write(new File(configDir, FINGERPRINT_FILE).toPath(),
                    fingerprint.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            LogUtil.warn("Failed to write config fingerprint: " + e.getMessage());
        }
    }

    private InputStream getResourceStream(String path) throws IOException {
        // The caller owns the returned stream and must close it.
        InputStream is = getClass().getClassLoader().getResourceAsStream(path);
        if (is == null) {
            throw new IOException("Classpath resource not found: " + path);
        }
        return is;
    }
}
