/*
 * Groups the general function registrations into static helpers that subclasses call in whatever
 * combination they need, each adding new function instances to the given FunctionProvider. String
 * and logic functions are registered one by one here, while date, math and type-conversion
 * functions delegate to their own classes' regist methods.
 */
package com.dornemex.abi.common.grammar.funcimpl;

import com.dornemex.abi.common.grammar.FunctionProvider;

/**
 * 通用函数的注册：字符串、日期、逻辑、数学与类型转换函数。子类按需要组合调用。
 */
public abstract class AbstractFunctionRegister {

	protected static void registAboutString(FunctionProvider fp) {
		fp.regist(new StringFunctions.FIND());
		fp.regist(new StringFunctions.LEFT());
		fp.regist(new StringFunctions.LEN());
		fp.regist(new StringFunctions.LOWER());
		fp.regist(new StringFunctions.MID());
		fp.regist(new StringFunctions.REPLACE());
		fp.regist(new StringFunctions.REPT());
		fp.regist(new StringFunctions.RIGHT());
		fp.regist(new StringFunctions.SEARCH());
		fp.regist(new StringFunctions.SPLIT());
		fp.regist(new StringFunctions.SUBSTITUTE());
		fp.regist(new StringFunctions.TRIM());
		fp.regist(new StringFunctions.UPPER());
	}

	/**
	 * DateFunctions.regist is package-private, so this wrapper gives subclasses outside the
	 * package a route to it.
	 */
	protected static void registAboutDate(FunctionProvider fp) {
		DateFunctions.regist(fp);
	}

	protected static void registAboutLogic(FunctionProvider fp) {
		fp.regist(new LogicFunctions.AND());
		fp.regist(new LogicFunctions.CASE());
		fp.regist(new LogicFunctions.IF());
		fp.regist(new LogicFunctions.NOT());
		fp.regist(new LogicFunctions.OR());
	}

	protected static void registAboutMath(FunctionProvider fp) {
		MathFunctions.regist(fp);
	}

	protected static void registAboutConvertType(FunctionProvider fp) {
		TypeConvertFunctions.regist(fp);
	}
}
