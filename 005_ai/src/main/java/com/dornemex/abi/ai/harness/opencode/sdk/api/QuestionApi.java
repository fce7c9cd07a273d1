package com.dornemex.abi.ai.harness.opencode.sdk.api;

import com.google.gson.reflect.TypeToken;
import com.dornemex.abi.ai.harness.opencode.sdk.OpenCodeConfig;
import com.dornemex.abi.ai.harness.opencode.sdk.model.question.QuestionReplyParams;
import com.dornemex.abi.ai.harness.opencode.sdk.model.question.QuestionRequest;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

/**
 * Question API for managing questions and responses.
 */
public class QuestionApi extends BaseApi {

    public QuestionApi(OpenCodeConfig config) {
        super(config);
    }

    /**
     * List questions.
     *
     * @param directory working directory
     * @return list of questions
     */
    public List<QuestionRequest> list(String directory) {
        Map<String, String> queryParams = directoryParams(directory);

        Type listType = new TypeToken<List<QuestionRequest>>() {}.getType();
        // The TypeToken keeps QuestionRequest as the element type for Gson.
        return get("question", queryParams, listType);
    }

    /**
     * Answer a question.
     *
     * @param requestID question request ID
     * @param params    reply parameters
     * @return true if successful
     */
    public Boolean reply(String requestID, QuestionReplyParams params) {
        // params must not be null. Its directory goes into the query string, and the whole object
        // is sent as the JSON body.
        Map<String, String> queryParams = directoryParams(params.getDirectory());
        return post(String.format("question/%s/reply", requestID), queryParams, params, Boolean.class);
    }

    /**
     * Reject a question.
     *
     * @param requestID question request ID
     * @param directory optional working directory
     * @return true if successful
     */
    public Boolean reject(String requestID, String directory) {
        Map<String, String> queryParams = directoryParams(directory);
        // Unlike reply, reject sends no body. Only requestID in the path and the optional
        // directory identify the question.
        return post(String.format("question/%s/reject", requestID), queryParams, null, Boolean.class);
    }
}
