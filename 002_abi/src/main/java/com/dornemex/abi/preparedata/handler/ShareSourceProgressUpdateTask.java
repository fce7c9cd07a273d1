/*
 * Coordinates progress reporting for many client calls that share one extraction, grouped under a
 * share tag. startShareExtractTask stores each caller's ProgressModel, adds the caller's tag to
 * the share tag's set in the global session, and registers the share tag in a global tracking set.
 * A single-thread scheduler rescans that tracking set every three seconds and, like
 * startShareExtractTask, submits an update task per share tag. Each run polls the shared progress
 * model and pushes progress or a final result to every waiting caller through updateBatchProgress
 * and updateSingleProgress. endShareExtractTask then either reschedules the same instance after
 * one second or cleans up the share tag. Two lock keys per share tag keep registration and cleanup
 * (extract lock) apart from updating (update lock), and run's tryLock turns away a second updater
 * for the same share tag.
 */
package com.dornemex.abi.preparedata.handler;

import com.dornemex.abi.common.cache.AbstractDataSource;
import com.dornemex.abi.common.cache.ThemeDataSource;
import com.dornemex.abi.common.exception.AbstractException;
import com.dornemex.abi.common.framework.manage.ClientCallManager;
import com.dornemex.abi.common.framework.manage.ClientManager;
import com.dornemex.abi.common.framework.model.MessageTraces;
import com.dornemex.abi.common.framework.model.server.ServerRemoteCallMessage;
import com.dornemex.abi.common.framework.server.msgpublish.ServerChannelMessagePublisher;
import com.dornemex.abi.common.framework.server.task.AsyncServerRequestInvokeTask;
import com.dornemex.abi.common.framework.server.task.ServerRequestInvokeContext;
import com.dornemex.abi.common.lock.ILock;
import com.dornemex.abi.common.lock.LockFactory;
import com.dornemex.abi.common.lock.LockRequireException;
import com.dornemex.abi.common.session.IGlobalSession;
import com.dornemex.abi.common.session.IUserSession;
import com.dornemex.abi.common.session.SessionUtil;
import com.dornemex.abi.datasource.exception.AbstractDataSourceException;
import com.dornemex.abi.filesystem.manager.heartbeat.FileHeartbeatManager;
import com.dornemex.abi.preparedata.cache.ProgressModel;
import com.dornemex.abi.preparedata.exception.PrepareDataException;
import com.dornemex.abi.response.AbstractResponseWrap;
import com.dornemex.abi.response.IResponseWrap;
import com.dornemex.abi.response.ResponseErrorWrap;
import com.dornemex.abi.response.ResponseSuccessWrap;
import com.dornemex.abi.util.LogUtil;
import com.dornemex.abi.util.ThreadPoolManage;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Each instance drives updates for one share tag; invokeMeAgainLater resubmits the same instance,
 * so its retry count carries across runs.
 */
public class ShareSourceProgressUpdateTask implements Runnable {

	/**
	 * Prefix of the finished-marker key: for share tag "s1" the marker is stored under
	 * "share.source.s1" with value "TRUE".
	 */
	private static final String QING_SHARE_SOURCE_PREFIX = "share.source.";
	
	/**
	 * 全局的共享tag
	 */
	private static final String GLOBAL_SHARE_SOURCE_PROGRESS_UPDATE_TASK_SHARE_TAG = "ShareSourceProgressUpdateTaskShareTag";

	// 更新缓存时间的task，必须以单线程来
	private static ScheduledExecutorService scheduler = Executors
			.newSingleThreadScheduledExecutor(new ThreadPoolManage.NamedThreadFactory(
					"ABI-Share-Source-Progress-Update-Thread"));

	/**
	 * Three seconds, used as both the initial delay and the period of the rescan, so the first
	 * scan happens three seconds after the class is initialized.
	 */
	private static long ttlIntervalMillis = TimeUnit.SECONDS.toMillis(3);

