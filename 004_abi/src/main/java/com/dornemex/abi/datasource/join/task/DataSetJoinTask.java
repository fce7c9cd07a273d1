/*
 * Joins two atomic data sets into one new data set and records how the join ran. prepareWrite is
 * expected to run before doCompute: it creates the temporary result file and the writer that the
 * join strategies write into. Without it, dataFile stays null and doCompute returns null.
 * doCompute starts a JoinTracer and a TraceSpan, initialises both inputs (an input reporting no
 * data becomes null), dispatches on the join type, then finishes the writer and builds the result
 * data set from the file. Each join method chooses a strategy: an assigned one wins; otherwise a
 * size estimate may pick BNLJOIN, or the partition option picks BNLJOIN or SHJOIN.
 */
package com.dornemex.abi.datasource.join.task;

import com.dornemex.abi.common.trace.TraceSpan;
import com.dornemex.abi.datasource.exception.AbstractDataSourceException;
import com.dornemex.abi.datasource.exception.DataSourceNoDataException;
import com.dornemex.abi.datasource.join.JoinOption;
import com.dornemex.abi.datasource.join.base.AbstractAtomicDataSet;
import com.dornemex.abi.datasource.join.base.AbstractDataSet;
import com.dornemex.abi.datasource.join.base.JoinFactory;
import com.dornemex.abi.datasource.join.base.JoinFactory.JoinStrategy;
import com.dornemex.abi.datasource.join.cache.SharedJoinFile;
import com.dornemex.abi.datasource.join.taskadvise.TaskCancelType;
import com.dornemex.abi.datasource.join.util.JoinResultDataSourceWriterDelegate;
import com.dornemex.abi.datasource.memorymanage.DataRowSize;
import com.dornemex.abi.datasource.meta.MetaInfo;
import com.dornemex.abi.datasource.model.JoinDataSetModel;
import com.dornemex.abi.datasource.model.MultiDataSourceWrap;
import com.dornemex.abi.datasource.spec.IDataSourceWriter;
import com.dornemex.abi.filesystem.manager.FileFactory;
import com.dornemex.abi.filesystem.manager.api.IFile;
import com.dornemex.abi.filesystem.manager.model.TempFileType;
import com.dornemex.abi.util.CloseUtil;

/**
 * 单个数据集连接任务
 */
public class DataSetJoinTask extends JoinTaskTemplate<AbstractAtomicDataSet> {

	private static final long serialVersionUID = 7055074060264986256L;

	/**
	 * doCompute sets either input to null when its init reports no data, and the finally block
	 * closes whatever remains.
	 */
	private AbstractAtomicDataSet leftDataSet = null;
	private AbstractAtomicDataSet rightDataSet = null;
	/** 连接后对应的数据集定义 **/
	private JoinDataSetModel joinDataSetModel;
	/** 原始的数据源对应的数据集定义 **/
	private MultiDataSourceWrap multiDataSourceWrap;
	/**
	 * Supplies the assigned strategy, the partition flag, and the cache flag that decides whether
	 * multiDataSourceWrap is passed to the join factory.
	 */
	private JoinOption joinOption;
	// 用于记录连接的数据，该数据最终会变成一个新的AtomicDataSet
	private IDataSourceWriter joinDataWriter;
	/** 连接追踪器，内部会完整记录连接的全部信息 **/
	private JoinTracer joinTracer;

	/** 标识是否为最顶层的任务 **/
	private boolean invokeByRootTask = false;
	/** 当前任务写出的结果文件 **/
	private IFile dataFile;

	/**
	 * Leaves multiDataSourceWrap null and invokeByRootTask false, so the factory and createDataSet
	 * receive a null wrap from this constructor.
	 */
	public DataSetJoinTask(AbstractAtomicDataSet leftDataSet, AbstractAtomicDataSet rightDataSet, JoinDataSetModel joinDataSetModel,
			JoinOption joinOption, JoinTaskRuntime taskRuntime) {
		super(taskRuntime, false);
		this.joinDataSetModel = joinDataSetModel;
		this.leftDataSet = leftDataSet;
		this.rightDataSet = rightDataSet;
		this.joinOption = joinOption;
	}

