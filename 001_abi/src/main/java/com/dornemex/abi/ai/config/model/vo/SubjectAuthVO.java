/*
 * Mutable bean for one authorization entry of a subject's AI settings. It pairs an AuthType with
 * the authorized value and its id, and every field stays null until set, including authType, so
 * read its code only after a null check.
 */
package com.dornemex.abi.ai.config.model.vo;

import com.dornemex.abi.ai.config.model.enums.AuthType;

/**
 * 主题 AI 配置的授权项（t_abi_ai_subject_auth 一行）
 */
public class SubjectAuthVO {

    private String id;
    private AuthType authType;
    private String authValue;
    private String authId;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public AuthType getAuthType() {
        return authType;
    }

    public void setAuthType(AuthType authType) {
        this.authType = authType;
    }

    public String getAuthValue() {
        return authValue;
    }

    public void setAuthValue(String authValue) {
        this.authValue = authValue;
    }

    public String getAuthId() {
        return authId;
    }

    public void setAuthId(String authId) {
        this.authId = authId;
    }
}