	/**
	 * Rescan: submits an update attempt for every share tag still tracked, which restarts share
	 * tags whose chain stopped, e.g. after run lost its tryLock and returned without rescheduling.
	 */
	private static Runnable task = new Runnable() {

		@Override
		public void run() {

			try {
				// 查看当前需要更新 progresshandler的 tag list
				Set<String> shareTags = getExtractTaskTags(GLOBAL_SHARE_SOURCE_PROGRESS_UPDATE_TASK_SHARE_TAG);
				// getExtractTaskTags returns an empty set rather than null when nothing is
				// tracked, so this normally ends on the empty case.
				if (shareTags == null || shareTags.isEmpty()) {
					return;
				}

				// tryToStartUpdateProgressTask catches its own exceptions, so one failing share
				// tag does not stop the loop for the others.
				for (String tempShareTag : shareTags) {
					tryToStartUpdateProgressTask(tempShareTag);
				}
			} catch (Exception e) {
				// 容错
				LogUtil.error(e.getMessage(), e);
			}
		}
	};

	private static final String APPID = "qing";

	// 业务组名字
	private String shareTag;

	// 停止调度器
	public static void stop() {
		// After shutdown the periodic rescan stops and later schedule calls from
		// invokeMeAgainLater are rejected by the executor.
		scheduler.shutdown();
	}

	static {
		// Runs during class initialization, so the first use of any static member starts the
		// rescan.
		scheduler.scheduleAtFixedRate(task, ttlIntervalMillis, ttlIntervalMillis, TimeUnit.MILLISECONDS);

	}

	public ShareSourceProgressUpdateTask(String shareTag) {
		this.shareTag = shareTag;
	}

	/**
	 * Key of the global lock held by the active updater of a share tag; for "s1" it is
	 * "s1.update.progress.task".
	 */
	private static String getShareUpdateProgressTaskLockKey(String shareTag) {
		return shareTag + ".update.progress.task";
	}

	/**
	 * Key of the lock that serializes registration and cleanup for a share tag; for "s1" it is
	 * "s1.share.extract.task".
	 */
	private static String getShareExtractTaskLockKey(String shareTag) {
		return shareTag + ".share.extract.task";
	}

	/**
	 * 开启一个 任务，任务progress类 ，该任务走async的方式. 加一把业务组级别的锁
	 * 调用上下文信息从ServerRequestInvokeContext里面获取
	 * 
	 * @throws InterruptedException
	 */
	public static void startShareExtractTask(ProgressModel progressModel)
			throws LockRequireException, InterruptedException {
		// tag identifies this caller's progress, while shareTag groups all callers waiting on the
		// same extraction.
		String tag = progressModel.getTag();
		String shareTag = progressModel.getShareTag();
		ILock shareExtractTaskLock = null;
		// Holding the extract lock keeps this registration from interleaving with
		// endShareExtractTask's locked re-read and cleanup of the same share tag.
		try {
			shareExtractTaskLock = LockFactory.createLock(getShareExtractTaskLockKey(shareTag));
			shareExtractTaskLock.lock();

			AsyncServerRequestInvokeTask asyncServerRequestInvokeTask = ServerRequestInvokeContext
					.getAsyncServerRequestTL();

			// The caller's result is delivered later through ClientCallManager.setCallResult in
			// updateSingleProgress, not as this call's return value.
			progressModel.setAsyncResult(true);
			// asyncServerRequestInvokeTask有可能为空
			if (asyncServerRequestInvokeTask != null && asyncServerRequestInvokeTask.getDispatcherModel() != null) {
				MessageTraces messageTraces = asyncServerRequestInvokeTask.getDispatcherModel().getTraces();
				progressModel.setTraces(messageTraces);
			}

			// 更新轮询时间戳
			ClientCallManager.updatePollingTimestamp(shareTag, shareTag);

			IGlobalSession globalQingSession = SessionUtil.getGlobalSessionImpl();

			// 记录progressModel,完成时直接获取
			globalQingSession.setCache(progressModel);

			// 新增一个出来
			addExtractTaskTag(shareTag, tag);

			// Registering the share tag globally lets the three-second rescan restart updates when
			// no task is running for it.
			addExtractTaskTag(GLOBAL_SHARE_SOURCE_PROGRESS_UPDATE_TASK_SHARE_TAG, shareTag);

			// 如果锁不住就结束就ok了
			tryToStartUpdateProgressTask(shareTag);

		} finally {
			// Released on every exit; exceptions from the session or lock calls still propagate to
			// the caller.
			if (null != shareExtractTaskLock) {
				shareExtractTaskLock.unlock();
			}
		}
	}

