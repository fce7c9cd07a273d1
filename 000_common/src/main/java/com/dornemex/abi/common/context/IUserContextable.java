/*
 * Implemented by services that need the request's user before they run.
 */
package com.dornemex.abi.common.context;

/**
 * A service that works for a user: the dispatcher hands it the request's user context.
 */
public interface IUserContextable {

    void setUserContext(UserContext userContext);
}
