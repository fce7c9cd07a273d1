/*
 * Base for profile models that carry an insertion-ordered AI profile object and serialize
 * themselves to JSON through fastjson's getter-based bean mapping.
 */
package com.dornemex.abi.ai.dataprofile.model.profile;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public abstract class AbstractDataProfile {

    private JSONObject aiProfile = new JSONObject(true);

    protected AbstractDataProfile() {
    }

    public JSONObject getAiProfile() {
        return aiProfile;
    }

    public void setAiProfile(JSONObject aiProfile) {
        // Null is replaced by a new empty ordered object, so getAiProfile never returns null.
        this.aiProfile = aiProfile == null ? new JSONObject(true) : aiProfile;
    }

    public JSONObject toJsonObject() {
        return (JSONObject) JSON.toJSON(this);
    }

    public String toJsonString() {
        return JSON.toJSONString(this);
    }
}