	/**
	 * 结束一个progressTask,或者 清理掉指定tag
	 * 
	 * @param shareTag
	 * @param lock
	 *            结束时需要释放的锁，可为空
	 * @param nextTask
	 */
	public static void endShareExtractTask(String shareTag, ILock lock, ShareSourceProgressUpdateTask nextTask) {
		// Unlocked pre-check: while tags remain and this is a running chain, it just polls again
		// in one second without taking the extract lock.
		Set<String> extractTaskTagSet = getExtractTaskTags(shareTag);
		// 本次执行结束后发现需要继续跑，则等下次
		if (extractTaskTagSet == null || extractTaskTagSet.isEmpty() || nextTask == null) {
			// next
		} else {
			invokeMeAgainLater(nextTask);
			return;
		}

		ILock shareExtractTaskLock = null;
		try {

			// Reached when the set looked empty or no task was passed; the extract lock stops new
			// registrations between the re-read and the cleanup below.
			shareExtractTaskLock = LockFactory.createLock(getShareExtractTaskLockKey(shareTag));
			shareExtractTaskLock.lock();

			// 精确加锁再获取一次
			extractTaskTagSet = getExtractTaskTags(shareTag);

			// 因为有可能抽完的时候，新的tag过来，是否要置完成 ，是，还是slice引擎保存数据库的时候，在增量的搞，待定,
			if (extractTaskTagSet == null || extractTaskTagSet.isEmpty()) {
				// do nothing
				// 没有tag，或者ttl时间禁不起也不要紧了
			} else {
				// 此时有不是nextTask,且此外还有tag，为新增的tag发生，此时需要新调一次task
				if (nextTask != null) {
					// A tag was registered between the two reads, so the chain keeps polling
					// instead of cleaning up.
					invokeMeAgainLater(nextTask);
					return;
				} else {
					// Forced end with tags remaining: blocks on the update lock so it cannot
					// overlap an active updater, then delivers whatever final state the shared
					// model holds; with tryTime 0 the retry-limit error is never produced here.
					ILock updateLock = null;
					try {
						updateLock = LockFactory.createGlobalLock(getShareUpdateProgressTaskLockKey(shareTag));
						updateLock.lock();
						// 此时再 调用一次更新的方法，正常钥更新成功，因为此时通常是出错了给错误信息
						// tryTime 取 0
						updateBatchProgress(shareTag, 0);
						removeExtractTaskTag(GLOBAL_SHARE_SOURCE_PROGRESS_UPDATE_TASK_SHARE_TAG, shareTag);

						IGlobalSession globalSession = SessionUtil.getGlobalSessionImpl();
						String shareProgressCacheKey = ProgressModel.getCacheKey(shareTag);
						globalSession.remove(shareProgressCacheKey);
						
						// The marker lasts ten seconds; a chain ending in that window skips the
						// cancel flag below.
						markTaskFinished(shareTag);
						
						// 清掉停止标识，不然下次进来都是停止状态
						ClientCallManager.clearCallCanceledStatus(shareTag, shareTag);
					} catch (Exception e) {
						LogUtil.error(e.getMessage(), e);
					} finally {
						if (updateLock != null) {
							updateLock.unlock();
						}
					}
					// Returning inside the try still runs the finally, which releases the passed
					// lock and the extract lock.
					return;
				}
			}

			// 没有tag时清理全局跟踪和共享进度缓存
			removeExtractTaskTag(GLOBAL_SHARE_SOURCE_PROGRESS_UPDATE_TASK_SHARE_TAG, shareTag);
			IGlobalSession globalSession = SessionUtil.getGlobalSessionImpl();
			String shareProgressCacheKey = ProgressModel.getCacheKey(shareTag);
			ProgressModel shareProgressModel = globalSession.getCache(shareProgressCacheKey, ProgressModel.class);
			// Read before the remove below discards the shared model.
			boolean isShareFinished = shareProgressModel != null && shareProgressModel.isFinished();
			globalSession.remove(shareProgressCacheKey);

			// 共享任务未完成且未标记完成时取消调用，否则标记完成并清除取消标识
			if (nextTask != null && !isShareFinished && !isTaskFinished(shareTag)) {
				ClientCallManager.setCallCanceled(shareTag, shareTag);
			} else {
				markTaskFinished(shareTag);
				// 清掉停止标识，不然下次进来都是停止状态
				ClientCallManager.clearCallCanceledStatus(shareTag, shareTag);
			}

		} catch (Exception e) {
			// swallow exception
			LogUtil.error(e.getMessage(), e);
		} finally {
			// The optional caller-supplied lock is released here on every path that entered this
			// try.
			if (lock != null) {
				lock.unlock();
			}
			if (null != shareExtractTaskLock) {
				shareExtractTaskLock.unlock();
			}
		}
	}

