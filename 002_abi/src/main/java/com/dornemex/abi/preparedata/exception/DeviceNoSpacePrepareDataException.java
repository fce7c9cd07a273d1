/*
 * Wraps a cause as a prepare-data failure tagged with DEVICE_NO_SPACE, code 2100001.
 */
package com.dornemex.abi.preparedata.exception;

public class DeviceNoSpacePrepareDataException extends PrepareDataException {

    private static final long serialVersionUID = 2134625908276503762L;

    public DeviceNoSpacePrepareDataException(Throwable e) {
        super(e, ErrorCode.DEVICE_NO_SPACE); 
    }
    
}
