/*
 * Raised with code DB_NOT_FOUND when a database record is missing; it carries no message key.
 */
package com.dornemex.abi.dbmanage.exception;

/**
 * 数据库不存在
 */

public class DBInfoNotFoundException extends DBManageException{

	private static final long serialVersionUID = 3629312052942564835L;

	public DBInfoNotFoundException(){
        super(ErrorCode.DB_NOT_FOUND);
    }
}
