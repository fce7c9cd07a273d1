/*
 * Computes the dataset for one node of a join tree. An atomic DataSetModel becomes a
 * PersistentDataSet straight away. A join model first asks multiDataSourceWrap for an existing
 * visitor of its entities and reuses it when it already holds every selected field. Otherwise it
 * runs left and right child tasks with invokeAll, joins them and passes both results to
 * DataSetJoinTask. When both inputs are QS files, a key built from their file names and the model
 * description guards the join with a global lock and lets other tasks reuse a shared join file
 * cached in the global session.
 */
package com.dornemex.abi.datasource.join.task;

import com.dornemex.abi.common.lock.ILock;
import com.dornemex.abi.common.lock.LockFactory;
import com.dornemex.abi.common.session.SessionUtil;
import com.dornemex.abi.common.trace.TraceSpan;
import com.dornemex.abi.datasource.exception.AbstractDataSourceException;
import com.dornemex.abi.datasource.join.DataJoinCancelException;
import com.dornemex.abi.datasource.join.JoinOption;
import com.dornemex.abi.datasource.join.base.AbstractAtomicDataSet;
import com.dornemex.abi.datasource.join.base.PersistentDataSet;
import com.dornemex.abi.datasource.join.cache.SharedJoinFile;
import com.dornemex.abi.datasource.join.config.JoinConfig;
import com.dornemex.abi.datasource.join.taskadvise.TaskCancelType;
import com.dornemex.abi.datasource.join.util.DeleteTempFileCloseListener;
import com.dornemex.abi.datasource.join.util.JoinUtil;
import com.dornemex.abi.datasource.meta.MetaInfo;
import com.dornemex.abi.datasource.model.AbstractDataSetModel;
import com.dornemex.abi.datasource.model.DataSetModel;
import com.dornemex.abi.datasource.model.JoinDataSetModel;
import com.dornemex.abi.datasource.model.MultiDataSourceWrap;
import com.dornemex.abi.datasource.spec.AbstractSingleDataSourceVisitor;
import com.dornemex.abi.datasource.spec.IDataSourceVisitor;
import com.dornemex.abi.datasource.spec.qs.QSDataSourceVisitor;
import com.dornemex.abi.domain.progress.dataengine.DynamicJoinProgress;
import com.dornemex.abi.filesystem.manager.FileFactory;
import com.dornemex.abi.filesystem.manager.api.IFile;
import com.dornemex.abi.filesystem.manager.api.IFileVisitor;
import com.dornemex.abi.filesystem.manager.model.TempFileType;
import com.dornemex.abi.util.CloseUtil;
import com.dornemex.abi.util.LogUtil;
import com.dornemex.abi.util.MessageDigestUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * DataSetTask表示数据集计算任务
 */
public class DataSetTask extends JoinTaskTemplate<AbstractAtomicDataSet> {
	private static final long serialVersionUID = -5774752391572115304L;
	/**
	 * The model's runtime class decides the path: DataSetModel is computed as an atomic set,
	 * anything else is cast to JoinDataSetModel.
	 */
	private AbstractDataSetModel dataSetModel;
	/**
	 * Taken from the runtime's task request and looked up by entity-name set; it is both the
	 * source of earlier join results and where new ones are registered.
	 */
	private MultiDataSourceWrap multiDataSourceWrap;
	private JoinOption joinOption;
	// 表示当前任务是否由根任务触发
	private boolean invokeByRootTask;

	/**
	 * Leaves invokeByRootTask false, so tasks built this way, including every child task, visit
	 * primitive data.
	 */
	public DataSetTask(AbstractDataSetModel dataSetModel, JoinTaskRuntime runtime) {
		super(runtime, false);
		this.dataSetModel = dataSetModel;
		multiDataSourceWrap = runtime.getTaskRequest().getMultiDataSourceWrap();
		joinOption = runtime.getTaskRequest().getJoinOption();
	}

	public DataSetTask(JoinTaskRuntime taskRuntime, AbstractDataSetModel dataSetModel, boolean invokeByRootTask) {
		this(dataSetModel, taskRuntime);
		this.invokeByRootTask = invokeByRootTask;
	}

	@Override
	protected AbstractAtomicDataSet doCompute() {
		// 如果是原子数据集合，就创建PersistentDataSet对象
		if (dataSetModel instanceof DataSetModel) {
			return computeAtomicDataSet();
		}
		// 否则计算JOIN数据集
		return computeJoinDataSet();
	}
	
