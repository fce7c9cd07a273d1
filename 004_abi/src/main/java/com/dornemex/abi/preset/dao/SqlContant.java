/*
 * Package-private SQL for the preset record table; each placeholder order is the one the DAO's
 * parameter arrays follow.
 */
package com.dornemex.abi.preset.dao;

class SqlContant {
    public static final String TABLENAME = "T_ABI_PRESET_PKG_RECORD";
    public static final String QUERY_VERSIONS = "SELECT FFILENAME,FVERSION FROM T_ABI_PRESET_PKG_RECORD WHERE FNAME = ?";
    public static final String INSERT = "INSERT INTO T_ABI_PRESET_PKG_RECORD (FID, FNAME, FFILENAME, FVERSION, FCREATETIME) VALUES (?, ?, ?, ?, ?)";
    public static final String UPDATE = "UPDATE T_ABI_PRESET_PKG_RECORD SET FVERSION = ?, FCREATETIME = ? WHERE FNAME = ? AND FFILENAME = ?";
    /**
     * Deletes only when name, file and version all match.
     */
    public static final String DELETE = "DELETE FROM T_ABI_PRESET_PKG_RECORD WHERE FNAME = ? AND FFILENAME = ? AND FVERSION = ?";
}
