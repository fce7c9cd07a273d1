/*
 * Carries entity sub code 102, which AbstractEntityException shifts to full code 2070102, from
 * either a cause or a detail message.
 */
package com.dornemex.abi.data.exception.entity;

import com.dornemex.abi.data.exception.AbstractEntityException;

/**
 * Entity query involves more than 61 MySQL tables.
 * 
 */
public class EntityMySQLMoreThan61TableException extends AbstractEntityException {

	private static final long serialVersionUID = -7588284125720766809L;

	public EntityMySQLMoreThan61TableException(Throwable cause) {
		// ErrorCode resolves to this package's entity ErrorCode, not the file one, since only
		// AbstractEntityException is imported.
		super(cause, ErrorCode.MYSQL_MORE_THAN_61_TABLE);
	}

	public EntityMySQLMoreThan61TableException(String detailMessage) {
		super(detailMessage, ErrorCode.MYSQL_MORE_THAN_61_TABLE);
	}
}