	/**
	 * Sets a ten-second marker read by isTaskFinished; once it expires the share tag counts as
	 * unfinished again.
	 */
	private static void markTaskFinished(final String shareTag) {
		IGlobalSession globalSession = SessionUtil.getGlobalSessionImpl();
		String cacheKey = QING_SHARE_SOURCE_PREFIX + shareTag;
		globalSession.set(cacheKey, "TRUE", 10, TimeUnit.SECONDS);
	}
	
	private static boolean isTaskFinished(final String shareTag) {
		IGlobalSession globalSession = SessionUtil.getGlobalSessionImpl();
		String cacheKey = QING_SHARE_SOURCE_PREFIX + shareTag;
		String value = globalSession.get(cacheKey);
		// A missing or expired key yields a value that does not equal "TRUE", so the result is
		// false.
		return "TRUE".equals(value);
	}

	// 等1s后再提交任务
	private static void invokeMeAgainLater(final ShareSourceProgressUpdateTask nextTask) {
		// Only the one-second delay and the submission happen on the scheduler thread; the update
		// itself is handed to the short-task pool.
		scheduler.schedule(new Runnable() {

			@Override
			public void run() {
				ThreadPoolManage.submit(ThreadPoolManage.ABIThreadPoolName.ABI_SHORT_TIME_TASK_HANDLER, nextTask);
			}

		}, 1000, TimeUnit.MILLISECONDS);

	}

	/**
	 * Probe only: the update lock is released right after submitting, so the new task competes for
	 * it again in run and returns if another updater already holds it.
	 */
	private static void tryToStartUpdateProgressTask(String shareTag) {
		ILock lock = null;
		try {
			// 加锁，保证同一时刻只有一个该task
			lock = LockFactory.createGlobalLock(getShareUpdateProgressTaskLockKey(shareTag));
			if (lock.tryLock()) {
				// 加锁成功再提交task
				ThreadPoolManage.submit(ThreadPoolManage.ABIThreadPoolName.ABI_SHORT_TIME_TASK_HANDLER,
						new ShareSourceProgressUpdateTask(shareTag));
			}
		} catch (Exception e) {
			LogUtil.error(e.getMessage(), e);
		} finally {
			if (lock != null) {
				lock.unlock();
			}
		}
	}

	/**
	 * Counts runs of this instance that found the server no longer working on the call; it starts
	 * at zero for instances made by tryToStartUpdateProgressTask.
	 */
	private int tryTime = 0;

	/**
	 * 主业务流程处理
	 */
	@Override
	public void run() {

		boolean isLock = false;
		ILock lock = null;
		try {
			// 加锁，保证同一时刻只有一个该task
			lock = LockFactory.createGlobalLock(getShareUpdateProgressTaskLockKey(shareTag));
			// Losing the lock means another updater is active; this instance stops without
			// rescheduling and leaves the chain to that updater or the rescan.
			isLock = lock.tryLock();
			if (!isLock) {
				// 直接return, 完了后由 release的地方来做
				return;
			}

			// Example with the server stopped: runs with tryTime 0 to 9 each increment it, and the
			// eleventh such run sees 10 and fails every waiting caller.
			boolean isTryTimeAdd = updateBatchProgress(shareTag, tryTime);
			if (isTryTimeAdd) {
				tryTime++;
			}
		} catch (Exception e) {
			LogUtil.error(e.getMessage(), e);
		} finally {
			// Released before endShareExtractTask, whose forced-end path takes the same update
			// lock.
			if (null != lock) {
				lock.unlock();
			}
			// Only a run that held the lock continues the chain; passing this instance keeps
			// tryTime for the next round.
			if (isLock) {
				endShareExtractTask(shareTag, null, this);
			}
		}

	}

