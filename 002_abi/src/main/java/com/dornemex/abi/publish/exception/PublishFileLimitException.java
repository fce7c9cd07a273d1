/*
 * Publish exception that wraps a cause and always uses the error code 2301010.
 */
package com.dornemex.abi.publish.exception;

public class PublishFileLimitException  extends PublishException {

    private static final long serialVersionUID = 2387764936335698220L;

    public PublishFileLimitException(Throwable e) {
        super(e,2301010);
    }


}
