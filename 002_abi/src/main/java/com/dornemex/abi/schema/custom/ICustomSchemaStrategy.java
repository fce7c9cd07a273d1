/*
 * Strategy contract that builds a ModelBook from string request arguments and reports failure with
 * CustomSchemaException.
 */
package com.dornemex.abi.schema.custom;

import com.dornemex.abi.common.strategy.ICustomStrategy;
import com.dornemex.abi.core.model.analysis.ModelBook;
import com.dornemex.abi.schema.exception.CustomSchemaException;

import java.util.Map;

/**
 * 定制方案策略
 */
public interface ICustomSchemaStrategy extends ICustomStrategy {

    ModelBook loadCustomModelBook(Map<String, String> args)throws CustomSchemaException;

}
