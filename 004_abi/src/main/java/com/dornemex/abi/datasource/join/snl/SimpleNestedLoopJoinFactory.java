/*
 * Entry point that runs a join with the simple nested-loop algorithm. Each join type builds the
 * matching data set over the two sides and hands it, with the result writer and task runtime, to
 * the inherited writeJoinResult. Inner join emits only matched pairs, left join adds unmatched
 * left rows, and full join adds unmatched rows from both sides.
 */
package com.dornemex.abi.datasource.join.snl;

import com.dornemex.abi.datasource.exception.AbstractDataSourceException;
import com.dornemex.abi.datasource.join.JoinOption;
import com.dornemex.abi.datasource.join.base.AbstractAtomicDataSet;
import com.dornemex.abi.datasource.join.base.AbstractDataSet;
import com.dornemex.abi.datasource.join.base.JoinFactory;
import com.dornemex.abi.datasource.join.task.JoinTaskRuntime;
import com.dornemex.abi.datasource.model.JoinDataSetModel;
import com.dornemex.abi.datasource.model.MultiDataSourceWrap;
import com.dornemex.abi.datasource.spec.IDataSourceWriter;

/**
 * SimpleNestedLoopJoinFactory
 * 简单嵌套循环算法实现关联逻辑入口类
 *
 */
public class SimpleNestedLoopJoinFactory extends JoinFactory {

	@Override
	public void innerJoin(MultiDataSourceWrap multiDataSourceWrap, AbstractAtomicDataSet leftDataSet,
			AbstractAtomicDataSet rightDataSet, JoinDataSetModel joinDataSetModel, JoinOption joinOption,
			IDataSourceWriter joinResultWriter, JoinTaskRuntime runtime)
			throws AbstractDataSourceException, InterruptedException {

		// Work grows with left rows times right rows, since the right side is rescanned from its
		// first row for every left row.
		AbstractDataSet joininDataSet = new SimpleNestedLoopInnerJoinDataSet(leftDataSet, rightDataSet, joinDataSetModel, joinOption);
		writeJoinResult(joinResultWriter, joininDataSet, runtime);
	}

	@Override
	public void fullJoin(MultiDataSourceWrap multiDataSourceWrap, AbstractAtomicDataSet leftDataSet,
			AbstractAtomicDataSet rightDataSet, JoinDataSetModel joinDataSetModel, JoinOption joinOption,
			IDataSourceWriter joinResultWriter, JoinTaskRuntime runtime)
			throws AbstractDataSourceException, InterruptedException {

		// The full-join data set swaps its two sides for its second pass, so both atomic data sets
		// are read twice, once in each role.
		AbstractDataSet joininDataSet = new SimpleNestedLoopFullJoinDataSet(leftDataSet, rightDataSet, joinDataSetModel, joinOption);
		writeJoinResult(joinResultWriter, joininDataSet, runtime);
	}

	@Override
	public void leftJoin(MultiDataSourceWrap multiDataSourceWrap, AbstractAtomicDataSet leftDataSet,
			AbstractAtomicDataSet rightDataSet, JoinDataSetModel joinDataSetModel, JoinOption joinOption,
			IDataSourceWriter joinResultWriter, JoinTaskRuntime runtime)
			throws AbstractDataSourceException, InterruptedException {

		AbstractDataSet joininDataSet = new SimpleNestedLoopLeftJoinDataSet(leftDataSet, rightDataSet, joinDataSetModel, joinOption);
		writeJoinResult(joinResultWriter, joininDataSet, runtime);
	}
}
