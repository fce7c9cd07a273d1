/*
 * Contract for a row filter used at run time: it is checked against a set of field names and bound
 * to a user context, runtime entity and property cache. It is then split into parts that can be
 * pushed down and parts that must run in memory, and evaluated against row maps.
 */
package com.dornemex.abi.data.model.runtime;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.data.model.designtime.AbstractSource;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface IRuntimeFilter {
    void check(Set<String> fieldMap);

    boolean isInvalid();

    void bindRuntimeInfo(UserContext _securityContext, RuntimeEntity runtimeEntity,
                         Map<String, RuntimeProperty> cachedProperty);

    void collectPushDownFilter(List<IRuntimeFilter> pushDownFilterItems);

    void collectUnPushdownableFilter(List<IRuntimeFilter> filterCollected);

    boolean isCalculationalFilter();

    boolean isUnPushdownableFilter();

    void collectProperties(List<RuntimeProperty> contextParamItems);

    boolean innerExcuteFilterWtihRawValue(Map<String, Object> rowDataByRawValue);

    boolean innerExcuteFilter(Map<String, Object> mappingRow, Map<String, Object> outputRow);

    void setSource(AbstractSource get);

    String getUnpushdownFilterExpress();

}
