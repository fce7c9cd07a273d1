/*
 * Serves the data-table modelling requests: each handler reads a string parameter map, does its
 * work, and returns a serialized response in which results are wrapped in ResponseSuccessWrap and
 * caught exceptions become error output through ResponseUtil. The user context, DB executor and
 * transaction manager arrive through setters, and the SourceTableDomain and SubjectDomain helpers
 * are built lazily from them, so the setters must run before the first handler call. The preview,
 * count and field-value handlers share one path: decode the entities and the source from JSON,
 * write the source name onto every entity, choose an effective user context, restore flex fields,
 * then hand off to a data service or domain.
 */
package com.dornemex.abi.table.service;

import com.dornemex.abi.collaboration.access.CheckSpacePermit;
import com.dornemex.abi.collaboration.access.SpaceAccessUtil;
import com.dornemex.abi.collaboration.access.SpaceResourceEnum;
import com.dornemex.abi.common.context.IUserContextable;
import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBAccessable;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.strategy.CustomStrategyRegistrar;
import com.dornemex.abi.data.model.designtime.AbstractEntity;
import com.dornemex.abi.data.model.designtime.AbstractSource;
import com.dornemex.abi.data.model.designtime.Entity;
import com.dornemex.abi.data.model.designtime.ModelDecoder;
import com.dornemex.abi.data.model.designtime.SourceTableBox;
import com.dornemex.abi.data.model.designtime.source.DBSource;
import com.dornemex.abi.data.model.vo.AbstractNode;
import com.dornemex.abi.data.model.vo.DesigntimeDataObject;
import com.dornemex.abi.data.model.vo.Entities;
import com.dornemex.abi.data.model.vo.PreviewDataModel;
import com.dornemex.abi.data.model.vo.Sources;
import com.dornemex.abi.engine.IDataTableEngine;
import com.dornemex.abi.engine.IDataTableEngineFactory;
import com.dornemex.abi.filesystem.manager.FileFactory;
import com.dornemex.abi.filesystem.manager.api.IFile;
import com.dornemex.abi.filesystem.manager.api.IFileVisitor;
import com.dornemex.abi.filesystem.manager.model.PersistentFileType;
import com.dornemex.abi.filesystem.manager.model.TempFileType;
import com.dornemex.abi.response.ResponseSuccessWrap;
import com.dornemex.abi.response.ResponseUtil;
import com.dornemex.abi.subject.domain.SubjectDomain;
import com.dornemex.abi.table.domain.SourceTableDomain;
import com.dornemex.abi.table.domain.SourceTableFormulaDomain;
import com.dornemex.abi.table.domain.process.SourceTableFixProcessor;
import com.dornemex.abi.table.domain.source.AbstractDataSourceDomain;
import com.dornemex.abi.table.domain.source.SourceDomainFactory;
import com.dornemex.abi.table.domain.source.file.domain.AbstractFileSourceDomain;
import com.dornemex.abi.table.model.RelationVO;
import com.dornemex.abi.table.model.SourceTableSummaryVO;
import com.dornemex.abi.util.JsonUtil;
import com.dornemex.abi.util.StringUtils;
import com.dornemex.abi.util.pagination.PaginationRequestData;
import com.dornemex.abi.util.pagination.PaginationUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Also implements the injection interfaces IUserContextable and IDBAccessable, which is how the
 * caller context and database access are supplied before any handler runs.
 */
public class SourceTableServiceImpl implements ISourceTableService, IUserContextable, IDBAccessable {

    /**
     * Caller's own context; used as is for sources that are not yet persisted, for field-value
     * lookups and for executeQuery.
     */
    protected UserContext userContext;
    protected IDBExecutor dbExecutor;
    protected ITransactionManagement tx;
    /**
     * Built once on first use from the fields set at that moment; setter calls made after that do
     * not reach this instance.
     */
    private SourceTableDomain sourceTableDomain;
    private SubjectDomain subjectDomain;

    public void setUserContext(UserContext userContext) {
        this.userContext = userContext;
    }

    public void setDBExecutor(IDBExecutor dbExecutor) {
        this.dbExecutor = dbExecutor;
    }

    public void setTx(ITransactionManagement tx) {
        this.tx = tx;
    }

