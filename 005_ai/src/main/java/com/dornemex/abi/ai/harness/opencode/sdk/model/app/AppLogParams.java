package com.dornemex.abi.ai.harness.opencode.sdk.model.app;

/**
 * Parameters of a log entry written to the server log.
 */
public class AppLogParams {

    private String service;
    private String level;
    private String message;
    private String directory;

    public AppLogParams(String service, String level, String message, String directory) {
        this.service = service;
        this.level = level;
        this.message = message;
        this.directory = directory;
    }

    public String getService() {
        return service;
    }

    public String getLevel() {
        return level;
    }

    public String getMessage() {
        return message;
    }

    public String getDirectory() {
        return directory;
    }
}
