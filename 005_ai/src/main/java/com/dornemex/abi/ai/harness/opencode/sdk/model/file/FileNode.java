package com.dornemex.abi.ai.harness.opencode.sdk.model.file;

/**
 * An entry of a directory listing.
 */
public class FileNode {

    private String name;
    private String path;
    private String absolute;
    private String type;
    private boolean ignored;

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public String getAbsolute() {
        return absolute;
    }

    public String getType() {
        return type;
    }

    public boolean isIgnored() {
        return ignored;
    }
}
