/*
 * Display data for one analysis in the portal, adding per-viewer state to AnalysisDO: a favorite
 * flag, an order value, permission details, the directory name and the chain of names leading to
 * it. It holds data only.
 */
package com.dornemex.abi.lightapp.model.analysis;

import java.util.ArrayList;
import java.util.List;

/**
 * 分析门户的展示信息
 */
public class AnalysisVO extends AnalysisDO {

    private static final long serialVersionUID = 1L;

    private boolean isFavorite;

    private int seq;

    private PermissionInfoVO permissionInfo;

    private String directoryName;

    /**
     * Starts as an empty list, so callers can read or append without a null check. The setter
     * stores whatever list it is given, including null.
     */
    private List<String> fullPathName = new ArrayList<>();

    public boolean isFavorite() {
        return isFavorite;
    }

    public void setFavorite(boolean isFavorite) {
        this.isFavorite = isFavorite;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public PermissionInfoVO getPermissionInfo() {
        return permissionInfo;
    }

    public void setPermissionInfo(PermissionInfoVO permissionInfo) {
        this.permissionInfo = permissionInfo;
    }

    public String getDirectoryName() {
        return directoryName;
    }

    public void setDirectoryName(String directoryName) {
        this.directoryName = directoryName;
    }

    public List<String> getFullPathName() {
        return fullPathName;
    }

    public void setFullPathName(List<String> fullPathName) {
        this.fullPathName = fullPathName;
    }
}
