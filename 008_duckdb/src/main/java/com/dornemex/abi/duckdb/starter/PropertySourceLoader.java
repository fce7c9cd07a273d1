/*
 * Collects DuckDB settings into one Properties object by applying sources from lowest to highest
 * priority with putAll. A key set by a later source overwrites the same key from an earlier one.
 * File settings come from the path named by the duckdb.config.file system property, or else from
 * the classpath resource. Environment variables with the DUCKDB_ prefix are renamed into duckdb.
 * keys, and system properties are kept only when they start with duckdb.. The config-center and
 * ABI sources return new empty Properties objects, so they add nothing to the merge.
 */
package com.dornemex.abi.duckdb.starter;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Properties;

/**
 * PropertySourceLoader - 配置属性源加载器
 *
 * <p>提供多种配置源的加载能力，支持多种配置源和优先级合并。
 * 配置加载优先级（高 → 低）：
 * 1. ABI配置
 * 2. 系统属性（System Properties）
 * 3. 环境变量（Environment Variables，DUCKDB_前缀）
 * 4. 外部配置文件（通过 duckdb.config.file 指定），不存在时使用类路径配置文件（classpath:duckdb.properties）
 * 5. 配置中心
 * 6. 默认值（由 ConfigurationLoader 提供）
 */
public class PropertySourceLoader {
    /**
     * 默认配置文件
     */
    public static final String DEFAULT_CONFIG_FILE = "duckdb.properties";
    /**
     * 配置文件属性
     */
    public static final String CONFIG_FILE_PROPERTY = "duckdb.config.file";
    /**
     * 环境变量前缀
     */
    private static final String ENV_PREFIX = "DUCKDB_";

    private PropertySourceLoader() {
        // 工具类，禁止实例化
    }

    /**
     * 加载所有配置源并按优先级合并
     */
    public static Properties loadProperties() {
        // Call order sets the priority: if the file sets duckdb.x=1 and the JVM has -Dduckdb.x=2,
        // the later system-property putAll leaves 2.
        Properties merged = new Properties();

        // 1. 配置中心（最低优先级）
        Properties configCenterProps = loadFromConfigCenter();
        if (configCenterProps != null) {
            merged.putAll(configCenterProps);
        }
        // 2. 外部配置文件或类路径配置文件
        Properties fileProps = loadFromFile();
        // loadFromFile returns null when no file source could be read, so this check skips it; the
        // other sources always return a Properties object.
        if (fileProps != null) {
            merged.putAll(fileProps);
        }
        // 3. 环境变量
        merged.putAll(loadFromEnvironment());
        // 4. 系统属性
        merged.putAll(loadFromSystemProperties());
        // 5. ABI配置（最高优先级）
        merged.putAll(loadFormAbi());
        return merged;
    }

    /**
     * 从系统属性加载配置
     */
    public static Properties loadFromSystemProperties() {
        Properties props = new Properties();
        Properties sysProps = System.getProperties();
        for (String key : sysProps.stringPropertyNames()) {
            // Other JVM properties, such as java.version, are left out, so only duckdb.-prefixed
            // keys can override file settings.
            if (key.startsWith("duckdb.")) {
                props.setProperty(key, sysProps.getProperty(key));
            }
        }
        return props;
    }

    /**
     * 从环境变量加载配置
     *
     * <p>环境变量名转换规则：
     * - 前缀 DUCKDB_ 转换为 duckdb. 前缀
     * - 下划线转驼峰：DUCKDB_WRITE_THREAD_COUNT → duckdb.writeThreadCount
     */
    public static Properties loadFromEnvironment() {
        Properties props = new Properties();
        Map<String, String> env = System.getenv();
        for (String envKey : env.keySet()) {
            if (envKey.startsWith(ENV_PREFIX)) {
                // Names are rewritten before merging, so an environment variable overrides a file
                // key only when its converted name matches exactly.
                String propKey = convertEnvKeyToPropertyKey(envKey);
                props.setProperty(propKey, env.get(envKey));
            }
        }
        return props;
    }

    /**
     * 从外部配置文件加载配置
     *
     * <p>配置文件位置（按优先级）：
     * 1. 系统属性 duckdb.config.file 指定的文件路径
     * 2. 类路径下的 duckdb.properties
     */
    public static Properties loadFromFile() {
        Properties props = new Properties();

        // 1. 尝试从系统属性获取配置文件路径
        String configFile = System.getProperty(CONFIG_FILE_PROPERTY);
        if (configFile != null && !configFile.isEmpty()) {
            Path path = Paths.get(configFile);
            // A configured path that is missing or fails to load falls through to the classpath
            // resource and reports no error.
            if (Files.exists(path)) {
                try (InputStream is = Files.newInputStream(path)) {
                    props.load(is);
                    return props;
                } catch (IOException ex) {
                    // Failed load config file
                }
            }
        }

        // 2. 尝试从类路径加载 duckdb.properties
        try (InputStream is = PropertySourceLoader.class
                .getClassLoader()
                .getResourceAsStream(DEFAULT_CONFIG_FILE)) {
            if (is != null) {
                props.load(is);
                return props;
            }
        } catch (IOException ex) {
            // Failed load config file
        }
        // Null, not an empty object, signals that neither file source was found.
        return null;
    }

    /**
     * 从配置中心加载配置
     */
    public static Properties loadFromConfigCenter() {
        Properties props = new Properties();
        return props;
    }

    /**
     * 从 ABI 加载配置
     */
    public static Properties loadFormAbi() {
        Properties props = new Properties();
        return props;
    }

    /**
     * 将环境变量Key转换为属性Key
     *
     * <p>转换规则示例：
     * - DUCKDB_WRITE_THREAD_COUNT → duckdb.writeThreadCount
     * - DUCKDB_STORAGE_DATA__DIR → duckdb.storageData.dir
     * - DUCKDB_POOL_MAX_TOTAL_CONNECTIONS → duckdb.poolMaxTotalConnections
     *
     */
    public static String convertEnvKeyToPropertyKey(String envKey) {
        String key = envKey.substring(ENV_PREFIX.length());

        // 双下划线处理为点号（表示层级分隔）
        key = key.replace("__", ".");

        // 转换为驼峰或者点号分隔
        StringBuilder result = new StringBuilder();
        result.append("duckdb.");

        boolean capitalizeNext = false;
        for (int i = 0; i < key.length(); i++) {
            char c = key.charAt(i);
            if (c == '_') {
                capitalizeNext = true;
            } else if (c == '.') {
                result.append(c);
                // The flag is cleared at a dot, so a letter right after a level separator stays
                // lowercase.
                capitalizeNext = false;
            } else if (capitalizeNext) {
                result.append(Character.toUpperCase(c));
                capitalizeNext = false;
            } else {
                // Every other letter is lowercased, so mixed-case environment names produce the
                // same key.
                result.append(Character.toLowerCase(c));
            }
        }

        return result.toString();
    }
}
