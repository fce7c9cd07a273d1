/*
 * Adds computed columns to every row of a stream. init checks the config and compiles its
 * calculated fields into a single row-mapping function. process maps the input stream through that
 * function and counts rows as they pass, and checkpoint and restore save and reload that count as
 * the record offset. Expressions go to a small string evaluator that tries, in order, a bare
 * column reference, two-operand arithmetic and concatenation, and otherwise returns the text as a
 * constant. The EventPublisher is created in init, so init must run before close, checkpoint or
 * restore.
 */
package com.dornemex.abi.etl.streaming.operators;

import com.dornemex.abi.etl.streaming.api.Row;
import com.dornemex.abi.etl.streaming.api.StreamingContext;
import com.dornemex.abi.etl.streaming.api.StreamingOperator;
import com.dornemex.abi.etl.streaming.checkpoint.CheckpointPosition;
import com.dornemex.abi.etl.streaming.config.StreamingCalcConfig;
import com.dornemex.abi.etl.streaming.events.EventPublisher;
import com.dornemex.abi.etl.streaming.events.EventType;
import com.dornemex.abi.etl.streaming.exception.StreamingException;

import java.util.function.Function;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Streaming 计算字段算子
 */
public class StreamingCalcOperator implements StreamingOperator {
    
    private static final Logger logger = LoggerFactory.getLogger(StreamingCalcOperator.class);
    
    private StreamingCalcConfig config;
    private Function<Row, Row> calcFunction;
    /**
     * Rows mapped so far. It is incremented under the operator's lock because the stream may run
     * in parallel, and restore overwrites it.
     */
    private long processedCount;
    private EventPublisher eventPublisher;
    
    @Override
    public String getOperatorId() {
        return "streaming-calc";
    }
    
    @Override
    public void init(StreamingContext context, Object config) throws StreamingException {
        // The instanceof check also rejects a null config.
        if (!(config instanceof StreamingCalcConfig)) {
            throw new StreamingException("INVALID_CONFIG", "Expected StreamingCalcConfig");
        }
        
        this.config = (StreamingCalcConfig) config;
        this.calcFunction = buildCalcFunction(this.config);
        this.processedCount = 0;
        this.eventPublisher = new EventPublisher(getOperatorId());
        
        eventPublisher.publish(EventType.OPERATOR_INIT);
    }
    
    @Override
    public Stream<Row> process(Stream<Row> inputStream) throws StreamingException {
        if (inputStream == null) {
            throw new StreamingException("NULL_INPUT", "Input stream cannot be null");
        }
        
        return inputStream
            .map(row -> {
                synchronized (this) {
                    processedCount++;
                }
                return calcFunction.apply(row);
            })
            .onClose(() -> {
            });
    }
    
    @Override
    public void close() throws StreamingException {
        eventPublisher.publish(EventType.OPERATOR_CLOSE);
    }
    
    @Override
    public void checkpoint(CheckpointPosition position) throws StreamingException {
        long count;
        synchronized (this) {
            // The count is read under the same lock that process uses, so the saved offset is a
            // single consistent value.
            count = processedCount;
        }
        position.setRecordOffset(count);
        eventPublisher.checkpointCreate(getOperatorId(), count);
    }
    
    @Override
    public void restore(CheckpointPosition position) throws StreamingException {
        if (position != null) {
            this.processedCount = position.getRecordOffset();
            eventPublisher.checkpointRestore(getOperatorId(), processedCount);
        }
    }
    
    @Override
    public boolean supportsParallel() {
        return true; // 计算字段可以并行
    }
    
    @Override
    public String getOperatorType() {
        return "CALC";
    }
    
    /**
     * 构建计算函数
     */
    private Function<Row, Row> buildCalcFunction(StreamingCalcConfig config) {
        // Expressions read the incoming row, not the result copy. A field therefore cannot refer
        // to a column computed earlier in the same pass.
        return row -> {
            Row result = row.copy();
            
            for (StreamingCalcConfig.CalculatedField field : config.getCalculatedFields()) {
                Object calculatedValue = evaluateExpression(row, field.getExpression());
                
                // 类型转换
                if (field.getDataType() != null) {
                    // Conversion happens only when a data type is configured. Otherwise the
                    // evaluator's raw result is stored, which is a Double for arithmetic and a
                    // String for concatenation or constants.
                    calculatedValue = castValue(calculatedValue, field.getDataType());
                }
                
                result.addColumn(field.getName(), calculatedValue);
            }
            
            return result;
        };
    }
    
