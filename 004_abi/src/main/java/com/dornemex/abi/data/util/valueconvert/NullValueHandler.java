/*
 * Stands for a null filter value. The runtime value is always null. The DB filter value is an
 * empty string for STRING fields on database types outside a fixed list, and null otherwise. The
 * cloud entity filter value is passed through unchanged.
 */
package com.dornemex.abi.data.util.valueconvert;

import com.dornemex.abi.data.model.designtime.source.DBSource;
import com.dornemex.abi.datasource.meta.DataType;

/**
 * 空值处理器
 *
 */
public class NullValueHandler extends ValueHandlerAdapter {
    private DataType dataType;
    private DBSource.DBType dbType;

    public NullValueHandler(DataType dataType, DBSource.DBType dbType) {
        this.dataType = dataType;
        this.dbType = dbType;
    }

    @Override
    public Object toRuntimeValue(Object originalValue) {
        return null;
    }

    @Override
    public Object toDbFilterValue(Object runtimeValue) {
        if (this.isNeedHandleEmptyString()) {
            return "";
        } else {
            return null;
        }
    }

    /**
     * oracle数据库字段，不允许插入''空数据，所以不需要相关处理
     *
     */
    public boolean isNeedHandleEmptyString() {
        // True only for STRING on a DBType that is not among the seven listed; any other data
        // type, or a listed DBType, gives false and keeps the filter value null.
        return this.dataType == DataType.STRING && this.dbType != DBSource.DBType.ORACLE && this.dbType != DBSource.DBType.YASHANDB && this.dbType != DBSource.DBType.GBASE && this.dbType != DBSource.DBType.VASTBASE && this.dbType != DBSource.DBType.GAUSSDB && this.dbType != DBSource.DBType.OCEANBASE_ORACLE && this.dbType != DBSource.DBType.TDSQL;
    }
}
