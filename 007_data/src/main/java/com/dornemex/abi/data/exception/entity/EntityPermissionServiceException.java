/*
 * Entity exception with sub code 104, full code 2070104, that can carry the path of the affected
 * entity through its setter.
 */
package com.dornemex.abi.data.exception.entity;

import com.dornemex.abi.data.exception.AbstractEntityException;

/**
 * 权限错误.
 * 
 */
public class EntityPermissionServiceException extends AbstractEntityException {

	private static final long serialVersionUID = -7588284125720766321L;

	/**
	 * Left null by both constructors; only setEntityFullPath fills it, so readers must allow for
	 * null.
	 */
	private String entityFullPath;

	public EntityPermissionServiceException() {
		super(ErrorCode.ENTITY_PERMISSION_SERVICE_ERROR);
	}

	public EntityPermissionServiceException(String detailMessage) {
		super(detailMessage, ErrorCode.ENTITY_PERMISSION_SERVICE_ERROR);
	}

	public String getEntityFullPath() {
		return entityFullPath;
	}

	public void setEntityFullPath(String entityFullPath) {
		this.entityFullPath = entityFullPath;
	}
}
