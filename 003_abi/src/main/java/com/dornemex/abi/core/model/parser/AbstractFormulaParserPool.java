/*
 * Parses formula text into expression trees using a synchronized pool of Parser objects held by
 * soft references, so the garbage collector may reclaim idle ones. A parser is taken from the
 * pool, given a function provider and a reference confirmer, used for one parse, then cleared and
 * returned.
 */
package com.dornemex.abi.core.model.parser;

import com.dornemex.abi.common.grammar.IContextRelativedExprConfirmer;
import com.dornemex.abi.common.grammar.Parser;
import com.dornemex.abi.common.grammar.exception.ParserException;
import com.dornemex.abi.common.grammar.expr.IExpr;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 简化Parser的执行，内部添加了Parser池
 * 
 */
abstract class AbstractFormulaParserPool {

	private List<SoftReference<Parser>> _pool = new ArrayList<SoftReference<Parser>>();
	
	/**
	 * 默认是支持分析时候 @{} 字段对外部的引用，通过传递refConfirmer来合理拦截
	 */
	protected final IExpr parseImpl(SharedFunctionProvider dynamicFuntionProvider, String formula, IContextRelativedExprConfirmer refConfirmer)
			throws ParserException 
	{
		Parser parser = getParser(); 
		// A pooled parser keeps the provider from its last use when none is passed here.
		if (dynamicFuntionProvider != null) {
			parser.setFunctionProvider(dynamicFuntionProvider);
		}
		parser.setContextRelativedExprConfirmer(refConfirmer);
		
		try {
			return parser.parse(formula);
		}
		finally {
			// Runs even when parsing throws, so every borrowed parser is detached from the
			// per-call confirmer and returned.
			parser.setContextRelativedExprConfirmer(null);
			revertParser(parser);
		}
	}
	
	private synchronized Parser getParser() {
		// Takes the most recently returned parser and drops references that were already cleared;
		// a new Parser is built when none remain.
		while (!_pool.isEmpty()) {
			SoftReference<Parser> ref = _pool.remove(_pool.size()-1);
			Parser parser = ref.get();
			if (parser != null) {
				return parser;
			}
		}
		return new Parser();
	}
	
	private synchronized void revertParser(Parser parser) {
		_pool.add(new SoftReference<Parser>(parser));
	}
}
