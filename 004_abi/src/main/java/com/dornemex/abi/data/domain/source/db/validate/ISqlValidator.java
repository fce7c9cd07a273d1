package com.dornemex.abi.data.domain.source.db.validate;

import com.dornemex.abi.data.model.designtime.source.DBSource;

/**
 * Implementations report rejection only by throwing; a normal return means the SQL passed.
 */
public interface ISqlValidator {
    /**
     * 检验 SQL
     *
     * @param sql sql 语句
     * @param dbType 数据库类型
     * @throws IllegalArgumentException 校验失败时抛出异常
     */
    void validate(String sql, DBSource.DBType dbType) throws IllegalArgumentException;
}
