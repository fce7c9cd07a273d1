/*
 * Contract for converting Java format patterns into each dialect's SQL format strings.
 */
package com.dornemex.abi.query.dsl.custom.templates;

public interface IExtendTemplates {

    /**
     * 将Java模式转换为SQL模式
     */
    String convertFormat(String javaPattern);


    boolean needSplitNumberFormat(String pattern);
}
