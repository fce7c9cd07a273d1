/*
 * Concrete aggregation functions, each giving its name to the base and returning its Aggregation
 * constant; evaluation itself stays in AbstractAggregationFunction, which reads the result from
 * the execute context. COUNT and COUNTD also override the sub-expression check, so their single
 * argument is validated against parameter 0 with the base helpers instead of the inherited rule.
 * Every class has a no-argument constructor so the register can create it directly.
 */
package com.dornemex.abi.core.engine.func;

import com.dornemex.abi.common.grammar.exception.ParserException;
import com.dornemex.abi.common.grammar.expr.IExpr;
import com.dornemex.abi.core.model.analysis.common.Aggregation;

class AggregationFunctions {
	
	public static class SUM extends AbstractAggregationFunction {
		
		public SUM() {
			super("SUM");
		}
		
		@Override
		public Aggregation getAggregation() {
			return Aggregation.SUM;
		}
		
	}
	
	public static class AVG extends AbstractAggregationFunction {
		
		public AVG() {
			super("AVG");
		}
		
		@Override
		public Aggregation getAggregation() {
			return Aggregation.AVG;
		}
		
	}
	
	public static class COUNT extends AbstractAggregationFunction {
		
		public COUNT() {
			super("COUNT");
		}
		
		@Override
		public Aggregation getAggregation() {
			// COUNT maps to CNT, while COUNTD maps to CNTD.
			return Aggregation.CNT;
		}
		
		/**
		 * Exactly one argument is required; a different count raises the unmatched-count
		 * ParserException, and an incompatible return type raises the unmatched-type one.
		 */
		protected void checkSubExprsDataType(IExpr[] subExprs)
			throws ParserException {
			if (subExprs.length != 1)
				throw exUnmatchedParamCount(this);
			IExpr param = subExprs[0];
			if (!isDataTypeCompatible(0, param.getReturnDataType()))
				throw exUnmatchedDataType(param);
		}
		
	}
	
	public static class COUNTD extends AbstractAggregationFunction {
		
		public COUNTD() {
			super("COUNTD");
		}
		
		@Override
		public Aggregation getAggregation() {
			return Aggregation.CNTD;
		}
		
		/**
		 * Same check as COUNT: one argument whose type must be compatible with parameter 0.
		 */
		protected void checkSubExprsDataType(IExpr[] subExprs)
			throws ParserException {
			if (subExprs.length != 1)
				throw exUnmatchedParamCount(this);
			IExpr param = subExprs[0];
			if (!isDataTypeCompatible(0, param.getReturnDataType()))
				throw exUnmatchedDataType(param);
		}

	}
	
	public static class MAX extends AbstractAggregationFunction {
		
		public MAX() {
			super("MAX");
		}
		
		@Override
		public Aggregation getAggregation() {
			return Aggregation.MAX;
		}
		
	}
	
	public static class MIN extends AbstractAggregationFunction {
		
		public MIN() {
			super("MIN");
		}
		
		@Override
		public Aggregation getAggregation() {
			return Aggregation.MIN;
		}
		
	}
	
	public static class MEDIAN extends AbstractAggregationFunction {
		
		public MEDIAN() {
			super("MEDIAN");
		}
		
		@Override
		public Aggregation getAggregation() {
			return Aggregation.MEDIAN;
		}
		
	}

}
