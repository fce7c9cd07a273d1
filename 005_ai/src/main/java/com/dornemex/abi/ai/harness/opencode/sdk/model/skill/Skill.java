package com.dornemex.abi.ai.harness.opencode.sdk.model.skill;

/**
 * A skill available to the agent.
 */
public class Skill {

    private String name;
    private String description;
    private String location;

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getLocation() {
        return location;
    }
}
