/*
 * Represents a decider's verdict as DENY, ABSTAIN or GRANT, with an error code, a message and an
 * optional space ID. Grants share one cached instance, abstain and deny build new objects, and max
 * merges two results by decision strength.
 */
package com.dornemex.abi.access;

/**
 * 鉴权结果：授权、弃权或拒绝，拒绝时带错误码、说明和相关的空间ID
 */
public class AccessResult {

    /**
     * Declaration order matters because max compares ordinals: DENY is 0, ABSTAIN 1, GRANT 2.
     */
    public enum Decision {
        DENY, ABSTAIN, GRANT
    }

    /**
     * Returned by every grant() call; it carries code 0 and no message or space ID.
     */
    private static final AccessResult GRANTED = new AccessResult(Decision.GRANT, 0, null, null);

    private final Decision decision;

    private final int errorCode;

    private final String message;

    private final String spaceId;

    private AccessResult(Decision decision, int errorCode, String message, String spaceId) {
        this.decision = decision;
        this.errorCode = errorCode;
        this.message = message;
        this.spaceId = spaceId;
    }

    public static AccessResult grant() {
        return GRANTED;
    }

    public static AccessResult abstain(int errorCode, String message) {
        return new AccessResult(Decision.ABSTAIN, errorCode, message, null);
    }

    public static AccessResult deny(int errorCode, String message) {
        return new AccessResult(Decision.DENY, errorCode, message, null);
    }

    /**
     * Only this factory sets a space ID; every other result leaves it null.
     */
    public static AccessResult deny(int errorCode, String message, String spaceId) {
        return new AccessResult(Decision.DENY, errorCode, message, spaceId);
    }

    /**
     * 优先级：授权 > 弃权 > 拒绝，相同时取前者
     */
    public static AccessResult max(AccessResult a, AccessResult b) {
        if (a == null) {
            return b;
        }
        if (b == null) {
            return a;
        }
        // A strictly greater ordinal wins, so a tie returns a. For example, max(deny, abstain)
        // gives the abstain, and max of two grants gives the first.
        return b.decision.ordinal() > a.decision.ordinal() ? b : a;
    }

    public boolean isGranted() {
        return decision == Decision.GRANT;
    }

    public boolean isDenied() {
        return decision == Decision.DENY;
    }

    public boolean isAbstained() {
        return decision == Decision.ABSTAIN;
    }

    public Decision getDecision() {
        return decision;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }

    public String getSpaceId() {
        return spaceId;
    }

    @Override
    public String toString() {
        // Example: deny(7, "no") prints DENY(7, no), and grant() prints GRANT(0).
        return decision + "(" + errorCode + (message == null ? "" : ", " + message)
                + (spaceId == null ? "" : ", spaceId=" + spaceId) + ")";
    }
}
