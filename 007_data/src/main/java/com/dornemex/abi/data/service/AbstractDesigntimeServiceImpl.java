/*
 * Turns map-of-string requests from a design-time UI into serialized byte responses about data
 * sources, entities, formulas, schedules and previews. Most methods follow one path: decode the
 * JSON "source" (and sometimes "entity") parameter with ModelDecoder, get a source domain from
 * SourceDomainFactory, call one domain operation, and wrap the result in a ResponseSuccessWrap.
 * Successful calls usually pass the wrap and the source type text to the inherited
 * interestInBehavior hook before ResponseUtil writes the bytes. Checked source failures go through
 * exceptionHandler, which picks a localized, masked or full error body. Every method reads the
 * shared userContext field, so setUserContext must be called before any request is served.
 */
package com.dornemex.abi.data.service;

import com.dornemex.abi.behavior.impl.BehaviorService;
import com.dornemex.abi.common.context.IUserContextable;
import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.exception.AbstractException;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.framework.server.annotation.iotask.IOTaskServiceMethodAnnotation;
import com.dornemex.abi.common.framework.server.annotation.longtime.LongTimeServiceMethodAnnotation;
import com.dornemex.abi.common.i18n.Messages;
import com.dornemex.abi.common.strategy.CustomStrategyRegistrar;
import com.dornemex.abi.common.systemvar.SystemVarType;
import com.dornemex.abi.data.domain.formula.DesigntimeFormulaDomain;
import com.dornemex.abi.data.domain.source.AbstractDataSourceDomain;
import com.dornemex.abi.data.domain.source.IGetCatlogable;
import com.dornemex.abi.data.domain.source.SourceDomainFactory;
import com.dornemex.abi.data.domain.source.api.AbstractOpenAPISourceDomain;
import com.dornemex.abi.data.domain.source.db.AbstractDBSourceDomain;
import com.dornemex.abi.data.domain.source.db.IDBConnectionSupporter;
import com.dornemex.abi.data.domain.source.db.IStoredProcedure;
import com.dornemex.abi.data.domain.source.db.util.SQLHelper;
import com.dornemex.abi.data.domain.source.file.domain.AbstractFileSourceDomain;
import com.dornemex.abi.data.exception.AbstractDBSourceException;
import com.dornemex.abi.data.exception.AbstractFileSourceException;
import com.dornemex.abi.data.exception.AbstractSourceException;
import com.dornemex.abi.data.exception.ConnectTimesExceedException;
import com.dornemex.abi.data.exception.CronExpressionParseException;
import com.dornemex.abi.data.exception.SubjectDataModelingException;
import com.dornemex.abi.data.exception.UnSupportDataSourceException;
import com.dornemex.abi.data.exception.api.OpenAPIException;
import com.dornemex.abi.data.exception.db.AbstractDBConnectException;
import com.dornemex.abi.data.exception.db.DBSPIParamMissException;
import com.dornemex.abi.data.exception.db.DBSPNotFoundException;
import com.dornemex.abi.data.exception.file.qs.QSFileNotFoundException;
import com.dornemex.abi.data.model.designtime.AbstractEntity;
import com.dornemex.abi.data.model.designtime.AbstractSource;
import com.dornemex.abi.data.model.designtime.Entity;
import com.dornemex.abi.data.model.designtime.ModelDecoder;
import com.dornemex.abi.data.model.designtime.StoredProcedureParameter;
import com.dornemex.abi.data.model.designtime.UnionEntity;
import com.dornemex.abi.data.model.designtime.source.DBSource;
import com.dornemex.abi.data.model.runtime.process.FixEntityColumnToRowProcess;
import com.dornemex.abi.data.model.vo.AbstractNode;
import com.dornemex.abi.data.model.vo.DesigntimeDataObject;
import com.dornemex.abi.data.model.vo.Entities;
import com.dornemex.abi.data.model.vo.FolderNode;
import com.dornemex.abi.data.model.vo.NameVO;
import com.dornemex.abi.data.model.vo.PreviewDataModel;
import com.dornemex.abi.data.model.vo.Sources;
import com.dornemex.abi.filesystem.manager.api.IFileVisitor;
import com.dornemex.abi.response.IResponseStrategy;
import com.dornemex.abi.response.ResponseErrorWrap;
import com.dornemex.abi.response.ResponseSuccessWrap;
import com.dornemex.abi.response.ResponseUtil;
import com.dornemex.abi.schedule.AbstractScheduleEngine;
import com.dornemex.abi.util.JsonUtil;
import com.dornemex.abi.util.LogUtil;
import com.dornemex.abi.util.StringUtils;
import com.dornemex.abi.util.pagination.PaginationRequestData;
import com.dornemex.abi.util.pagination.PaginationUtil;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class AbstractDesigntimeServiceImpl extends BehaviorService implements IDesigntimeService, IUserContextable {

    /**
     * Per-request user context handed to almost every domain call and used for localized messages;
     * it stays null until setUserContext runs, and checkFormula and getPreviewDataSysVars
     * dereference it directly.
     */
    protected UserContext userContext;

    public void setUserContext(UserContext userContext) {
        this.userContext = userContext;
    }

    /**
     * Lists catalog names for a source; a domain that does not implement IGetCatlogable is not an
     * error and yields an empty list.
     */
    @Override
    public byte[] getCatlog(Map<String, String> params) {
        try {
            String jsonSource = params.get("source");
            AbstractSource source = ModelDecoder.decode(jsonSource, AbstractSource.class);
            AbstractDataSourceDomain sourceDomain = SourceDomainFactory.getSourceDomain(source);
            List<NameVO> result = Collections.emptyList();
            if (sourceDomain instanceof IGetCatlogable) {
                IGetCatlogable catlogableSourceDomain = (IGetCatlogable) sourceDomain;
                result = catlogableSourceDomain.getCatlog(source);
            }
            ResponseSuccessWrap wrap = new ResponseSuccessWrap(result);
            // The behavior hook always gets 0L and the generic source type here, unlike
            // getDatabaseNameList, which reports the database type.
            interestInBehavior(wrap, 0L, source.getType().toString());
            return ResponseUtil.output(wrap);
        } catch (AbstractSourceException e) {
            return exceptionHandler(e);
        }
    }

    /**
     * Answers whether the source can be connected to; only domains implementing
     * IDBConnectionSupporter are actually probed, and any other supported source reports true
     * without contacting anything.
     */
    @Override
    public byte[] checkConnection(Map<String, String> params) {
        try {
            String jsonSource = params.get("source");
            AbstractSource source = ModelDecoder.decode(jsonSource, AbstractSource.class);
            AbstractDataSourceDomain sourceDomain = SourceDomainFactory.getSourceDomain(source);
            boolean result = true;
            if (sourceDomain instanceof IDBConnectionSupporter) {
                IDBConnectionSupporter connectionSupport = (IDBConnectionSupporter) sourceDomain;
                result = connectionSupport.checkConnection(userContext, source);
            }
            ResponseSuccessWrap wrap = new ResponseSuccessWrap(result);
            interestInBehavior(wrap, 0L, source.getType().toString());
            return ResponseUtil.output(wrap);
        } catch (UnSupportDataSourceException e) {
            return exceptionHandler(e);
        } catch (AbstractDBConnectException e) {
            return exceptionHandler(e);
        } catch (ConnectTimesExceedException e) {
            return exceptionHandler(e);
        }
    }

    /**
     * Returns the database names visible through a database source; both the domain and the
     * decoded model are cast to database types, so a non-database source ends in a
     * ClassCastException instead of a handled error.
     */
    @Override
    public byte[] getDatabaseNameList(Map<String, String> params) {
        try {
            String jsonSource = params.get("source");
            AbstractSource source = ModelDecoder.decode(jsonSource, AbstractSource.class);
            AbstractDBSourceDomain dbSourceDomain = (AbstractDBSourceDomain) SourceDomainFactory.getSourceDomain(source);
            List<String> result = dbSourceDomain.getDatabaseNameList(source, userContext);
            ResponseSuccessWrap wrap = new ResponseSuccessWrap(result);
            // Behavior is tagged with the DBSource database type rather than the generic source
            // type used elsewhere.
            interestInBehavior(wrap, 0L, ((DBSource) source).getDbType().toString());
            return ResponseUtil.output(wrap);
        } catch (UnSupportDataSourceException e) {
            return exceptionHandler(e);
        } catch (AbstractDBSourceException e) {
            return exceptionHandler(e);
        } catch (ConnectTimesExceedException e) {
            return exceptionHandler(e);
        }
    }
    
    @IOTaskServiceMethodAnnotation
    public byte[] scanAllEntity(Map<String, String> params) {
        // Decoding happens before the try block, so whatever ModelDecoder throws is not turned
        // into an error response by this method.
        String jsonSource = params.get("source");
        AbstractSource source = ModelDecoder.decode(jsonSource, AbstractSource.class);
        try {
            AbstractDataSourceDomain sourceDomain = SourceDomainFactory.getSourceDomain(source);
            // The domain returns an export identifier string instead of the scanned entities; that
            // identifier is the whole success payload.
            String exportUuid = sourceDomain.scanAllEntity(userContext, source);
            ResponseSuccessWrap wrap = new ResponseSuccessWrap(exportUuid);
            interestInBehavior(wrap, 0L, source.getType().toString());
            return ResponseUtil.output(wrap);
        } catch (SubjectDataModelingException e) {
            return exceptionHandler(e);
        } catch (AbstractIntegratedException e) {
            return exceptionHandler(e);
        }
    }

    /**
     * Returns the tree of entities the user may pick from a source, rooted at an AbstractNode
     * built by the source domain.
     */
    @Override
    public byte[] getUsableEntities(Map<String, String> params) {
        try {
            String jsonSource = params.get("source");
            AbstractSource source = ModelDecoder.decode(jsonSource, AbstractSource.class);
            AbstractDataSourceDomain sourceDomain = SourceDomainFactory.getSourceDomain(source);
            AbstractNode root = sourceDomain.getUsableEntities(userContext, source);
            ResponseSuccessWrap wrap = new ResponseSuccessWrap(root);
            interestInBehavior(wrap, 0L, source.getType().toString());
            return ResponseUtil.output(wrap);
        } catch (AbstractSourceException e) {
            return exceptionHandler(e);
        } catch (AbstractIntegratedException e) {
            return exceptionHandler(e);
        }
    }
    
    /**
     * Returns the schemas a source exposes as a string-to-string map built by the domain, with the
     * same decode, lookup and wrap steps as getUsableEntities.
     */
    public byte[] getUsableSchemas(Map<String, String> params) {
        try {
            String jsonSource = params.get("source");
            AbstractSource source = ModelDecoder.decode(jsonSource, AbstractSource.class);
            AbstractDataSourceDomain sourceDomain = SourceDomainFactory.getSourceDomain(source);
            Map<String, String> resultMap = sourceDomain.getUsableSchemas(userContext, source);
            ResponseSuccessWrap wrap = new ResponseSuccessWrap(resultMap);
            interestInBehavior(wrap, 0L, source.getType().toString());
            return ResponseUtil.output(wrap);
        } catch (AbstractSourceException e) {
            return exceptionHandler(e);
        } catch (AbstractIntegratedException e) {
            return exceptionHandler(e);
        }
    }

    /**
     * 获取文件数据源的可用实体
     */
    public byte[] getTableInfos(Map<String, String> params) {
        // Same as getUsableEntities, but the cast to AbstractFileSourceDomain restricts it to file
        // sources; any other source type raises ClassCastException, which neither catch handles.
        try {
            String jsonSource = params.get("source");
            AbstractSource source = ModelDecoder.decode(jsonSource, AbstractSource.class);
            AbstractFileSourceDomain sourceDomain = (AbstractFileSourceDomain) SourceDomainFactory.getSourceDomain(source);
            AbstractNode root = sourceDomain.getUsableEntities(userContext, source);
            ResponseSuccessWrap wrap = new ResponseSuccessWrap(root);
            interestInBehavior(wrap, 0L, source.getType().toString());
            return ResponseUtil.output(wrap);
        } catch (AbstractSourceException e) {
            return exceptionHandler(e);
        } catch (AbstractIntegratedException e) {
            return exceptionHandler(e);
        }
    }
    
    /**
     * Builds one design-time object per distinct associate name, in the order the heads first
     * appear. Example: heads with associate names A, B, A yield objects for A and B only, and the
     * second A is skipped before any source lookup. Any failure for one head is logged and that
     * head is left out, so the returned list can be shorter than the number of distinct names and
     * never carries an error.
     */
    private List<DesigntimeDataObject> getBizUnionDesigntimeDataObjs(List<Entity> headEntities,Sources sources){

        List<DesigntimeDataObject> designtimeDataObjects = new ArrayList<DesigntimeDataObject>();
        // 过滤重复的关联名
        Set<String> associateNameSet = new HashSet<String>(headEntities.size());
        // The name set is checked and filled before the remote lookup, so a name whose lookup
        // fails is still marked as seen and is not retried for a later duplicate.
        for(Entity entity:headEntities){
            String associateName = entity.getAssociateName();
            if(associateNameSet.contains(associateName)){
                continue;
            }
            associateNameSet.add(associateName);
            AbstractSource source = sources.getSource(entity.getSource());
            try {
                AbstractDataSourceDomain sourceDomain = SourceDomainFactory.getSourceDomain(source);
                DesigntimeDataObject entityDataObject = sourceDomain.getDesigntimeDataObject(userContext, source, entity.getAssociateName());
                designtimeDataObjects.add(entityDataObject);
                
            } catch (UnSupportDataSourceException e) {
                LogUtil.error("source not supported,source type:" + source.getType(), e);
            } catch (Exception e) {
                LogUtil.error("get design data object failed, entity alias:" + entity.getAlias(), e);
            }
        }
        return designtimeDataObjects;
        
    }

    /**
     * params: entities、sources 为 json 字符串，isBizUnion 表示是否是业务联合
     */
    @Override
    public byte[] getUnionDesigntimeDataObject(Map<String, String> params) {
        // Only the first decoded entity is used and it must be a UnionEntity; its children are the
        // entities combined into the response.
        String arrjsonEntity = params.get("entities");
        String jsonSources = params.get("sources");
        boolean isBizUnion = Boolean.parseBoolean( params.get("isBizUnion"));
        Entities entities = ModelDecoder.decode(arrjsonEntity, Entities.class);
        Sources sources = ModelDecoder.decode(jsonSources, Sources.class);
        UnionEntity unionEntity=(UnionEntity)entities.getEntities().get(0);
        List<Entity> children = unionEntity.getChildren();
        // Business unions skip the per-entity rename, permission and column-to-row steps below and
        // return a list of raw design-time objects, without calling the behavior hook.
        if(isBizUnion){
            List<DesigntimeDataObject> designtimeDataObjects = getBizUnionDesigntimeDataObjs(children,sources);
            ResponseSuccessWrap wrap = new ResponseSuccessWrap(designtimeDataObjects);
            return ResponseUtil.output(wrap);
        }
        // A single DesigntimeDataObject collects the resolved child entities through setEntity;
        // only the entities are copied in, and nothing else from each child's design-time object.
        DesigntimeDataObject result = new DesigntimeDataObject();
        try {

            for (Entity entity : children) {
                try {
                    // A child whose source name is missing from the request is logged as a warning
                    // and skipped, so the loop never fails on an unknown source.
                    AbstractSource source = sources.getSource(entity.getSource());
                    if (source != null) {
                        AbstractDataSourceDomain sourceDomain = SourceDomainFactory.getSourceDomain(source);
                        DesigntimeDataObject entityDataObject = sourceDomain.getDesigntimeDataObject(userContext, source, entity.getAssociateName());
                        // The domain may return an object holding several entities, so the child
                        // is found again by its associate name; a miss skips the child without any
                        // log entry.
                        Entity realEntity = entityDataObject.getEntityByAssosiateName(entity.getAssociateName());
                        if(null!=realEntity){
                            // Column-to-row settings from the request replace those on the fetched
                            // entity, and FixEntityColumnToRowProcess then reconciles them against
                            // the entity's current properties; when the request carries none, the
                            // fetched entity keeps its own.
                            if(entity.getColumnToRowProperties()!=null){
                                realEntity.setColumnToRowProperties(entity.getColumnToRowProperties());
                                FixEntityColumnToRowProcess.processProperties(realEntity.getColumnToRowProperties(), realEntity.getProperties());
                            }
                            // Name and alias come from the request so the union shows the user's
                            // labels instead of the names the source reports.
                            realEntity.setName(entity.getName());
                            realEntity.setAlias(entity.getAlias());
                            // Both checks run after renaming and before the entity is stored, so
                            // an entity that fails either check is never added to the result.
                            sourceDomain.checkSupportQingAnalysis(userContext, realEntity);
                            sourceDomain.checkEntityPermission(userContext, realEntity);
                            result.setEntity(realEntity);
                        }else{
                            continue; // 未找到实体，直接跳到下一个
                        }
                    } else {
                        LogUtil.warn("not found sources: " + entity.getSource());
                    }
                } catch (AbstractSourceException e) {
                    LogUtil.error(e.getMessage(), e);
                }
            }
            ResponseSuccessWrap wrap = new ResponseSuccessWrap(result);
            return ResponseUtil.output(wrap);
        } catch (AbstractIntegratedException e) {
            return exceptionHandler(e);
        }
    }

    /**
     * params: source、entity 为 json 字符串
     */
    @Override
    public byte[] getTableFields(Map<String, String> params) {
        // Describes the fields of one table: the entity parameter is optional and null is passed
        // to the domain when it is absent, while associateName is passed through unchanged.
        try {
            String jsonSource = params.get("source");
            String jsonEntity = params.get("entity");
            String associateName = params.get("associateName");
            AbstractSource source = ModelDecoder.decode(jsonSource, AbstractSource.class);
            AbstractEntity abstractEntity = jsonEntity != null?ModelDecoder.decode(jsonEntity, AbstractEntity.class):null;
            AbstractDataSourceDomain sourceDomain = SourceDomainFactory.getSourceDomain(source);
            DesigntimeDataObject result = sourceDomain.getDesigntimeDataObject(userContext, source, associateName, abstractEntity);
            ResponseSuccessWrap wrap = new ResponseSuccessWrap(result);
            interestInBehavior(wrap, 0L, source.getType().toString());
            return ResponseUtil.output(wrap);
        } catch (UnSupportDataSourceException e) {
            return exceptionHandler(e);
        } catch (AbstractSourceException e) {
            return exceptionHandler(e);
        } catch (AbstractIntegratedException e) {
            return exceptionHandler(e);
        }
    }

    /**
     * Validates one formula: a new DesigntimeFormulaDomain is created per call and must receive
     * the user's i18n context before checkFormula runs, so its messages come out in the user's
     * language.
     */
    @Override
    public byte[] checkFormula(Map<String, String> params) {
        String jsonRequest = params.get("checking");
        DesigntimeFormulaDomain.CheckingRequest checkingRequest = JsonUtil.decodeFromString(jsonRequest, DesigntimeFormulaDomain.CheckingRequest.class);
        DesigntimeFormulaDomain domain = new DesigntimeFormulaDomain();
        domain.setI18nContext(userContext.getIi18nContext());
        DesigntimeFormulaDomain.CheckingResponse checkingResponse = domain.checkFormula(checkingRequest);
        return ResponseUtil.output(new ResponseSuccessWrap(checkingResponse));
    }

    /**
     * Same setup as checkFormula, but calls checkAllFormula on the same request type and returns
     * its CheckingAllResponse.
     */
    @Override
    public byte[] checkAllFormula(Map<String, String> params) {
        String jsonRequest = params.get("checking");
        DesigntimeFormulaDomain.CheckingRequest checkingRequest = JsonUtil.decodeFromString(jsonRequest, DesigntimeFormulaDomain.CheckingRequest.class);
        DesigntimeFormulaDomain domain = new DesigntimeFormulaDomain();
        domain.setI18nContext(userContext.getIi18nContext());
        DesigntimeFormulaDomain.CheckingAllResponse checkingResponse = domain.checkAllFormula(checkingRequest);
        return ResponseUtil.output(new ResponseSuccessWrap(checkingResponse));
    }

    /**
     * Always answers TRUE without reading any parameter.
     */
    @Override
    public byte[] isDataFieldUnique(Map<String, String> params) {
        ResponseSuccessWrap wrap = new ResponseSuccessWrap(Boolean.TRUE);
        return ResponseUtil.output(wrap);
    }
    
    /**
     * Indexes only concrete Entity instances by name; other AbstractEntity kinds such as unions
     * are left out, and a later entity with a duplicate name replaces the earlier one.
     */
    private Map<String, Entity> buildEntityNameMap(Entities entities) {
        final Map<String, Entity> entityMap = new HashMap<String, Entity>();
        for(AbstractEntity entity:entities.getEntities()){
            if (entity instanceof Entity){
                entityMap.put(entity.getName(), (Entity)entity);
            }
        }
        return entityMap;
    }
    
    /**
     * Indexes sources by name, with the map sized to the source count; on duplicate names the last
     * source wins.
     */
    private Map<String, AbstractSource> buildSourceMap(Sources sources) {
        Map<String, AbstractSource> sourceMap = new HashMap<String, AbstractSource>(sources.getSources().size());
        for (AbstractSource source : sources.getSources()) {
            sourceMap.put(source.getName(), source);
        }
        return sourceMap;
    }

    @Override
    public byte[] cronExpression(Map<String, String> params) {
        String cronExpression = params.get("cron");
        try {
            List<String> result = AbstractScheduleEngine.cronExpression(cronExpression);
            ResponseSuccessWrap wrap = new ResponseSuccessWrap(result);
            return ResponseUtil.output(wrap);
        } catch (ParseException e) {
            // A ParseException is wrapped and written directly, bypassing exceptionHandler, so
            // cron errors never get the localized or masked error bodies.
            CronExpressionParseException exception = new CronExpressionParseException(e);
            return ResponseUtil.output(exception);
        }
    }
    
    /**
     * Lists the stored procedures of a source as a node tree; the domain must implement
     * IStoredProcedure, or the cast fails with ClassCastException outside the handled cases.
     */
    public byte[] getStoredProcedures(Map<String, String> params) {
        try {
            String jsonSource = params.get("source");
            AbstractSource source = ModelDecoder.decode(jsonSource, AbstractSource.class);
            IStoredProcedure sourceDomain = (IStoredProcedure) SourceDomainFactory.getSourceDomain(source);
            AbstractNode root = sourceDomain.getStoredProcedures(userContext, source);
            ResponseSuccessWrap wrap = new ResponseSuccessWrap(root);
            interestInBehavior(wrap, 0L, source.getType().toString());
            return ResponseUtil.output(wrap);
        } catch (AbstractSourceException e) {
            return exceptionHandler(e);
        } 
    }

    
    /**
     * Returns the parameters the database currently reports for the named stored procedure, using
     * the same IStoredProcedure cast as getStoredProcedures.
     */
    public byte[] getStoredProcedureParameters(Map<String, String> params) {
        try {
            String jsonSource = params.get("source");
            String storedProcedureName = params.get("storedProcedureName");
            AbstractSource source = ModelDecoder.decode(jsonSource, AbstractSource.class);
            IStoredProcedure sourceDomain = (IStoredProcedure) SourceDomainFactory.getSourceDomain(source);
            List<StoredProcedureParameter> result = sourceDomain.getStoredProcedureParameters(userContext, source, storedProcedureName);
            ResponseSuccessWrap wrap = new ResponseSuccessWrap(result);
            interestInBehavior(wrap, 0L, source.getType().toString());
            return ResponseUtil.output(wrap);
        } catch (AbstractSourceException e) {
            return exceptionHandler(e);
        } 
        
    }

    @LongTimeServiceMethodAnnotation
    @Override
    public byte[] guessFileEncoding(Map<String, String> params) {
        String filePath = params.get("filePath");
        try {
            String fileEncoding = AbstractFileSourceDomain.guessFileEncoding(filePath);
            ResponseSuccessWrap wrap = new ResponseSuccessWrap(fileEncoding);
            return ResponseUtil.output(wrap);
        } catch (AbstractFileSourceException e) {
            return exceptionHandler(e);
        }
    }
    
	@Override
	public byte[] openAPIInitialCheck(Map<String, String> params) {
		// The OpenAPI domain comes from AbstractOpenAPISourceDomain.newInstance rather than
		// SourceDomainFactory; the variable is only used inside the try block.
		AbstractOpenAPISourceDomain sourceDomain = null;
		try {
			String jsonSource = params.get("source");
			AbstractSource source = ModelDecoder.decode(jsonSource, AbstractSource.class);
			sourceDomain = AbstractOpenAPISourceDomain.newInstance(source);
			String result = sourceDomain.openAPIInitialCheck(userContext, source);
			ResponseSuccessWrap wrap = new ResponseSuccessWrap(result);
			interestInBehavior(wrap, 0L, source.getType().toString());
			return ResponseUtil.output(wrap);
		} catch (UnSupportDataSourceException e) {
			return exceptionHandler(e);
		} catch (OpenAPIException e) {
			return exceptionHandler(e);
		}
	}
    
    
    /**
     * Chooses the error body in three tiers. Codes whose text starts with "20612" or "20622" get a
     * message looked up for the user in the ABI_DATA project, with a fixed fallback text; for
     * example, a code of 2061201 becomes "2061201" and matches the first prefix. For all other
     * codes, a registered IResponseStrategy that hides stack traces yields a generic message. With
     * no strategy, or one that shows traces, the exception itself is serialized.
     */
    protected byte[] exceptionHandler(AbstractException e) {
        String errorCodeStr = String.valueOf(e.getErrorCode());
		if (errorCodeStr.startsWith("20612") || errorCodeStr.startsWith("20622")) {
            String errorMessage = Messages.getMLS(userContext, errorCodeStr, "服务器出现异常", Messages.ProjectName.ABI_DATA);
            return ResponseUtil.output(new ResponseErrorWrap(e.getErrorCode(), errorMessage, e));
        } else {

            IResponseStrategy responseStrategy = CustomStrategyRegistrar.getStrategy(IResponseStrategy.class);

            if (responseStrategy != null && !responseStrategy.isShowStackTrace()) {
                return ResponseUtil.output(new ResponseErrorWrap(e.getErrorCode(),"An Exception occured.", e));
            }

            return ResponseUtil.output(e);
        }
    }

    @Override
    public byte[] getPreviewDataSysVars(Map<String, String> params) {
    	// LinkedHashMap keeps the variables in the iteration order of the supported-type set.
    	Map<String,String> result = new LinkedHashMap<String,String>(16);
		Set<SystemVarType> systemVarTypes = userContext.getSupportedSystemVarTypes();
    	String systemValue = null;
		for(SystemVarType systemVarType : systemVarTypes){
			systemValue = userContext.getSystemVarStringValue(systemVarType);
			// Non-blank values are quoted for display, so a value abc is shown as 'abc'; blank or
			// null values are replaced by the localized "emptyData" text.
			if(StringUtils.isNotBlank(systemValue)){
				systemValue = "'" + systemValue + "'";
			}else{
				systemValue = Messages.getMLS(userContext,"emptyData", "暂无数据", Messages.ProjectName.ABI_DATA);
			}

			result.put(systemVarType.name(), systemValue);
		}
		ResponseSuccessWrap wrap = new ResponseSuccessWrap(result);
        return ResponseUtil.output(wrap);
    }

    @IOTaskServiceMethodAnnotation
    @Override
    public byte[] getPreviewData(final Map<String, String> params) {
        String jsonEntity = params.get("entity");
        String jsonSource = params.get("source");
        // topRows is parsed on every call, even when pagination is used, so the parameter must
        // always be a valid integer.
        int jsonRows = Integer.parseInt(params.get("topRows"));
        AbstractEntity abstractEntity = ModelDecoder.decode(jsonEntity, AbstractEntity.class);
        Entity entity = (Entity) abstractEntity;

        AbstractSource source = ModelDecoder.decode(jsonSource, AbstractSource.class);

        Entities entities = new Entities();
        // The entity's source reference is overwritten with the decoded source's name, tying the
        // single entity to the single source in the wrappers built next.
        entity.setSource(source.getName());
        entities.setEntities(Collections.<AbstractEntity>singletonList(entity));
        Sources sources = new Sources();
        sources.setSources(Collections.<AbstractSource>singletonList(source));
        IEntityDataService dataExtractor = EntityDataServiceFactory.newDataService(abstractEntity);
        try{
	        String pageSizeStr = params.get("pageSize");
	        String targetPageStr = params.get("targetPage");
	        
	        // Pagination is used only when both pageSize and targetPage are non-blank; for
	        // example, pageSize "20" with an empty targetPage falls back to the top-rows branch.
	        boolean hasPagination = StringUtils.isNotBlank(pageSizeStr) && StringUtils.isNotBlank(targetPageStr);
	        if(hasPagination){
	        	int pageSize = Integer.parseInt(pageSizeStr);
		        int targetPage = Integer.parseInt(targetPageStr);
		        // The total row count is fetched first because PaginationUtil needs it to correct
		        // the requested page and size before the page query runs.
		        long totalRowLong = dataExtractor.getDataCount(userContext,entities, sources,getQingFileVisitorMap(abstractEntity,sources));
		        int totalRow = (int) totalRowLong;
		        PaginationRequestData paginationData = PaginationUtil.getCorrectRequestData(totalRow, targetPage, pageSize);
		        // The page query uses the corrected page size and offset rather than the raw
		        // request values, and getQingFileVisitorMap is called again, giving a separate map
		        // from the one used for the count.
		        PreviewDataModel result = dataExtractor.getPreviewData(userContext,paginationData.getPageSize().intValue(), paginationData.getOffSet().intValue(), entities, sources,getQingFileVisitorMap(abstractEntity,sources));
		     // 返回给前台的对象中，携带分页信息，用于前台数据分页组件配置
		        Map<String, Object> paginationResult = new HashMap<String, Object>();
		        paginationResult.put("totalRow", paginationData.getTotalRow());
		        paginationResult.put("targetPage", paginationData.getTargetPage());
		        paginationResult.put("pageSize", paginationData.getPageSize());
		        paginationResult.put("previewData", result);
		        ResponseSuccessWrap wrap = new ResponseSuccessWrap(paginationResult);
		        // When the entity's source name is not found, the behavior hook is tagged
		        // "UNKNOWN_SOURCE".
		        String sourceType = sources.getSourceType(entity.getSource(), "UNKNOWN_SOURCE");
		        interestInBehavior(wrap, 0L, sourceType);
		        return ResponseUtil.output(wrap);
	        } else{
	        	// Without pagination the response carries only previewData, with no totalRow,
	        	// targetPage or pageSize keys.
	        	PreviewDataModel result = dataExtractor.getPreviewData(userContext,jsonRows, entities, sources,getQingFileVisitorMap(abstractEntity,sources));
	        	Map<String, Object> paginationResult = new HashMap<String, Object>();
	        	paginationResult.put("previewData", result);
	        	ResponseSuccessWrap wrap = new ResponseSuccessWrap(paginationResult);
	        	String sourceType = sources.getSourceType(entity.getSource(), "UNKNOWN_SOURCE");
	        	interestInBehavior(wrap, 0L, sourceType);
	        	return ResponseUtil.output(wrap);
	        }
	    }catch( AbstractSourceException e){
	    	return exceptionHandler(e);
	    }catch( AbstractIntegratedException e){
	    	return exceptionHandler(e);
	    }
    }

    @IOTaskServiceMethodAnnotation
    @Override
    public byte[] getDataCount(Map<String, String> params) {
        // Counts the rows of one entity against one source, wrapping both in single-element lists;
        // unlike getPreviewData, the entity's source name is not reassigned.
        String jsonEntity = params.get("entity");
        String jsonSource = params.get("source");
        AbstractEntity abstractEntity = ModelDecoder.decode(jsonEntity, AbstractEntity.class);
        AbstractSource source = ModelDecoder.decode(jsonSource, AbstractSource.class);

        Entities entities = new Entities();
        entities.setEntities(Collections.singletonList(abstractEntity));
        Sources sources = new Sources();
        sources.setSources(Collections.singletonList(source));
        try {

            AbstractEntity wrapAbsEntity = entities.getEntities().get(0);
            // The data service is chosen from the entity read back out of the wrapper, which is
            // the same decoded entity.
            IEntityDataService dataService = EntityDataServiceFactory.newDataService(wrapAbsEntity);
            Long result = dataService.getDataCount(userContext,entities, sources,getQingFileVisitorMap(wrapAbsEntity,sources));
            return ResponseUtil.output(new ResponseSuccessWrap(result));
        } catch (AbstractSourceException e) {
            return exceptionHandler(e);
        } catch (AbstractIntegratedException e) {
            return exceptionHandler(e);
        }
    }

    /**
     * Returns a new empty map on every call; subclasses can override it to supply file visitors
     * per entity, and the QSFileNotFoundException in the signature lets such overrides fail with a
     * handled source error.
     */
    protected Map<Entity,IFileVisitor> getQingFileVisitorMap(AbstractEntity abstractEntity,Sources sources) throws QSFileNotFoundException{
        return new HashMap<Entity, IFileVisitor>();
    }
    
    /**
     * Passes the user's SQL through SQLHelper with the user context and returns the resulting SQL
     * text rather than executing it.
     */
    public byte[] previewRuntimeUserSQL(Map<String, String> params) {
        String sql = params.get("sql");
        try {
            sql = SQLHelper.previewUserSQL(sql, userContext);
            return ResponseUtil.output(new ResponseSuccessWrap(sql));
        } catch (AbstractSourceException e) {
            return exceptionHandler(e);
        }
    }

    /**
     * Checks that a saved stored-procedure definition still matches the database before it is
     * reused. The old parameters come from the definition stored on the source under "name", the
     * new ones from the database for storedProcedureName. The procedure must first appear among
     * the root's direct children, then the lists must have equal size and match pairwise by
     * position. Example: old [a, b] against new [a, b, c] fails on size, and old [a, b] against
     * new [b, a] fails at index 0.
     */
    public byte[] checkStoredProcedureParameters(Map<String, String> params)throws AbstractSourceException {
        try {
            String jsonSource = params.get("source");
            AbstractSource source = ModelDecoder.decode(jsonSource, AbstractSource.class);
            String storedProcedureName = params.get("storedProcedureName");
            String name = params.get("name");
            IStoredProcedure sourceDomain = (IStoredProcedure) SourceDomainFactory.getSourceDomain(source);
            List<StoredProcedureParameter> oldParams = ((DBSource) source).getStoredProcedure(name).getParameters();
            List<StoredProcedureParameter> newParams = sourceDomain.getStoredProcedureParameters(userContext, source, storedProcedureName);
            // The procedure list is assumed to be a FolderNode, and only its direct children are
            // searched by name.
            FolderNode root = (FolderNode) sourceDomain.getStoredProcedures(userContext, source);
            List<AbstractNode> names =  root.getChildren();
            boolean flag = false;
            for (AbstractNode abstractNode : names) {
                if(storedProcedureName .equals(abstractNode.getName())){
                    flag =true;
                    break;
                }
            }
            if(!flag){
                throw new DBSPNotFoundException(storedProcedureName);
            }
            // The size check comes before the pairwise loop so that index-based access into
            // newParams stays within bounds.
            if (oldParams.size() != newParams.size()) {
                throw new DBSPIParamMissException(storedProcedureName);
            }
            for (int i = 0; i < oldParams.size(); i++) {
                if (!StoredProcedureParameter.isSame(oldParams.get(i), newParams.get(i))) {
                    throw new DBSPIParamMissException(storedProcedureName);
                }
            }
            // On success the freshly read database parameters are returned, not the saved ones.
            ResponseSuccessWrap wrap = new ResponseSuccessWrap(newParams);
            interestInBehavior(wrap, 0L, source.getType().toString());
            return ResponseUtil.output(wrap);
        } catch (AbstractSourceException e) {
            return exceptionHandler(e);
        }
    }
}
