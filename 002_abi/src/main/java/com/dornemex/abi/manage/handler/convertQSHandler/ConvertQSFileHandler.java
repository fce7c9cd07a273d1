/*
 * Queues background conversion work for file-sourced entities when a theme's model is saved or the
 * theme is deleted. Each hook runs on a background pool. It builds one ConvertQSEntityInfo per
 * entity, with ADD for current entities and DELETE for removed ones, and passes them to the domain
 * object for caching under the theme. It then drains the theme's cached set from the global
 * session, submitting one ConvertQSFileTask per pending entry. Draining is guarded by a per-theme
 * lock, and the set itself is read and rewritten under a second lock, with each entry flagged as
 * submitted so it is taken only once.
 */
package com.dornemex.abi.manage.handler.convertQSHandler;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.lock.ILock;
import com.dornemex.abi.common.lock.LockFactory;
import com.dornemex.abi.common.lock.LockRequireException;
import com.dornemex.abi.common.session.IGlobalSession;
import com.dornemex.abi.common.session.SessionUtil;
import com.dornemex.abi.common.strategy.CustomStrategyRegistrar;
import com.dornemex.abi.common.strategy.ICustomDBStrategy;
import com.dornemex.abi.common.strategy.TXDBExecutor;
import com.dornemex.abi.data.model.designtime.AbstractSource;
import com.dornemex.abi.data.model.designtime.Box;
import com.dornemex.abi.data.model.designtime.Entity;
import com.dornemex.abi.data.model.designtime.source.FileSource;
import com.dornemex.abi.manage.handler.ISubjectManageHandler;
import com.dornemex.abi.manage.handler.convertQSHandler.constant.ConvertQSFileConstants;
import com.dornemex.abi.manage.handler.convertQSHandler.domain.ConvertQSHandleDomain;
import com.dornemex.abi.manage.handler.convertQSHandler.model.ConvertQSEntityInfo;
import com.dornemex.abi.manage.handler.convertQSHandler.model.ConvertStateEnum;
import com.dornemex.abi.manage.handler.convertQSHandler.task.ConvertQSFileTask;
import com.dornemex.abi.util.CollectionUtils;
import com.dornemex.abi.util.JsonUtil;
import com.dornemex.abi.util.LogUtil;
import com.dornemex.abi.util.MapUtils;
import com.dornemex.abi.util.StringUtils;
import com.dornemex.abi.util.ThreadPoolManage;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

public class ConvertQSFileHandler implements ISubjectManageHandler {
    private UserContext userContext;
    /**
     * Built on the first call to getConvertQSHandleDomain and reused by every later call on this
     * instance.
     */
    private ConvertQSHandleDomain convertQSHandleDomain;

    public ConvertQSFileHandler(UserContext userContext) {
        this.userContext = userContext;
    }

    /**
     * Gets the transaction and DB executor from the registered ICustomDBStrategy only when no
     * domain exists yet, then returns the cached domain.
     */
    private ConvertQSHandleDomain getConvertQSHandleDomain() {
        if (convertQSHandleDomain == null) {
            ICustomDBStrategy customDbService = CustomStrategyRegistrar.getStrategy(ICustomDBStrategy.class);
            TXDBExecutor tXdbExecutor = customDbService.getTXAndDBExecutor();
            convertQSHandleDomain = new ConvertQSHandleDomain(tXdbExecutor.getDBExecutor(),
                    tXdbExecutor.getTx(), userContext);
        }
        return convertQSHandleDomain;
    }

    @Override
    public void handleAfterSaveModel(final String themeId, final Box boxModel, final Box originalBoxModel) {
        // The save hook returns at once; collecting, caching and draining run on the background
        // pool with the caller's user context, and any exception is only logged.
        ThreadPoolManage.executeThreadWithContext(ThreadPoolManage.ABIThreadPoolName.ABI_RUN_IN_BACKGROUND_HANDLER,
                new Callable<Boolean>() {
                    @Override
                    public Boolean call() throws Exception {
                        try {
                            // Entities of the saved model grouped by their source;
                            // addEntityUniqueKeyToSet later casts each source key to FileSource.
                            Map<AbstractSource, List<Entity>> handleEntityMap = getConvertQSHandleDomain().getHandleEntityMap(boxModel);

                            Map<String, ConvertQSEntityInfo> convertQSEntityInfoMap = new HashMap<>();

                            collectNeedHandleEntityUniqueKey(handleEntityMap, themeId, convertQSEntityInfoMap);

                            // Runs after the ADD pass, so if a deleted entity yields the same
                            // unique key as a current one, its DELETE entry replaces the ADD entry
                            // in the map.
                            collectNeedDeleteEntityUniqueKey(handleEntityMap, originalBoxModel, themeId, convertQSEntityInfoMap);

                            getConvertQSHandleDomain().addEntityUniqueKeyToCacheSet(convertQSEntityInfoMap, themeId);

                            // Draining comes after caching so the new entries can be found by the
                            // next read of the theme's set.
                            addThreadPoolExecute(themeId);
                        } catch (Exception e) {
                            LogUtil.error("convert qs file error", e);
                        }

                        return true;
                    }
                },
                userContext);
    }

