/*
 * A plain holder filled through setters. The two lists match only by position, so any code that
 * adds, removes or reorders an entry in one must do the same in the other.
 */
package com.dornemex.abi.manage.imexport.model.runtime;

import com.dornemex.abi.filesystem.manager.api.IFile;
import java.util.List;

/**
 * The data files of one imported theme: the URLs its sources had in the package and, at the
 * same index, the new persistent files they are written to.
 */
public class ExportFileInfo {
    private String themeId;
    private String themeName;
    /**
     * Entry i is the URL that source i had in the package.
     */
    private List<String> originalFileUrls;
    /**
     * The elements are IFile handles, not strings. Entry i is the file written for entry i of
     * originalFileUrls.
     */
    private List<IFile> newFileUrls;

    public String getThemeId() {
        return themeId;
    }

    public void setThemeId(String themeId) {
        this.themeId = themeId;
    }

    public String getThemeName() {
        return themeName;
    }

    public void setThemeName(String themeName) {
        this.themeName = themeName;
    }

    public List<String> getOriginalFileUrls() {
        return originalFileUrls;
    }

    public void setOriginalFileUrls(List<String> originalFileUrls) {
        this.originalFileUrls = originalFileUrls;
    }

    public List<IFile> getNewFileUrls() {
        return newFileUrls;
    }

    public void setNewFileUrls(List<IFile> newFileUrls) {
        this.newFileUrls = newFileUrls;
    }
}
