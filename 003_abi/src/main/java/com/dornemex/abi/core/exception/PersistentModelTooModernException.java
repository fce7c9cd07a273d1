/*
 * Describes a persistent model that is newer than the runtime; both version strings are embedded
 * in the message, and the code is 603202.
 */
package com.dornemex.abi.core.exception;

public class PersistentModelTooModernException extends AnalysisException {
    private static final long serialVersionUID = 1473031402272600161L;

    public PersistentModelTooModernException(String runtimeVersion,
            String modelVersion) {
        super("Runtime env(" + runtimeVersion
                + ") is older than persistent model(" + modelVersion + ").",
                ErrorCode.MODEL_TOO_MODERN);
    }

}