    /**
     * 计算表达式（简化实现）
     * 
     * 支持：
     * - 字段引用: $fieldName 或 ${fieldName}
     * - 常量: 数字、字符串
     * - 运算: +, -, *, /（仅两个操作数）
     * - 字符串拼接: a || b
     */
    private Object evaluateExpression(Row row, String expression) {
        // A null or blank expression yields a null column value.
        if (expression == null || expression.trim().isEmpty()) {
            return null;
        }
        
        expression = expression.trim();
        
        // 字段引用
        if (expression.matches("\\$\\{[^}]*\\}|\\$[^\\s+*/|-]+")) {
            // Every "${", "}" and "$" is stripped, so "${order_id}" becomes the column name
            // order_id.
            String columnName = expression.replace("${", "").replace("}", "").replace("$", "");
            return row.getValue(columnName);
        }
        
        // 简单运算（简化实现）
        if (expression.contains("+") || expression.contains("-") || 
            expression.contains("*") || expression.contains("/")) {
            return evaluateArithmetic(row, expression);
        }
        
        // 字符串拼接（简化实现）
        if (expression.toLowerCase().contains("concat") || expression.contains("||")) {
            return evaluateConcat(row, expression);
        }
        
        // 默认返回表达式本身（当作常量）
        return expression;
    }
    
    /**
     * 计算算术表达式（简化实现）
     */
    private Object evaluateArithmetic(Row row, String expression) {
        try {
            // 简单的二元运算：field1 op field2
            String[] parts = expression.split("\\s*\\+\\s*|\\s*\\-\\s*|\\s*\\*\\s*|\\s*/\\s*");
            // Keeps only the first operator character found in the text, which is then matched in
            // the switch below.
            String operator = expression.replaceAll(".*?(\\+|-|\\*|/).*", "$1");
            
            // Any count other than two operands skips the calculation, so "$a + $b + $c" returns
            // the original expression text.
            if (parts.length == 2) {
                Object val1 = getValueOrLiteral(row, parts[0].trim());
                Object val2 = getValueOrLiteral(row, parts[1].trim());
                
                // An operand that is null or not numeric becomes 0.0, so "$missing + 5" gives 5.0.
                double d1 = toDouble(val1);
                double d2 = toDouble(val2);
                
                switch (operator) {
                    case "+": return d1 + d2;
                    case "-": return d1 - d2;
                    case "*": return d1 * d2;
                    // Division by zero yields null rather than Infinity.
                    case "/": return d2 != 0 ? d1 / d2 : null;
                }
            }
        } catch (Exception e) {
            // 计算失败，返回原表达式
        }
        // Also reached when the operator matches no case or an exception is thrown.
        return expression;
    }
    
    /**
     * 计算字符串拼接（简化实现）
     */
    private Object evaluateConcat(Row row, String expression) {
        try {
            // 仅支持 field1 || field2 形式
            if (expression.contains("||")) {
                // Any number of parts are joined and null values are skipped. For example, "$first
                // || ' ' || $last" with Ann and Lee gives "Ann Lee".
                String[] parts = expression.split("\\s*\\|\\|\\s*");
                StringBuilder result = new StringBuilder();
                for (String part : parts) {
                    Object val = getValueOrLiteral(row, part.trim());
                    if (val != null) {
                        result.append(val.toString());
                    }
                }
                return result.toString();
            }
        } catch (Exception e) {
            // 计算失败，返回原表达式
        }
        return expression;
    }
    
    /**
     * 获取值或字面量
     */
    private Object getValueOrLiteral(Row row, String value) {
        if (value.startsWith("$")) {
            String columnName = value.replace("${", "").replace("}", "").replace("$", "");
            return row.getValue(columnName);
        }
        // 字符串字面量（去除引号）
        return value.replace("'", "").replace("\"", "");
    }
    
    /**
     * 转换为double
     */
    private double toDouble(Object value) {
        // Both null and unparseable text map to 0.0, so bad input never throws from here.
        if (value == null) return 0.0;
        if (value instanceof Number) return ((Number) value).doubleValue();
        try {
            return Double.parseDouble(value.toString());
        } catch (NumberFormatException e) {
            return 0.0;
        }
    }
    
    /**
     * 值类型转换
     */
    private Object castValue(Object value, String dataType) {
        if (value == null) return null;
        
        try {
            // The type name is matched case-insensitively. Integer and long casts truncate toward
            // zero, so 7.9 becomes 7. boolean is true only for the text "true" in any case, and an
            // unknown type returns the value unchanged.
            switch (dataType.toLowerCase()) {
                case "integer":
                case "int":
                    return (int) toDouble(value);
                case "string":
                case "varchar":
                    return value.toString();
                case "double":
                case "float":
                    return toDouble(value);
                case "long":
                case "bigint":
                    return (long) toDouble(value);
                case "boolean":
                    return Boolean.parseBoolean(value.toString());
                default:
                    return value;
            }
        } catch (Exception e) {
            return value; // 转换失败返回原值
        }
    }
}