    /**
     * Lazy creation means dbExecutor, tx and userContext must already be set, because they are
     * captured into the domain on the first call.
     */
    private SourceTableDomain getSourceTableDomain() {
        if (sourceTableDomain == null) {
            this.sourceTableDomain = new SourceTableDomain(dbExecutor, tx, userContext);
        }
        return sourceTableDomain;
    }

    private SubjectDomain getSubjectDomain() {
        if (subjectDomain == null) {
            this.subjectDomain = new SubjectDomain(userContext, dbExecutor);
        }
        return subjectDomain;
    }

    /**
     * Prefers the "entities" parameter when it decodes to a non-empty list; otherwise wraps the
     * single "entity" parameter. For example, entities="{entities:[]}" falls back to "entity". The
     * returned list always has exactly one element or more, which callers rely on when they take
     * get(0), and the fallback list is an immutable singleton.
     */
    private Entities resolveEntities(Map<String, String> params) {
        String entitiesJson = params.get("entities");
        if (entitiesJson != null) {
            Entities decoded = ModelDecoder.decode(entitiesJson, Entities.class);
            if (decoded != null && decoded.getEntities() != null && !decoded.getEntities().isEmpty()) {
                return decoded;
            }
        }
        String entityJson = params.get("entity");
        AbstractEntity entity = ModelDecoder.decode(entityJson, AbstractEntity.class);
        Entities entities = new Entities();
        entities.setEntities(Collections.singletonList(entity));
        return entities;
    }

