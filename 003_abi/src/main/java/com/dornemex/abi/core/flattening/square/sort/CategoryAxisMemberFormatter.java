/*
 * Turns a dimension member into a display label for a given field.
 */
package com.dornemex.abi.core.flattening.square.sort;

import com.dornemex.abi.core.model.analysis.common.AnalyticalField;

/**
 * 将维度成员格式化为可读标签。
 */
@FunctionalInterface
public interface CategoryAxisMemberFormatter {

	String format(Object member, AnalyticalField field);
}
