package com.dornemex.abi.ai.harness.opencode.sdk.api;

import com.google.gson.reflect.TypeToken;
import com.dornemex.abi.ai.harness.opencode.sdk.OpenCodeConfig;
import com.dornemex.abi.ai.harness.opencode.sdk.model.project.Project;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

/**
 * Project API for managing projects.
 */
public class ProjectApi extends BaseApi {

    public ProjectApi(OpenCodeConfig config) {
        super(config);
    }

    /**
     * List all projects.
     *
     * @param directory optional working directory
     * @return list of projects
     */
    public List<Project> list(String directory) {
        Map<String, String> params = directoryParams(directory);
        // Use Type literal for List<Project> generic type
        Type listType = new TypeToken<List<Project>>() {}.getType();
        // The TypeToken keeps List<Project> at runtime, so elements deserialize as Project.
        return get("project", params, listType);
    }

    /**
     * Get current project.
     *
     * @param directory optional working directory
     * @return current project
     */
    public Project current(String directory) {
        Map<String, String> params = directoryParams(directory);
        // A single object comes back, so the Class overload is used and no TypeToken is needed.
        return get("project/current", params, Project.class);
    }
}
