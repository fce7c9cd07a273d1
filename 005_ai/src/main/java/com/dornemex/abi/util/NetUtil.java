/*
 * Finds the host that other machines use to reach this server, read from a system property,
 * falling back to loopback.
 */
package com.dornemex.abi.util;

import java.net.URI;

/**
 * 本机网络地址工具
 */
public class NetUtil {

    private static final String LOCALHOST = "127.0.0.1";

    private NetUtil() {
    }

    /**
     * 本机可被其他机器访问的地址：设置 abi.server.url（其他机器访问本服务器的 URL）中的主机；
     * 未设置时为 127.0.0.1
     */
    public static String getValidLocalIp() {
        String serverUrl = System.getProperty("abi.server.url");
        // A value with no host part, such as a bare path, gives a null host and falls back to
        // LOCALHOST; a value that is not a valid URI makes URI.create throw
        // IllegalArgumentException.
        String host = serverUrl == null ? null : URI.create(serverUrl).getHost();
        return host == null ? LOCALHOST : host;
    }
}
