/*
 * Parses and checks design-time formula fields and records the results on each Property. fixExpr
 * parses every calculation property with one shared parser setup, which checks references and sets
 * a preliminary data type. It then walks each valid formula to reject cyclic, missing or invalid
 * references, and finally stores each field's full set of dependencies. A handler decides what
 * happens on errors: the default one marks the field invalid and goes on, and a caller's handler
 * may stop the run. The public entry points differ only in how the name map is built and which
 * handler is used.
 */
package com.dornemex.abi.data.model.designtime.formula;

import com.dornemex.abi.common.grammar.FunctionProvider;
import com.dornemex.abi.common.grammar.IContextRelativedExprConfirmer;
import com.dornemex.abi.common.grammar.Parser;
import com.dornemex.abi.common.grammar.exception.ParserException;
import com.dornemex.abi.common.grammar.expr.AbstractOpExpr;
import com.dornemex.abi.common.grammar.expr.IExpr;
import com.dornemex.abi.common.grammar.expr.RefExpr;
import com.dornemex.abi.common.grammar.expr.VariantExpr;
import com.dornemex.abi.data.model.designtime.DesigningDataType;
import com.dornemex.abi.data.model.designtime.Property;
import com.dornemex.abi.util.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 公式解析输出结果
 * 供设计时使用。
 */
public class FormulaHelper {
	
	/**
	 * 所有公式解析好后的函数注册处
	 */
	private static final FunctionProvider functionProvider = new FunctionProvider();
	
	// init
	static {
		// regist...
		FunctionRegister.regist(functionProvider);
	}
	
	/**
	 * 对所有公式进行分析，解析或校验失败的字段被标记为非法公式
	 * @param properties
	 */
	public static void handleAll(List<Property> properties) {
		// The map is rebuilt from the list on each call; duplicate names keep the last Property in
		// the list.
		Map<String, Property> propertiesMap = list2Map(properties);
		fixExpr(properties, propertiesMap, new FormulaParsingExceptionHandlerImpl());
	}
	
	/**
	 * @param properties
	 * @param propertiesMap 必须是从 properties 生成的名字-> Property 对象的 map，由 {@link FormulaHelper#list2Map(List)} 生成。
	 */
	public static void handleAll(List<Property> properties, 
			Map<String, Property> propertiesMap) {
		// The caller's map is used directly, so a map built from a different list would make
		// reference checks and dependencies wrong.
		fixExpr(properties, propertiesMap, new FormulaParsingExceptionHandlerImpl());
	}
	
	/**
	 * 解析并校验公式，解析错误或引用错误交由调用方提供的异常处理器处理。
	 * @param properties 所有字段的集合
	 * @param exHandler
	 */
	public static void checkEditingFormula(List<Property> properties,
			IFormulaParsingExceptionHandler exHandler) {
		Map<String, Property> propertiesMap = list2Map(properties);
		// A handler returning true ends the whole run at once, so properties later in the list
		// keep whatever state they had.
		fixExpr(properties, propertiesMap, exHandler);
	}
	
	// 负责解析所有设计时字段的公式。
	private static IExpr parse(String formula, IContextRelativedExprConfirmer refConfirmer) throws ParserException {
		// A new Parser is made per formula, but all of them share the static function provider and
		// the same reference confirmer.
		Parser parser = new Parser();
		parser.setFunctionProvider(functionProvider);
		parser.setContextRelativedExprConfirmer(refConfirmer);
		return parser.parse(formula);
	}
	
