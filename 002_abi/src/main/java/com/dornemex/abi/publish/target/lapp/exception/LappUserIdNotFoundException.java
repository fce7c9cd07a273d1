/*
 * Raised when a user id lookup fails, carrying a message and code 4300113.
 */
package com.dornemex.abi.publish.target.lapp.exception;

public class LappUserIdNotFoundException extends LappException{
    public LappUserIdNotFoundException(String msg){
        super(msg,ErrorCode.LAPP_USER_ID_NOT_FOUND);
    }
}