    /**
     * Only the thread that gets the theme lock drains the queue. tryLock does not wait; after
     * releasing or losing it, each caller checks once more for an unsubmitted entry. The holder
     * keeps reading until no unsubmitted entry is left.
     */
    private void addThreadPoolExecute(String themeId) throws LockRequireException, InterruptedException {
        String entityThemeUniqueCacheKey = createEntityThemeUniqueCacheKey(themeId);
        // The lock is named from the theme prefix, so drains of different themes do not block each
        // other; theme t1, for example, locks convert.qs.writing.qs.file.theme.t1.
        ILock lock = LockFactory.createLock(entityThemeUniqueCacheKey);
        try {
            if (lock.tryLock()) {
                ConvertQSEntityInfo convertQSFileEntityInfo = getNotHandleConvertQSEntityInfoFromCache(themeId);
                // Each read flags one entry as submitted, so the loop ends once no unflagged entry
                // remains in the set.
                while (convertQSFileEntityInfo != null) {
                    ConvertQSFileTask convertQSFileTask = new ConvertQSFileTask(convertQSFileEntityInfo, userContext);
                    // The task is only submitted here; the conversion itself runs on the pool,
                    // outside the theme lock.
                    ThreadPoolManage.executeThreadWithContext(ThreadPoolManage.ABIThreadPoolName.ABI_RUN_IN_BACKGROUND_HANDLER,
                            convertQSFileTask, userContext);

                    convertQSFileEntityInfo = getNotHandleConvertQSEntityInfoFromCache(themeId);
                }
            }
        } finally {
            lock.unlock();
        }
        // Entries queued while the lock was held may have missed the holder's last read.
        ConvertQSEntityInfo remainingEntityInfo = getNotHandleConvertQSEntityInfoFromCache(themeId);
        if (remainingEntityInfo != null) {
            ThreadPoolManage.executeThreadWithContext(ThreadPoolManage.ABIThreadPoolName.ABI_RUN_IN_BACKGROUND_HANDLER,
                    new ConvertQSFileTask(remainingEntityInfo, userContext), userContext);
            // Retries the drain after handing off the late entry; each pass flags at least one
            // more entry, so the recursion stops once a read returns null, and its depth grows
            // with the number of late entries.
            addThreadPoolExecute(themeId);
        }
    }

    public String createEntityThemeUniqueCacheKey(String themeId) {
        return ConvertQSFileConstants.WRITING_QS_FILE_THEME_LOCK_PREFIX + themeId;
    }

    private ConvertQSEntityInfo getNotHandleConvertQSEntityInfoFromCache(String themeId) throws LockRequireException, InterruptedException {
        String entityUniqueInfoSetCacheKey = getConvertQSHandleDomain().createEntityUniqueInfoSetCacheKey(themeId);
        // This separate lock, keyed by the set's cache key, serialises every read-modify-write of
        // the set, so two drains cannot take the same entry.
        ILock lock = LockFactory.createLock(entityUniqueInfoSetCacheKey);
        try {
            lock.lock();

            IGlobalSession globalQingSession = SessionUtil.getGlobalSessionImpl();
            String s = globalQingSession.get(entityUniqueInfoSetCacheKey);
            if (StringUtils.isNotBlank(s)) {

                // The cached value decodes to a set whose elements are themselves JSON-encoded
                // ConvertQSEntityInfo strings.
                Set<String> convertQSEntityInfoSet = JsonUtil.decodeFromString(s, HashSet.class);
                // Changes go to a copy while the original is iterated, which avoids a
                // ConcurrentModificationException.
                Set<String> newConvertQSEntityInfoSet = new HashSet<>(convertQSEntityInfoSet);
                if (CollectionUtils.isNotEmpty(convertQSEntityInfoSet)) {
                    // HashSet order is unspecified, so which pending entry is taken first is
                    // arbitrary.
                    for (String key : convertQSEntityInfoSet) {
                        ConvertQSEntityInfo convertQSEntityInfo = JsonUtil.decodeFromString(key, ConvertQSEntityInfo.class);
                        if (!convertQSEntityInfo.isSubmitHandle()) {
                            // mark as submitted so later lookups skip this entity
                            convertQSEntityInfo.setSubmitHandle(true);

                            // Setting the flag changes the encoded string, so the old element is
                            // removed and the re-encoded one is added; keeping the old string
                            // would let it be taken again.
                            newConvertQSEntityInfoSet.remove(key);
                            newConvertQSEntityInfoSet.add(JsonUtil.encodeToString(convertQSEntityInfo));

                            // The set is written back before the lock is released, so the next
                            // reader already sees this entry flagged.
                            getConvertQSHandleDomain().addConvertQSEntityInfoSetToCache(globalQingSession, entityUniqueInfoSetCacheKey, newConvertQSEntityInfoSet);

                            return convertQSEntityInfo;
                        }
                    }

                }
            }
            // Null when the cached value is blank, the set is empty, or every entry is already
            // submitted.
            return null;
        } finally {
            lock.unlock();
        }
    }