	/**
	 * Returns null when the session has no entry for the key or when its file no longer exists. On
	 * a hit it records the key on the runtime, raises the reference count and writes the entry
	 * back with setCache so later lookups see the new count; the trace span is appended to the
	 * parent in both of those cases.
	 */
	private IFile querySharedJoinFile(String sharedJoinFileCacheKey) {
		
		JoinDataSetModel joinDataSetModel = (JoinDataSetModel) dataSetModel;
		Set<String> entityNames = joinDataSetModel.getEntityNames();

		SharedJoinFile sharedJoinFile = SessionUtil.getGlobalSessionImpl()
				.getCache(sharedJoinFileCacheKey, SharedJoinFile.class);
		if (null != sharedJoinFile) {
			TraceSpan traceSpan = null;
			try {
				traceSpan = TraceSpan.createEmpty("命中共享JOIN任务");
				traceSpan.addClassMethodAttribute(getClass().getName() + ".computeJoinDataSet");
				traceSpan.addAttribute("左表名", joinDataSetModel.getLeftDataSetModel().getEntityNames().toString());
				traceSpan.addAttribute("右表名", joinDataSetModel.getRightDataSetModel().getEntityNames().toString());
				traceSpan.addAttribute("JOIN类型", joinDataSetModel.getJoinType().name());
				traceSpan.addAttribute("命中表名", entityNames.toString());
				traceSpan.addAttribute("历史JOIN任务耗时", String.valueOf(sharedJoinFile.getCost()));

				IFileVisitor sharedJoinFileVisitor = FileFactory.newFileVisitor(TempFileType.TEMP_QS,
						sharedJoinFile.getJoinFileName());
				// 判断该文件是否存在
				if (!sharedJoinFileVisitor.exists()) {
					return null;
				}
				getTaskRuntime().addSharedJoinedFileKey(sharedJoinFileCacheKey);
				// 增加引用次数
				sharedJoinFile.increaseCount();
				SessionUtil.getGlobalSessionImpl().setCache(sharedJoinFile);

				LogUtil.info("use shared join file:" + sharedJoinFile.getJoinFileName() + ", left entity:"
						+ sharedJoinFile.getLeftEntityNames() + ",rightEntity:" + sharedJoinFile.getRightEntityNames());
				// The visitor returned by FileFactory is handed back as the data file itself.
				return (IFile) sharedJoinFileVisitor;
			} finally {
				if (traceSpan != null) {
					traceSpan.close();
					taskRuntime.appendToParentTraceSpan(traceSpan);
				}
			}
		}
		return null;
	}

