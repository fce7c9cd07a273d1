/*
 * Adds an id, publish group, path name and numeric target type to the space fields.
 */
package com.dornemex.abi.util;

public interface IPathFiller extends ISpaceInfoFill {

	void setFid(String fid);

	String getFid();

	void setPublishGroup(String publishGroup);

	String getPublishGroup();

	void setPathName(String pathName);

	String getPathName();

	void setTargetType(int targetType);

	int getTargetType();

}
