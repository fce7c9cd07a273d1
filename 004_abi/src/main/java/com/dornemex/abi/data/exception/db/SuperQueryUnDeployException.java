/*
 * Raised when a super query model is no longer deployed and must be redeployed. Sub-code 112
 * becomes code 2020112 through the database base classes.
 */
package com.dornemex.abi.data.exception.db;

/**
 * <p>
 * Title: SuperQueryUnDeployException.java
 * </p>
 * <p>
 * Description: 超级查询模型已经脱离部署，需要重新部署。
 * </p>
 */
public class SuperQueryUnDeployException extends AbstractDBConnectException {

    private static final long serialVersionUID = 5011618683060742335L;

    public SuperQueryUnDeployException() {
        super(ErrorCode.SUPER_QUERY_NOT_DEPLOY);
    }

    /**
     * @param message
     */
    public SuperQueryUnDeployException(String message) {
        super(message, ErrorCode.SUPER_QUERY_NOT_DEPLOY);
    }
}