	/**
	 * 
	 * @param shareTag
	 * @param tryTime
	 * @return 是否要tryTime增加1
	 */
	@SuppressWarnings("unchecked")
	public static boolean updateBatchProgress(String shareTag, int tryTime) {

		IGlobalSession globalSession = SessionUtil.getGlobalSessionImpl();
		String shareProgressCacheKey = ProgressModel.getCacheKey(shareTag);
		String shareDatasourceCacheKey = ThemeDataSource.getCacheKey(shareTag);

		boolean isTryTimeAdd = false;

		// Snapshot of the waiting tags; tags added after this point are handled in a later run.
		Set<String> valueSet = getExtractTaskTags(shareTag);
		// 有tag,进行更新
		if (valueSet != null && !valueSet.isEmpty()) {
			ProgressModel shareProgressModel = globalSession.getCache(shareProgressCacheKey, ProgressModel.class);

			AbstractDataSource shareDataSource = globalSession.getCache(shareDatasourceCacheKey,
					AbstractDataSource.class);

			AbstractException exception = null;
			// mservice标识已完成，一般情况都是如此，只有少数情况exception才有值
			if (shareProgressModel != null && shareProgressModel.isFinished()) {
				// 此处可能是完成，可能有exception
				exception = shareProgressModel.getException();
			} else if (!ClientCallManager.isCallWorkingInServer(ServerRequestInvokeContext.CheckerName.MService,
					shareTag, shareTag, false)) {
				// 服务端已不在处理该调用，重试达到10次后返回错误
				if (tryTime >= 10) {
					exception = new AbstractException("server stop call, please retry,sharedTag=" + shareTag, -2);
				}
				isTryTimeAdd = true;
			}

			// With neither an error nor a shared model there is nothing to send, so all tags stay
			// for the next run.
			if (exception != null || shareProgressModel != null) {

				// Shared across every tag of this run and handed to the client-closed and
				// call-canceled checks.
				Map<String, Boolean> clientsClosed = new HashMap<String, Boolean>();
				Map<String, Boolean> callsCanceled = new HashMap<String, Boolean>();

				// 收集需要移除的tag
				Set<String> removedTags = new HashSet<String>();
				for (String tag : valueSet) {
					updateSingleProgress(globalSession, tag, shareTag, shareProgressModel, shareDataSource, exception,
							removedTags, clientsClosed, callsCanceled);
				}

				// 标记完成的task
				removeExtractTaskTag(shareTag, removedTags);

			}

		}
		return isTryTimeAdd;
	}