	public DataSetJoinTask(MultiDataSourceWrap multiDataSourceWrap, AbstractAtomicDataSet leftDataSet, AbstractAtomicDataSet rightDataSet,
			JoinDataSetModel joinDataSetModel, JoinOption joinOption, JoinTaskRuntime taskRuntime, boolean invokeByRootTask) {
		super(taskRuntime, false);
		this.multiDataSourceWrap = multiDataSourceWrap;
		this.joinDataSetModel = joinDataSetModel;
		this.leftDataSet = leftDataSet;
		this.rightDataSet = rightDataSet;
		this.joinOption = joinOption;
		this.invokeByRootTask = invokeByRootTask;
	}

	/**
	 * 设置结果输出
	 */
	public void setJoinDataWriter(IDataSourceWriter joinDataWriter) {
		// prepareWrite also assigns this field, so whichever call runs last supplies the writer.
		this.joinDataWriter = joinDataWriter;
	}

	/**
	 * 在Join之前，创建JoinTracer
	 */
	private void createJoinTracerBeforeJoin() {
		// Runs before the inputs are initialised, so the recorded row counts are the advised
		// counts known at that point.
		joinTracer = this.getTaskRuntime().newJoinTracer(leftDataSet.getDataSetModel().getEntityNames(),
				rightDataSet.getDataSetModel().getEntityNames());
		joinTracer.setJoinType(joinDataSetModel.getJoinType());
		joinTracer.setLeftRowCount(leftDataSet.getAdvisesRowCount());
		joinTracer.setRightRowCount(rightDataSet.getAdvisesRowCount());
		joinTracer.setBeginTime(System.currentTimeMillis());
	}

	/**
	 * 计算
	 */
	@Override
	protected AbstractAtomicDataSet doCompute() {

		// Created outside the try because the finally block and the catch both dereference
		// joinTracer.
		createJoinTracerBeforeJoin();

		TraceSpan traceSpan = null;
		try {

			traceSpan = TraceSpan.createEmpty("子JOIN任务");
			traceSpan.addClassMethodAttribute(getClass().getName() + ".doCompute");

			traceSpan.addAttribute("左表名", leftDataSet.getDataSetModel().getEntityNames().toString());
			traceSpan.addAttribute("右表名", rightDataSet.getDataSetModel().getEntityNames().toString());

			// 未指定连接类型时按全连接处理
			traceSpan.addAttribute("JOIN类型", joinDataSetModel.getJoinType() != null ? joinDataSetModel.getJoinType().name() : "FullJoin");
			traceSpan.addAttribute("结果表名", joinDataSetModel.getEntityNames().toString());

			// 初始化与解析原始数据集
			try {
				// A DataSourceNoDataException only nulls this side; every join method handles null
				// inputs, while any other exception reaches the outer catch.
				leftDataSet.init();

			} catch (DataSourceNoDataException e) {
				leftDataSet = null;
			}

			try {
				rightDataSet.init();
			} catch (DataSourceNoDataException e) {
				rightDataSet = null;
			}

			// A join type other than these three cases matches no case, so nothing is written for
			// it.
			if (joinDataSetModel.getJoinType() != null) {
				switch (joinDataSetModel.getJoinType()) {
				case LeftJoin:
					doLeftJoin(leftDataSet, rightDataSet, joinDataSetModel);
					break;
				case InnerJoin:
					doInnerJoin(leftDataSet, rightDataSet, joinDataSetModel);
					break;
				case FullJoin:
					doFullJoin(leftDataSet, rightDataSet, joinDataSetModel);
					break;
				}
			} else {
				// A missing join type is joined as a full join, matching the span attribute above.
				doFullJoin(leftDataSet, rightDataSet, joinDataSetModel);
			}
			// dataFile is only set by prepareWrite, so without it the writer is left untouched and
			// no data set is built.
			if (dataFile == null) {
				return null;
			}
			// Data is finished before close(null); the null argument tells the writer that no
			// error occurred.
			joinDataWriter.finishWriteData();

			// 关闭写出器
			joinDataWriter.close(null);
			// Clearing the writer stops the catch block from closing it a second time if
			// createDataSet throws.
			joinDataWriter = null;
			// JOIN操作结束后，基于JOIN后的数据文件创建新的数据集
			return DataSetTask.createDataSet(joinDataSetModel, multiDataSourceWrap, dataFile, !invokeByRootTask);

		} catch (Exception e) {

			if (dataFile != null && joinDataWriter != null) {
				joinDataWriter.close(e);
			}

			// finishJoinTracer only overwrites status 0, so this error status survives the finally
			// block.
			joinTracer.setStatus(JoinTracer.ERROR_STATUS);
			completeExceptionally(e);
			return null;
		} finally {

			// Closes the fields, which may be null after a no-data init; the join methods swap
			// only their local copies.
			CloseUtil.close(leftDataSet, rightDataSet);

			finishOpTraceSpan(traceSpan);
			finishJoinTracer();
		}
	}

