/*
 * Describes one join relationship between two tables: the two table ids and names, the join keys
 * and conditions, and descriptive labels such as type, join meaning, cardinality, discovery
 * source, confidence and a caveat. Unlike the field and table profiles it does not extend the
 * abstract profile base, so it carries no AI profile object and declares its own pair of fastjson
 * serializers. The two array members are never null, while every other member may be.
 */
package com.dornemex.abi.ai.dataprofile.model.profile;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class RelationDataProfile {

    private String relationshipId;
    private String fromTableId;
    private String fromTableName;
    private String toTableId;
    private String toTableName;
    /**
     * Begins empty and its setter swaps null for a new empty array, so serialized output always
     * contains a joinKeys array.
     */
    private JSONArray joinKeys = new JSONArray();
    /**
     * Kept non-null in the same way as joinKeys.
     */
    private JSONArray joinConditions = new JSONArray();
    private String relationshipType;
    private String joinSemantic;
    private String cardinality;
    private String discoverySource;
    /**
     * Stored as free text; nothing here limits it to a fixed set of levels, and cardinality
     * likewise accepts any string.
     */
    private String confidence;
    /**
     * Typed Object so any evidence shape can be stored and serialized as given.
     */
    private Object evidence;
    private String caveat;

    public String getRelationshipId() {
        return relationshipId;
    }

    public void setRelationshipId(String relationshipId) {
        this.relationshipId = relationshipId;
    }

    public String getFromTableId() {
        return fromTableId;
    }

    public void setFromTableId(String fromTableId) {
        this.fromTableId = fromTableId;
    }

    public String getFromTableName() {
        return fromTableName;
    }

    public void setFromTableName(String fromTableName) {
        this.fromTableName = fromTableName;
    }

    public String getToTableId() {
        return toTableId;
    }

    public void setToTableId(String toTableId) {
        this.toTableId = toTableId;
    }

    public String getToTableName() {
        return toTableName;
    }

    public void setToTableName(String toTableName) {
        this.toTableName = toTableName;
    }

    public JSONArray getJoinKeys() {
        return joinKeys;
    }

    public void setJoinKeys(JSONArray joinKeys) {
        this.joinKeys = joinKeys == null ? new JSONArray() : joinKeys;
    }

    public JSONArray getJoinConditions() {
        return joinConditions;
    }

    public void setJoinConditions(JSONArray joinConditions) {
        this.joinConditions = joinConditions == null ? new JSONArray() : joinConditions;
    }

    public String getRelationshipType() {
        return relationshipType;
    }

    public void setRelationshipType(String relationshipType) {
        this.relationshipType = relationshipType;
    }

    public String getJoinSemantic() {
        return joinSemantic;
    }

    public void setJoinSemantic(String joinSemantic) {
        this.joinSemantic = joinSemantic;
    }

    public String getCardinality() {
        return cardinality;
    }

    public void setCardinality(String cardinality) {
        this.cardinality = cardinality;
    }

    public String getDiscoverySource() {
        return discoverySource;
    }

    public void setDiscoverySource(String discoverySource) {
        this.discoverySource = discoverySource;
    }

    public String getConfidence() {
        return confidence;
    }

    public void setConfidence(String confidence) {
        this.confidence = confidence;
    }

    public Object getEvidence() {
        return evidence;
    }

    public void setEvidence(Object evidence) {
        this.evidence = evidence;
    }

    public String getCaveat() {
        return caveat;
    }

    public void setCaveat(String caveat) {
        this.caveat = caveat;
    }

    /**
     * Converts through the getters, so the resulting object's keys follow getter names such as
     * fromTableId; the cast relies on fastjson mapping this bean to a JSONObject.
     */
    public JSONObject toJsonObject() {
        return (JSONObject) JSON.toJSON(this);
    }

    public String toJsonString() {
        return JSON.toJSONString(this);
    }

}
