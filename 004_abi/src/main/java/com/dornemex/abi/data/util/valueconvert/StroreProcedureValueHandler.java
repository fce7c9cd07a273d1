/*
 * Adapts stored-procedure parameters. Runtime conversion follows the delegate for the mapped
 * DataType, and INT parameters become Integer for the DB call. Other types inherit the
 * pass-through.
 */
package com.dornemex.abi.data.util.valueconvert;

import com.dornemex.abi.data.domain.source.db.util.ParameterDataTypeUtil;
import com.dornemex.abi.data.model.designtime.ParameterDataType;

/**
 * 存储过程的int值，必须为Int类型，而数据源接口实际为Number类型（BigDecimal）
 *
 */
public class StroreProcedureValueHandler extends ValueHandlerAdapter {
    private PrimaryDataValueHandlerDelegate primaryDataValueHandlerDelegate ;
    private ParameterDataType dataType;

    public StroreProcedureValueHandler(ParameterDataType dataType) {
        this.dataType = dataType;
        primaryDataValueHandlerDelegate = new PrimaryDataValueHandlerDelegate(ParameterDataTypeUtil.getDataType(dataType));
    }

    @Override
    public Object toRuntimeValue(Object runtimeValue) {
        return primaryDataValueHandlerDelegate.toRuntimeValue(runtimeValue);
    }

    @Override
    public Object toDbFilterValue(Object runtimeValue) {
        if (ParameterDataType.INT == dataType) {
            // The text must be a plain integer within int range: a BigDecimal 42 gives 42, while
            // 42.0 or 3000000000 throw NumberFormatException, and a null value throws
            // NullPointerException.
            return Integer.valueOf(runtimeValue.toString());
        }

        return super.toDbFilterValue(runtimeValue);
    }
}
