/*
 * Immutable result of a first-matching rule: its card id, its rule id and the style payload to
 * apply.
 */
package com.dornemex.abi.core.engine.conditional;

import java.util.Collections;
import java.util.Map;

public class CompiledHit {

    private final String cardId;

    private final String ruleId;

    private final Map<String, String> stylePayload;

    public CompiledHit(String cardId, String ruleId, Map<String, String> stylePayload) {
        this.cardId = cardId;
        this.ruleId = ruleId;
        // A null payload becomes an empty map, so callers never see null; otherwise a read-only
        // view of the given map is kept.
        this.stylePayload = stylePayload == null ? Collections.emptyMap() : Collections.unmodifiableMap(stylePayload);
    }

    public String getCardId() {
        return cardId;
    }

    public String getRuleId() {
        return ruleId;
    }

    public Map<String, String> getStylePayload() {
        return stylePayload;
    }
}
