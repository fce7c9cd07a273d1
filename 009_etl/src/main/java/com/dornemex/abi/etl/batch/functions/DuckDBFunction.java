package com.dornemex.abi.etl.batch.functions;

import java.util.List;
import java.util.Objects;

/**
 * DuckDB函数定义
 * 
 * 表示单个DuckDB函数的完整定义
 * 
 */
public class DuckDBFunction {
    
    /** 函数名称 */
    private final String name;
    
    /** 函数类型 */
    private final FunctionType type;
    
    /** 函数描述 */
    private final String description;
    
    /** 参数定义 */
    private final List<FunctionParameter> parameters;
    
    /** 返回类型 */
    private final String returnType;
    
    /** 使用示例 */
    private final String example;
    
    /**
     * 构造函数（完整版）
     * 
     * @param name 函数名称
     * @param type 函数类型
     * @param description 函数描述
     * @param parameters 参数列表
     * @param returnType 返回类型
     * @param example 使用示例
     */
    public DuckDBFunction(String name, FunctionType type, 
                          String description, List<FunctionParameter> parameters, 
                          String returnType, String example) {
        // The name is upper-cased with the default locale, so "sum" and "SUM" are equal under
        // equals/hashCode. A null name throws NullPointerException.
        this.name = name.toUpperCase();
        this.type = type;
        this.description = description;
        // The list is stored as given. It must be non-null because isValidParameterCount and
        // toString iterate it.
        this.parameters = parameters;
        this.returnType = returnType;
        this.example = example;
    }
    
    /**
     * 获取函数名称
     * 
     * @return 函数名称
     */
    public String getName() {
        return name;
    }
    
    /**
     * 获取函数类型
     * 
     * @return 函数类型
     */
    public FunctionType getType() {
        return type;
    }
    
    /**
     * 获取函数描述
     * 
     * @return 函数描述
     */
    public String getDescription() {
        return description;
    }
    
    /**
     * 获取参数列表
     * 
     * @return 参数列表
     */
    public List<FunctionParameter> getParameters() {
        return parameters;
    }
    
    /**
     * 获取返回类型
     * 
     * @return 返回类型
     */
    public String getReturnType() {
        return returnType;
    }
    
    /**
     * 获取使用示例
     * 
     * @return 使用示例
     */
    public String getExample() {
        return example;
    }
    
    /**
     * 检查是否允许在指定上下文中使用
     * 
     * @param context SQL上下文
     * @return 是否允许
     */
    public boolean isAllowedInContext(SqlContext context) {
        return type.isAllowedInContext(context);
    }
    
    /**
     * 检查参数数量是否有效
     * 
     * @param paramCount 参数数量
     * @return 是否有效
     */
    public boolean isValidParameterCount(int paramCount) {
        // Every parameter raises the maximum, and required ones raise the minimum. For example,
        // [required a, optional b] accepts 1 or 2. varArgs parameters count as required, so
        // [required x, varArgs y] needs at least 2.
        int minParams = 0;
        int maxParams = 0;
        
        for (FunctionParameter param : parameters) {
            if (param.isRequired()) {
                minParams++;
            }
            maxParams++;
        }
        
        // 检查可变参数
        boolean hasVarArgs = parameters.stream().anyMatch(FunctionParameter::isVarArgs);
        if (hasVarArgs) {
            // Any varArgs parameter, wherever it sits in the list, removes the upper bound.
            return paramCount >= minParams;
        }
        
        return paramCount >= minParams && paramCount <= maxParams;
    }
    
    /**
     * 覆盖equals方法
     * 
     * @param obj 要比较的对象
     * @return 是否相等
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        DuckDBFunction that = (DuckDBFunction) obj;
        // Identity is the name only. Type and parameters are ignored, so two definitions with the
        // same name collide in a set or map.
        return Objects.equals(name, that.name);
    }
    
    /**
     * 覆盖hashCode方法
     * 
     * @return 哈希码
     */
    @Override
    public int hashCode() {
        return Objects.hash(name);
    }
    
    /**
     * 覆盖toString方法
     * 
     * @return 字符串表示
     */
    @Override
    public String toString() {
        // Parameters are joined with ", " and an empty list gives "()". For example:
        // "SUM(x:DOUBLE) - <type description>: <description>".
        return String.format("%s(%s) - %s: %s", 
                name, 
                parameters.stream().map(FunctionParameter::toString).reduce((a, b) -> a + ", " + b).orElse(""),
                type.getDescription(),
                description);
    }
    
    /**
     * 函数参数定义
     */
    public static class FunctionParameter {
        /** 参数名称 */
        private final String name;
        
        /** 参数数据类型 */
        private final String dataType;
        
        /** 是否必需参数 */
        private final boolean required;
        
        /** 是否可变参数 */
        private final boolean varArgs;
        
        /** 参数描述 */
        private final String description;
        
        /**
         * 构造函数
         * 
         * @param name 参数名称
         * @param dataType 参数数据类型
         * @param required 是否必需
         * @param varArgs 是否可变参数
         * @param description 参数描述
         */
        public FunctionParameter(String name, String dataType, 
                               boolean required, boolean varArgs, String description) {
            this.name = name;
            this.dataType = dataType;
            this.required = required;
            this.varArgs = varArgs;
            this.description = description;
        }
        
        /**
         * 创建必需参数
         * 
         * @param name 参数名称
         * @param dataType 参数类型
         * @param description 参数描述
         * @return 参数实例
         */
        public static FunctionParameter required(String name, String dataType, String description) {
            return new FunctionParameter(name, dataType, true, false, description);
        }
        
        /**
         * 创建可选参数
         * 
         * @param name 参数名称
         * @param dataType 参数类型
         * @param description 参数描述
         * @return 参数实例
         */
        public static FunctionParameter optional(String name, String dataType, String description) {
            return new FunctionParameter(name, dataType, false, false, description);
        }
        
        /**
         * 创建可变参数
         * 
         * @param name 参数名称
         * @param dataType 参数类型
         * @param description 参数描述
         * @return 参数实例
         */
        public static FunctionParameter varArgs(String name, String dataType, String description) {
            // A varArgs parameter is also marked required, so it raises the minimum count by one.
            return new FunctionParameter(name, dataType, true, true, description);
        }
        
        // Getter方法
        public String getName() { return name; }
        public String getDataType() { return dataType; }
        public boolean isRequired() { return required; }
        public boolean isVarArgs() { return varArgs; }
        public String getDescription() { return description; }
        
        /**
         * 覆盖toString方法
         * 
         * @return 字符串表示
         */
        @Override
        public String toString() {
            // Renders "...name:type" for varArgs, "[name:type]" for optional, and "name:type" for
            // required.
            String prefix = "";
            if (varArgs) {
                prefix = "...";
            } else if (!required) {
                prefix = "[";
            }
            String suffix = (!varArgs && !required) ? "]" : "";
            
            return prefix + name + ":" + dataType + suffix;
        }
    }
}
