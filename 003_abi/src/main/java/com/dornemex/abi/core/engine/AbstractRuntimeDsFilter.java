/*
 * Base for row-level data source filters: getDataGetter supplies the value reader for the filtered
 * field, and subclasses judge each value in isAccepted.
 */
package com.dornemex.abi.core.engine;

import com.dornemex.abi.common.grammar.IExecuteContext;
import com.dornemex.abi.core.exception.AnalysisException;
import com.dornemex.abi.core.model.analysis.common.AnalyticalField;
import com.dornemex.abi.core.model.analysis.common.filter.AbstractAnalyticalFilter;

/** 数据源运行时过滤器：逐行取出目标字段的值并判断是否接受该行 */
public abstract class AbstractRuntimeDsFilter extends AbstractRuntimeFilter
{
    private AbstractDataGetter _dataGetter;

    protected AbstractRuntimeDsFilter(AnalyticalField field, AbstractAnalyticalFilter filter)
    {
        super(field, filter);
    }

    /** 取值器，首次调用时创建并缓存 */
    public final AbstractDataGetter getDataGetter(IExecuteContext ctx)
    {
        // Built from the first context passed; later calls return the same getter whatever context
        // they pass.
        if(_dataGetter == null) { _dataGetter = AbstractDataGetter.create(getField(), ctx, null); }
        return _dataGetter;
    }

    /** 判断给定值是否被接受 */
    public abstract boolean isAccepted(Object value) throws AnalysisException;
}
