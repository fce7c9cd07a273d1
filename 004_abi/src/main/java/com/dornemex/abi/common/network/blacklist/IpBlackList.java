/*
 * Checks database addresses against a comma-separated JVM system property, matching whole host
 * names or IPs without regard to case.
 */
package com.dornemex.abi.common.network.blacklist;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 禁止连接的数据库地址，来自设置 abi.network.db.blacklist（逗号分隔的主机名或 IP，不区分大小写）
 */
public final class IpBlackList {

    public static final String DB_BLACKLIST_KEY = "abi.network.db.blacklist";

    private static final IpBlackList INSTANCE = new IpBlackList();

    private IpBlackList() {
    }

    public static IpBlackList getInstance() {
        return INSTANCE;
    }

    /**
     * The setting is read on each call, so a change takes effect without a restart.
     */
    public boolean isInDbBlackList(String address) {
        // Null or blank addresses are never reported as blocked.
        if (address == null || address.trim().isEmpty()) {
            return false;
        }
        // An exact string match after trimming and lowercasing, with no wildcard or address-range
        // matching.
        return getDbBlackList().contains(address.trim().toLowerCase());
    }

    private Set<String> getDbBlackList() {
        String value = System.getProperty(DB_BLACKLIST_KEY);
        if (value == null || value.trim().isEmpty()) {
            return Collections.emptySet();
        }
        Set<String> hosts = new LinkedHashSet<>();
        for (String host : value.split(",")) {
            if (!host.trim().isEmpty()) {
                hosts.add(host.trim().toLowerCase());
            }
        }
        return hosts;
    }
}