	private static void updateSingleProgress(IGlobalSession globalSession, String tag, String shareTag,
			ProgressModel shareProgressModel, AbstractDataSource shareDataSource, Exception exception,
			Set<String> removedTags, Map<String, Boolean> clientsClosed, Map<String, Boolean> callsCanceled) {
		String cacheKey = ProgressModel.getCacheKey(tag);
		ProgressModel progressModel = globalSession.getCache(cacheKey, ProgressModel.class);
		// A missing model, expired or already removed, drops the tag without sending any result.
		if (progressModel == null) {
			// No progress model to handle,expire this once
			removedTags.add(tag);
		} else {

			String callID = progressModel.getClallID();
			String clientID = progressModel.getClientID();
			long orderID = progressModel.getOrderID();

			// 未关闭的路由，可有效期的路由，未标识stop polling的
			if (!ClientManager.isClientClosed(clientID, false, clientsClosed)
					&& !ClientCallManager.isCallCanceled(clientID, callID, callsCanceled)
					&& !ClientCallManager.isStopPolling(clientID, callID)) {

				// 完成mservice节点的事情
				if (exception != null || (shareProgressModel != null && shareProgressModel.isFinished())) {
					MessageTraces messageTraces = progressModel.getTraces();
					AbstractResponseWrap data = null;
					IResponseWrap wrap;
					// mservice调用完成
					if (exception != null) {
						// server 出现exception
						wrap = new ResponseErrorWrap(exception);
					} else if (shareProgressModel.getSubCode() != 0 && shareProgressModel.getSubMessage() != null) {
						// 业务错误
						wrap = new ResponseErrorWrap(shareProgressModel.getSubCode(),
								shareProgressModel.getSubMessage());
					} else {
						String sessionId = progressModel.getSessionId();
						// 错误码成功时，进行snapshot的生成
						IUserSession qingSession = SessionUtil.getUserSession(sessionId);

						// 取出用户会话中旧的数据源，用于判断元数据是否变化
						shareDataSource.setTag(tag);
						AbstractDataSource oldDataSource = qingSession.getCache(AbstractDataSource.getCacheKey(tag),
								AbstractDataSource.class);
						try {
							// 判断是否发生改变
							boolean hasMetaChanged = shareDataSource.isMetaChanged(oldDataSource);
							progressModel.setMetaChanged(hasMetaChanged);

							// 此处生成快照需要 更新 dataSource 缓存的时间
							qingSession.setCache(shareDataSource);

							// 成功了需要更新client的session tag信息
							String clientId = progressModel.getClientID();
							globalSession.addToSet(FileHeartbeatManager.getTagKey(clientId), new String[] { tag },
									FileHeartbeatManager.TAG_ID_TTL, TimeUnit.MINUTES);

							wrap = new ResponseSuccessWrap(progressModel);

						} catch (AbstractDataSourceException e) {
							// Reassigning the parameter affects only this tag; the next tag still
							// sees the value updateBatchProgress passed in.
							exception = new PrepareDataException(e);
							wrap = new ResponseErrorWrap(exception);
						}

					}

					// Collected here and removed from the set in one call after the loop.
					removedTags.add(tag);

					// 移除client与shareTag对应，有了结果，一定是要移除调用时间戳的
					ClientCallManager.removeRelativeClientIDs(shareTag, clientID);

					ServerRemoteCallMessage serverRemoteCallMessage = new ServerRemoteCallMessage(clientID, callID,
							orderID, (AbstractResponseWrap) wrap);
					// Traces come from the caller's own model, captured at registration from its
					// async request.
					serverRemoteCallMessage.setTraces(messageTraces);

					serverRemoteCallMessage.mServiceNodeThreadEndWork();
					ClientCallManager.setCallResult(serverRemoteCallMessage);

					// 清理缓存
					globalSession.remove(cacheKey);
					return;
				}

				// 完成这一遍不保存的路由，刷新缓存有效期
				globalSession.expireAfter(cacheKey, progressModel.getTimeoutSeconds(), TimeUnit.SECONDS);
				// 更新轮询时间戳
				ClientCallManager.updatePollingTimestamp(shareTag, shareTag);
				// 这里需要juge if progress model need deal with progress
				if (progressModel.isNeedDealProgress()) {
					// 复制共享进度到当前模型
					if (shareProgressModel != null) {
						shareProgressModel.copyProgressToModel(progressModel);
					}
					ServerChannelMessagePublisher.publish(progressModel.getClientID(), progressModel.getChannel(),
							progressModel.toJson());
				}
			} else {

				// 已经 stop的路由，移掉与这个 模型的tag对应
				// Remove the tag corresponding to this model. This request
				// is closed
				ClientCallManager.removeRelativeClientIDs(shareTag, clientID);
				removedTags.add(tag);
				globalSession.remove(cacheKey);

			}
		}

	}

	public static void addExtractTaskTag(String shareTag, String tag) {
		// Null or empty tags are ignored, so they never enter a set.
		if (tag == null || tag.isEmpty()) {
			return;
		}

		IGlobalSession globalSession = SessionUtil.getGlobalSessionImpl();
		// The set key lives one day; the same helper fills the global tracking set when shareTag
		// is the global tracking key.
		globalSession.addToSet(shareTag, new String[] { tag }, 1, TimeUnit.DAYS);
	}

	// shareTag, 需要清掉的 tag,一次移动一个tag ，或多个tag
	private static void removeExtractTaskTag(String shareTag, Object removedTag) {
		IGlobalSession globalSession = SessionUtil.getGlobalSessionImpl();
		// 多个
		if (removedTag instanceof Collection) {
			@SuppressWarnings("unchecked")
			Collection<String> collection = (Collection<String>) removedTag;
			globalSession.removeSetValue(shareTag, collection.toArray(new String[0]));
		} else {
			globalSession.removeSetValue(shareTag, new String[] { removedTag.toString() });
		}
	}

	private static Set<String> getExtractTaskTags(String shareTag) {
		IGlobalSession globalSession = SessionUtil.getGlobalSessionImpl();
		String[] tags = globalSession.getSetValues(shareTag);

		// Returns the immutable Collections.EMPTY_SET when nothing is stored, otherwise a fresh
		// mutable copy in which duplicates collapse.
		return null == tags || tags.length == 0 ? Collections.EMPTY_SET : new HashSet<>(Arrays.asList(tags));
	}
}
