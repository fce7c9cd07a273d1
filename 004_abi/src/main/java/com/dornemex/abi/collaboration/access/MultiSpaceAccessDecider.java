/*
 * Evaluates a method's grouped space checks by running each CheckSpacePermit through
 * AccessDeciderCommittee and combining the results by mode. AND returns the first denial and OR
 * the first grant; otherwise the results are merged with AccessResult.max.
 */
package com.dornemex.abi.collaboration.access;

import com.dornemex.abi.access.AccessContext;
import com.dornemex.abi.access.AccessDeciderCommittee;
import com.dornemex.abi.access.AccessException;
import com.dornemex.abi.access.AccessResult;
import com.dornemex.abi.access.IAccessDecider;

/**
 * 多个空间权限校验的组合鉴权
 */
public class MultiSpaceAccessDecider implements IAccessDecider<CheckSpacePermits> {

    public Class<CheckSpacePermits> getAnnotationClass() {
        return CheckSpacePermits.class;
    }

    @Override
    public AccessResult decide(CheckSpacePermits annotation, AccessContext context) {
        CheckSpacePermit[] value = annotation.value();
        // An annotation with no entries grants access without any check.
        if (value == null || value.length == 0) {
            return AccessResult.grant();
        }

        boolean and = annotation.mode() == Mode.AND;
        // Starting value for the merge; the loop runs at least once, so this is combined with
        // every undecided result.
        AccessResult accessResult = AccessResult.deny(3371003, "Unauthorized.");
        try {
            for (CheckSpacePermit checkPermit : value) {
                AccessResult result = AccessDeciderCommittee.decide(checkPermit, context);
                if (and && result.isDenied()) {
                    return result;
                }
                if (!and && result.isGranted()) {
                    return result;
                }
                // 未提前返回时，最后返回优先级最高的结果
                accessResult = AccessResult.max(accessResult, result);
            }
            return accessResult;
        } catch (AccessException e) {
            return AccessResult.deny(-1, e.getMessage());
        }
    }
}
