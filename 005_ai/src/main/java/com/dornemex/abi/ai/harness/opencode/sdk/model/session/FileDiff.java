package com.dornemex.abi.ai.harness.opencode.sdk.model.session;

/**
 * The change of one file in a session.
 */
public class FileDiff {

    private String file;
    private String before;
    private String after;
    private int additions;
    private int deletions;

    public String getFile() {
        return file;
    }

    public String getBefore() {
        return before;
    }

    public String getAfter() {
        return after;
    }

    public int getAdditions() {
        return additions;
    }

    public int getDeletions() {
        return deletions;
    }
}
