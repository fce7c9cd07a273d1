/*
 * Per-request holder kept in ContextManager's thread-local: the signed-in user context plus the
 * raw request body and its content type, which are stored for file uploads. The fields are plain
 * and unvalidated, and any of them may be null until set.
 */
package com.dornemex.abi.lightapp.context;

import com.dornemex.abi.lightapp.thirdapp.AbstractUserContext;

/**
 * Lapp上下文
 * 
 */
public class LappContext {
    /**
     * 用户上下文
     */
    private AbstractUserContext userContext;

    /**
     * 请求体与其类型（上传文件使用）
     */
    private byte[] requestBody;

    private String requestContentType;

    /**
     * 获取用户上下文
     * 
     * @return userContext 用户上下文
     */
    public AbstractUserContext getUserContext() {
        return userContext;
    }

    /**
     * 设置用户上下文
     * 
     * @param userContext 用户上下文
     */
    public void setUserContext(AbstractUserContext userContext) {
        this.userContext = userContext;
    }

    /**
     * Returns the stored array itself, so changes made by a caller are visible to later readers.
     */
    public byte[] getRequestBody() {
        return requestBody;
    }

    public void setRequestBody(byte[] requestBody) {
        this.requestBody = requestBody;
    }

    public String getRequestContentType() {
        return requestContentType;
    }

    public void setRequestContentType(String requestContentType) {
        this.requestContentType = requestContentType;
    }

}