	// 分三个步骤，
	// 1，生成所有设计时字段的表达式
	// 2，校验循环引用问题，并确定非法待计算字段
	// 3，确定所有待计算字段（除了非法字段外）依赖字段列表
	private static void fixExpr(List<Property> properties,
			Map<String, Property> propertiesMap,
			IFormulaParsingExceptionHandler exHandler) {
		IContextRelativedExprConfirmer refConfirmer = 
					new ContextRelativedExprConfirmer(propertiesMap);
		IExpr expr;
		for (Property property : properties) {
			if (!property.isCalculation()) {
				continue;
			}
			// A calculation property with a blank formula gets no parsed formula, so later passes
			// treat it as holding no expression.
			String formula = property.getFormula().trim();
			if (formula.isEmpty()) {
				continue;
			}
			try {
				expr = parse(formula, refConfirmer);
			} catch(ParserException ex) {
				if (exHandler.forParsing(property, ex)) {
					// Returning here also skips the second pass for every property, including ones
					// that parsed fine.
					return;
				} else {
					continue;
				}
			}
			// Parse-time checks only catch references to properties already marked invalid, which
			// depends on list order; a field that fails later in the first pass is caught in the
			// second pass through InvalidRefException.
			property.setParsedFormula(expr);
			// 预置为更准确的结果，此处的预置不是必须的
			property.setDataType(confirmDesigningDataType(expr));
		}
		for (Property property : properties) {
			if (property.isValidCalculation()) {
				expr = property.getParsedFormula();
				
				// 检测是否有循环引用
				List<String> refQueue = new ArrayList<String>();
				// The path starts with the field's own name, so a formula that reaches itself,
				// directly or through other fields, is reported as a cycle.
				refQueue.add(property.getName());
				try {
					checkCycleReference(expr, propertiesMap, refQueue);
				} catch (AbstractFormulaException ex) {
					property.setFormulaInvalid(true);
					if (exHandler.forChecking(property, ex)) {
						return;
					}
				}
				
				// Checked again because the cycle check may have just marked this property
				// invalid.
				if (property.isValidCalculation()) {
					// 收集依赖字段 = 表达式引用的所有字段 + 引用的计算字段表达式引用的所有字段
					Set<String> dependences = new HashSet<String>();
					collectDependence(expr, propertiesMap, dependences);
					
					property.setDependences(dependences);
				}
			}
		}
	}
	
	// 校验循环引用问题，定位非法字段（非法公式，无法引用等等）
	private static void checkCycleReference(IExpr root, Map<String, Property> propertiesMap, List<String> refQueue)
			throws AbstractFormulaException.CycleRefException, AbstractFormulaException.RefNotFoundException,
							AbstractFormulaException.InvalidRefException {
		// Walks one expression breadth-first and recurses into each referenced field's formula,
		// with refQueue as the current reference path. Example: A = B+1 and B = A*2; checking A
		// starts at [A], B is pushed giving [A,B], B's formula holds A, which is in the path, so a
		// cycle on A is thrown. The level handling B catches it, marks B invalid and rethrows as a
		// cycle on B.
		List<IExpr> queue = new ArrayList<IExpr>();
		queue.add(root);
		for (; !queue.isEmpty();) {
			IExpr node = queue.remove(0);
			if(node instanceof RefExpr){
				String propertyName = ((RefExpr) node).getName();
				if (refQueue.contains(propertyName)) {
					throw new AbstractFormulaException.CycleRefException(propertyName, node.getCharIndexAtFormula());
				}
				Property property = propertiesMap.get(propertyName);
				if (property == null) {
					throw new AbstractFormulaException.RefNotFoundException(propertyName, node.getCharIndexAtFormula());
				}
				if(property.isFormulaInvalid()){
					throw new AbstractFormulaException.InvalidRefException(propertyName, node.getCharIndexAtFormula());
				}
				IExpr expr = property.getParsedFormula();
				if (expr == null) {
					// A plain field, or a calculation field with no parsed formula, has nothing
					// further to walk.
					continue;
				}
				refQueue.add(propertyName);
				
				try {
					checkCycleReference(property.getParsedFormula(), 
							propertiesMap, refQueue);
				} catch (AbstractFormulaException.CycleRefException ex) {
					// Only cycle and not-found errors from deeper levels mark the intermediate
					// field invalid; an InvalidRefException passes through unchanged.
					property.setFormulaInvalid(true);
					throw new AbstractFormulaException.CycleRefException(propertyName, 
							node.getCharIndexAtFormula(), ex);
				} catch (AbstractFormulaException.RefNotFoundException ex) {
					property.setFormulaInvalid(true);
					throw new AbstractFormulaException.RefNotFoundException(propertyName,
							node.getCharIndexAtFormula(), ex);
				}
				// Popping after each successful descent keeps only the current path, so A = B + B
				// sees B twice without a false cycle.
				refQueue.remove(refQueue.size() - 1);
			} else if (node instanceof AbstractOpExpr) {
				IExpr[] subs = ((AbstractOpExpr)node).getSubExprs();
				for (IExpr sub : subs) {
					queue.add(sub);
				}
			}
		}
	}
	
