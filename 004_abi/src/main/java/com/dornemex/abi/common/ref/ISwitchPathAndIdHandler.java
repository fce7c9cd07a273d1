/*
 * Defines the contract for translating references between paths and ids. It covers single values,
 * with or without a group id, and rewriting whole persisted content in either direction for a
 * reference type and group. It also checks whether a named reference is preset and creates an
 * empty path.
 */
package com.dornemex.abi.common.ref;

import com.dornemex.abi.common.exception.AbstractIntegratedException;

import java.sql.SQLException;

/**
 * 路径和id转换接口
 */
public interface ISwitchPathAndIdHandler {
    String switchRefPathToId(String refPath, String groupId, String reftype)
            throws AbstractIntegratedException, SQLException;

    String switchRefPathToId(String refPath, String reftype)
            throws AbstractIntegratedException, SQLException;

    String switchRefIdToPath(String refId, String reftype)
            throws AbstractIntegratedException, SQLException;

    void replacePersistentPathToId(String content, String refType, String groupId)
            throws SQLException, AbstractIntegratedException;

    void replacePersistentIdToPath(String content, String refType, String groupId)
            throws SQLException, AbstractIntegratedException;

    boolean RefIsPreset(String refName) throws AbstractIntegratedException, SQLException;

    String createEmptyPath();
}
