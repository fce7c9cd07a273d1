/*
 * Keeps an edge condition in final fields and derives a SHA-256 fingerprint of its JSON form.
 */
package com.dornemex.abi.ai.flowengine.condition;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Condition on an edge: "branch_identify" follows the edge when the source node's edge source
 * handle equals branchIdentify; "condition" when all conditions hold.
 */
public class RunCondition {

    /**
     * Shared mapper; a Jackson mapper can be used by many threads once configured.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final String type;
    private final String branchIdentify;
    private final List<Condition> conditions;

    public RunCondition(String type, String branchIdentify, List<Condition> conditions) {
        this.type = type;
        this.branchIdentify = branchIdentify;
        this.conditions = conditions;
    }

    public String getType() {
        return type;
    }

    public String getBranchIdentify() {
        return branchIdentify;
    }

    public List<Condition> getConditions() {
        return conditions;
    }

    /**
     * Equal conditions give equal hashes, so edges can be grouped by it.
     */
    public String hash() {
        try {
            // The JSON comes from the public getters type, branchIdentify and conditions, so
            // condition order counts: [a, b] and [b, a] hash differently.
            return DigestUtils.sha256Hex(MAPPER.writeValueAsString(this));
        } catch (JsonProcessingException e) {
            // A serialization failure is rethrown unchecked, so hash() declares no exception.
            throw new IllegalStateException(e);
        }
    }
}