	/**
	 * 结束追踪器
	 */
	private void finishJoinTracer() {
		// Cost is now minus the begin time, e.g. begin 1000 and now 1250 gives 250 ms.
		joinTracer.setJoinCost(System.currentTimeMillis() - joinTracer.getBeginTime());
		if (joinTracer.getStatus() == 0) {
			joinTracer.setStatus(JoinTracer.SUCCEED_STATUS);
		}
	}

	/**
	 * 结束追踪Span并写入父Span中
	 */
	private void finishOpTraceSpan(TraceSpan traceSpan) {
		if (traceSpan != null) {
			traceSpan.addAttribute("重试次数", String.valueOf(taskRuntime.getRetryTimes()));
			// The status attribute comes from the runtime's cancel record rather than from any
			// exception. A recorded cancel type marks the span failed with its description.
			TaskCancelType taskCancelType = taskRuntime.getCancelSync().get();
			if (taskCancelType != null) {
				traceSpan.addAttribute("状态", "失败");
				traceSpan.addAttribute("取消原因", taskCancelType.getCancelDesc());
			} else {
				traceSpan.addAttribute("状态", "成功");
			}

			// The span is closed before it is appended to the parent span.
			traceSpan.close();
			taskRuntime.appendToParentTraceSpan(traceSpan);
		}
	}

	/**
	 * A null left side writes nothing. A null right side copies every left row to the result
	 * unchanged.
	 */
	private void doLeftJoin(AbstractAtomicDataSet leftDataSet, AbstractAtomicDataSet rightDataSet, final JoinDataSetModel joinDataSetModel)
			throws AbstractDataSourceException, InterruptedException {

		if (leftDataSet == null) {
			return;
		}

		JoinStrategy joinStrategy = joinOption.getAssignmentJoinStrategy();

		// The estimate runs only when no strategy is assigned and both advised counts are
		// non-negative. A negative count skips the estimate.
		if (rightDataSet != null && (joinStrategy == null && rightDataSet.getAdvisesRowCount() >= 0) && leftDataSet.getAdvisesRowCount() >= 0) {

			long rightDataSize = estimateSize(rightDataSet);

			long leftDataSize = estimateSize(leftDataSet);

			// 若任一表数据量较小则采用BNLJOIN
			if (rightDataSize <= 50 * 1024 * 1024 || leftDataSize <= 50 * 1024 * 1024) {
				// The threshold is 52,428,800 bytes. For example, 100 bytes per row times 400,000
				// rows gives 40,000,000 bytes, which selects BNLJOIN. The sides are not swapped
				// here, since a left join depends on which side is left.
				joinStrategy = JoinStrategy.BNLJOIN;
			}
		}
		// Fallback when neither an assignment nor the size check chose a strategy.
		if (joinStrategy == null) {
			if (!joinOption.isPartitionIfNeed()) {
				joinStrategy = JoinStrategy.BNLJOIN;
			} else {
				joinStrategy = JoinStrategy.SHJOIN;
			}
		}

		// The chosen strategy is recorded before the join runs, so an error trace still shows it.
		joinTracer.setJoinStrategy(joinStrategy);

		JoinFactory joinFactory = JoinFactory.getJoinFactory(joinStrategy);

		if (rightDataSet != null) {
			// 若右表不为null，按照左连接操作
			joinFactory.leftJoin(joinOption.isCacheJoinDataSet() ? multiDataSourceWrap : null, leftDataSet, rightDataSet, joinDataSetModel,
					joinOption, joinDataWriter, getTaskRuntime());
		} else {
			// 若右表为null，全部左表数据写入结果中
			JoinFactory.writeOneDataSetResult(joinDataWriter, joinDataSetModel.getMetaInfo(), leftDataSet, getTaskRuntime());
		}
	}

