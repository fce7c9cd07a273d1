package com.dornemex.abi.query.sql.context.dialect.exp.impl.starrocks.date;

import com.dornemex.abi.query.sql.context.dialect.exp.annotation.SqlFunctionBinding;
import com.dornemex.abi.query.sql.context.dialect.exp.impl.all.AbstractStringDialectFunction;

@SqlFunctionBinding(name = "date", dialects = "starrocks")
public class DateDialectFunctionStarrocks extends AbstractStringDialectFunction {

    @Override
    public String toSql(String ... args) {
        // Arguments are joined with CONCAT, so constants, columns and expressions all build the
        // date text before STR2DATE; %% keeps the % signs through String.format.
        return String.format("STR2DATE(CONCAT(CAST(%1$s AS VARCHAR), '-', CAST(%2$s AS VARCHAR), '-', CAST(%3$s AS VARCHAR)), '%%Y-%%m-%%d')", args[0], args[1], args[2]);
    }

}
