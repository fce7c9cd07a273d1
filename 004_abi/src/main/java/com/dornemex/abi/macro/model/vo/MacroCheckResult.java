/*
 * Carries the result of checking one macro: its id, the status found, the property names lacking
 * permission or no longer existing, and an application number. Every field stays null until set,
 * and neither list is created here, so readers must handle null.
 */
package com.dornemex.abi.macro.model.vo;

import com.dornemex.abi.macro.model.MacroStatus;

import java.util.List;

public class MacroCheckResult {

	private String macroId;

	private MacroStatus macroStatus;

	private List<String> noPermPropertyNames;

	private List<String> notExistPropertyNames;

	/**
	 * 应用标识
	 */
	private String appNumber;



	public MacroCheckResult() {
	}

	/**
	 * Sets only the id, leaving the status and both lists for the checker to fill in afterwards.
	 */
	public MacroCheckResult(String macroId) {
		this.macroId = macroId;
	}

	public String getMacroId() {
		return macroId;
	}

	public void setMacroId(String macroId) {
		this.macroId = macroId;
	}

	public MacroStatus getMacroStatus() {
		return macroStatus;
	}

	public void setMacroStatus(MacroStatus macroStatus) {
		this.macroStatus = macroStatus;
	}

	public List<String> getNoPermPropertyNames() {
		return noPermPropertyNames;
	}

	public void setNoPermPropertyNames(List<String> noPermPropertyNames) {
		this.noPermPropertyNames = noPermPropertyNames;
	}

	public List<String> getNotExistPropertyNames() {
		return notExistPropertyNames;
	}

	public void setNotExistPropertyNames(List<String> notExistPropertyNames) {
		this.notExistPropertyNames = notExistPropertyNames;
	}

	public String getAppNumber() {
		return appNumber;
	}

	public void setAppNumber(String appNumber) {
		this.appNumber = appNumber;
	}
}
