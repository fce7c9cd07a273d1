/*
 * Serves theme data-modeling requests. Each public method reads a string parameter map, delegates
 * to a domain object, and returns the result serialized by ResponseUtil; most of them catch any
 * exception and return it as an error payload instead of throwing. The DB executor, transaction
 * manager and schedule engine are injected through setters and then passed into domain objects
 * that are built lazily and cached, so the setters must run before the first request. loadModel
 * also adds system variable types and the status of each referenced macro to the loaded Box, and
 * acquireLock/releaseLock manage a collaboration lock keyed per theme.
 */
package com.dornemex.abi.subject;

import com.dornemex.abi.collaboration.access.CheckSpacePermit;
import com.dornemex.abi.collaboration.access.SpaceResourceEnum;
import com.dornemex.abi.collaboration.domain.CollaborationLockDomain;
import com.dornemex.abi.collaboration.model.CollaborationLock;
import com.dornemex.abi.common.constants.SystemProperties;
import com.dornemex.abi.common.dao.IDBAccessable;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.systemvar.SystemVarType;
import com.dornemex.abi.data.exception.file.qs.QSFileNotFoundException;
import com.dornemex.abi.data.model.designtime.AbstractEntity;
import com.dornemex.abi.data.model.designtime.Box;
import com.dornemex.abi.data.model.designtime.DesigntimeMacro;
import com.dornemex.abi.data.model.designtime.DmDynamicData;
import com.dornemex.abi.data.model.designtime.Entity;
import com.dornemex.abi.data.model.designtime.ModelDecoder;
import com.dornemex.abi.data.model.runtime.process.FixProcesser;
import com.dornemex.abi.data.model.vo.RecentUsedSources;
import com.dornemex.abi.data.model.vo.Sources;
import com.dornemex.abi.data.service.AbstractDesigntimeServiceImpl;
import com.dornemex.abi.filesystem.manager.api.IFileVisitor;
import com.dornemex.abi.macro.domain.MacroCommonDomain;
import com.dornemex.abi.macro.domain.MacroManageDomain;
import com.dornemex.abi.macro.model.MacroStatus;
import com.dornemex.abi.macro.model.MacroType;
import com.dornemex.abi.macro.model.vo.Macro;
import com.dornemex.abi.macro.model.vo.MacroCheckResult;
import com.dornemex.abi.manage.domain.AbstractThemeManageDomain;
import com.dornemex.abi.manage.domain.impl.SubjectManageDomain;
import com.dornemex.abi.manage.handler.convertQSHandler.domain.ConvertQSHandleDomain;
import com.dornemex.abi.response.ResponseSuccessWrap;
import com.dornemex.abi.response.ResponseUtil;
import com.dornemex.abi.schedule.IScheduleEngine;
import com.dornemex.abi.schedule.IScheduleEngineable;
import com.dornemex.abi.util.IntegratedHelper;
import com.dornemex.abi.util.SystemPropertyUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class AbstractSubjectModelingService extends AbstractDesigntimeServiceImpl
    implements IDBAccessable, IScheduleEngineable {
    /**
     * Passed into every domain object and into ConvertQSHandleDomain. A cached domain built while
     * this is still null keeps the null, so it must be set before the first request.
     */
    protected IDBExecutor dbExecutor;

    protected ITransactionManagement tx;

    protected IScheduleEngine scheduleEngine;

    /**
     * Built on first use by getSubjectManageDomain. The three domain fields below follow the same
     * cache-once pattern.
     */
    private SubjectManageDomain subjectManageDomain;

    private MacroCommonDomain macroCommonDomain;

    private MacroManageDomain macroManageDomain;

    private CollaborationLockDomain collaborationLockDomain;

    public void setDBExecutor(IDBExecutor dbExecutor) {
        this.dbExecutor = dbExecutor;
    }

    public void setTx(ITransactionManagement tx) {
        this.tx = tx;
    }

    @Override
    public void setScheduleEngine(IScheduleEngine scheduleEngine) {
        this.scheduleEngine = scheduleEngine;
    }

    /**
     * Accepts one or more ASCII letters, digits, underscores or hyphens and nothing else. For
     * example "sheet_01" passes, while "a.b" or "../x" fails because dots and slashes are not
     * allowed.
     */
    private static final Pattern QING_FILENAME_PATTERN = Pattern.compile("^[0-9a-zA-Z_\\-]{1,}$");

    /**
     * Created once from the current userContext and injected collaborators, then reused by every
     * later call on this instance.
     */
    private SubjectManageDomain getSubjectManageDomain() {
        if (subjectManageDomain == null) {
            subjectManageDomain = new SubjectManageDomain(userContext, tx, dbExecutor, scheduleEngine);
        }
        return subjectManageDomain;
    }

    private MacroCommonDomain getMacroCommonDomain() {
        if (macroCommonDomain == null) {
            macroCommonDomain = new MacroCommonDomain(dbExecutor, userContext);
        }
        return macroCommonDomain;
    }

    private MacroManageDomain getMacroManageDomain() {
        if (macroManageDomain == null) {
            macroManageDomain = new MacroManageDomain(dbExecutor, userContext, tx);
        }
        return macroManageDomain;
    }

    private CollaborationLockDomain getCollaborationLockDomain() {
        if (collaborationLockDomain == null) {
            collaborationLockDomain = new CollaborationLockDomain(tx, dbExecutor, userContext);
        }
        return collaborationLockDomain;
    }

    /**
     * The model is decoded outside the try block, so an exception from decoding is not turned into
     * an error payload. spaceId falls back to the user's id when absent, the same default that
     * loadModel and loadUserRecentUsedSourceList use.
     */
    public byte[] saveModel(Map<String, String> params) {
        Box boxModel = ModelDecoder.decode(params.get("model"), Box.class);
        String themeID = params.get("subjectId");
        String spaceId = params.getOrDefault("spaceId", userContext.getUserId());
        try {

            Box box = getSubjectManageDomain().saveModel(spaceId, themeID, boxModel);

            ResponseSuccessWrap wrap = new ResponseSuccessWrap(box);
            interestInBehavior(wrap, 0L, null);
            return ResponseUtil.output(wrap);
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /*
     * 获取主题模型编辑界面的右边栏的轻易表的大小
     */
    public byte[] getFileSize(Map<String, String> params) {
        // A missing fileUrl arrives as null and is handed to the domain as is; whatever the domain
        // throws comes back as an error response.
        String fileUrl = params.get("fileUrl");
        try {
            int fileSize = getSubjectManageDomain().getFileSize(fileUrl);
            return ResponseUtil.output(new ResponseSuccessWrap(fileSize));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /*
     * 模型编辑界面,右边栏加载轻易表文件
     */
    public byte[] downloadFile(Map<String, String> params) {
        String fileUrl = params.get("fileUrl");
        String originFilename = params.get("filename");
        String extensionPluginInfo = params.get("extensionPluginInfo");

        try {
            // Validation runs inside the try block. Both a rejected name and a null fileUrl, for
            // which Pattern.matcher throws NullPointerException, come back as error responses and
            // never reach the domain.
            Matcher qingFileNameMatcher = QING_FILENAME_PATTERN.matcher(fileUrl);
            if (!qingFileNameMatcher.matches()) {
                throw new IOException("incorrect fileName!");
            }
            // The response carries the filename the domain returns, not the originFilename
            // parameter.
            String filename = getSubjectManageDomain().downloadFile(fileUrl, originFilename, extensionPluginInfo);
            return ResponseUtil.output(new ResponseSuccessWrap(filename));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /**
     * Loads the theme's Box, applies data-modeling fixes, and adds the names of the user's
     * supported system variable types plus one DesigntimeMacro per macro uid the box references.
     * Macros found in the common store carry their checked status. Every uid left unresolved gets
     * NOT_EXIST with its uid as its name, and without macro permission that is every uid.
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    @CheckSpacePermit(type = SpaceResourceEnum.THEME, pattern = "subjectId")
    public byte[] loadModel(Map<String, String> params) {
        String themeID = params.get("subjectId");
        String userId = userContext.getUserId();
        String spaceId = params.getOrDefault("spaceId", userId);
        try {
            // Called first, so any exception it raises skips the load entirely and is returned as
            // an error response.
            getSubjectManageDomain().checkThemeExist(themeID);

            Box box = getSubjectManageDomain().loadModel(spaceId, themeID);
            FixProcesser.fixBoxForDataModeling(userContext, box);
            DmDynamicData dmDynamicData = new DmDynamicData();
            dmDynamicData.setBoxModel(box);

            Set<SystemVarType> varTypes = userContext.getSupportedSystemVarTypes();
            // Each enum is sent by its name(), so the payload holds plain strings, sized to the
            // set to avoid regrowth.
            List<String> varTypeStringList = new ArrayList<>(varTypes.size());
            for (SystemVarType varType : varTypes) {
                varTypeStringList.add(varType.name());
            }
            dmDynamicData.setSystemVarTypes(varTypeStringList);
            // When box is null, neither branch sets the macro list, so the payload keeps whatever
            // DmDynamicData holds by default.
            if (null != box) {
                List<String> macroUids = box.collectMacroUid();
                List<DesigntimeMacro> designtimeMacros = new ArrayList<DesigntimeMacro>(10);
                if (macroUids.size() > 0) {
                    boolean hasMacroPermission = IntegratedHelper.checkMacroPermission(userContext);
                    if (hasMacroPermission) {
                        List<Macro> macros = getMacroCommonDomain().loadCommonMacroByUid(macroUids);
                        List<MacroCheckResult> checkResults = getMacroManageDomain().checkMacroStatus(macros);
                        // Results are keyed by macro id and looked up below with each macro's fid.
                        // A macro with no matching result is given a null check result.
                        Map<String, MacroCheckResult> checkResultsMap = new HashMap<>(checkResults.size());
                        for (MacroCheckResult checkResult : checkResults) {
                            checkResultsMap.put(checkResult.getMacroId(), checkResult);
                        }
                        List<String> gatherMacroId = new LinkedList<>(); // 已经收集过的macroId, 保存uid
                        for (Macro macro : macros) {
                            DesigntimeMacro designtimeMacro = new DesigntimeMacro();
                            // Stores the uid, not the fid, because macroUids holds uids and is
                            // pruned with this list afterwards.
                            gatherMacroId.add(macro.getUid());
                            MacroCheckResult checkResult = checkResultsMap.get(macro.getFid());
                            designtimeMacro.setMacroCheckResult(checkResult);
                            designtimeMacro.setId(macro.getUid());
                            designtimeMacro.setName(macro.getName());
                            MacroType macroType = macro.getType();
                            designtimeMacro.setType(macroType == null ? "" : macroType.name());
                            designtimeMacros.add(designtimeMacro);
                        }
                        // Example: the box references uids A, B and C, but only A and C load, so
                        // only B remains for the placeholder loop. List.removeAll drops every
                        // occurrence, so duplicate references to a loaded macro are removed as
                        // well.
                        macroUids.removeAll(gatherMacroId); // 去掉已经判明的项
                    }
                    // Without macro permission nothing was pruned, so every referenced uid reaches
                    // this placeholder loop.
                    if (macroUids.size() > 0) { // 无权限或者已被删除的应用
                        for (String uid : macroUids) {
                            DesigntimeMacro designtimeMacro = new DesigntimeMacro();
                            MacroCheckResult checkResult = new MacroCheckResult(uid);
                            checkResult.setMacroStatus(MacroStatus.NOT_EXIST);
                            designtimeMacro.setMacroCheckResult(checkResult);
                            designtimeMacro.setId(uid);
                            designtimeMacro.setName(uid);
                            designtimeMacros.add(designtimeMacro);
                        }
                    }
                    dmDynamicData.setDesignTimeMacro(designtimeMacros);
                } else {
                    // A box without macro uids still gets an empty list rather than leaving the
                    // field unset.
                    dmDynamicData.setDesignTimeMacro(new ArrayList<DesigntimeMacro>(1));
                }
            }
            ResponseSuccessWrap wrap = new ResponseSuccessWrap(dmDynamicData);
            interestInBehavior(wrap, 0L, null);
            return ResponseUtil.output(wrap);
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    public byte[] checkSubjectIsRejectPrepareData(Map<String, String> params) {
        // The theme id is read from the "themeID" key here, whereas loadModel and saveModel use
        // "subjectId".
        String themeID = params.get("themeID");
        try {
            return ResponseUtil
                    .output(new ResponseSuccessWrap(getSubjectManageDomain().checkSubjectIsRejectPrepareData(themeID)));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /*
     * 获取当前用户可见的最近使用过的符合条件的目录/轻易表
     */
    public byte[] loadUserRecentUsedSourceList(Map<String, String> params) {
        String userId = userContext.getUserId();
        String spaceId = params.getOrDefault("spaceId", userId);
        try {
            // Decoding happens inside the try block, so bad input becomes an error payload.
            // Boolean.parseBoolean yields false for a missing flag or any value other than "true",
            // ignoring case.
            Sources needexcludeSources = ModelDecoder.decode(params.get("needexcludeSources"), Sources.class);
            boolean showMoreFlag = Boolean.parseBoolean(params.get("needShowMoreFlag"));

            RecentUsedSources userRecentUsedSources = getSubjectManageDomain()
                    .loadUserRecentUsedSourceList(spaceId, userId, needexcludeSources, showMoreFlag);

            ResponseSuccessWrap wrap = new ResponseSuccessWrap(userRecentUsedSources);
            interestInBehavior(wrap, 0L, null);
            return ResponseUtil.output(wrap);
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /*
     * 返回>0的值受可为其提数的数量限制
     */
    public byte[] getExtractUserLimit(Map<String, String> params) {
        // Read through the non-tenant getInt, while getSelectableMaxFieldNum reads a tenant value.
        // There is no try block, so an exception here propagates to the caller.
        int extractUserLimit = SystemPropertyUtil.getInt(SystemProperties.THEME_EXTRACT_USER_LIMIT);

        ResponseSuccessWrap wrap = new ResponseSuccessWrap(extractUserLimit);
        return ResponseUtil.output(wrap);
    }

    protected Map<Entity, IFileVisitor> getQingFileVisitorMap(AbstractEntity abstractEntity, Sources sources)
            throws QSFileNotFoundException {
        try {
            // A new ConvertQSHandleDomain is built on every call rather than cached. Any failure,
            // whatever its type, is wrapped in QSFileNotFoundException so callers deal with one
            // checked exception.
            return new ConvertQSHandleDomain(dbExecutor, tx, userContext).getQingFileVisitorMap(abstractEntity,
                    sources);
        } catch (Exception e) {
            throw new QSFileNotFoundException(e);
        }
    }

    public byte[] getSelectableMaxFieldNum(Map<String, String> params) {
        int selectableMaxFieldNum = SystemPropertyUtil.getTenantInt(SystemProperties.THEME_MAX_SELECTABLE_FIELD_NUM);
        return ResponseUtil.output(new ResponseSuccessWrap(selectableMaxFieldNum));
    }

    @CheckSpacePermit
    public byte[] acquireLock(Map<String, String> params) {
        // spaceId has no fallback here, unlike saveModel. isExplicitLock is false when the
        // parameter is missing.
        String spaceId = params.get("spaceId");
        String themeId = params.get("themeId");
        boolean isExplicitLock = Boolean.parseBoolean(params.get("isExplicitLock"));
        try {

            // The key is derived from themeId alone, so acquire and release for the same theme
            // target the same lock.
            CollaborationLock lockInfo = this.getCollaborationLockDomain()
                    .acquireLock(AbstractThemeManageDomain.getDataModelingLockedKey(themeId), isExplicitLock, spaceId);
            return ResponseUtil.output(new ResponseSuccessWrap(AbstractThemeManageDomain.lockToVO(lockInfo)));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    @CheckSpacePermit
    public byte[] releaseLock(Map<String, String> params) {
        String spaceId = params.get("spaceId");
        String themeId = params.get("themeId");
        boolean isExplicitLock = Boolean.parseBoolean(params.get("isExplicitLock"));
        try {

            // The argument order differs from acquireLock: spaceId comes first here, then the key,
            // then the explicit flag.
            this.getCollaborationLockDomain().releaseLock(spaceId,
                    AbstractThemeManageDomain.getDataModelingLockedKey(themeId), isExplicitLock);
            // Success always reports true; any failure from releaseLock is returned through the
            // catch block as an error payload instead.
            return ResponseUtil.output(new ResponseSuccessWrap(true));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }
}