	// 收集所有依赖字段。算法没有去判断循环引用，循环引用已在此前的校验中排除
	private static void collectDependence(IExpr root, Map<String, Property> propertiesMap,
			Set<String> collector) {
		// Gathers every field a formula reaches, directly or through calculated fields. Example: C
		// = B + x and B = a*2 gives C the set {B, a, x}. A calculated field's own set is computed
		// once and cached on it, so later lookups reuse it. A null root adds nothing, because the
		// queued null matches neither branch.
		List<IExpr> queue = new ArrayList<IExpr>();
		queue.add(root);
		for (; !queue.isEmpty();) {
			IExpr node = queue.remove(0);
			if(node instanceof RefExpr){
				String fieldName = ((RefExpr) node).getName();
				Property property = propertiesMap.get(fieldName);
				if (property == null) {
					// Missing names were already rejected by checkCycleReference, so this is
					// reached only if propertiesMap differs from what that check used.
					throw new RuntimeException("Impossible here");
				}
				if (property.isCalculation()) {
					Set<String> dependence = property.getDependences();
					if (dependence == null) {
						dependence = new HashSet<String>();
						collectDependence(property.getParsedFormula(), propertiesMap, dependence);
						property.setDependences(dependence);
					}
					
					collector.add(fieldName);
					collector.addAll(dependence);
				} else {
					collector.add(fieldName);
				}
			} else if (node instanceof AbstractOpExpr) {
				IExpr[] subs = ((AbstractOpExpr)node).getSubExprs();
				for (IExpr sub : subs) {
					queue.add(sub);
				}
			}
		}
	}
	
	/**
	 * 将一个集合对象生成一个 Map&lt;String, Property&gt; 其中 Key -&gt; 此 Property 的名字，Value -&gt; Property 本身。
	 * @param properties
	 * @return 不会为空
	 */
	public static Map<String, Property> list2Map(List<Property> properties) {
		Map<String, Property> map = new HashMap<String, Property>(properties.size());
		for (Property property : properties) {
			map.put(property.getName(), property);
		}
		return map;
	}
	
	private static DesigningDataType confirmDesigningDataType(IExpr expr) {
		// Code 2 is the value confirmExprDataType gives to NUMBER fields and 3 the one it gives to
		// DATETIME fields; any code not listed falls back to STRING.
		switch (expr.getReturnDataType()) {
			case 2:
				return DesigningDataType.NUMBER;
			case 3:
			case 4:
			case 5:
				return DesigningDataType.DATETIME;
			default:
				return DesigningDataType.STRING;
		}
	}
	
	// 根据被引用字段的输出类型确定引用表达式的返回类型
	private static int confirmExprDataType(Property property) {
		// A field with no output type gets 0, which confirmDesigningDataType in turn maps to
		// STRING.
		if (property.getOutputDataType() == null) {
			return 0;
		}
		switch (property.getOutputDataType()) {
			case NUMBER: return 2;
			case DATETIME: return 3;
			default:
				return 1;
		}
	}
	
	// 默认的表达式解析异常处理器
	private static class FormulaParsingExceptionHandlerImpl 
							implements IFormulaParsingExceptionHandler {
		/**
		 * Returning false lets fixExpr go on to the next property, so every bad formula is marked
		 * rather than only the first.
		 */
		public boolean forParsing(Property property, ParserException ex) {
			property.setFormulaInvalid(true);
			if (LogUtil.isDebugEnabled()) {
				LogUtil.debug("Parser formula error: " + property.getFormula(), ex);
			}
			return false;
		}
		
		public boolean forChecking(Property property, AbstractFormulaException ex) {
			property.setFormulaInvalid(true);
			if (LogUtil.isDebugEnabled()) {
				// Only called after the second pass, where the property's formula has already been
				// parsed and stored.
				LogUtil.debug("Check formula error: " + property.getParsedFormula().encode(), ex);
			}
			return false;
		}
	}
	
	// 公式中引用了设计时其他字段，需要上下文相关性的确认。
	private static class ContextRelativedExprConfirmer implements IContextRelativedExprConfirmer {
		private Map<String, Property> _propertiesMap;
		
		public ContextRelativedExprConfirmer(Map<String, Property> propertiesMap) {
			_propertiesMap = propertiesMap;
		}
		
