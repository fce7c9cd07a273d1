/*
 * Request body for the upload step. It maps the generic push model's title, description, picture
 * URL and webpage URL onto the fields title, intro, cover_thumb_s and jump_url. It also adds a sid
 * and a share_range that starts at 0.
 */
package com.dornemex.abi.publish.target.lapp.push.missioncloud;

import com.dornemex.abi.publish.target.lapp.model.AbstractPushMessageModel;

public class MissionCloudUploadImgTextModel extends AbstractPushMessageModel {
    private String sid;
    private String title;
    private String intro;
    private String jump_url;
    /**
     * Keeps 0 unless a caller uses setShare_range; the shown upload path never calls it.
     */
    private int share_range = 0;
    private String cover_thumb_s;

    @Override
    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public void setDesc(String desc) {
        // The generic description is stored under the name intro.
        this.intro = desc;
    }

    @Override
    public String getDesc() {
        return intro;
    }

    @Override
    public void setPicUrl(String picUrl) {
        // The picture URL is stored as cover_thumb_s.
        this.cover_thumb_s = picUrl;
    }

    @Override
    public String getPicUrl() {
        return cover_thumb_s;
    }

    @Override
    public void setWebpageUrl(String webPageUrl) {
        // The webpage URL is stored as jump_url.
        this.jump_url = webPageUrl;
    }

    @Override
    public String getWebPageUrl() {
        return jump_url;
    }

    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public int getShare_range() {
        return share_range;
    }

    public void setShare_range(int share_range) {
        this.share_range = share_range;
    }
}
