/*
 * Lists the skills the server reports for a directory. It GETs the skill path with the directory
 * query and decodes the body as a List<Skill> through a Gson TypeToken.
 */
package com.dornemex.abi.ai.harness.opencode.sdk.api;

import com.google.gson.reflect.TypeToken;
import com.dornemex.abi.ai.harness.opencode.sdk.OpenCodeConfig;
import com.dornemex.abi.ai.harness.opencode.sdk.model.skill.Skill;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

import static com.dornemex.abi.ai.harness.opencode.sdk.constants.ApiPaths.SKILL;

public class SkillApi extends BaseApi {
    public SkillApi(OpenCodeConfig config) {
        super(config);
    }

    public List<Skill> list(String directory) {
        Map<String, String> queryParams = directoryParams(directory);
        Type listType = new TypeToken<List<Skill>>(){}.getType();
        // The inherited three-argument get is used, with listType so the elements become Skill
        // objects.
        return get(SKILL, queryParams, listType);
    }
}