		@Override
		public void checkRefExpr(RefExpr expr) throws ParserException {
			// Runs during parsing for each field reference, so unknown or already-invalid fields
			// fail as ParserException; for valid references it stores the referenced field's type
			// code on the expression.
			Property property = _propertiesMap.get(expr.getName());
			if (property == null) {
				throw new ParserException(ParserException.REF_NOT_FOUND, expr.getCharIndexAtFormula());
			}
			if (property.isFormulaInvalid()) {
				throw new ParserException(ParserException.REF_INVALID, expr.getCharIndexAtFormula());
			}
			expr.setReturnDataType(confirmExprDataType(property));
		}

		@Override
		public void checkVariantExpr(VariantExpr expr) throws ParserException {
			// Formulas may use only field references, so every variant expression is rejected.
			throw new ParserException(ParserException.VARIANT_UNSUPPORTED,
					expr.getCharIndexAtFormula());
		}
	}
	
	/**
	 * 此伴侣接口用于在编辑期间、公式编辑时提供解析和确认引用关系是否合法的机会。
	 * 就只有两个方法，分别在解析时发生异常和循环引用校验以及引用者非法时用。
	 * 实现此接口后调用 {@link FormulaHelper#checkEditingFormula(List, IFormulaParsingExceptionHandler)}。
	 */
	public static interface IFormulaParsingExceptionHandler {
		/**
		 * 公式解析异常时调用
		 * @param property 当次编辑的字段对象。
		 * 相关数据可通过&nbsp;{@link Property#getFormula()}&nbsp;获取。
		 * @param ex &nbsp;{@link Property#getFormula()}&nbsp;的字符串表达式在解析时发生的异常
		 * @return 返回false让解析继续执行，
		 * 返回true则本次处理立即结束，不再继续解析及循环引用校验。
		 */
		boolean forParsing(Property property, ParserException ex);
		
		/**
		 * 循环引用校验或者引用者非法时发生异常时调用
		 * @param property 当次编辑的字段对象。
		 * 相关数据可通过&nbsp;{@link Property#getParsedFormula()}获取
		 * @param ex 循环引用校验或者引用者非法时发生的异常
		 * @return 返回false让处理继续执行，返回true则本次处理立即结束
		 */
		boolean forChecking(Property property, AbstractFormulaException ex);
	}
	
	/**
	 * {@link FormulaHelper}在解析公式时发生的相关异常，异常的种类定义在下面的三个内部类中
	 */
	public static abstract class AbstractFormulaException extends Exception {
		/**
		 * Set by each subclass constructor, since the shared constructor takes only the message.
		 */
		protected String _propertyName;
		protected int _position;
		
		protected AbstractFormulaException(String message) {
			super(message);
		}
		
		/**
		 * 返回循环引用的字段的名字...或者引用一个不存在字段的名字...或者引用一个非法字段的名字...
		 * @return
		 */
		public final String getPropertyName() {
			return _propertyName;
		}
		
		/**
		 * 返回异常发生时，循环引用字符串、不存在字段的字符串或非法字段的字符串在公式中的位置，这个位置是char index
		 * @return
		 */
		public final int getPosition() {
			return _position;
		}
		
		/**
		 * 引用一个不存在字段引起的异常
		 */
		public static class RefNotFoundException extends AbstractFormulaException {
			public RefNotFoundException(String referencedPropertyName, int position) {
				super("[" + referencedPropertyName + "] not found.");
				_propertyName = referencedPropertyName;
				_position = position;
			}
			
			public RefNotFoundException(String referencedPropertyName, int position, Throwable cause) {
				super("[" + referencedPropertyName + "] not found.");
				_propertyName = referencedPropertyName;
				_position = position;
			}
		}
		
		/**
		 * 引用一个非法字段引起的异常
		 */
		public static class InvalidRefException extends AbstractFormulaException {
			public InvalidRefException(String referencedPropertyName, int position) {
				super("[" + referencedPropertyName + "] is invalid.");
				_propertyName = referencedPropertyName;
				_position = position;
			}
		}
		
		/**
		 * 引用一个循环字段引起的异常
		 */
		public static class CycleRefException extends AbstractFormulaException {
			public CycleRefException(String referencedPropertyName, int position) {
				super("[" + referencedPropertyName + "] is cycled.");
				_propertyName = referencedPropertyName;
				_position = position;
			}
			
			public CycleRefException(String referencedPropertyName, int position, Throwable cause) {
				super("[" + referencedPropertyName + "] is cycled.");
				_propertyName = referencedPropertyName;
				_position = position;
			}
		}
	}
}
