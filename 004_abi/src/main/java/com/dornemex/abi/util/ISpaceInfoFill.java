/*
 * Accessor pairs for a record's space type, id and name, all strings.
 */
package com.dornemex.abi.util;

public interface ISpaceInfoFill {

	void setSpaceType(String spaceType);

	String getSpaceType();

	void setSpaceId(String spaceId);

	String getSpaceId();

	void setSpaceName(String spaceName);

	String getSpaceName();

}
