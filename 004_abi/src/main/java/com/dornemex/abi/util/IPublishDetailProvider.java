/*
 * Accessors for full path, publish name, numeric target type and handed-over flag; full path is
 * read-only.
 */
package com.dornemex.abi.util;

public interface IPublishDetailProvider {

	String getFullPathName();

	void setPublishName(String pathName);

	String getPublishName();

	void setPublishTargetType(int targetType);

	int getPublishTargetType();

	void setHasBeenHandedOver(boolean hasBeenHandedOver);

	boolean isHasBeenHandedOver();

}