	/**
	 * 返回JOIN后的结果数据集
	 * 
	 * @return 如果正确完成JOIN，返回JOIN的结果数据集，否则返回null
	 */
	private AbstractAtomicDataSet computeJoinDataSet() {
		JoinDataSetModel joinDataSetModel = (JoinDataSetModel) dataSetModel;
		AbstractSingleDataSourceVisitor dataSourceVisitor = null;
		try {
			// A lookup failure does not throw; the task is completed exceptionally and null is
			// returned.
			dataSourceVisitor = multiDataSourceWrap.get(dataSetModel.getEntityNames());
		} catch (AbstractDataSourceException e) {
			completeExceptionally(e);
			return null;
		}
		// 查询的字段
		Collection<String> selectFields = joinDataSetModel.getMetaInfo().getFieldNames();
		if (null != dataSourceVisitor) { // 该JoinDataSetModel是个JOIN结果 重用已经JOIN过的数据集
			// 如果存在，说明已经JOIN完毕，可以直接使用中间结果，不用重复JOIN
			if (dataSourceVisitor.isFieldsExisted(selectFields)) {
				// 直接标记进度完成
				DynamicJoinProgress.JoinProgress joinProgress = joinDataSetModel.getJoinProgress();
				joinProgress.markStart();
				joinProgress.markFinished();
				return getHistoryJoinDataSet();
			} else {
				// 找出新的字段，看看哪些是之前数据集没有的，则添加之
				MetaInfo metaInfo = dataSourceVisitor.getMetaInfo();
				MetaInfo joinMetaInfo = joinDataSetModel.getMetaInfo();
				// Fields the earlier result has but the select list lacks are added to the join
				// meta info before recomputing, so the new result keeps them; for example, stored
				// a,b,c with select a,b adds c.
				for (int index = 0; index < metaInfo.getSize(); index++) {
					String fieldName = metaInfo.getFieldName(index);
					if (!selectFields.contains(fieldName)) {
						joinMetaInfo.addField(fieldName,
								metaInfo.getFieldDisplayName(index),
								metaInfo.getFieldDataType(index));
					}
				}
			}
		}

		AbstractAtomicDataSet result = null;

		DataSetTask leftDataSetTask = new DataSetTask(joinDataSetModel.getLeftDataSetModel(), getTaskRuntime());
		DataSetTask rightDataSetTask = new DataSetTask(joinDataSetModel.getRightDataSetModel(), getTaskRuntime());

		// 计算左右数据集
		invokeAll(leftDataSetTask, rightDataSetTask);

		AbstractAtomicDataSet leftDataSet = null;
		AbstractAtomicDataSet rightDataSet = null;
		Exception exception = null;
		IFile newDataFile = null;
		// Null when either side is not a QS visitor or the lookup fails; then no lock is taken and
		// no shared file is looked for.
		String joinUniqueKey = createJoinUniqueKey();

		// 存在不能缓存CS数据库结果集，检查是否需要取锁
		ILock lock = null;
		boolean locked = false;
		try {
			if (null != joinUniqueKey) {
				lock = LockFactory.createGlobalLock(joinUniqueKey);
			}
			while (true) {
				// 取剩余时间，锁超时采用1秒
				final long reservedTime = JoinConfig.getInstance().getTimeout() * 1000 - getTaskRuntime().getRunningTime();
				// 已超时，获取不到锁直接抛异常
				if (reservedTime <= 0) {
					throw new DataJoinCancelException(TaskCancelType.TIMEOUT);
				}
				// 不走缓存，直接进入join执行
				if (null == lock) {
					break;
				}
				// 拿不到锁，更新进度，继续拿锁
				if (!lock.tryLock(Math.min(reservedTime, 1000))) {
					JoinUtil.updateProgress(taskRuntime, joinDataSetModel.getDynamicJoinProgress());
					continue;
				}
				locked = true;
				// 尝试再次查询缓存，看看是否已经计算好了
				newDataFile = querySharedJoinFile(joinUniqueKey);
				if (newDataFile != null) {
					// Returning here still runs the finally block, which releases the lock.
					return createDataSet(dataSetModel, multiDataSourceWrap, newDataFile, needVisitPrimitiveData());
				}
				// 缓存不存在，继续后续JOIN操作
				break;
			}
			// 更新进度
			JoinUtil.updateProgress(taskRuntime, joinDataSetModel.getDynamicJoinProgress());
			JoinTaskRuntime taskRuntime = getTaskRuntime();
			leftDataSet = leftDataSetTask.join();
			rightDataSet = rightDataSetTask.join();

			// These estimates are added up before the join runs, as the IO volume the join will
			// write.
			Long leftRowCount = leftDataSet.getAdvisesRowCount();
			Long rightRowCount = rightDataSet.getAdvisesRowCount();

			// JOIN任务计算写入IO数据量为 左右表行数和，在任务完成前估计即可
			taskRuntime.addJoinAdviseRow(leftRowCount+rightRowCount);

			DataSetJoinTask dataSetJoinTask = new DataSetJoinTask(multiDataSourceWrap, leftDataSet, rightDataSet,
					joinDataSetModel, joinOption, getTaskRuntime(), invokeByRootTask);
			// The key may be null here, in which case the join is not tied to a shared key.
			dataSetJoinTask.prepareWrite(joinUniqueKey);

			result = dataSetJoinTask.invoke();
		} catch (Exception e) {
			exception = e;
		} finally {
			// Unlock only when tryLock succeeded, since a failed attempt leaves the lock unowned.
			if (locked) {
				lock.unlock();
			}
			if (exception != null) {
				completeExceptionally(exception);
			}
		}
		// 节点产生对应的数据进度
		if (invokeByRootTask){
			multiDataSourceWrap.cacheJoinProgress(joinDataSetModel.getDynamicJoinProgress());
		}
		return result;
	}

	/**
	 * Wraps the visitor already stored for these entities in a new atomic model. On failure it
	 * closes any partial result, completes the task exceptionally and returns null.
	 */
	private AbstractAtomicDataSet getHistoryJoinDataSet() {

		JoinDataSetModel joinDataSetModel = (JoinDataSetModel) dataSetModel;
		Set<String> entityNames = joinDataSetModel.getEntityNames();
		MetaInfo metaInfo = joinDataSetModel.getMetaInfo();
		AbstractAtomicDataSet result = null;

		TraceSpan traceSpan = null;
		try {
			traceSpan = TraceSpan.createEmpty("命中共享JOIN任务");
			traceSpan.addClassMethodAttribute(getClass().getName() + ".computeJoinDataSet");
			traceSpan.addAttribute("左表名", joinDataSetModel.getLeftDataSetModel().getEntityNames().toString());
			traceSpan.addAttribute("右表名", joinDataSetModel.getRightDataSetModel().getEntityNames().toString());
			traceSpan.addAttribute("JOIN类型", joinDataSetModel.getJoinType().name());
			traceSpan.addAttribute("命中表名", entityNames.toString());

			List<IDataSourceVisitor> dataSourceVisitors = new ArrayList<>();
			dataSourceVisitors.add(multiDataSourceWrap.get(entityNames));
			DataSetModel atomicDataSetModel = new DataSetModel(entityNames, metaInfo, null, dataSourceVisitors);
			result = new PersistentDataSet(atomicDataSetModel, needVisitPrimitiveData());
		} catch(Exception e){
			CloseUtil.close(result);
			completeExceptionally(e);
		} finally {
			if (traceSpan != null) {
				traceSpan.close();
				taskRuntime.appendToParentTraceSpan(traceSpan);
			}
		}
		return result;
	}

