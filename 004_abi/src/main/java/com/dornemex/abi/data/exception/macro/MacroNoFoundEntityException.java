/*
 * Exception for MACRO_NO_FOUND_ENTITY, built with no detail or with a message; a third constructor
 * also takes an arbitrary code.
 */
package com.dornemex.abi.data.exception.macro;

import com.dornemex.abi.data.exception.AbstractMacroException;

public class MacroNoFoundEntityException extends AbstractMacroException {

    /**
     * Protected, so only subclasses can put in a different error code.
     */
    protected MacroNoFoundEntityException(String message, int errorCode) {
        super(message, errorCode);
    }

    public MacroNoFoundEntityException(){
        super(ErrorCode.MACRO_NO_FOUND_ENTITY);
    }

    public MacroNoFoundEntityException(String message){
        super(message, ErrorCode.MACRO_NO_FOUND_ENTITY);
    }
}
