/*
 * Picks a macro handler for a condition segment by its runtime type, wiring each new handler with
 * the executor from RuntimeMacroRegister and the given user context.
 */
package com.dornemex.abi.data.domain.macro.sql.handler;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.data.domain.macro.RuntimeMacroRegister;
import com.dornemex.abi.data.domain.macro.sql.model.condition.AbstractConditionSegment;
import com.dornemex.abi.data.domain.macro.sql.model.condition.BetweenConditionSegment;
import com.dornemex.abi.data.domain.macro.sql.model.condition.BinaryConditionSegment;
import com.dornemex.abi.data.domain.macro.sql.model.condition.InConditionSegment;

public class ConditionSegmentHandlerFactory {

    /**
     * A new handler is created per call, so handler state never carries over between segments or
     * users.
     */
    public static AbstractMacroSQLSegmentHandler createHandler(AbstractConditionSegment conditionSegment, UserContext userContext) {
        if (conditionSegment instanceof BinaryConditionSegment) {
            AbstractMacroSQLSegmentHandler segmentHandler = new BinaryConditionSegmentHander();
            // The executor is read at creation time, so RuntimeMacroRegister must already hold
            // one.
            segmentHandler.setMacroExecutor(RuntimeMacroRegister.getMacroExecutor());
            segmentHandler.setUserContext(userContext);

            return segmentHandler;
        } else if (conditionSegment instanceof InConditionSegment) {
            AbstractMacroSQLSegmentHandler segmentHandler = new InConditionSegmentHandler();
            segmentHandler.setMacroExecutor(RuntimeMacroRegister.getMacroExecutor());
            segmentHandler.setUserContext(userContext);

            return segmentHandler;
        } else if (conditionSegment instanceof BetweenConditionSegment) {
            BetweenConditionSegmentHandler segmentHandler = new BetweenConditionSegmentHandler();
            segmentHandler.setMacroExecutor(RuntimeMacroRegister.getMacroExecutor());
            segmentHandler.setUserContext(userContext);
            return segmentHandler;
        }

        // Any other segment type gets null; callers must check for it before calling handle.
        return null;
    }
}
