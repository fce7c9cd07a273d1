/*
 * Serializable macro exception that carries MACRO_NO_ENTITY_PERM, with no message or cause.
 */
package com.dornemex.abi.macro.exception;

public class MacroNoEntityPerm extends MacroException {

    private static final long serialVersionUID = -7513088201649077299L;

    public MacroNoEntityPerm() {
        super(ErrorCode.MACRO_NO_ENTITY_PERM);
    }
}