    /**
     * 探测文件的字符编码
     */
    @Override
    public byte[] guessFileEncoding(Map<String, String> params) {
        // No space permission annotation here, unlike the table handlers; the guess works from the
        // file path alone.
        String filePath = params.get("filePath");
        try {
            String fileEncoding = AbstractFileSourceDomain.guessFileEncoding(filePath);
            return ResponseUtil.output(new ResponseSuccessWrap(fileEncoding));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /**
     * 获取有权限的数据表.
     */
    @Override
    @CheckSpacePermit
    public byte[] getTableInfos(Map<String, String> params) {
        try {
            String jsonSource = params.get("source");
            AbstractSource source = ModelDecoder.decode(jsonSource, AbstractSource.class);
            // The factory picks the domain implementation that matches the decoded source type.
            AbstractDataSourceDomain sourceDomain = SourceDomainFactory.getSourceDomain(source);
            // 获取用户态/应用态
            String spaceId = SpaceAccessUtil.getResolvedSpaceId(params);
            // The entity listing runs under the context returned for the resolved space id rather
            // than the caller's context.
            UserContext effectiveUserContext = getSourceTableDomain().resolveSpaceCreatorUserContext(spaceId);
            AbstractNode root = sourceDomain.getUsableEntities(effectiveUserContext, source);
            return ResponseUtil.output(new ResponseSuccessWrap(root));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /**
     * 获取数据表字段.
     */
    @Override
    @CheckSpacePermit
    public byte[] getTableFields(Map<String, String> params) {
        try {
            String jsonSource = params.get("source");
            String jsonEntity = params.get("entity");
            String jsonAssociateNames = params.get("associateNames");
            // A missing "associateNames" parameter gives null, which the next check treats the
            // same as an empty list.
            List<String> associateNames = jsonAssociateNames != null
                    ? JsonUtil.decodeFromStringToList(jsonAssociateNames, String.class)
                    : null;

            // The empty case returns before the source is decoded, so a bad or missing source goes
            // unnoticed when there is nothing to look up.
            if (associateNames == null || associateNames.size() == 0) {
                // 向前台输出空集合，而非null
                return ResponseUtil.output(new ResponseSuccessWrap(new DesigntimeDataObject[0]));
            }
            AbstractSource source = ModelDecoder.decode(jsonSource, AbstractSource.class);
            AbstractEntity abstractEntity = jsonEntity != null
                    ? ModelDecoder.decode(jsonEntity, AbstractEntity.class)
                    : null;

            AbstractDataSourceDomain sourceDomain = SourceDomainFactory.getSourceDomain(source);
            // 获取用户态/应用态
            String spaceId = SpaceAccessUtil.getResolvedSpaceId(params);
            UserContext effectiveUserContext = getSourceTableDomain().resolveSpaceCreatorUserContext(spaceId);
            // The results array keeps the order of associateNames, one designtime object per name,
            // all resolved against the same source and entity.
            DesigntimeDataObject[] results = new DesigntimeDataObject[associateNames.size()];
            for (int i = 0; i < associateNames.size(); i++) {
                results[i] = sourceDomain.getDesigntimeDataObject(effectiveUserContext, source,
                        associateNames.get(i), abstractEntity);
                // Flex-field properties are expanded on each object before serialization, so the
                // client receives them already expanded.
                DesigntimeDataObject.expandFlexFieldProperties(results[i]);
            }
            return ResponseUtil.output(new ResponseSuccessWrap(results));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /**
     * 根据模型获取预览数据.
     */
    @Override
    @CheckSpacePermit
    public byte[] getPreviewData(Map<String, String> params) {
        // Everything before the try block runs outside the error conversion, so a failure in
        // decoding, casting or get(0) reaches the caller as an exception, not as an error
        // response.
        Entities entities = resolveEntities(params);

        String jsonSource = params.get("source");

        List<AbstractEntity> allEntities = entities.getEntities();
        AbstractEntity primaryEntity = allEntities.get(0);
        // The cast requires the primary model to be an Entity; another AbstractEntity subtype
        // would throw ClassCastException here.
        Entity entity = (Entity) primaryEntity;
        // Only the primary entity has its selected properties filtered; any further entities are
        // passed on unchanged.
        SourceTableDomain.filterSelectedProperties(entity);
        AbstractSource source = ModelDecoder.decode(jsonSource, AbstractSource.class);

        // 将数据源名称传到模型中
        for (AbstractEntity e : allEntities) {
            ((Entity) e).setSource(source.getName());
        }
        Sources sources = new Sources();
        sources.setSources(Collections.singletonList(source));

            // The data service implementation is chosen from the primary entity alone and then
            // applied to the whole entity list.
            IEntityDataService dataExtractor = EntityDataServiceFactory.newDataService(primaryEntity);
        try {
            UserContext effectiveUserContext = null;
            // A source that has been persisted under this name is read with the space creator's
            // context; an unsaved draft is read with the caller's own context.
            boolean isPersisted = getSourceTableDomain().isSourcePersisted(source.getName());
            if (isPersisted) {
                String spaceId = SpaceAccessUtil.getResolvedSpaceId(params);
                // 获取用户态/应用态
                 effectiveUserContext = getSourceTableDomain().resolveSpaceCreatorUserContext(spaceId);
            } else {
                effectiveUserContext = userContext;
            }
            // Flex fields are restored on all entities with the same effective context that will
            // run the query, so the preview and the field definitions agree.
            SourceTableDomain.restoreFlexFieldsFromLive(effectiveUserContext, source, allEntities, true);

            // 是否采用分页形式
            String pageSizeStr = params.get("pageSize");
            String targetPageStr = params.get("targetPage");
            // Both pageSize and targetPage must be non-blank to page. If pageSize="20" and
            // targetPage is blank, the topRows branch runs; if topRows is also missing,
            // parseInt(null) throws NumberFormatException, which the catch turns into an error
            // response.
            boolean hasPagination = StringUtils.isNotBlank(pageSizeStr) && StringUtils.isNotBlank(targetPageStr);

            if (hasPagination) {
                int pageSize = Integer.parseInt(pageSizeStr);
                int targetPage = Integer.parseInt(targetPageStr);
                String totalRowStr = params.get("totalRow");
                // totalRow is optional and defaults to 0; PaginationUtil turns the raw total, page
                // and size into the values actually used for the query.
                int totalRow = StringUtils.isNotBlank(totalRowStr) ? Integer.parseInt(totalRowStr) : 0;

                PaginationRequestData paginationData = PaginationUtil.getCorrectRequestData(totalRow, targetPage,
                        pageSize);
                // The query uses the corrected page size and offset from PaginationUtil, not the
                // raw parameters.
                PreviewDataModel result = dataExtractor.getPreviewData(effectiveUserContext, paginationData.getPageSize(),
                        paginationData.getOffSet(), entities, sources);
                // The corrected totals and page values are sent back next to the data, so the
                // client can update its pager to what was actually served.
                Map<String, Object> paginationResult = new HashMap<>();
                paginationResult.put("totalRow", paginationData.getTotalRow());
                paginationResult.put("targetPage", paginationData.getTargetPage());
                paginationResult.put("pageSize", paginationData.getPageSize());
                paginationResult.put("previewData", result);
                return ResponseUtil.output(new ResponseSuccessWrap(paginationResult));
            } else {
                // Without pagination, topRows is required and caps the rows read.
                int topRows = Integer.parseInt(params.get("topRows"));
                PreviewDataModel result = dataExtractor.getPreviewData(effectiveUserContext, topRows, entities, sources);
                // Both branches put the rows under "previewData", so the client reads the same key
                // either way.
                Map<String, Object> paginationResult = new HashMap<>();
                paginationResult.put("previewData", result);
                return ResponseUtil.output(new ResponseSuccessWrap(paginationResult));
            }
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /**
     * 根据模型获取预览输出行数
     */
    @Override
    @CheckSpacePermit
    public byte[] getDataCount(Map<String, String> params) {
        // Follows the same decoding, tagging and context choice as getPreviewData, but skips
        // filterSelectedProperties and returns one row count instead of rows.
        Entities entities = resolveEntities(params);

        String jsonSource = params.get("source");

        List<AbstractEntity> allEntities = entities.getEntities();
        AbstractEntity primaryEntity = allEntities.get(0);
        AbstractSource source = ModelDecoder.decode(jsonSource, AbstractSource.class);

        // 将数据源名称传到模型中
        for (AbstractEntity e : allEntities) {
            ((Entity) e).setSource(source.getName());
        }
        Sources sources = new Sources();
        sources.setSources(Collections.singletonList(source));
        try {
            UserContext effectiveUserContext = null;
            // 是否已经发布过，如果发布过，则需要获取应用态身份上下文
            boolean isPersisted = getSourceTableDomain().isSourcePersisted(source.getName());
            if (isPersisted){
                String spaceId = SpaceAccessUtil.getResolvedSpaceId(params);
                // 获取用户态/应用态
                effectiveUserContext = getSourceTableDomain().resolveSpaceCreatorUserContext(spaceId);
            }else {
                effectiveUserContext = userContext;
            }
            IEntityDataService dataService = EntityDataServiceFactory.newDataService(primaryEntity);

            // Flex fields are restored before counting so that the count sees the same columns a
            // preview would.
            SourceTableDomain.restoreFlexFieldsFromLive(effectiveUserContext, source, allEntities, true);
            Long result = dataService.getDataCount(effectiveUserContext, entities, sources);
            return ResponseUtil.output(new ResponseSuccessWrap(result));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /**
     * 保存数据表模型.
     */
    @Override
    @CheckSpacePermit(type = SpaceResourceEnum.SUBJECT, pattern = "subjectId")
    public byte[] saveSourceTableModel(Map<String, String> params) {
        String subjectId = params.get("subjectId");
        String modelsJson = params.get("models");
        String spaceId = SpaceAccessUtil.getResolvedSpaceId(params);
        // Boolean.parseBoolean gives true only for "true" in any letter case; a missing or other
        // value gives false.
        boolean updateAllSource = Boolean.parseBoolean(params.get("updateAllSource"));

        try {
            // A single request can save several table models at once; each SourceTableBox is
            // handed to the domain together with the space and subject ids.
            SourceTableBox[] boxes = ModelDecoder.decodeArray(modelsJson, SourceTableBox.class);
            getSourceTableDomain().saveSourceTableModel(spaceId, subjectId, boxes, updateAllSource);
            // The response carries the same boxes array that was passed to the domain for saving.
            return ResponseUtil.output(new ResponseSuccessWrap(boxes));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /**
     * 加载数据表原型模型.
     */
    @Override
    @CheckSpacePermit(type = SpaceResourceEnum.SUBJECT, pattern = "subjectId")
    public byte[] loadSourceTableModel(Map<String, String> params) {
        String subjectId = params.get("subjectId");
        String tableId = params.get("tableId");
        try {
            // The subject is checked first, so a missing subject fails before any table model is
            // loaded.
            this.getSubjectDomain().checkSubjectExist(subjectId);
            SourceTableBox box = getSourceTableDomain().loadSourceTableModel(subjectId, tableId);
            String spaceId = SpaceAccessUtil.getResolvedSpaceId(params);
            UserContext effectiveUserContext = getSourceTableDomain().resolveSpaceCreatorUserContext(spaceId);
            // The loaded model is adjusted with the space creator's context before it is returned.
            SourceTableFixProcessor.fixForDataModeling(effectiveUserContext, box);
            // Only DB sources go through sanitizeForFrontend before being sent; other source types
            // are returned as loaded.
            if (box.getSource() instanceof DBSource) {
                DBSource.sanitizeForFrontend((DBSource) box.getSource());
            }
            return ResponseUtil.output(new ResponseSuccessWrap(box));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /**
     * 获取对应字段的供选择值列表.
     */
    @Override
    @CheckSpacePermit
    public byte[] getTableFieldSupplied(Map<String, String> params) {
        // Unlike preview and count, this handler never checks whether the source is persisted; it
        // always works under the caller's own context.
        Entities entities = resolveEntities(params);
        String jsonSource = params.get("source");
        String field = params.get("field");
        List<AbstractEntity> allEntities = entities.getEntities();
        Entity entity = (Entity) allEntities.get(0);
        AbstractSource source = ModelDecoder.decode(jsonSource, AbstractSource.class);

        // 将数据源名称传到模型中
        for (AbstractEntity e : allEntities) {
            ((Entity) e).setSource(source.getName());
        }

        try {
            // Flex fields are restored first so that the chosen field can be resolved even when it
            // is a flex field.
            SourceTableDomain.restoreFlexFieldsFromLive(userContext, source, allEntities, true);
            List<Map<String, Object>> result = getSourceTableDomain().getFieldSuppliedValues(userContext, entity, source, field, allEntities);
            return ResponseUtil.output(new ResponseSuccessWrap(result));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /**
     * 判断是否数据获取完成
     */
    @Override
    public byte[] isDataFetchCompleted(Map<String, String> params) {
        // No space permission annotation; the state is looked up by tableId only.
        String tableId = params.get("tableId");
        try {
            boolean completed = getSourceTableDomain().isDataFetchCompleted(tableId);
            return ResponseUtil.output(new ResponseSuccessWrap(completed));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /**
     * 异步启动数据获取任务
     */
    @Override
    @CheckSpacePermit(type = SpaceResourceEnum.SUBJECT, pattern = "subjectId")
    public byte[] startExtractData(Map<String, String> params) {
        String subjectId = params.get("subjectId");
        String tableId = params.get("tableId");
        try {
            this.getSubjectDomain().checkSubjectExist(subjectId);
            // 异步提交任务
            getSourceTableDomain().asyncExtractData(subjectId, tableId);
            ResponseSuccessWrap wrap = new ResponseSuccessWrap(null);
            return ResponseUtil.output(wrap);
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /**
     * 将数据模型持久化文件导出到临时文件目录
     */
    @Override
    public byte[] exportToFile(Map<String, String> params) {
        String fileUrl = params.get("fileUrl");
        try {
            // Reads from the persistent data-modelling store and copies into a new temporary
            // export file.
            IFileVisitor sourceFile = FileFactory.newFileVisitor(PersistentFileType.DATAMODELING_DS, fileUrl);
            IFile exportFile = FileFactory.newTempFile(TempFileType.EXPORT);
            FileFactory.copy(sourceFile, exportFile, true);
            // Only the temp file name is returned, under the key "fileUrl", so the client refers
            // to the export by that name and not by the persistent path.
            String fileName = exportFile.getName();
            Map<String, String> result = new HashMap<>(2);
            result.put("fileUrl", fileName);
            return ResponseUtil.output(new ResponseSuccessWrap(result));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /**
     * 获取和资源相关的所有关系
     */
    @Override
    @CheckSpacePermit(type = SpaceResourceEnum.SUBJECT, pattern = "subjectId")
    public byte[] getRelations(Map<String, String> params) {
        String subjectId = params.get("subjectId");
        String resourceName = params.get("resourceName");

        try {
            List<RelationVO> relations = getSourceTableDomain().getRelationsByResourceName(subjectId, resourceName);
            return ResponseUtil.output(new ResponseSuccessWrap(relations));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /**
     * 检查单个计算列公式
     */
    @Override
    public byte[] checkCalcFieldFormula(Map<String, String> params) {
        String checkingJson = params.get("checking");
        try {
            // Both formula checks decode the same request type; this one returns the result for a
            // single formula, checkAllCalcFieldFormula the result for all of them.
            SourceTableFormulaDomain.CalcFieldCheckingRequest request = JsonUtil.decodeFromString(checkingJson,
                    SourceTableFormulaDomain.CalcFieldCheckingRequest.class);
            SourceTableFormulaDomain domain = new SourceTableFormulaDomain();
            SourceTableFormulaDomain.CheckingInfo info = domain.checkFormula(request);
            return ResponseUtil.output(new ResponseSuccessWrap(info));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /**
     * 检查所有的计算列公式
     */
    @Override
    public byte[] checkAllCalcFieldFormula(Map<String, String> params) {
        String checkingJson = params.get("checking");
        try {
            SourceTableFormulaDomain.CalcFieldCheckingRequest request = JsonUtil.decodeFromString(checkingJson,
                    SourceTableFormulaDomain.CalcFieldCheckingRequest.class);
            // A new SourceTableFormulaDomain is built for each call, so no checking state is
            // carried between requests.
            SourceTableFormulaDomain domain = new SourceTableFormulaDomain();
            SourceTableFormulaDomain.CalcFieldCheckingAllResponse result = domain.checkAllFormula(request);
            return ResponseUtil.output(new ResponseSuccessWrap(result));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    @CheckSpacePermit(type = SpaceResourceEnum.SUBJECT, pattern = "subjectId")
    public byte[] executeQuery(Map<String, String> params) {
        String subjectId = params.get("subjectId");
        String sql = params.get("sql");

        // The engine comes from the factory strategy registered with CustomStrategyRegistrar and
        // is created for each call from the current dbExecutor.
        IDataTableEngine dataTableEngine = CustomStrategyRegistrar.getStrategy(IDataTableEngineFactory.class).create(dbExecutor);
        try {
            // Rows are built as lists of column values read with getString and kept in column
            // order. For example, a result with 2 columns and 3 rows becomes three lists of two
            // strings each.
            return ResponseUtil.output(new ResponseSuccessWrap(dataTableEngine.executeQueryByBizTag(subjectId, sql, rs -> {
                try {
                    List<List> res = new ArrayList<>();
                    while (rs.next()) {
                        List<Object> row = new ArrayList<>();
                        // JDBC columns are 1-based, hence the loop runs from 1 through
                        // getColumnCount inclusive.
                        for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                            row.add(rs.getString(i));
                        }
                        res.add(row);
                    }
                    return res;
                } catch (SQLException e) {
                    // SQLException is checked and cannot leave the lambda directly, so it is
                    // wrapped in RuntimeException and then reaches the outer catch as an error
                    // response.
                    throw new RuntimeException(e);
                }
            }, userContext)));
        } catch (Exception e){
            return ResponseUtil.output(e);
        }
    }

    /**
     * 获取数据表列表摘要信息
     */
    @Override
    @CheckSpacePermit(type = SpaceResourceEnum.SUBJECT, pattern = "subjectId")
    public byte[] listSourceTableSummary(Map<String, String> params) {
        String subjectId = params.get("subjectId");

        try {
            // A new SourceTableDomain is built here instead of using the cached one, so it picks
            // up the fields as they are at call time.
            SourceTableDomain domain = new SourceTableDomain(dbExecutor, tx, userContext);
            List<SourceTableSummaryVO> result = domain.listSourceTableSummary(subjectId);
            return ResponseUtil.output(new ResponseSuccessWrap(result));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /**
     * 预览已物化的数据.
     */
    @Override
    @CheckSpacePermit(type = SpaceResourceEnum.RESOURCE, pattern = "tableId")
    public byte[] previewMaterializedData(Map<String, String> params) {
        try {
            String tableId = params.get("tableId");
            String model = params.get("model");
            // Missing values default to 100 rows and offset 0. A non-numeric value throws
            // NumberFormatException, which is caught below.
            int pageSize = Integer.parseInt(params.getOrDefault("pageSize", "100"));
            int offset = Integer.parseInt(params.getOrDefault("offset", "0"));

            // Out-of-range values are clamped: pageSize "0" becomes 100 and offset "-5" becomes 0.
            if (pageSize <= 0) {
                pageSize = 100;
            }
            if (offset < 0) {
                offset = 0;
            }

            // The client sends the table model along with tableId, and both are passed on to the
            // domain for the preview.
            SourceTableBox box = ModelDecoder.decode(model, SourceTableBox.class);

            SourceTableDomain domain = new SourceTableDomain(dbExecutor, tx, userContext);
            PreviewDataModel preview = domain.previewMaterializedData(tableId, box, pageSize, offset);
            return ResponseUtil.output(new ResponseSuccessWrap(preview));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }
}