	/**
	 * 创建JOIN的唯一Key，由左右表文件名和简单描述决定。
	 * @return 创建JOIN的唯一Key，包含左表文件名，右表文件名，JOIN简单描述
	 */
	private String createJoinUniqueKey() {
		// The key exists only when both inputs are QS files. It is derived from the left file
		// name, right file name and model description, so tasks joining the same two files the
		// same way get the same key.
		try {
			JoinDataSetModel joinDataSetModel = (JoinDataSetModel) dataSetModel;
			AbstractSingleDataSourceVisitor leftDataSourceVisitor = multiDataSourceWrap
					.get(joinDataSetModel.getLeftDataSetModel().getEntityNames());
			AbstractSingleDataSourceVisitor rightDataSourceVisitor = multiDataSourceWrap
					.get(joinDataSetModel.getRightDataSetModel().getEntityNames());
			// 都是QSDataSourceVisitor时才返回唯一Key
			if (!(leftDataSourceVisitor instanceof QSDataSourceVisitor)
					|| !(rightDataSourceVisitor instanceof QSDataSourceVisitor)) {
				return null;
			}
			String leftFileName = ((QSDataSourceVisitor) leftDataSourceVisitor).getDataFile().getName();
			String rightFileName = ((QSDataSourceVisitor) rightDataSourceVisitor).getDataFile().getName();
			return MessageDigestUtil.getUniqueCode(leftFileName, rightFileName, joinDataSetModel.getModelDesc());
		} catch (AbstractDataSourceException e) {
			// Lookup errors are logged and treated as "not shareable" rather than failing the
			// task.
			LogUtil.error("", e);
			return null;
		}
	}

	/**
	 * 是否需要访问原始数据。
	 * @return 当invokeByRootTask=false时，返回true，否则返回false
	 */
	private boolean needVisitPrimitiveData() {
		// Root-invoked tasks skip primitive data; child tasks read it.
		return !invokeByRootTask;
	}

	/**
	 * 返回原子数据集
	 * 
	 * @return 原子数据集
	 */
	private AbstractAtomicDataSet computeAtomicDataSet() {
		// The cast holds because doCompute calls this only after its instanceof check.
		return new PersistentDataSet((DataSetModel) dataSetModel, needVisitPrimitiveData());
	}

	/**
	 * Wraps a data file in a QS visitor inside a fresh DataSetModel with the given model's
	 * entities and meta info. Ownership of the file depends on the wrapper: if it is present the
	 * file is registered there, otherwise the file is deleted when the returned dataset closes.
	 */
	public static AbstractAtomicDataSet createDataSet(AbstractDataSetModel dataSetModel, MultiDataSourceWrap multiDataSourceWrap, 
			IFile dataFile, boolean needVisitPrimitiveData) throws AbstractDataSourceException {
		QSDataSourceVisitor dataSourceVisitor = new QSDataSourceVisitor(dataFile);
		List<IDataSourceVisitor> dataSourceVisitors = new ArrayList<>();
		dataSourceVisitors.add(dataSourceVisitor);
		Set<String> entityNameSet = dataSetModel.getEntityNames();
		MetaInfo metaInfo = dataSetModel.getMetaInfo();
		DataSetModel dataSetModelToUse = new DataSetModel(entityNameSet, metaInfo, null,
				dataSourceVisitors);
		AbstractAtomicDataSet result = new PersistentDataSet(dataSetModelToUse, needVisitPrimitiveData);
		// 加入多数据源包装器中
		if (multiDataSourceWrap != null) {
			// Registered under the model's entity set, which lets a later multiDataSourceWrap.get
			// on those entities in computeJoinDataSet find this result.
			multiDataSourceWrap.put(entityNameSet, dataSourceVisitor, dataFile);
		} else {
			// 不缓存的情况下，在结果集关闭时，删除该临时文件
			result.addCloseListener(new DeleteTempFileCloseListener(dataFile));
		}
		return result;
	}

}
