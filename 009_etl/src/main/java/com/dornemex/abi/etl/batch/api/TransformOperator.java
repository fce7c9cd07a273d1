/*
 * Contract for an operator: validate an untyped config, execute it against the shared context,
 * clean up, and report support.
 */
package com.dornemex.abi.etl.batch.api;

public interface TransformOperator {

    void validate(TransformContext context, Object config) throws Exception;

    TransformResult execute(TransformContext context, Object config) throws Exception;

    void cleanup(TransformContext context, Object config);

    boolean supports(Object config);
}
