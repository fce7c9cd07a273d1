/*
 * An exception for refused access that hands the message and the refusing side's error code on to
 * AbstractException.
 */
package com.dornemex.abi.access;

import com.dornemex.abi.common.exception.AbstractException;

/**
 * 访问被拒绝，错误码由拒绝方给出
 */
public class AccessException extends AbstractException {

    private static final long serialVersionUID = -4460958012715311652L;

    public AccessException(String message, int errorCode) {
        super(message, errorCode);
    }
}
