/*
 * Serves the schema endpoints: listing a user's schema attributes and loading content, saving,
 * renaming, deleting, reordering and exporting schemas, marking defaults, sharing and hiding,
 * collaboration locks, and an AskData path that builds a ModelBook from a table id and view
 * descriptions. Each endpoint reads a string parameter map and delegates to a lazily built
 * SchemaDomain. The result goes into a ResponseSuccessWrap serialized by ResponseUtil.output, and
 * a caught exception is serialized through the same call. Publish-side schemas are stored under
 * the fixed owner id "SystemUser", and several endpoints keep the publish info's default schema id
 * in step after a change. The injected user context, transaction manager and DB executor must be
 * set before the first endpoint call, because each domain object captures them once when it is
 * first built.
 */
package com.dornemex.abi.schema;

import com.dornemex.abi.behavior.impl.BehaviorService;
import com.dornemex.abi.collaboration.access.CheckSpacePermit;
import com.dornemex.abi.collaboration.domain.CollaborationLockDomain;
import com.dornemex.abi.collaboration.model.CollaborationLock;
import com.dornemex.abi.common.context.IUserContextable;
import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBAccessable;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.datasource.DataSourceCreatorFactory;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.strategy.CustomStrategyRegistrar;
import com.dornemex.abi.core.external.generator.Generator;
import com.dornemex.abi.core.external.model.View;
import com.dornemex.abi.core.external.model.ViewType;
import com.dornemex.abi.core.model.ModelJsonDecoder;
import com.dornemex.abi.core.model.analysis.ModelBook;
import com.dornemex.abi.core.model.meta.Meta;
import com.dornemex.abi.domain.AbstractDomain;
import com.dornemex.abi.domain.MetaDomain;
import com.dornemex.abi.filesystem.manager.FileFactory;
import com.dornemex.abi.filesystem.manager.api.IFile;
import com.dornemex.abi.filesystem.manager.model.TempFileType;
import com.dornemex.abi.manage.domain.AbstractThemeManageDomain;
import com.dornemex.abi.publish.util.PublishUtil;
import com.dornemex.abi.response.ResponseSuccessWrap;
import com.dornemex.abi.response.ResponseUtil;
import com.dornemex.abi.schema.custom.ICustomSchemaStrategy;
import com.dornemex.abi.schema.domain.SchemaDomain;
import com.dornemex.abi.schema.exception.CustomSchemaException;
import com.dornemex.abi.schema.exception.SchemaManagerException;
import com.dornemex.abi.schema.model.HiddenSchemeVo;
import com.dornemex.abi.schema.model.SchemaAttrVO;
import com.dornemex.abi.schema.model.SchemaAttrVOList;
import com.dornemex.abi.schema.model.SchemaBO;
import com.dornemex.abi.schema.model.SchemaContentVO;
import com.dornemex.abi.schema.model.SchemaVO;
import com.dornemex.abi.schema.model.SchemePermissionInfoVo;
import com.dornemex.abi.util.IntegratedHelper;
import com.dornemex.abi.util.JsonUtil;
import com.dornemex.abi.util.LogUtil;
import com.dornemex.abi.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Most endpoints pass their success wrap through the inherited interestInBehavior before output.
 * The rename, export, reorder, publish-check, lock and share endpoints return without that call.
 */
public class SchemaManageService extends BehaviorService implements ISchemaManageService, IUserContextable, IDBAccessable {

    /**
     * Supplies the caller's user id, which owns personal schemas and is the fallback spaceId when
     * the request gives none.
     */
    private UserContext userContext;
    /**
     * Only handed on to the two domain objects when they are first built.
     */
    private ITransactionManagement tx;
    private IDBExecutor dbExecutor;
    /**
     * Built on first use by getSchemaDomain and reused for the life of this service, so setter
     * calls made after that point do not reach it.
     */
    protected SchemaDomain schemaDomain;

    /**
     * Built on first use by getCollaborationLockDomain, with the same one-time capture of tx,
     * dbExecutor and userContext as schemaDomain.
     */
    private CollaborationLockDomain collaborationLockDomain;

    public final void setUserContext(UserContext userContext) {
        this.userContext = userContext;
    }

    public void setTx(ITransactionManagement tx) {
        this.tx = tx;
    }

    public void setDBExecutor(IDBExecutor dbExecutor) {
        this.dbExecutor = dbExecutor;
    }

