/*
 * Adds a user id and display name, which fixModelOwnerName reads and fills.
 */
package com.dornemex.abi.util;

public interface IUserNameFill extends ISpaceInfoFill {

	void setUserName(String userName);

	String getUserName();

	void setUserId(String userId);

	String getUserId();

}
