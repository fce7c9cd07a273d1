/*
 * Bean holding a custom system variable's name and parameter value as plain strings; the setters
 * do no checks.
 */
package com.dornemex.abi.data.model.designtime;

/**
 * 自定义系统变量过滤值：变量名及其参数值（以json形式保存在过滤条件中）
 */
public class CustomSystemVarValue {

    private String name;

    private String value;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
