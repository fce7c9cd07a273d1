/*
 * Passes the referenced uid up as the message, together with code 2103002; it takes no cause.
 */
package com.dornemex.abi.preparedata.exception;

public class PublishedDsbRefPublishNotExistPrepareDataException extends PublishedPrepareDataException {

    private static final long serialVersionUID = -77149366602478364L;

    public PublishedDsbRefPublishNotExistPrepareDataException(String refUid) {
        super(refUid, ErrorCode.PUBLISHED_PUBLISH_DSB_REF_PUBLISH_NOT_EXIST);
    }
}