    private void collectNeedDeleteEntityUniqueKey(Map<AbstractSource, List<Entity>> handleEntityMap, Box originalBoxModel,
                                                  String themeId, Map<String, ConvertQSEntityInfo> convertQSEntityInfoMap) {
        // Entities that the domain reports as deleted relative to originalBoxModel are queued with
        // the DELETE state.
        Map<AbstractSource, List<Entity>> deletedEntityMap = getConvertQSHandleDomain().getDeletedEntity(handleEntityMap,
                originalBoxModel);
        addEntityUniqueKeyToSet(deletedEntityMap, ConvertStateEnum.DELETE, themeId, convertQSEntityInfoMap);
    }

    private void collectNeedHandleEntityUniqueKey(Map<AbstractSource, List<Entity>> handleEntityMap, String themeId,
                                                  Map<String, ConvertQSEntityInfo> convertQSEntityInfoMap) {
        addEntityUniqueKeyToSet(handleEntityMap, ConvertStateEnum.ADD, themeId, convertQSEntityInfoMap);
    }

    private void addEntityUniqueKeyToSet(Map<AbstractSource, List<Entity>> handleEntityMap, ConvertStateEnum convertStateEnum,
                                         String themeId, Map<String, ConvertQSEntityInfo> convertQSEntityInfoMap) {
        if (MapUtils.isNotEmpty(handleEntityMap)) {
            for (Map.Entry<AbstractSource, List<Entity>> entry : handleEntityMap.entrySet()) {
                AbstractSource source = entry.getKey();
                // Assumes every source key is a FileSource; any other source type throws
                // ClassCastException, which both background callers catch and log.
                FileSource fileSource = (FileSource) source;
                List<Entity> entityList = entry.getValue();
                if (CollectionUtils.isNotEmpty(entityList)) {
                    for (Entity entity : entityList) {
                        String entityUniqueKey = getConvertQSHandleDomain().createEntityUniqueCacheKey(fileSource.getFileUrl(),
                                entity.getName());

                        ConvertQSEntityInfo convertQSEntityInfo = new ConvertQSEntityInfo();
                        convertQSEntityInfo.setFileUrl(fileSource.getFileUrl());
                        convertQSEntityInfo.setEntityName(entity.getName());
                        convertQSEntityInfo.setThemeId(themeId);
                        convertQSEntityInfo.setConvertState(convertStateEnum);

                        // Keyed by the domain's unique key built from the file URL and entity
                        // name, so a repeated entity keeps only the last info put for it.
                        convertQSEntityInfoMap.put(entityUniqueKey, convertQSEntityInfo);
                    }
                }
            }
        }
    }

    @Override
    public void handleAfterDeleteTheme(final Box box, final String themeId) {
        // Without a model there is nothing to delete, so no background work is queued.
        if (box == null) {
            return;
        }

        ThreadPoolManage.executeThreadWithContext(ThreadPoolManage.ABIThreadPoolName.ABI_RUN_IN_BACKGROUND_HANDLER,
                new Callable<Boolean>() {
                    @Override
                    public Boolean call() {
                        try {
                            Map<AbstractSource, List<Entity>> deleteEntityMap = getConvertQSHandleDomain().getHandleEntityMap(box);

                            // An empty map skips both caching and draining.
                            if (MapUtils.isNotEmpty(deleteEntityMap)) {
                                Map<String, ConvertQSEntityInfo> convertQSEntityInfoMap = new HashMap<>();

                                // Every entity of a deleted theme is queued as DELETE; this hook
                                // has no ADD pass.
                                addEntityUniqueKeyToSet(deleteEntityMap, ConvertStateEnum.DELETE, themeId, convertQSEntityInfoMap);

                                getConvertQSHandleDomain().addEntityUniqueKeyToCacheSet(convertQSEntityInfoMap, themeId);

                                addThreadPoolExecute(themeId);
                            }
                        } catch (Exception e) {
                            LogUtil.error("delete qs file error", e);
                        }

                        return true;
                    }
                },
                userContext);

    }
}
