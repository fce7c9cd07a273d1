package com.dornemex.abi.ai.llm;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Schema描述注解
 * <p>用于为结构化输出的字段提供描述，增强json_schema的语义信息</p>
 * <p><b>使用场景</b>：</p>
 * <ul>
 *   <li>为复杂字段提供业务含义说明</li>
 *   <li>为AI理解输出字段的语义提供上下文</li>
 *   <li>提高结构化输出的准确性和可读性</li>
 * </ul>
 *
 * @see JsonSchemaUtil
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface SchemaDescription {
    /**
     * 字段描述
     *
     * @return 描述文本
     */
    String value();
}