    /**
     * Creates the domain once and wires the current tx, user context and executor into it. Every
     * endpoint goes through this method, so the setters must already have run by then.
     */
    private SchemaDomain getSchemaDomain() {
        if (schemaDomain == null) {
            schemaDomain = new SchemaDomain();
            schemaDomain.setTx(tx);
            schemaDomain.setUserContext(userContext);
            schemaDomain.setDBExecutor(dbExecutor);
        }
        return schemaDomain;
    }
    /**
     * Same lazy pattern as getSchemaDomain, but the dependencies are passed through the
     * constructor.
     */
    private CollaborationLockDomain getCollaborationLockDomain() {
        if (collaborationLockDomain == null) {
            collaborationLockDomain = new CollaborationLockDomain(tx, dbExecutor, userContext);
        }
        return collaborationLockDomain;
    }

    @CheckSpacePermit(skipIfAbsent = true)
    @Override
    public final byte[] schemaManage_loadAttrs(Map<String, String> params) {
        String bizTag = params.get("bizTag");
        String sSource = params.get("source");
        // source defaults to 0 when absent. A non-numeric value makes parseInt throw here, before
        // the try, so that exception reaches the caller instead of becoming an error response.
        int source = 0;
        if (sSource != null) {
            source = Integer.parseInt(sSource);
        }
        String userId = userContext.getUserId();
        try {
            // The wrap starts with data Boolean true as a marker. The check further down uses it
            // to tell that no fallback branch put a list into the wrap.
            ResponseSuccessWrap wrap = new ResponseSuccessWrap(true);
            ArrayList<SchemaAttrVO> schemaAttrVOList = getSchemaDomain().loadSchemaAttrs(bizTag, userId, source);
            //定制的方案中有默认方案，就不查默认方案和权限方案
            //未定制默认方案，查默认方案；没有默认方案，查询权限方案；权限方案没有默认方案的，不再进一步查询
            if (PublishUtil.isPublish(bizTag)) {
                // The caller's own list already marks a default, so it is returned unchanged and
                // no further lookups run.
                String isSetDefaultSchema = checkCustomSetDefaultSchema(schemaAttrVOList);
                if (isSetDefaultSchema != null) {
                    wrap.setData(schemaAttrVOList);
                }else{
                    // Reads the publisher's list stored under "SystemUser". If it marks a default,
                    // that flag is copied onto the caller's entry with the same fId. Example:
                    // publisher default fId "B", caller list [A, B] gives B isDefault true.
                    ArrayList<SchemaAttrVO> publishSchemaAttr = getSchemaDomain().loadSchemaAttrs(bizTag, "SystemUser", source);
                    String isPublishSetDefaultSchema = checkCustomSetDefaultSchema(publishSchemaAttr);
                    if (isPublishSetDefaultSchema != null) {
                        for(SchemaAttrVO schemaAttrVO : schemaAttrVOList){
                            if(isPublishSetDefaultSchema.equals(schemaAttrVO.getfId())){
                                schemaAttrVO.setIsDefault(true);
                            }
                        }
                        wrap.setData(schemaAttrVOList);
                    }else{
                        // Role fallback: authority roles for the bizTag are narrowed in place by
                        // retainAll to those the user holds. Only the first remaining role's list
                        // is read, and it is used only when it marks a default.
                        List<String> authorityRoles = getSchemaDomain().loadAuthorityRoles(bizTag);
                        Set<String> userRoleIds = IntegratedHelper.getUserRoleIds(userId);
                        authorityRoles.retainAll(userRoleIds);
                        if (authorityRoles.size() > 0) {
                            ArrayList<SchemaAttrVO> schemaAttrVOS = getSchemaDomain().loadSchemaAttrs(bizTag, authorityRoles.get(0), source);
                            String isHaveDefaultSchema = checkCustomSetDefaultSchema(schemaAttrVOS);
                            if (isHaveDefaultSchema != null) {
                                wrap.setData(schemaAttrVOS);
                            }
                        }
                    }
                    // Data still holds the Boolean true marker when the role path found nothing,
                    // because true.toString() parses back to true. A list's toString never parses
                    // as true, so a list already placed in the wrap is kept.
                    if (Boolean.parseBoolean(wrap.getData().toString())) {
                        wrap.setData(schemaAttrVOList);
                    }
                }
            } else {
                wrap.setData(schemaAttrVOList);
            }

            interestInBehavior(wrap, 0L, null);
            return ResponseUtil.output(wrap);
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /**
     * Returns the fId of the first entry whose IsDefault is true, or null when the list is empty
     * or has no default. A null list throws on size().
     */
    public String checkCustomSetDefaultSchema(ArrayList<SchemaAttrVO> schemaAttrVOList) {
        if (schemaAttrVOList.size() > 0) {
            for (SchemaAttrVO schemaAttrVO : schemaAttrVOList) {
                if (schemaAttrVO.IsDefault()) {
                    return schemaAttrVO.getfId();
                }
            }
        }
        return null;
    }

    @CheckSpacePermit(skipIfAbsent = true)
    @Override
    public final byte[] schemaManage_loadContent(Map<String, String> params) {
        String fId = params.get("fId");
        String bizTag = params.get("bizTag");
        String sSource = params.get("source");
        // Same source parsing as loadAttrs: absent means 0, and a bad number throws before the
        // try.
        int source = 0;
        if (sSource != null) {
            source = Integer.parseInt(sSource);
        }
        String userId = userContext.getUserId();
        SchemaContentVO vo = null;
        try {
            vo = getSchemaDomain().loadSchemaContent(fId, bizTag, userId, source);
            ResponseSuccessWrap wrap = new ResponseSuccessWrap(vo);
            interestInBehavior(wrap, 0L, null);
            return ResponseUtil.output(wrap);
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /**
     * AskData 场景专用的 SchemaContent 加载：
     * <p>
     * 根据 tableId + viewInfos 直接生成 ModelBook，按 schemaType=3 封装成 SchemaContentVO 返回。
     * <p>
     * 缺失 tableId 或 viewInfos 时直接返回 null。
     */
    @CheckSpacePermit(skipIfAbsent = true)
    @Override
    public final byte[] schemaManage_askDataLoadContent(Map<String, String> params) {
        String tableId = params.get("tableId");
        String viewInfos = params.get("viewInfos");
        // Only the length of viewInfos is logged, not its content, so large payloads stay out of
        // the log.
        LogUtil.info("[AskData] schemaManage_askDataLoadContent 入参: tableId=" + tableId
                + ", viewInfosLen=" + (viewInfos != null ? viewInfos.length() : 0));
        // StringUtils.isEmpty treats null and "" alike, so either missing parameter ends the call
        // before any data source work.
        if (StringUtils.isEmpty(tableId) || StringUtils.isEmpty(viewInfos)) {
            LogUtil.warn("[AskData] schemaManage_askDataLoadContent 参数缺失: tableId 或 viewInfos 为空");
            ResponseSuccessWrap wrap = new ResponseSuccessWrap(null);
            interestInBehavior(wrap, 0L, null);
            return ResponseUtil.output(wrap);
        }

        try {
            SchemaContentVO vo = generateSchemaFromTableIdAndViewInfos(tableId, viewInfos);
            if (vo != null) {
                LogUtil.info("[AskData] schemaManage_askDataLoadContent 生成 schema 成功, tableId=" + tableId);
                ResponseSuccessWrap wrap = new ResponseSuccessWrap(vo);
                interestInBehavior(wrap, 0L, null);
                return ResponseUtil.output(wrap);
            }
        } catch (Exception e) {
            LogUtil.error("AskData schema generate failed, tableId=" + tableId, e);
            return ResponseUtil.output(e);
        }

        LogUtil.warn("[AskData] schemaManage_askDataLoadContent 生成 schema 返回 null, tableId=" + tableId);
        ResponseSuccessWrap wrap = new ResponseSuccessWrap(null);
        interestInBehavior(wrap, 0L, null);
        return ResponseUtil.output(wrap);
    }

    /**
     * 解析 viewInfos，依次对每个 view 尝试生成 ModelBook，取第一个成功的作为结果。
     */
    private SchemaContentVO generateSchemaFromTableIdAndViewInfos(String tableId, String viewInfos) {
        // Resolves the data source once per tableId. A null creator returns null before the view
        // list is even decoded.
        AbstractDomain.IDataSourceCreator dataSourceCreator =
                DataSourceCreatorFactory.getDataSourceCreator(userContext, dbExecutor, tableId);
        if (dataSourceCreator == null) {
            LogUtil.warn("[AskData] generateSchemaFromTableIdAndViewInfos dataSourceCreator 为空, tableId=" + tableId);
            return null;
        }
        Generator generator = new Generator();

        // Decoded as a raw List of any JSON values. A decoding exception here is outside the
        // per-view try and goes up to the caller.
        List<?> viewList = (List<?>) JsonUtil.decodeFromString(viewInfos, List.class);
        if (viewList == null || viewList.isEmpty()) {
            LogUtil.warn("[AskData] generateSchemaFromTableIdAndViewInfos viewInfos 解析为空或空数组, tableId=" + tableId);
            return null;
        }

        // Views are tried in list order and the first one that yields a ModelBook wins. Example:
        // views [v1, v2] where v1 throws gives the schema for v2.
        for (Object viewObj : viewList) {
            try {
                // Meta is rebuilt for each view inside the try, so a failure while reading
                // metadata only skips that view.
                Meta meta = new MetaDomain(dataSourceCreator).getMeta();
                // Each element is re-encoded to JSON so that View.decodeFromJson can parse it,
                // whatever map form the generic decoder produced.
                String viewStr = JsonUtil.encodeToString(viewObj);
                View view = View.decodeFromJson(viewStr);
                ModelBook modelBook;
                try {
                    modelBook = generator.generateSquare(view, meta);
                } catch (Generator.UnknownViewTypeException e) {
                    // 根据 (measureCount, dimensionCount) 推一个最接近的 ViewType 补上再生成一次
                    LogUtil.error("Unknown View Type, try fallback", e);
                    // The fallback type is set on the view and generation is retried exactly once.
                    // A second UnknownViewTypeException falls to the generic catch below and the
                    // view is skipped.
                    view.setViewType(fallbackViewType(view));
                    modelBook = generator.generateSquare(view, meta);
                }
                if (modelBook == null) {
                    // A null book is not an error. The loop simply moves on to the next view.
                    continue;
                }
                SchemaContentVO vo = new SchemaContentVO();
                // Uses schemaType 3, the same value loadTemplateSchemaContent sets, and takes the
                // schema name from the view title.
                vo.setSchemaType(3);
                vo.setSchemaContent(modelBook);
                vo.setSchemaName(view.getTitle());
                return vo;
            } catch (Generator.UnfitViewTypeException e) {
                LogUtil.error("Unfit View Type", e);
            } catch (Exception e) {
                LogUtil.error("View schema generate failed", e);
                // 单个 view 失败不中断后续 view 的尝试
            }
        }
        LogUtil.warn("[AskData] generateSchemaFromTableIdAndViewInfos 所有 view 生成均失败, tableId=" + tableId);
        return null;
    }

    /**
     * viewType 无法识别时的兜底推算。
     * <p>
     * 规则：
     * <ul>
     *   <li>没维度、没度量：Grid</li>
     *   <li>没度量：Grid</li>
     *   <li>没维度：Kpi</li>
     *   <li>度量 >= 2：SeriesBar</li>
     *   <li>其余：Bar</li>
     * </ul>
     */
    private ViewType fallbackViewType(View view) {
        int dimCount = view.getDimensionCount();
        int measureCount = view.getMeasureCount();
        if (measureCount == 0 && dimCount == 0) {
            return ViewType.Grid;
        }
        if (measureCount == 0) {
            return ViewType.Grid;
        }
        if (dimCount == 0) {
            return ViewType.Kpi;
        }
        return measureCount > 1 ? ViewType.SeriesBar : ViewType.Bar;
    }

    /**
     * Unlike the public loaders, source has no default here. A missing source makes parseInt throw
     * NumberFormatException inside loadCustomContent's try, so the template fallback is never
     * reached.
     */
    private SchemaContentVO loadDefaultSchemaContent(Map<String, String> params)
            throws AbstractIntegratedException, SchemaManagerException {
        String fId = params.get("fId");
        String bizTag = params.get("bizTag");
        String sSource = params.get("source");
        int source = Integer.parseInt(sSource);
        String userId = userContext.getUserId();
        return getSchemaDomain().loadSchemaContent(fId, bizTag, userId, source);
    }

    @CheckSpacePermit(skipIfAbsent = true)
    @Override
    public byte[] schemaManage_loadCustomContent(Map<String, String> params) {
        try {
            //加载存于数据库的默认定制模型
            SchemaContentVO vo = loadDefaultSchemaContent(params);
            if (null == vo) {
                //加载第三方的定制模型
                vo = loadTemplateSchemaContent(params);
            }
            ResponseSuccessWrap wrap = new ResponseSuccessWrap(vo);
            interestInBehavior(wrap, 0L, null);
            return ResponseUtil.output(wrap);
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /**
     * Returns null when no ICustomSchemaStrategy is registered or it yields no ModelBook. Unlike
     * the AskData path, no schema name is set on the result.
     */
    private SchemaContentVO loadTemplateSchemaContent(Map<String, String> params) throws CustomSchemaException {
        ICustomSchemaStrategy customSchemaService = CustomStrategyRegistrar.getStrategy(ICustomSchemaStrategy.class);
        if (null != customSchemaService) {
            ModelBook modelBook = customSchemaService.loadCustomModelBook(params);
            if (null != modelBook) {
                SchemaContentVO vo = new SchemaContentVO();
                vo.setSchemaType(3);
                vo.setSchemaContent(modelBook);
                return vo;
            }
        }
        return null;
    }

    @CheckSpacePermit(skipIfAbsent = true)
    @Override
    public final byte[] schemaManage_setDefaultAttr(Map<String, String> params) {
        String bizTag = params.get("bizTag");
        String modelJsonString = params.get("model");
        // The model is decoded before the try, so a decode failure is not turned into an error
        // response. The source comes from the decoded VO, not from the params.
        SchemaAttrVO vo = JsonUtil.decodeFromString(modelJsonString, SchemaAttrVO.class);
        int source = vo.getSource();
        boolean editPublishSchema = Boolean.parseBoolean(params.get("editPublishSchema"));
        String userId = editPublishSchema ? "SystemUser" : userContext.getUserId();

        try {
            Boolean setSchemaDefaultResult = getSchemaDomain().setSchemaDefaultAttr(bizTag, userId, source, vo);
            // checkPublishInfoSource is asked with the real caller id, not "SystemUser", and it
            // gates whether publish info is touched at all.
            if (editPublishSchema && getSchemaDomain().checkPublishInfoSource(bizTag, userContext.getUserId())) {
                String schemaId = "";
                // The publish default becomes this schema when it is now the default. Otherwise it
                // becomes the first schema the domain lists for the bizTag, or "" when that list
                // is empty.
                if (vo.IsDefault()) {
                    schemaId = vo.getfId();
                } else {
                    List<SchemaBO> schemaByBiztagList = getSchemaDomain().findSchemaByBiztag(bizTag, userId, source, null);
                    schemaId = schemaByBiztagList.size() > 0 ? schemaByBiztagList.get(0).getfId() : "";
                }
                getSchemaDomain().updatePublishInfoByFid(bizTag, userContext.getUserId(), schemaId);
            }
            ResponseSuccessWrap wrap = new ResponseSuccessWrap(setSchemaDefaultResult);
            interestInBehavior(wrap, 0L, null);
            return ResponseUtil.output(wrap);
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    @CheckSpacePermit(skipIfAbsent = true)
    @Override
    public final byte[] schemaManage_deleteSchema(Map<String, String> params) {
        String fId = params.get("fId");
        boolean editPublishSchema = Boolean.parseBoolean(params.get("editPublishSchema"));
        String userId = userContext.getUserId();
        try {
            String spaceId = params.get("spaceId");
            if (StringUtils.isEmpty(spaceId)) {
                spaceId = userId;
            }
            if (editPublishSchema) {
                String bizTag = params.get("bizTag");
                String sSource = params.get("source");
                // Parsed inside the try, so a bad source here becomes an error response, unlike in
                // loadAttrs.
                int source = 0;
                if (sSource != null) {
                    source = Integer.parseInt(sSource);
                }
                // Queried under "SystemUser" with fId as an extra argument. An empty result
                // answers "noSchema" and nothing is deleted.
                List<SchemaBO> schemaByBiztagList = getSchemaDomain().findSchemaByBiztag(bizTag, "SystemUser", source, fId);
                if (schemaByBiztagList.size() == 0) {
                    ResponseSuccessWrap wrap = new ResponseSuccessWrap("noSchema");
                    interestInBehavior(wrap, 0L, null);
                    return ResponseUtil.output(wrap);
                }
                //判断是否存在默认方案，且其值是否就是要删除的id
                SchemaBO defaultSchema = getSchemaDomain().findDefaultSchemaInPublish(bizTag, userId, source);
                //不存在，或者存在默认，但是就是要删除的那个
                if (defaultSchema == null || (defaultSchema != null && Objects.equals(defaultSchema.getfId(), fId))) {
                    //更新发布表，默认方案id，选列表第一条
                    String schemaId = schemaByBiztagList.get(0).getfId();
                    getSchemaDomain().updatePublishInfoByFid(bizTag, userId, schemaId);
                }
            }
            // The delete itself always runs with the caller's id, even when editPublishSchema is
            // set.
            ResponseSuccessWrap wrap = new ResponseSuccessWrap(getSchemaDomain().deleteSchema(spaceId, fId, userId));
            interestInBehavior(wrap, 0L, null);
            return ResponseUtil.output(wrap);
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    @CheckSpacePermit(skipIfAbsent = true)
    @Override
    public final byte[] schemaManage_updateSchema(Map<String, String> params) {
        String bizTag = params.get("bizTag");
        //最新更新的ModelBook的JSON字符串
        String modelJsonString = params.get("model");
        String editPublishSchema = params.get("editPublishSchema");
        // Decoded before the try, so a bad model string raises outside the error wrapping.
        SchemaVO vo = ModelJsonDecoder.decode(modelJsonString, SchemaVO.class);
        // This is a case-sensitive string test, while setDefaultAttr and deleteSchema use
        // Boolean.parseBoolean, which also accepts "TRUE".
        String userId = "true".equals(editPublishSchema) ? "SystemUser" : userContext.getUserId();
        try {
            String spaceId = params.get("spaceId");
            if (StringUtils.isEmpty(spaceId)) {
                spaceId = userContext.getUserId();
            }
            ResponseSuccessWrap wrap = new ResponseSuccessWrap(getSchemaDomain().saveSchema(spaceId, bizTag, userId, vo));
            //保存/另存为发布方案，在原默认条件删除的情况下，选择第一个作为默认条件
            if ("true".equals(editPublishSchema)) {
                // Read after the save, so the list includes the schema just written. Source is
                // always 0 here.
                List<SchemaBO> schemaBOList = getSchemaDomain().loadAllPublishSchemaAttrByBizTag(bizTag, userId, 0);
                // Example: three publish schemas, none marked default, and the saved one has seq
                // 2, which equals size minus 1. It then becomes the publish default. A schema
                // marked default always does.
                if (vo.getSchemaAttr().IsDefault() ||
                        (!judgePublisherSetDefaultSchema(schemaBOList) && vo.getSchemaAttr().getSeq() == (schemaBOList.size() - 1))) {
                    getSchemaDomain().updatePublishInfoByBiztag(bizTag, userContext.getUserId(), vo.getSchemaAttr().getfId());
                }
            }
            interestInBehavior(wrap, 0L, null);
            return ResponseUtil.output(wrap);
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    @CheckSpacePermit(skipIfAbsent = true)
    @Override
    public final byte[] schemaManage_renameSchema(Map<String, String> params) {
        String fId = params.get("fId");
        String name = params.get("name");
        String bizTag = params.get("bizTag");
        String sSource = params.get("source");
        int schemaType = Integer.parseInt(params.get("schemaType"));
        int source = 0;
        if (sSource != null) {
            source = Integer.parseInt(sSource);
        }
        String userId = userContext.getUserId();
        try {
            String spaceId = params.get("spaceId");
            if(StringUtils.isEmpty(spaceId)) {
                spaceId = userId;
            }
            getSchemaDomain().renameSchema(spaceId, fId, name, bizTag, source, userId, schemaType);
            ResponseSuccessWrap wrap = new ResponseSuccessWrap(true);
            return ResponseUtil.output(wrap);
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    @CheckSpacePermit(skipIfAbsent = true)
    @Override
    public byte[] schemaManage_exportSql(Map<String, String> params) {
        String fid = params.get("fId");
        IFile exportFile = FileFactory.newTempFile(TempFileType.EXPORT);
        try {
            getSchemaDomain().export(exportFile, fid);
            ResponseSuccessWrap wrap = new ResponseSuccessWrap(exportFile.getName());
            return ResponseUtil.output(wrap);
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    @CheckSpacePermit(skipIfAbsent = true)
    @Override
    public byte[] schemaManage_updateSeq(Map<String, String> params) {
        String bizTag = params.get("bizTag");
        String clickPublishSchemaUpIcon = params.get("clickPublishSchemaUpIcon");
        String arrAllSchema = params.get("arrAllSchema");
        // Decoded before the try, so a malformed schemaList is not turned into an error response.
        List<SchemaAttrVO> schemaAttrVOList = JsonUtil.decodeFromString(params.get("schemaList"), SchemaAttrVOList.class).getSchemaAttrVOList();
        try {
            if (arrAllSchema != null) {
                List<SchemaAttrVO> arrAllSchemaList = JsonUtil.decodeFromString(arrAllSchema, SchemaAttrVOList.class).getSchemaAttrVOList();
                boolean isSetDefaultSchema = judgePublisherSetDefaultSchema(arrAllSchemaList);
                // Runs only when the full list has no default and the up-icon flag is exactly
                // "true". Example: four schemas in arrAllSchema means the listed schema with seq 3
                // becomes the publish default.
                if (!isSetDefaultSchema && "true".equals(clickPublishSchemaUpIcon)) {
                    String schemaId = judgeSchemaContainMaxSeq(schemaAttrVOList, arrAllSchemaList.size());
                    if (schemaId != null) {
                        getSchemaDomain().updatePublishInfoByBiztag(bizTag, userContext.getUserId(), schemaId);
                    }
                }
            }
            // Sequence numbers are written after any publish-info update, so the publish default
            // is chosen from the client-sent seq values.
            getSchemaDomain().updateSeq(schemaAttrVOList);
            ResponseSuccessWrap wrap = new ResponseSuccessWrap(true);
            return ResponseUtil.output(wrap);
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /**
     * 查找序号为 length - 1 的方案，找到则返回其 fId，否则返回 null
     */
    private String judgeSchemaContainMaxSeq(List<SchemaAttrVO> schemaAttrVOList, int length) {
        for (SchemaAttrVO schemaAttrVO : schemaAttrVOList) {
            if (schemaAttrVO.getSeq() == length - 1) {
                return schemaAttrVO.getfId();
            }
        }
        return null;
    }

    /**
     * Returns true as soon as any SchemaAttrVO or SchemaBO element is marked default. Elements of
     * other types are skipped, and an empty list gives false.
     */
    private boolean judgePublisherSetDefaultSchema(List<?> schemaList) {
        for (int i = 0; i < schemaList.size(); i++) {
            if (schemaList.get(i) instanceof SchemaAttrVO) {
                SchemaAttrVO schemaAttrVO = (SchemaAttrVO) schemaList.get(i);
                if (schemaAttrVO.IsDefault()) return true;
            } else if (schemaList.get(i) instanceof SchemaBO) {
                SchemaBO schemaBO = (SchemaBO) schemaList.get(i);
                if (schemaBO.IsDefault()) return true;
            }
        }
        return false;
    }

    /**
     * 判断电子表格是否能做发布操作
     */
    @Override
    public byte[] judgePublishOper(Map<String, String> params) {
        try {
            String publishId = params.get("publishId");
            String dsbPublishId = params.get("dsbPublishId");
            String isEdit = params.get("isEdit");
            getSchemaDomain().judgePublishOper(publishId, dsbPublishId, isEdit);
            ResponseSuccessWrap wrap = new ResponseSuccessWrap(true);
            return ResponseUtil.output(wrap);
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    @Override
    public byte[] judgeSchemaIsDel(Map<String, String> params) {
        try {
            String schemaId = params.get("schemaId");
            ResponseSuccessWrap wrap = new ResponseSuccessWrap(getSchemaDomain().judgeSchemaIsDel(schemaId));
            return ResponseUtil.output(wrap);
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    @CheckSpacePermit(skipIfAbsent = true)
    @Override
    public byte[] loadAllPublishSchemaAttrByBizTag(Map<String, String> params) {
        String bizTag = params.get("bizTag");
        String sSource = params.get("source");
        int source = 0;
        if (sSource != null) {
            source = Integer.parseInt(sSource);
        }
        String userId = "SystemUser";
        try {
            ResponseSuccessWrap wrap = new ResponseSuccessWrap(getSchemaDomain().loadAllPublishSchemaAttrByBizTag(bizTag, userId, source));
            interestInBehavior(wrap, 0L, null);
            return ResponseUtil.output(wrap);
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /**
     * 判断a、b两表及其关联维表是否被设置参数全过滤/用户是否有a、b两表及其关联维表的一或多个权限筛选条件为无查看权限
     */
    @Override
    public byte[] checkPublishInfoAndAuthority(Map<String, String> params) {
        String bizTag = params.get("bizTag");
        String modelJsonString = params.get("model");
        String userId = userContext.getUserId();
        try {
            Map<String, String> checkResult = getSchemaDomain().checkPublishInfoAndPermission(bizTag, modelJsonString, userId);
            ResponseSuccessWrap wrap = new ResponseSuccessWrap(checkResult);
            return ResponseUtil.output(wrap);
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    @Override
    public byte[] getDefaultSchemaFid(Map<String, String> params) {
        String bizTag = params.get("bizTag");
        String sSource = params.get("source");
        int source = 0;
        if (sSource != null) {
            source = Integer.parseInt(sSource);
        }
        String userId = userContext.getUserId();
        try {
            String schemaFid = getSchemaDomain().getDefaultSchemaFid(bizTag, source, userId);
            ResponseSuccessWrap wrap = new ResponseSuccessWrap(schemaFid);
            return ResponseUtil.output(wrap);
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /**
     * The lock key is derived from schemaId by SchemaDomain.getSchemaLockedKey and scoped to
     * spaceId. The lock state is returned through AbstractThemeManageDomain.lockToVO.
     */
    @CheckSpacePermit
    public byte[] acquireLock(Map<String, String> params) {
        String spaceId = params.get("spaceId");
        String schemaId = params.get("schemaId");
        boolean isExplicitLock = Boolean.parseBoolean(params.get("isExplicitLock"));
        try {
            CollaborationLockDomain collaborationLockDomain = getCollaborationLockDomain();
            // Called only to build the shared SchemaDomain. Its return value is discarded, and the
            // key lookup that follows is static.
            getSchemaDomain();
            CollaborationLock lockInfo = collaborationLockDomain.acquireLock(
                    SchemaDomain.getSchemaLockedKey(schemaId),
                    isExplicitLock,
                    spaceId);
            return ResponseUtil.output(new ResponseSuccessWrap(AbstractThemeManageDomain.lockToVO(lockInfo)));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    @CheckSpacePermit
    public byte[] releaseLock(Map<String, String> params) {
        String spaceId = params.get("spaceId");
        String schemaId = params.get("schemaId");
        boolean isExplicitLock = Boolean.parseBoolean(params.get("isExplicitLock"));
        try {
            CollaborationLockDomain collaborationLockDomain = getCollaborationLockDomain();
            getSchemaDomain();
            // The argument order differs from acquireLock: spaceId comes first here, while
            // acquireLock takes the key first.
            collaborationLockDomain.releaseLock(spaceId,
                    SchemaDomain.getSchemaLockedKey(schemaId),
                    isExplicitLock);
            return ResponseUtil.output(new ResponseSuccessWrap(Boolean.TRUE));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }



    @Override
    public byte[] shareScheme(Map<String, String> params) {
        String schemeId = params.get("schemeId");
        String rolesJson = params.get("roles");
        String usersJson = params.get("users");
        List<String> roles = StringUtils.isBlank(rolesJson) ? Collections.emptyList() : JsonUtil.decodeFromString(rolesJson, List.class);
        List<String> users = StringUtils.isBlank(usersJson) ? Collections.emptyList() : JsonUtil.decodeFromString(usersJson, List.class);
        try {
            getSchemaDomain().shareScheme(schemeId, roles, users);
            return ResponseUtil.output(new ResponseSuccessWrap(Boolean.valueOf(true)));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    @Override
    public byte[] updateShare(Map<String, String> params) {
        String rolesJson = params.get("roles");
        String usersJson = params.get("users");
        List<String> roles = StringUtils.isBlank(rolesJson) ? Collections.emptyList() : JsonUtil.decodeFromString(rolesJson, List.class);
        List<String> users = StringUtils.isBlank(usersJson) ? Collections.emptyList() : JsonUtil.decodeFromString(usersJson, List.class);
        try {
            getSchemaDomain().updateShare(params.get("schemeId"), roles, users);
            return ResponseUtil.output(new ResponseSuccessWrap(Boolean.valueOf(true)));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    @Override
    public byte[] loadSharePermInfos(Map<String, String> params) {
        String schemeId = params.get("schemeId");
        try {
            Map<Integer, List<SchemePermissionInfoVo>> result = getSchemaDomain().loadSharePermInfos(schemeId);
            ResponseSuccessWrap wrap = new ResponseSuccessWrap(result);
            return ResponseUtil.output(wrap);
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    @Override
    public byte[] cancelShare(Map<String, String> params) {
        String schemeId = params.get("schemeId");
        try {
            getSchemaDomain().cancelShare(schemeId);
            return ResponseUtil.output(new ResponseSuccessWrap(Boolean.valueOf(true)));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    @Override
    public byte[] hideScheme(Map<String, String> params) {
        String schemeId = params.get("schemeId");
        try {
            getSchemaDomain().hideScheme(schemeId, userContext.getUserId());
            return ResponseUtil.output(new ResponseSuccessWrap(Boolean.valueOf(true)));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    @Override
    public byte[] cancelHide(Map<String, String> params) {
        String schemeId = params.get("schemeId");
        try {
            getSchemaDomain().cancelHidden(schemeId);
            return ResponseUtil.output(new ResponseSuccessWrap(Boolean.valueOf(true)));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    @Override
    public byte[] loadHiddenSchemes(Map<String, String> params) {
        String bizTag = params.get("bizTag");
        String userId = userContext.getUserId();
        String sourceType = params.get("sourceType");
        try {
            List<HiddenSchemeVo> result = getSchemaDomain().loadHiddenSchemes(bizTag, userId, sourceType);
            ResponseSuccessWrap wrap = new ResponseSuccessWrap(result);
            return ResponseUtil.output(wrap);
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

}
