/*
 * Contract for a per-source handler that builds the timing-push data source, receiving the record
 * tag, config id, type code, resolved business tag, owner and the calling preparer.
 */
package com.dornemex.abi.preparedata.handler.timingpush.source;

import com.dornemex.abi.common.exception.AbstractException;
import com.dornemex.abi.preparedata.handler.timingpush.AbstractTimingPushPrepareDataHandler;

public interface ITimingPushSourcePrepareDataHandler {
    public void createTimingPushDataSource(final String tag, final String sourceId, final int sourceType, final String bizTag, String creatorId,
            AbstractTimingPushPrepareDataHandler prepareDataHandler) throws AbstractException;
}
