/*
 * Carries one analysis being imported or published. It adds to the inherited LappAnalysisInfo
 * fields the target and conflicting publish ids, overwrite and duplicate markers, a directory
 * path, theme and tag settings and an app type. The only computed value is getFullPathNameStr,
 * which turns the path segments into one string or falls back to directoryName.
 * PublishConflictModel holds a list of these.
 */
package com.dornemex.abi.publish.lapp.model;

import com.dornemex.abi.util.CollectionUtils;
import com.dornemex.abi.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class ImportAnalysisModel extends LappAnalysisInfo
{
    private String publishId;
    private String needOverwritePublishId;
    /**
     * overwrite and duplicate are plain strings, not booleans, and are stored exactly as given
     * without being interpreted here.
     */
    private String overwrite;
    private String directoryName;
    /**
     * Starts as an empty list, so getFullPathNameStr returns directoryName until segments are
     * added. The getter hands out this same list, so appending to it changes the joined result.
     */
    private List<String> fullPathName = new ArrayList<>(4);
    private String themeName;
    private String themeType;
    private String tagId;
    private String duplicate;
    private String appType;

    public String getOverwrite()
    {
        return overwrite;
    }

    public void setOverwrite(String overwrite)
    {
        this.overwrite = overwrite;
    }

    public String getDirectoryName()
    {
        return directoryName;
    }

    public void setDirectoryName(String directoryName)
    {
        this.directoryName = directoryName;
    }

    public String getThemeName()
    {
        return themeName;
    }

    public void setThemeName(String themeName)
    {
        this.themeName = themeName;
    }

    public String getThemeType()
    {
        return themeType;
    }

    public void setThemeType(String themeType)
    {
        this.themeType = themeType;
    }
    
    public String getPublishId()
    {
        return publishId;
    }
    
    public void setPublishId(String publishId)
    {
        this.publishId = publishId;
    }
    
    public String getNeedOverwritePublishId()
    {
        return needOverwritePublishId;
    }
    
    public void setNeedOverwritePublishId(String needOverwritePublishId)
    {
        this.needOverwritePublishId = needOverwritePublishId;
    }
    
    public String getDuplicate() {
        return duplicate;
    }
    
    public void setDuplicate(String duplicate) {
        this.duplicate = duplicate;
    }
    
    public String getTagId() {
        return tagId;
    }
    
    public void setTagId(String tagId) {
        this.tagId = tagId;
    }
    
    public String getAppType()
    {
        return appType;
    }
    
    public void setAppType(String appType)
    {
        this.appType = appType;
    }
    
    public List<String> getFullPathName()
    {
        return fullPathName;
    }
    
    /**
     * Passing null replaces the list, and whether getFullPathNameStr then falls back depends on
     * how CollectionUtils.isEmpty treats null.
     */
    public void setFullPathName(List<String> fullPathName)
    {
        this.fullPathName = fullPathName;
    }
    
    /**
     * Segments [Sales, East] are joined with '/' into Sales/East. An empty list, as on a new
     * instance, gives directoryName instead, which may itself be null.
     */
    public String getFullPathNameStr()
    {
        if (CollectionUtils.isEmpty(fullPathName))
        {
            return directoryName;
        }
        
        return StringUtils.join(fullPathName, '/');
    }
}
