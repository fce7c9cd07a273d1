/*
 * Carries a box model, a list of system variable type names and a list of design-time macros as
 * plain fields with no logic of their own.
 */
package com.dornemex.abi.data.model.designtime;

import java.util.List;

/**
 * A fast way to read some simple model fields
 */
public class DmDynamicData {
    private Box boxModel;
    private List<String> systemVarTypes;
    private List<DesigntimeMacro> designtimeMacros;
    public Box getBoxModel() {
        return boxModel;
    }
    public void setBoxModel(Box boxModel) {
        this.boxModel = boxModel;
    }
    public void setSystemVarTypes(List<String> systemVarTypes) {
        this.systemVarTypes = systemVarTypes;
    }
    public List<String> getSystemVarTypes() {
        return systemVarTypes;
    }
	/**
	 * This setter and setDesigntimeMacros assign the same field, so either one may be used.
	 */
	public void setDesignTimeMacro(List<DesigntimeMacro> designtimeMacros) {
		this.designtimeMacros=designtimeMacros;
		
	}
	public List<DesigntimeMacro> getDesigntimeMacros() {
		return designtimeMacros;
	}
	public void setDesigntimeMacros(List<DesigntimeMacro> designtimeMacros) {
		this.designtimeMacros=designtimeMacros;
		
	}
	
    
}