	/**
	 * Multiplies the minimum retained size of one row by the advised row count. For example, 64
	 * bytes times 1,000,000 rows gives 64,000,000, which is above the 52,428,800-byte threshold.
	 */
	private long estimateSize(AbstractAtomicDataSet dataSet) {
		MetaInfo metaInfo = dataSet.getDataSetModel().getMetaInfo();

		DataRowSize rowSize = new DataRowSize(metaInfo);
		return rowSize.getMinRetainSize() * dataSet.getAdvisesRowCount();
	}

	private void doInnerJoin(AbstractAtomicDataSet leftDataSet, AbstractAtomicDataSet rightDataSet, JoinDataSetModel joinDataSetModel)
			throws AbstractDataSourceException, InterruptedException {
		// An inner join with an empty side has no matching rows, so nothing is written.
		if (leftDataSet == null || rightDataSet == null) {
			return;
		}

		JoinStrategy joinStrategy = joinOption.getAssignmentJoinStrategy();
		if (joinStrategy == null && (rightDataSet.getAdvisesRowCount() >= 0 && leftDataSet.getAdvisesRowCount() >= 0)) {

			long rightSize = estimateSize(rightDataSet);
			long leftSize = estimateSize(leftDataSet);

			// 若任一表数据量较小则采用BNLJOIN
			if (rightSize <= 50 * 1024 * 1024 || leftSize <= 50 * 1024 * 1024) {
				joinStrategy = JoinStrategy.BNLJOIN;

				// 使用数据量小的关联数据量大的，并交换左右两侧的定义
				if (rightSize < leftSize) {

					// For example, with left 80 MB and right 10 MB, the 10 MB side becomes the
					// left input. Only the local parameters change.
					AbstractAtomicDataSet tempDataSet = rightDataSet;
					rightDataSet = leftDataSet;
					leftDataSet = tempDataSet;

					// The model is rebuilt with both sides exchanged so that it matches the
					// swapped inputs.
					joinDataSetModel = JoinDataSetModel.createJoinDataSetModelExchangeBothSide(joinDataSetModel);
				}
			}
		}
		if (joinStrategy == null) {
			if (!joinOption.isPartitionIfNeed()) {
				joinStrategy = JoinStrategy.BNLJOIN;
			} else {
				joinStrategy = JoinStrategy.SHJOIN;
			}
		}

		joinTracer.setJoinStrategy(joinStrategy);
		JoinFactory joinFactory = JoinFactory.getJoinFactory(joinStrategy);

		joinFactory.innerJoin(joinOption.isCacheJoinDataSet() ? multiDataSourceWrap : null, leftDataSet, rightDataSet, joinDataSetModel,
				joinOption, joinDataWriter, getTaskRuntime());
	}

