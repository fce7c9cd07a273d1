/*
 * Plain carrier that pairs a referenced macro's id, name and type, all kept as strings, with its
 * MacroCheckResult. It has no logic or validation, so every field stays null until a setter
 * assigns it.
 */
package com.dornemex.abi.data.model.designtime;

import com.dornemex.abi.macro.model.vo.MacroCheckResult;

/**
 * 数据建模时所引用的宏及其检查结果，返回给设计界面。
 */
public class DesigntimeMacro {

    private String id;

    private String name;

    private String type;

    private MacroCheckResult macroCheckResult;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public MacroCheckResult getMacroCheckResult() {
        return macroCheckResult;
    }

    public void setMacroCheckResult(MacroCheckResult macroCheckResult) {
        this.macroCheckResult = macroCheckResult;
    }
}
