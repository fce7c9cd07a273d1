/*
 * Splits a box's entities into extract-model entities and direct ones. Each extract entity gets a
 * temp data file and a task. The tasks run partly in the IO thread pool and partly on the caller's
 * thread, and a latch holds the caller until all have finished. Warnings from the tasks are
 * collected, and the first failure is rethrown once all are done. The static helpers keep, in the
 * global session and under a global lock, groups of schema ids that share one tag. A tag is reused
 * for calls less than one second apart, and each group is claimed once by its tag.
 */
package com.dornemex.abi.preparedata.handler;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.framework.server.task.ServerRequestInvokeContext;
import com.dornemex.abi.common.lock.ILock;
import com.dornemex.abi.common.lock.LockFactory;
import com.dornemex.abi.common.lock.LockRequireException;
import com.dornemex.abi.common.session.IGlobalSession;
import com.dornemex.abi.common.session.SessionUtil;
import com.dornemex.abi.common.thread.ListenableFutureCallback;
import com.dornemex.abi.data.exception.AbstractSourceException;
import com.dornemex.abi.data.exception.SubjectDataModelingException;
import com.dornemex.abi.data.model.designtime.AbstractEntity;
import com.dornemex.abi.data.model.designtime.Box;
import com.dornemex.abi.data.model.runtime.IMultiFilePrepareDataCallBack;
import com.dornemex.abi.datasource.exception.AbstractDataSourceException;
import com.dornemex.abi.filesystem.manager.FileFactory;
import com.dornemex.abi.filesystem.manager.api.IFile;
import com.dornemex.abi.filesystem.manager.model.TempFileType;
import com.dornemex.abi.preparedata.handler.subject.ExtractEntityCallBackImpl;
import com.dornemex.abi.preparedata.model.MultiFileDataBO;
import com.dornemex.abi.preparedata.task.AbstractMultiFileExtractTask;
import com.dornemex.abi.util.JsonUtil;
import com.dornemex.abi.util.LogUtil;
import com.dornemex.abi.util.StringUtils;
import com.dornemex.abi.util.ThreadPoolManage;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public abstract class AbstractMutilFileDataExtractor {
	protected UserContext userContext;
	/**
	 * Captured from the constructing thread and used for every interrupt check, including checks
	 * made while tasks are being submitted.
	 */
	protected ServerRequestInvokeContext serverRequestInvokeContext;
	
	/**
	 * Prefix of the global session key, and of its lock name, that holds the share-tag groups for
	 * one base tag.
	 */
	private static final String FIELD_OPT_EXTRACT_CACHE_KEY = "data.extract.opt.schema.id.";
	/**
	 * Separator between the base tag and the creation time in a generated share tag;
	 * getShareExtractSchemaIds splits on it to recover the base tag.
	 */
	private static final String SHARE_TAG_FLAG = ".tag.opt.extract.schema.id.";
	
	protected AbstractMutilFileDataExtractor(UserContext userContext) {
		this.userContext = userContext;
		this.serverRequestInvokeContext = ServerRequestInvokeContext.get();
	}
	
	protected abstract MultiFileDataBO prepareData(Box box,
			IMultiFilePrepareDataCallBack backFunction) throws Exception;
	
	/**
	 * Entities without an extract model need no work, but the callback still sees a start and a
	 * finish for each, so progress counts cover every entity.
	 */
	protected void doExecuteDirectModelEntity(Box box,
			IMultiFilePrepareDataCallBack backFunction) {
		for (AbstractEntity entity : box.getEntities()) {
			if (entity.hasExtractModel()) {
				continue;
			} else {
				if (backFunction != null) {
					backFunction.startOneEntity();
					backFunction.finishOneEntity();
				}
			}
		}
	}
	
	protected void doExecuteExtractEntity(Box box,
			MultiFileDataBO qingFileDataBO, List<IFile> dataFileAccesses, IMultiFilePrepareDataCallBack backFunction) throws InterruptedException, SubjectDataModelingException, AbstractIntegratedException, LockRequireException, AbstractDataSourceException, SQLException {
		// StringBuffer is synchronized, so worker threads and the caller can append warnings to it
		// concurrently.
		StringBuffer warmingMessage = new StringBuffer();
		// Holds only the first failure: the local path sets it with compareAndSet(null, t).
		AtomicReference<Throwable> exceptionMessage = new AtomicReference<Throwable>(null);		
		int size = box.getEntities().size();
		
		//准备好所有的加速临时文件
		Map<String, IFile> qingFileMap = new HashMap<String, IFile>(size);
		List<AbstractEntity> extractModelEntityList = extractModelEntity(box, qingFileMap);		
		int extractSize = extractModelEntityList.size();
		
		//准备好文件序列化对象
		Map<String, String> dataFiles = new HashMap<String, String>(size);
		// Adds every temp file to the caller's dataFileAccesses list and records entity name to
		// file name for the result object.
		handleDataFile(dataFileAccesses, dataFiles, qingFileMap);
		
		//创建加速实体任务队列
		List<AbstractMultiFileExtractTask> extractTasks = new ArrayList<AbstractMultiFileExtractTask>(extractSize);
		for (AbstractEntity entity : extractModelEntityList) {
			IFile dataFile = qingFileMap.get(entity.getName());
			AbstractMultiFileExtractTask extractTask = getExtractTask(entity, dataFile, backFunction);
			extractTasks.add(extractTask);
		}
				
		//执行加速队列	
		CountDownLatch latch = new CountDownLatch(extractSize);
		executeExtractTask(extractTasks, latch, warmingMessage,
				exceptionMessage);
		// If submission or an interrupt check throws, the exception leaves before this line, so a
		// latch that will never reach zero is not waited on.
		latch.await();
		//处理异常
		checkException(exceptionMessage);		
		qingFileDataBO.setDataFile(dataFiles);
		qingFileDataBO.setUpdateTime(new Date());
		qingFileDataBO.setWarmingMessage(warmingMessage.length() > 0 ? warmingMessage.toString() : null);		
	}
	
	/**
	 * Runs in rounds. Each round takes the last task for the calling thread, submits the rest, and
	 * retries those the pool rejected. Example: with 5 tasks and a pool that accepts only tasks 1
	 * and 2, round one submits 1 to 4 and runs 5 locally; round two submits 3 and runs 4 locally.
	 * At least one task is finished per round, so the loop ends even if the pool rejects
	 * everything.
	 */
	private void executeExtractTask(List<AbstractMultiFileExtractTask> extractTasks, CountDownLatch latch, StringBuffer warmingMessage,
			AtomicReference<Throwable> exceptionMessage)
			throws InterruptedException, AbstractIntegratedException,
			AbstractSourceException, LockRequireException,
			AbstractDataSourceException {
		List<AbstractMultiFileExtractTask> rejectedTasks = null;
		while(!extractTasks.isEmpty()){
			int taskSize = extractTasks.size();
			AbstractMultiFileExtractTask extractTaskInLocal = extractTasks.remove(taskSize - 1);
			// Submission happens before the local run so the pool works in parallel with the
			// caller.
			rejectedTasks = extractAsyncInThreadPool(extractTasks,
					latch, warmingMessage, exceptionMessage);
			extractEntityInLocal(extractTaskInLocal,
					latch, warmingMessage, exceptionMessage);
			extractTasks = rejectedTasks;
		}
	}
	
	/**
	 * 生成临时文件,建立实体和文件的映射关系
	 * @param box
	 * @param qingFileMap
	 * @return
	 */
	protected List<AbstractEntity> extractModelEntity(
			Box box, Map<String, IFile> qingFileMap) {
		List<AbstractEntity> entities = new ArrayList<AbstractEntity>();
		for (AbstractEntity entity : box.getEntities()) {	
			if(entity.hasExtractModel()){
				IFile dataFile = createExtractDataFile(entity);
				qingFileMap.put(entity.getName(), dataFile);
				entities.add(entity);					
			}
		}
		return entities;
	}
	
	/**
	 * One new temp file per entity; subclasses may override this to supply a different file.
	 */
	protected IFile createExtractDataFile(AbstractEntity entity){
		IFile dataFile = FileFactory.newTempFile(TempFileType.TEMP_QS);
		return dataFile;
	}
	
	protected void handleDataFile(List<IFile> dataFileAccesses,
			Map<String, String> dataFiles, Map<String, IFile> qingFileMap) {
		Set<Map.Entry<String, IFile>> qingFileMapKeys = qingFileMap.entrySet();
		for (Map.Entry<String, IFile> entry : qingFileMapKeys) {
			IFile file = entry.getValue();
			dataFileAccesses.add(file);
			dataFiles.put(entry.getKey(), file.getName());
		}
	}
	
	//异步执行，返回队列满的任务
	protected List<AbstractMultiFileExtractTask> extractAsyncInThreadPool(List<AbstractMultiFileExtractTask> extractTasks,
			CountDownLatch latch,
			StringBuffer warmingMessage,
			AtomicReference<Throwable> exceptionMessage)
			throws InterruptedException {
		List<AbstractMultiFileExtractTask> rejectedTasks = new ArrayList<AbstractMultiFileExtractTask>(extractTasks.size());
		for (AbstractMultiFileExtractTask extractTask : extractTasks) {
			ServerRequestInvokeContext.staticCheckInterrupt(this.serverRequestInvokeContext);
			// A new callback per task, sharing the latch, warning buffer and error holder with the
			// local path.
			ListenableFutureCallback<String> callback = new ExtractEntityCallBackImpl(latch, warmingMessage, exceptionMessage);
				try {
					ThreadPoolManage.executeThreadWithContextAndCallback(
	    					ThreadPoolManage.ABIThreadPoolName.ABI_IO_WORKER_TASK_HANDLER,
	    					userContext, extractTask, callback);
				} catch (RejectedExecutionException e) {
					// A full pool does not fail the extraction; the rejected task returns to
					// executeExtractTask for the next round.
					rejectedTasks.add(extractTask);
				}
		}
		return rejectedTasks;
	}
	
	//同步执行
	private void extractEntityInLocal(AbstractMultiFileExtractTask extractTask, CountDownLatch latch, StringBuffer warmingMessage, AtomicReference<Throwable> exceptionMessage) throws InterruptedException {
		// An interrupt thrown here skips the finally block, so the latch is not counted for this
		// task.
		ServerRequestInvokeContext.staticCheckInterrupt(this.serverRequestInvokeContext);
		try {
			String result = extractTask.call();
			if (StringUtils.isNotEmpty(result)) {
				warmingMessage.append(result);
			}
		} catch (Throwable t) {
			// Marks the current request context as interrupted so that later interrupt checks,
			// such as those before each submission, stop further work.
			ServerRequestInvokeContext serverRequestInvokeContext = ServerRequestInvokeContext.get();
            if (serverRequestInvokeContext != null) {
                serverRequestInvokeContext.setInterrupt(true);
            }
			exceptionMessage.compareAndSet(null, t);
		} finally {
			// Counted down on success and on failure alike, so await never blocks on a failed
			// local task.
			latch.countDown();
		}
	}
	
	protected abstract AbstractMultiFileExtractTask getExtractTask(AbstractEntity entity, IFile dataFile,
			IMultiFilePrepareDataCallBack backFunction);
	
	/**
	 * These five types are rethrown as they are, as are runtime exceptions and errors. Any other
	 * recorded Throwable is wrapped in a RuntimeException. With none recorded, the method returns
	 * normally.
	 */
	protected void checkException(AtomicReference<Throwable> atomicReference) throws AbstractIntegratedException, LockRequireException, AbstractDataSourceException, SubjectDataModelingException, InterruptedException{
		Throwable cause = null;
		if ((cause = atomicReference.get()) != null) {
			if (cause instanceof AbstractIntegratedException) {
				throw (AbstractIntegratedException) cause;
			}
			if (cause instanceof LockRequireException) {
				throw (LockRequireException) cause;
			}
			if (cause instanceof AbstractDataSourceException) {
				throw (AbstractDataSourceException) cause;
			}
			if (cause instanceof SubjectDataModelingException) {
				throw (SubjectDataModelingException) cause;
			}
			if(cause instanceof InterruptedException){
				throw (InterruptedException) cause;
			}
			if (cause instanceof RuntimeException) {
				throw (RuntimeException) cause;
			}
			if (cause instanceof Error) {
				throw (Error) cause;
			}
			throw new RuntimeException(cause);
		}
	}

	/**
	 * Returns the share tag this schema id joins. If the newest group for baseShareTag was made
	 * less than 1000 ms ago, the id is added to it and its tag is returned. Otherwise a new group
	 * is made with tag baseShareTag + SHARE_TAG_FLAG + now. Example: with base "b", a call at 5000
	 * ms creates "b.tag.opt.extract.schema.id.5000", a call at 5600 ms reuses it, and one at 6000
	 * ms makes a new tag. Any exception is only logged, and the result may then be null.
	 */
	protected String createShareTagWithSchemaId(String baseShareTag, String id) {
		String shareTagSetKey = getSchemaIdSetLockKey(baseShareTag);
		String shareTagWithSchemaId = null;
		List<ShareExtractModel> shareExtractModels = null;
		ShareExtractModelList shareExtractModelList = null;
		IGlobalSession globalQingSession = SessionUtil.getGlobalSessionImpl();
		ILock lock = null;
		try {
			lock = LockFactory.createGlobalLock(shareTagSetKey);
			lock.lock();
			// Read after the lock is taken, so time spent waiting for the lock does not count
			// against the one-second window.
			long currentTime = System.currentTimeMillis();
			String shareExtractModelListContent = globalQingSession
					.get(shareTagSetKey);
			if (shareExtractModelListContent != null) {
				shareExtractModelList = JsonUtil
						.decodeFromString(shareExtractModelListContent,
								ShareExtractModelList.class);
			}
			if (shareExtractModelList != null) {
				shareExtractModels = shareExtractModelList
						.getShareExtractModels();
			} else {
				shareExtractModelList = new ShareExtractModelList();
			}
			ShareExtractModel shareExtractModel = null;
			if (shareExtractModels == null) {
				shareExtractModels = new ArrayList<ShareExtractModel>();
				shareExtractModelList.setShareExtractModels(shareExtractModels);
			} else {
				int size = shareExtractModels.size();
				if (size > 0) {
					// Only the last group added is a reuse candidate; older groups in the list are
					// never joined again.
					shareExtractModel = shareExtractModels.get(size - 1);
				}
			}
			if (shareExtractModel != null
					&& (currentTime - shareExtractModel.getTimestamp()) < 1000) {
				// 如果当前的时间和shareTag的生成时间小于1s,则使用已经生成的
				Set<String> SchemaIds = shareExtractModel
						.getSchemaIds();
				SchemaIds.add(id);
				shareTagWithSchemaId = shareExtractModel.getShareTag();
			} else {
				// 否则生成新的shareTag
				shareTagWithSchemaId = baseShareTag + SHARE_TAG_FLAG
						+ currentTime;
				Set<String> schemaIdSet = new HashSet<String>(16);
				schemaIdSet.add(id);
				shareExtractModel = new ShareExtractModel();
				shareExtractModel.setSchemaIds(schemaIdSet);
				shareExtractModel.setShareTag(shareTagWithSchemaId);
				shareExtractModel.setTimestamp(currentTime);
				shareExtractModels.add(shareExtractModel);
			}

			//保存设置gobal的键
			globalQingSession.set(shareTagSetKey,
					JsonUtil.encodeToString(shareExtractModelList), 6,
					TimeUnit.MINUTES);
		} catch (Exception e) {
			LogUtil.error(e.getMessage(), e);
		} finally {
			if(null != lock){
				// Unlocks only if createGlobalLock returned; failures before that leave lock null.
				lock.unlock();
			}
		}
		return shareTagWithSchemaId;
	}
	
	protected static Set<String> getShareExtractSchemaIds(String shareTagKey) {
		// Recovers the base tag from a tag made by createShareTagWithSchemaId:
		// "b.tag.opt.extract.schema.id.5000" gives "b" and hence the same session key and lock. If
		// the separator is absent, the base stays null and the key becomes the prefix followed by
		// "null".
		int iEndIndex = shareTagKey.indexOf(SHARE_TAG_FLAG);
		String shareTagLockSchemaIdKey = null;
		if(iEndIndex>-1) {
			shareTagLockSchemaIdKey = shareTagKey.substring(0, iEndIndex);
		}
		String shareTagSetKey = getSchemaIdSetLockKey(shareTagLockSchemaIdKey);
		ShareExtractModelList shareExtractModelList = null;
		List<ShareExtractModel> shareExtractModels = null;
		IGlobalSession globalSession = SessionUtil.getGlobalSessionImpl();
		ILock lock = null;
		try {
			lock = LockFactory.createGlobalLock(shareTagSetKey);
			lock.lock();
			String shareExtractModelListContent = globalSession
					.get(shareTagSetKey);
			if (shareExtractModelListContent != null) {
				shareExtractModelList = JsonUtil
						.decodeFromString(shareExtractModelListContent,
								ShareExtractModelList.class);
			}
			if (shareExtractModelList != null) {
				shareExtractModels = shareExtractModelList
						.getShareExtractModels();
			}
			if (shareExtractModels != null && shareExtractModels.size() >0) {
				// 1. 找到结果 2.如果结果数小于1，释放缓存；否则重新缓存
				Iterator<ShareExtractModel> iteratorShareExtractModel = shareExtractModels
						.iterator();
				ShareExtractModel shareExtractModel = null;
				while (iteratorShareExtractModel.hasNext()) {
					ShareExtractModel currentModel = iteratorShareExtractModel.next();
					// Matches on the full tag and removes the group, so a second call with the
					// same tag finds nothing and gets an empty set.
					if (currentModel.getShareTag().equals(shareTagKey)) {
						iteratorShareExtractModel.remove();
						shareExtractModel = currentModel;
						break;
					}
				}
				if (shareExtractModel != null) {
					// The remaining groups are written back; when none remain, the key is removed
					// rather than stored as an empty list.
					if (shareExtractModels.size() > 0) {
						globalSession
								.set(shareTagSetKey,
										JsonUtil.encodeToString(shareExtractModelList),
										6, TimeUnit.MINUTES);
					} else {
						globalSession.remove(shareTagSetKey);
					}
					return shareExtractModel.getSchemaIds();
				}
			}
		} catch (Exception e) {
			LogUtil.error(e.getMessage(), e);
		} finally {
			if(null != lock){
				lock.unlock();
			}
		}
		// Reached when no group matches, when nothing is stored, or after a logged exception; the
		// caller always gets a mutable empty set rather than null.
		return new HashSet<String>(1);
	}

	protected static String getSchemaIdSetLockKey(String shareTag) {
		return FIELD_OPT_EXTRACT_CACHE_KEY + shareTag;
	}
	
	/**
	 * One share group as stored in JSON: its tag, the millisecond time it was created, and the
	 * schema ids that joined it within one second.
	 */
	protected static class ShareExtractModel {
		private long timestamp;
		private String shareTag;
		private Set<String> schemaIds;

		public long getTimestamp() {
			return timestamp;
		}

		public void setTimestamp(long timestamp) {
			this.timestamp = timestamp;
		}

		public String getShareTag() {
			return shareTag;
		}

		public void setShareTag(String shareTag) {
			this.shareTag = shareTag;
		}

		public Set<String> getSchemaIds() {
			return schemaIds;
		}

		public void setSchemaIds(Set<String> schemaIds) {
			this.schemaIds = schemaIds;
		}
	}


	/**
	 * JSON wrapper for the ordered list of groups stored under one session key; the newest group
	 * is last.
	 */
	protected static class ShareExtractModelList {
		private List<ShareExtractModel> shareExtractModels;

		public List<ShareExtractModel> getShareExtractModels() {
			return shareExtractModels;
		}

		public void setShareExtractModels(List<ShareExtractModel> shareExtractModels) {
			this.shareExtractModels = shareExtractModels;
		}
	}

}
