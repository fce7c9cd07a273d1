/*
 * Checked exception whose no-argument constructor fixes both message and code, so every refusal
 * reports ERROR_CODE.
 */
package com.dornemex.abi.common.exception;

/**
 * The current user has no permission on the menu that the called job belongs to.
 */
public class MenuPermissionException extends AbstractException {

    private static final long serialVersionUID = 5012263860318447125L;

    /** Error code of a refused menu permission. */
    public static final int ERROR_CODE = 1000301;

    public MenuPermissionException() {
        super("No permission on this menu.", ERROR_CODE);
    }
}
