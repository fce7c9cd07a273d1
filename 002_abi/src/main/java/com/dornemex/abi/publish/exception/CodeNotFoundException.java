/*
 * Publish exception with the fixed error code 2301020, built by a no-argument constructor.
 */
package com.dornemex.abi.publish.exception;

public class CodeNotFoundException extends PublishException {

    public CodeNotFoundException() {
        super(2301020);
    }
}
