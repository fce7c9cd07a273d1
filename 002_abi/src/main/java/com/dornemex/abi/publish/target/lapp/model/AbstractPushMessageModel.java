/*
 * Abstract content of a push message: subclasses must supply title, description, picture URL and
 * web page URL, while app name and icon URL have fixed defaults here.
 */
package com.dornemex.abi.publish.target.lapp.model;

import com.dornemex.abi.common.i18n.Messages;

public abstract class AbstractPushMessageModel {

    public AbstractPushMessageModel() {

    }

    public abstract void setTitle(String title);

    public abstract String getTitle();

    public abstract void setDesc(String desc);

    public abstract String getDesc();

    public abstract void setPicUrl(String picUrl);

    public abstract String getPicUrl();

    public abstract void setWebpageUrl(String webpageUrl);

    public abstract String getWebPageUrl();
    
    /**
     * Ignores its argument, so getAppName keeps returning the localized default unless a subclass
     * overrides both.
     */
    public void setAppName(String appName) {
        
    }
    
    public String getAppName() {
    	return Messages.getMLS("qingAnalysis", "轻分析", Messages.ProjectName.ABI_THEME);
    }
    
    /**
     * Also ignores its argument; because getIconUrl returns null, a message has no icon unless a
     * subclass overrides these.
     */
    public void setIconUrl(String iconUrl) {
        
    }
    
    public String getIconUrl() {
        return null;
    }
}
