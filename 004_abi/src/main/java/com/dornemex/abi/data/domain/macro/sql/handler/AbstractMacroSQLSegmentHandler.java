/*
 * Base for handlers that rewrite one condition segment containing macros. They replace macro keys
 * with placeholders or literals and append the bound values to sqlParams in placeholder order.
 */
package com.dornemex.abi.data.domain.macro.sql.handler;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.data.domain.macro.IMacroExecutor;
import com.dornemex.abi.data.domain.macro.sql.model.condition.AbstractConditionSegment;
import com.dornemex.abi.data.exception.AbstractMacroException;

import java.util.List;

public abstract class AbstractMacroSQLSegmentHandler {

    /**
     * Set by the factory from RuntimeMacroRegister; handle assumes it is non-null.
     */
    protected IMacroExecutor macroExecutor;

    /**
     * User whose macro values are resolved.
     */
    protected UserContext userContext;

    /**
     * 处理包含宏的condition sql片段
     *
     * @param sqlParams         待导入的sql参数
     * @param conditionSegment  被处理的condition sql片段
     * @param segmentsToRemove  待删除的sql片段
     * @param segmentsToAppend  待添加的sql片段
     */
    public abstract void handle(List<Object> sqlParams, AbstractConditionSegment conditionSegment,
                                List<AbstractConditionSegment> segmentsToRemove,
                                List<AbstractConditionSegment> segmentsToAppend) throws AbstractMacroException;


    public void setUserContext(UserContext userContext) {
        this.userContext = userContext;
    }

    public void setMacroExecutor(IMacroExecutor macroExecutor) {
        this.macroExecutor = macroExecutor;
    }

}