	/**
	 * 合并数据
	 */
	private void doFullJoin(AbstractAtomicDataSet leftDataSet, AbstractAtomicDataSet rightDataSet, JoinDataSetModel joinDataSetModel)
			throws AbstractDataSourceException, InterruptedException {

		// 左右表都为null时无需连接
		if (leftDataSet == null && rightDataSet == null) {
			return;
		}

		JoinStrategy joinStrategy = joinOption.getAssignmentJoinStrategy();

		// Unlike the left and inner joins, both sides must be small here to pick BNLJOIN.
		if ((rightDataSet != null && leftDataSet != null) && (joinStrategy == null && (rightDataSet.getAdvisesRowCount() >= 0 && leftDataSet.getAdvisesRowCount() >= 0))) {

			long rightSize = estimateSize(rightDataSet);
			long leftSize = estimateSize(leftDataSet);

			// 若左右表数据量都较小则采用BNLJOIN
			if (rightSize <= 50 * 1024 * 1024 && leftSize <= 50 * 1024 * 1024) { // 50M
				joinStrategy = JoinStrategy.BNLJOIN;
				// 使用数据量小的关联数据量大的
				if (rightSize < leftSize) {

					AbstractAtomicDataSet tempDataSet = rightDataSet;
					rightDataSet = leftDataSet;
					leftDataSet = tempDataSet;
					joinDataSetModel = JoinDataSetModel.createJoinDataSetModelExchangeBothSide(joinDataSetModel);
				}
			}
		}
		if (joinStrategy == null) {
			if (!joinOption.isPartitionIfNeed()) {
				joinStrategy = JoinStrategy.BNLJOIN;
			} else {
				joinStrategy = JoinStrategy.SHJOIN;
			}
		}

		joinTracer.setJoinStrategy(joinStrategy);

		JoinFactory joinFactory = JoinFactory.getJoinFactory(joinStrategy);
		// Reached with at most one null side, because the both-null case returned earlier. The
		// non-null side is then written alone.
		if (leftDataSet != null && rightDataSet != null) {
			joinFactory.fullJoin(joinOption.isCacheJoinDataSet() ? multiDataSourceWrap : null, leftDataSet, rightDataSet, joinDataSetModel,
					joinOption, joinDataWriter, getTaskRuntime());
		} else {
			AbstractDataSet joininDataSet = null;
			if (leftDataSet != null) {
				joininDataSet = leftDataSet;
			}
			if (rightDataSet != null) {
				joininDataSet = rightDataSet;
			}

			if (joininDataSet != null) {
				JoinFactory.writeOneDataSetResult(joinDataWriter, joinDataSetModel.getMetaInfo(), joininDataSet, getTaskRuntime());
			}

		}
	}

	/**
	 * Must run before doCompute, because it reads the advised row counts of both inputs, which
	 * doCompute may later set to null. A non-null joinUniqueKey attaches a SharedJoinFile that
	 * records the key, both sides' entity names, the file name and an increased count.
	 */
	public void prepareWrite(String joinUniqueKey) {
		dataFile = FileFactory.newTempFile(TempFileType.TEMP_QS);
		SharedJoinFile sharedJoinFile = null;
		if (joinUniqueKey != null) {
			sharedJoinFile = new SharedJoinFile();
			sharedJoinFile.setCacheKey(joinUniqueKey);
			sharedJoinFile.setLeftEntityNames(joinDataSetModel.getLeftDataSetModel().getEntityNames());
			sharedJoinFile.setRightEntityNames(joinDataSetModel.getRightDataSetModel().getEntityNames());
			sharedJoinFile.setJoinFileName(dataFile.getName());
			sharedJoinFile.increaseCount();
		}
		joinDataWriter = new JoinResultDataSourceWriterDelegate(taskRuntime, sharedJoinFile, dataFile, joinDataSetModel.getDynamicJoinProgress(),
				joinDataSetModel.getJoinProgress(), (int) leftDataSet.getAdvisesRowCount(), (int) rightDataSet.getAdvisesRowCount());

		// The writer is started with the result meta info before any join strategy writes rows
		// into it.
		joinDataWriter.start(joinDataSetModel.getMetaInfo());

	}
}
