/*
 * Code-only publish error; its code is a literal rather than an ErrorCode constant.
 */
package com.dornemex.abi.publish.exception;

public class PublishLockedByOthersException extends PublishException {

    public PublishLockedByOthersException() {
        super(23771004);
    }

}
