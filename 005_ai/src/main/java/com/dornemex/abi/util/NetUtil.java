package com.dornemex.abi.util;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * 本机网络地址工具
 */
public class NetUtil {

    private static final String LOCALHOST = "127.0.0.1";

    private NetUtil() {
    }

    /**
     * 本机一个可被其他机器访问的 IPv4 地址：取第一个已启用、非回环、非虚拟网卡上的非回环地址，
     * 优先内网地址；都没有时为 127.0.0.1
     */
    public static String getValidLocalIp() {
        String candidate = null;
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface ni = interfaces.nextElement();
                if (!ni.isUp() || ni.isLoopback() || ni.isVirtual()) {
                    continue;
                }
                Enumeration<InetAddress> addresses = ni.getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress address = addresses.nextElement();
                    if (!(address instanceof Inet4Address) || address.isLoopbackAddress()
                            || address.isLinkLocalAddress()) {
                        continue;
                    }
                    if (address.isSiteLocalAddress()) {
                        return address.getHostAddress();
                    }
                    if (candidate == null) {
                        candidate = address.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            LogUtil.warn("list network interfaces failed: " + e.getMessage());
        }
        return candidate == null ? LOCALHOST : candidate;
    }
}
