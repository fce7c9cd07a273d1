/*
 * Serves as a request facade: each public method takes a map of string parameters, decodes the
 * JSON ones into models, metas, filters or coordinates, and hands them to a domain object created
 * fresh for that call. The result goes into a ResponseSuccessWrap and is serialized to bytes by
 * ResponseUtil.output; most methods catch exceptions and serialize them the same way, so callers
 * usually get an error payload instead of a thrown exception. Three injected collaborators are
 * held as fields and read by every call: the data source creator, the user context and an optional
 * execution listener. Their setters must run before requests that need them. Traced methods open a
 * span at the start and close it in finally, then append it to the EXECUTE trace cache. Cached
 * results are reached again by key: easter reads cached exhibitions, the square table methods page
 * through a table cache, and the detail methods use a data source cache key.
 */
package com.dornemex.abi.service;

import com.dornemex.abi.behavior.impl.BehaviorService;
import com.dornemex.abi.common.constants.SystemProperties;
import com.dornemex.abi.common.context.IUserContextable;
import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.framework.server.annotation.longtime.LongTimeServiceMethodAnnotation;
import com.dornemex.abi.common.trace.TraceSpan;
import com.dornemex.abi.common.trace.TraceSpansCacheUtil;
import com.dornemex.abi.common.trace.TracerUtil;
import com.dornemex.abi.core.brief.BriefOutput;
import com.dornemex.abi.core.brief.WarningRule;
import com.dornemex.abi.core.exception.AnalysisException;
import com.dornemex.abi.core.exception.MetaParseException;
import com.dornemex.abi.core.model.ExecutingModelWrapper;
import com.dornemex.abi.core.model.ModelJsonDecoder;
import com.dornemex.abi.core.model.ResultWrapper;
import com.dornemex.abi.core.model.SquareResultWrapper;
import com.dornemex.abi.core.model.analysis.IPreferences;
import com.dornemex.abi.core.model.analysis.IQingModel;
import com.dornemex.abi.core.model.analysis.ModelBook;
import com.dornemex.abi.core.model.analysis.common.AnalyticalField;
import com.dornemex.abi.core.model.analysis.common.ContinuousColor;
import com.dornemex.abi.core.model.analysis.common.CustomPalette;
import com.dornemex.abi.core.model.analysis.common.brief.BriefOutputDefinition;
import com.dornemex.abi.core.model.analysis.common.brief.WarningRuleDefinition;
import com.dornemex.abi.core.model.analysis.common.filter.ContinuousDateFilter;
import com.dornemex.abi.core.model.analysis.longer.AnalyticalModel;
import com.dornemex.abi.core.model.analysis.square.SquareModel;
import com.dornemex.abi.core.model.exhibition.common.Legends;
import com.dornemex.abi.core.model.exhibition.common.filter.AbstractPreparedValue;
import com.dornemex.abi.core.model.exhibition.square.Insights;
import com.dornemex.abi.core.model.meta.Meta;
import com.dornemex.abi.core.model.meta.MetaTable;
import com.dornemex.abi.datasource.exception.AbstractDataSourceException;
import com.dornemex.abi.datasource.spec.IMetaVisitor;
import com.dornemex.abi.domain.AbstractDomain;
import com.dornemex.abi.domain.AdditionalFilterDomain;
import com.dornemex.abi.domain.BriefOutputDomain;
import com.dornemex.abi.domain.DataDetailDomain;
import com.dornemex.abi.domain.ExecuteDomain;
import com.dornemex.abi.domain.ExportDomain;
import com.dornemex.abi.domain.FilterDomain;
import com.dornemex.abi.domain.FormulaCheckDomain;
import com.dornemex.abi.domain.InsightDomain;
import com.dornemex.abi.domain.LinkageDomain;
import com.dornemex.abi.domain.MapDomain;
import com.dornemex.abi.domain.MdExecuteDomain;
import com.dornemex.abi.domain.MetaDomain;
import com.dornemex.abi.domain.PaletteDomain;
import com.dornemex.abi.domain.PostExecuteDomain;
import com.dornemex.abi.domain.SharedDomain;
import com.dornemex.abi.domain.SquareExecuteDomain;
import com.dornemex.abi.domain.SquareFilterDomain;
import com.dornemex.abi.domain.WarningRuleDomain;
import com.dornemex.abi.export.ExportVO;
import com.dornemex.abi.export.common.model.ExportType;
import com.dornemex.abi.export.excel.SquareChartExcelExporter;
import com.dornemex.abi.filesystem.manager.FileFactory;
import com.dornemex.abi.filesystem.manager.api.IFile;
import com.dornemex.abi.filesystem.manager.model.TempFileType;
import com.dornemex.abi.response.AbstractResponseWrap;
import com.dornemex.abi.response.ResponseErrorWrap;
import com.dornemex.abi.response.ResponseSuccessWrap;
import com.dornemex.abi.response.ResponseUtil;
import com.dornemex.abi.util.JsonUtil;
import com.dornemex.abi.util.SystemPropertyUtil;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Apart from whatever BehaviorService holds, the only state here is the three injected fields; all
 * per-request objects are local. The inherited interestInBehavior is called only on success paths,
 * with the domain's time or 0L plus a type string or null.
 */
public class CoreService extends BehaviorService implements ICoreService, IExecutable, IUserContextable {
    // 执行情况探听者
    private ICoreService.IExecutingInfoFans _executingInfoFans;

    public void setExecutingInfoFans(ICoreService.IExecutingInfoFans executingInfoFans) {
        _executingInfoFans = executingInfoFans;
    }

    /**
     * Success notification. The domain's performance info is handed over before finish is called,
     * so the listener already holds the timing data when finish runs with the success wrap.
     */
    private void interestInExecuting(AbstractResponseWrap response, Map<String, Object> info) {
        if (_executingInfoFans != null) {
            _executingInfoFans.setPerformaceInfo(info);
            _executingInfoFans.finish(response);
        }
    }

    /**
     * Failure counterpart. It records the exception first and then calls finish with the error
     * wrap that the caller built from that same exception.
     */
    private void interestInExecuting(AbstractResponseWrap response, Exception ex) {
        if (_executingInfoFans != null) {
            _executingInfoFans.setException(ex);
            _executingInfoFans.finish(response);
        }
    }

    /**
     * Read only through getDataSourceCreator, which refuses to return null. Almost every
     * data-bound domain is constructed with the value it returns.
     */
    private AbstractDomain.IDataSourceCreator _dataSourceCreator;

    @Override
    public void setDataSourceCreator(AbstractDomain.IDataSourceCreator dsc) {
        _dataSourceCreator = dsc;
    }

    /**
     * Throws a RuntimeException instead of returning null, so a request that needs a data source
     * fails when its domain is built. Requests that never call this still work with no creator
     * set: updateMeta, checkFormula, parseDateRange, getPresetPalettes, previewContinuousColor,
     * loadMapTemplate and getGisServerConfig. In easter the call happens outside the try, so there
     * the exception leaves the method.
     */
    private AbstractDomain.IDataSourceCreator getDataSourceCreator() {
        if (_dataSourceCreator == null) {
            throw new RuntimeException("The implement of IDataSourceCreator must be appointed.");
        }

        return _dataSourceCreator;
    }

    /**
     * Dereferenced without a null check by createExecuteDomain, createSquareExecuteDomain,
     * createFormulaCheckDomain and several request methods that ask it for getIi18nContext.
     * setUserContext must therefore run before those requests, or they hit a NullPointerException.
     * That exception becomes an error payload only where it is raised inside a try.
     */
    private UserContext _userContext;

    public void setUserContext(UserContext userContext) {
        _userContext = userContext;
    }

    /**
     * Besides decoding, this stamps the wrapper's meta with the source mode that
     * MetaDomain.parseSrcMode derives from a newly created meta visitor. Even plain decoding
     * therefore needs the data source creator. When exportExhibition later passes emw.getMeta() to
     * createExecuteDomain, this stamped mode decides which domain class is built.
     */
    private ExecutingModelWrapper decodeModelWrapper(String modelWrapperJsonString) throws AbstractDataSourceException {
        ExecutingModelWrapper modelWrapper =
                ModelJsonDecoder.decodeForExecuting(modelWrapperJsonString);
        IMetaVisitor metaVisitor = getDataSourceCreator().createMetaVisitor();
        modelWrapper.getMeta().setSrcMode(MetaDomain.parseSrcMode(metaVisitor));
        return modelWrapper;
    }

    /**
     * Used for the standalone "meta" parameter of getDetailRowData and exportDetailRowData. After
     * decoding it runs the field-owner pass and then the expression-and-dependents pass.
     * updateMeta and checkFormula decode inline and run only the owner pass.
     */
    private Meta decodeMeta(String metaJsonString) {
        Meta meta = ModelJsonDecoder.decode(metaJsonString, Meta.class);
        meta.fixMetaFieldOwner();
        meta.fixExprAndDependents();
        return meta;
    }

    /**
     * When isMdOfSrcMode is true the result is an MdExecuteDomain, otherwise a plain
     * ExecuteDomain. Both get the same user context, its i18n context and the "skin" parameter,
     * which stays null when the request omits it.
     */
    private ExecuteDomain createExecuteDomain(Map<String, String> params, Meta meta) {
        String skin = params.get("skin");
        ExecuteDomain domain = null;
        if (meta.isMdOfSrcMode()) {
            domain = new MdExecuteDomain(getDataSourceCreator());
        } else {
            domain = new ExecuteDomain(getDataSourceCreator());
        }
        domain.setUserContext(_userContext);
        domain.setI18nContext(_userContext.getIi18nContext());
        domain.setSkinName(skin);
        return domain;
    }

    /**
     * Unlike createExecuteDomain, this builds one class whatever the source mode, and it sets only
     * the i18n context and skin, not the user context itself.
     */
    private SquareExecuteDomain createSquareExecuteDomain(Map<String, String> params) {
        String skin = params.get("skin");

        SquareExecuteDomain domain = new SquareExecuteDomain(getDataSourceCreator());
        domain.setI18nContext(_userContext.getIi18nContext());
        domain.setSkinName(skin);
        return domain;
    }

    /**
     * Needs no data source creator, only the user context for its i18n context, so formula checks
     * work without a data source.
     */
    private FormulaCheckDomain createFormulaCheckDomain() {
        FormulaCheckDomain domain = new FormulaCheckDomain();
        domain.setI18nContext(_userContext.getIi18nContext());
        return domain;
    }

    /**
     * Returns null when "additionalFilters" is absent. Callers pass that null straight to their
     * domain, so "no extra filters" reaches the domain as null, not as an empty filter set.
     */
    private AdditionalFilterDomain.AdditionalFilters parseParamAdditionalFilters(Map<String, String> params) {
        AdditionalFilterDomain.AdditionalFilters additionalFilters = null;

        String additionalFiltersJsonString = params.get("additionalFilters");
        if (additionalFiltersJsonString != null) {
            additionalFilters =
                    AdditionalFilterDomain.AdditionalFilters.decodeAdditionalFilters(additionalFiltersJsonString);

        }
        return additionalFilters;
    }

    @Override
    @Associate(data = true)
    public byte[] getMeta(Map<String, String> params) {
        // The same lifecycle appears in every traced method. The span variable starts as null and
        // is created inside the try, and finally closes it and appends it to the EXECUTE cache
        // whether the request succeeded or failed.
        TraceSpan traceSpan = null;
        try {
            traceSpan = TracerUtil.create("获取数据源元信息");
            traceSpan.addClassMethodAttribute(this.getClass().getName() + ".getMeta");

            // Only the exact lowercase string "true" turns this on. "TRUE", "True" or a missing
            // parameter keep the default order, whereas getDetailRowNums reads its similar flag
            // with Boolean.parseBoolean, which ignores case.
            boolean keepOriginalOrder = "true".equals(params.get("keepOriginalOrder"));

            MetaDomain metaDomain = new MetaDomain(getDataSourceCreator());
            Meta meta = keepOriginalOrder ? metaDomain.getMetaWithFieldsOriginalOrder() : metaDomain.getMeta();

            ResponseSuccessWrap wrap = new ResponseSuccessWrap(meta);
            return ResponseUtil.output(wrap);
        } catch (MetaParseException ex) {
            return ResponseUtil.output(ex);
        } finally {
            TracerUtil.close(traceSpan);
            // The final argument is true here, as in christmas, execute, squareExecute,
            // squareExportExcel and chartExportExcel, and false in the other traced methods.
            TraceSpansCacheUtil.appendToCacheLimitMax(TraceSpansCacheUtil.TraceSpansCacheTypeEnum.EXECUTE, traceSpan, true);
        }

    }

    @Override
    public byte[] updateMeta(Map<String, String> params) {
        // Decoded before the try, so a missing or malformed "meta" leaves as an exception, not as
        // an error payload. Only AnalysisException from repairMeta is turned into one, and on
        // success the response carries the same meta instance that repairMeta received.
        String metaJsonString = params.get("meta");
        Meta meta = ModelJsonDecoder.decode(metaJsonString, Meta.class);
        meta.fixMetaFieldOwner();

        try {
            createFormulaCheckDomain().repairMeta(meta);
            return ResponseUtil.output(new ResponseSuccessWrap(meta));
        } catch (AnalysisException ex) {
            return ResponseUtil.output(ex);
        }
    }

    @Override
    public byte[] checkFormula(Map<String, String> params) {
        // "name" is the field whose formula is being checked against the decoded meta. As in
        // updateMeta, decoding happens outside the try, but here any Exception thrown by the check
        // becomes an error payload, not just AnalysisException.
        String fieldName = params.get("name");
        String formula = params.get("formula");
        String metaJsonString = params.get("meta");
        Meta meta = ModelJsonDecoder.decode(metaJsonString, Meta.class);
        meta.fixMetaFieldOwner();

        try {
            FormulaCheckDomain.CheckingInfo info = createFormulaCheckDomain().checkFormula(formula, meta, fieldName);
            return ResponseUtil.output(new ResponseSuccessWrap(info));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    @Override
    @Associate(data = true)
    public byte[] getMetaTableDetailRowData(Map<String, String> params) {
        String metaTableJsonString = params.get("metaTable");
        // Both row bounds are parsed before the try, so a missing or non-numeric value throws
        // NumberFormatException out of the method. Boolean.parseBoolean yields false for a missing
        // "export", which selects the row-segment branch.
        long startRowNum = Long.parseLong(params.get("startRowNum"));
        long endRowNum = Long.parseLong(params.get("endRowNum"));
        boolean export = Boolean.parseBoolean(params.get("export"));

        MetaTable metaTable = ModelJsonDecoder.decode(metaTableJsonString, MetaTable.class);
        metaTable.fixMetaFieldOwner();

        try {
            MetaDomain domain = new MetaDomain(getDataSourceCreator());
            if (export) {
                throw new UnsupportedOperationException("TODO");
            } else {
                MetaDomain.TableRowsSegment data = domain.getMetaTableDetailRowData(metaTable, startRowNum, endRowNum);
                return ResponseUtil.output(new ResponseSuccessWrap(data));
            }
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    @Override
    @Associate(data = true)
    @LongTimeServiceMethodAnnotation
    public byte[] getCustomizedOrderDimensionMembers(Map<String, String> params) {
        String fieldFullName = params.get("fieldFullName");
        // Decoded before the try, together with the optional meta below, so decoding failures in
        // either leave the method instead of producing an error payload.
        List<String> oriCustomOrder = (List<String>) JsonUtil.decodeFromString(params.get("oriCustomOrder"), ArrayList.class);

        // Meta is optional. Without a "meta" parameter the domain receives null; with one, it gets
        // the same owner and expression passes that decodeMeta applies.
        Meta meta = null;
        String metaJsonString = params.get("meta");
        if (metaJsonString != null) {
            meta = ModelJsonDecoder.decode(metaJsonString, Meta.class);
            meta.fixMetaFieldOwner();
            meta.fixExprAndDependents();
        }

        TraceSpan traceSpan = null;
        try {
            traceSpan = TracerUtil.create("获取维度字段的手动排序成员");
            traceSpan.addClassMethodAttribute(this.getClass().getName() + ".getCustomizedOrderDimensionMembers");

            SharedDomain domain = new SharedDomain(getDataSourceCreator());
            domain.setI18nContext(_userContext.getIi18nContext());
            List<String> members = domain.getCustomizedOrderDimensionMembers(fieldFullName, oriCustomOrder, meta);
            return ResponseUtil.output(new ResponseSuccessWrap(members));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        } finally {
            TracerUtil.close(traceSpan);
            TraceSpansCacheUtil.appendToCacheLimitMax(TraceSpansCacheUtil.TraceSpansCacheTypeEnum.EXECUTE, traceSpan, false);
        }
    }

    @Override
    @LongTimeServiceMethodAnnotation
    public byte[] parseDateRange(Map<String, String> params) {
        // There is no try here, so decoding or resolving failures propagate to the caller. The
        // FilterDomain is built with null for both the creator and the i18n context, because only
        // relative-range resolution is used.
        String filterJsonString = params.get("dateFilter");
        ContinuousDateFilter dateFilter = ModelJsonDecoder.decode(filterJsonString, ContinuousDateFilter.class);

        FilterDomain domain = new FilterDomain(null, null);
        ContinuousDateFilter parsedDateFilter = domain.parseRelativeDateRange(dateFilter);
        return ResponseUtil.output(new ResponseSuccessWrap(parsedDateFilter));
    }

    @Override
    public byte[] getPresetPalettes(Map<String, String> params) {
        // Needs neither a data source nor the user context; the preset list is chosen only by the
        // group and type strings, either of which may be null when omitted.
        String paletteGroup = params.get("paletteGroup");
        String paletteType = params.get("paletteType");

        PaletteDomain domain = new PaletteDomain();
        List<CustomPalette> palettes = domain.getPresetPalettes(paletteGroup, paletteType);

        return ResponseUtil.output(new ResponseSuccessWrap(palettes));
    }

    @Override
    public byte[] previewContinuousColor(Map<String, String> params) {
        String modelJsonString = params.get("model");
        ContinuousColor model = ModelJsonDecoder.decode(modelJsonString, ContinuousColor.class);

        // A null creator is enough here, because the color legend preview is computed from the
        // decoded ContinuousColor model alone.
        SharedDomain domain = new SharedDomain(null);
        Legends.ContinuousColorLegend legend = domain.previewContinuousColor(model);

        return ResponseUtil.output(new ResponseSuccessWrap(legend));
    }

    @Override
    @Associate(data = true)
    @LongTimeServiceMethodAnnotation
    public byte[] previewWarningRule(Map<String, String> params) {
        try {
            // Everything, including decoding, sits inside the try, so bad input becomes an error
            // payload. Unlike the brief-output methods, the warning rule preview takes no
            // additional filters.
            String modelWrapperJsonString = params.get("executingModelWrapper");
            ExecutingModelWrapper modelWrapper = decodeModelWrapper(modelWrapperJsonString);
            IQingModel model = modelWrapper.getModel();

            String definitionJsonString = params.get("definition");
            WarningRuleDefinition definition =
                    ModelJsonDecoder.decode(definitionJsonString, WarningRuleDefinition.class);

            WarningRuleDomain domain = new WarningRuleDomain(getDataSourceCreator());
            WarningRule wr = domain.execute(model, definition);
            return ResponseUtil.output(new ResponseSuccessWrap(wr));
        } catch (Exception ex) {
            return ResponseUtil.output(ex);
        }
    }

    @Override
    @Associate(data = true)
    @LongTimeServiceMethodAnnotation
    public byte[] previewBriefOutput(Map<String, String> params) {
        try {
            String modelWrapperJsonString = params.get("executingModelWrapper");
            ExecutingModelWrapper modelWrapper = decodeModelWrapper(modelWrapperJsonString);
            IQingModel model = modelWrapper.getModel();

            // Additional filters are optional here, so null is passed through when the request has
            // none.
            AdditionalFilterDomain.AdditionalFilters additionalFilters = parseParamAdditionalFilters(params);

            String definitionJsonString = params.get("definition");
            BriefOutputDefinition definition =
                    ModelJsonDecoder.decode(definitionJsonString, BriefOutputDefinition.class);

            BriefOutputDomain domain = new BriefOutputDomain(getDataSourceCreator());
            // Evaluates the single definition sent with the request, whereas executeBriefOutput
            // evaluates the briefs listed in "paramNames".
            BriefOutput brief = domain.execute(model, additionalFilters, definition);
            return ResponseUtil.output(new ResponseSuccessWrap(brief));
        } catch (Exception ex) {
            return ResponseUtil.output(ex);
        }
    }

    @Override
    @Associate(data = true)
    @LongTimeServiceMethodAnnotation
    public byte[] executeBriefOutput(Map<String, String> params) {
        try {
            String modelWrapperJsonString = params.get("executingModelWrapper");
            ExecutingModelWrapper modelWrapper = decodeModelWrapper(modelWrapperJsonString);
            IQingModel model = modelWrapper.getModel();

            AdditionalFilterDomain.AdditionalFilters additionalFilters = parseParamAdditionalFilters(params);

            String paramNamesJsonString = params.get("paramNames");
            // The names are decoded into an ArrayList and passed to the overload of execute that
            // returns a map of BriefOutput values instead of a single one.
            List<String> paramNames = (List<String>) JsonUtil.decodeFromString(paramNamesJsonString, ArrayList.class);

            BriefOutputDomain domain = new BriefOutputDomain(getDataSourceCreator());
            Map<String, BriefOutput> briefs = domain.execute(model, additionalFilters, paramNames);
            return ResponseUtil.output(new ResponseSuccessWrap(briefs));
        } catch (Exception ex) {
            return ResponseUtil.output(ex);
        }
    }

    /**
     * 为联查目标（业务界面）的外键准备值
     */
    @Override
    @Associate(data = true)
    @LongTimeServiceMethodAnnotation
    public byte[] searchLinkTargetForeignKeyMembers(Map<String, String> params) {
        TraceSpan traceSpan = null;
        try {
            traceSpan = TracerUtil.create("为联查目标（业务界面）的外键准备值");
            traceSpan.addClassMethodAttribute(this.getClass().getName() + ".searchLinkTargetForeignKeyMembers");

            // "foreignKey" names the meta field whose members are collected for the link target
            // identified by "bizUiId" and "tag". Because these reads and all decoding happen
            // inside the try, a failure still reaches finally, where the span is handled.
            String foreignKeyMetaField = params.get("foreignKey");
            String bizUiId = params.get("bizUiId");
            String tag = params.get("tag");

            String modelWrapperJsonString = params.get("executingModelWrapper");
            ExecutingModelWrapper modelWrapper = decodeModelWrapper(modelWrapperJsonString);
            IQingModel model = modelWrapper.getModel();

            AdditionalFilterDomain.AdditionalFilters additionalFilters = parseParamAdditionalFilters(params);

            String linkageContextJsonString = params.get("linkageContext");
            LinkageDomain.LinkageContext linkageCtx =
                    LinkageDomain.LinkageContext.decodeFromJson(linkageContextJsonString);

            LinkageDomain domain = new LinkageDomain(getDataSourceCreator());
            // The domain gets the model, the optional filters and the decoded linkage context, and
            // returns a StoredForeignKeyMembers value that is sent back as is.
            LinkageDomain.StoredForeignKeyMembers vo = domain.cacheForeignKeyMembers(model, additionalFilters,
                    linkageCtx, foreignKeyMetaField, bizUiId, tag);
            ResponseSuccessWrap wrap = new ResponseSuccessWrap(vo);
            return ResponseUtil.output(wrap);
        } catch (Exception e) {
            return ResponseUtil.output(e);
        } finally {
            TracerUtil.close(traceSpan);
            TraceSpansCacheUtil.appendToCacheLimitMax(TraceSpansCacheUtil.TraceSpansCacheTypeEnum.EXECUTE, traceSpan, false);
        }
    }

    @Override
    @Associate(data = true)
    @LongTimeServiceMethodAnnotation
    public byte[] getFilterPreparedValue(Map<String, String> params) {
        TraceSpan traceSpan = null;
        try {
            // Decoding runs before the span is created, so the span times only the domain call. A
            // decoding failure reaches finally with traceSpan still null.
            String modelWrapperJsonString = params.get("executingModelWrapper");
            ExecutingModelWrapper modelWrapper = decodeModelWrapper(modelWrapperJsonString);
            AnalyticalModel model = modelWrapper.getAnalyticalModel();

            String fieldJsonString = params.get("field");
            AnalyticalField field = JsonUtil.decodeFromString(fieldJsonString, AnalyticalField.class);
            // The field arrives as standalone JSON, so it is bound to the model's meta fields
            // before the domain sees it.
            model.fixMetaFieldBinding(field);

            AdditionalFilterDomain.AdditionalFilters additionalFilters = parseParamAdditionalFilters(params);

            traceSpan = TracerUtil.create("获取筛选器的备选值");
            traceSpan.addClassMethodAttribute(this.getClass().getName() + ".getFilterPreparedValue");
            // The field name is recorded on the span so traces of different filters can be told
            // apart.
            traceSpan.addAttribute("字段", field.getName());

            FilterDomain domain = new FilterDomain(getDataSourceCreator(), _userContext.getIi18nContext());
            AbstractPreparedValue pv = domain.getFilterPreparedValue(model, field, additionalFilters);
            return ResponseUtil.output(new ResponseSuccessWrap(pv));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        } finally {
            TracerUtil.close(traceSpan);
            TraceSpansCacheUtil.appendToCacheLimitMax(TraceSpansCacheUtil.TraceSpansCacheTypeEnum.EXECUTE, traceSpan, false);
        }
    }

    /**
     * 执行（christmas）
     */
    @Override
    @Associate(data = true)
    @LongTimeServiceMethodAnnotation
    public byte[] christmas(Map<String, String> params) {
        TraceSpan traceSpan = null;
        try {
            traceSpan = TracerUtil.create("执行（christmas）");
            traceSpan.addClassMethodAttribute(this.getClass().getName() + ".christmas");

            // Boolean.parseBoolean ignores case and returns false when the parameter is missing,
            // so the scope check is off unless the request asks for it.
            boolean isCheckSelectedValueScope = Boolean.parseBoolean(params.get("checkSelectedValueScope"));

            String modelWrapperJsonString = params.get("executingModelWrapper");
            ExecutingModelWrapper modelWrapper = decodeModelWrapper(modelWrapperJsonString);
            AnalyticalModel model = modelWrapper.getAnalyticalModel();

            AdditionalFilterDomain.AdditionalFilters additionalFilters = parseParamAdditionalFilters(params);

            ExecuteDomain domain = createExecuteDomain(params, model.getMeta());
            // The three ExecuteDomain request paths, christmas, filtering and execute, all enable
            // exhibition caching; exportExhibition builds an ExecuteDomain without doing so.
            domain.setExhibitionCacheable(true);
            ResultWrapper result = domain.christmas(model, additionalFilters, isCheckSelectedValueScope);
            ResponseSuccessWrap wrap = new ResponseSuccessWrap(result);
            // The listener is notified before interestInBehavior runs. The duration comes from the
            // "allTime" entry of the performance info and is cast to Long, so that entry must hold
            // a Long, or be absent and give null. The type string is the persisted form of the
            // model's chart type.
            interestInExecuting(wrap, domain.getPerformaceInfo());
            interestInBehavior(wrap, (Long) domain.getPerformaceInfo().get("allTime"), model.getChartType().toPersistance());
            return ResponseUtil.output(wrap);
        } catch (Exception ex) {
            // The error wrap is built explicitly so that the same object goes to the listener and
            // to the output. interestInBehavior is not called on failure.
            ResponseErrorWrap wrap = new ResponseErrorWrap(ex);
            interestInExecuting(wrap, ex);
            return ResponseUtil.output(wrap);
        } finally {
            TracerUtil.close(traceSpan);
            TraceSpansCacheUtil.appendToCacheLimitMax(TraceSpansCacheUtil.TraceSpansCacheTypeEnum.EXECUTE, traceSpan, true);
        }
    }

    @Override
    @Associate(data = true)
    @LongTimeServiceMethodAnnotation
    public byte[] filtering(Map<String, String> params) {
        TraceSpan traceSpan = null;
        try {
            traceSpan = TracerUtil.create("操作了过滤器后执行");
            traceSpan.addClassMethodAttribute(this.getClass().getName() + ".filtering");

            // Parsed inside the try, so a missing or non-numeric "filterIndex" produces an error
            // wrap and a listener notification like any execution failure.
            int filterIndex = Integer.parseInt(params.get("filterIndex"));

            String modelWrapperJsonString = params.get("executingModelWrapper");
            ExecutingModelWrapper modelWrapper = decodeModelWrapper(modelWrapperJsonString);
            AnalyticalModel model = modelWrapper.getAnalyticalModel();

            AdditionalFilterDomain.AdditionalFilters additionalFilters = parseParamAdditionalFilters(params);

            ExecuteDomain domain = createExecuteDomain(params, model.getMeta());
            domain.setExhibitionCacheable(true);
            ResultWrapper result = domain.filtering(model, additionalFilters, filterIndex);
            ResponseSuccessWrap wrap = new ResponseSuccessWrap(result);
            interestInExecuting(wrap, domain.getPerformaceInfo());
            interestInBehavior(wrap, (Long) domain.getPerformaceInfo().get("allTime"), model.getChartType().toPersistance());
            return ResponseUtil.output(wrap);
        } catch (Exception ex) {
            ResponseErrorWrap wrap = new ResponseErrorWrap(ex);
            interestInExecuting(wrap, ex);
            return ResponseUtil.output(wrap);
        } finally {
            TracerUtil.close(traceSpan);
            TraceSpansCacheUtil.appendToCacheLimitMax(TraceSpansCacheUtil.TraceSpansCacheTypeEnum.EXECUTE, traceSpan, false);
        }
    }

    /**
     * 执行（execute）
     */
    @Override
    @Associate(data = true)
    @LongTimeServiceMethodAnnotation
    public byte[] execute(Map<String, String> params) {
        TraceSpan traceSpan = null;
        try {
            traceSpan = TracerUtil.create("执行（execute）");
            traceSpan.addClassMethodAttribute(this.getClass().getName() + ".execute");

            String modelWrapperJsonString = params.get("executingModelWrapper");
            ExecutingModelWrapper modelWrapper = decodeModelWrapper(modelWrapperJsonString);
            AnalyticalModel model = modelWrapper.getAnalyticalModel();

            AdditionalFilterDomain.AdditionalFilters additionalFilters = parseParamAdditionalFilters(params);

            ExecuteDomain domain = createExecuteDomain(params, model.getMeta());
            domain.setExhibitionCacheable(true);
            ResultWrapper result = domain.execute(model, additionalFilters);
            ResponseSuccessWrap wrap = new ResponseSuccessWrap(result);
            interestInExecuting(wrap, domain.getPerformaceInfo());
            interestInBehavior(wrap, (Long) domain.getPerformaceInfo().get("allTime"), model.getChartType().toPersistance());
            return ResponseUtil.output(wrap);
        } catch (Exception ex) {
            ResponseErrorWrap wrap = new ResponseErrorWrap(ex);
            interestInExecuting(wrap, ex);
            return ResponseUtil.output(wrap);
        } finally {
            TracerUtil.close(traceSpan);
            TraceSpansCacheUtil.appendToCacheLimitMax(TraceSpansCacheUtil.TraceSpansCacheTypeEnum.EXECUTE, traceSpan, true);
        }
    }

    /**
     * 读取缓存的展示数据
     */
    @Override
    @Associate(data = true)
    @LongTimeServiceMethodAnnotation
    public byte[] easter(Map<String, String> params) {
        // All five numbers are parsed before the try, so each must be present and numeric even if
        // the branch taken does not use it, or NumberFormatException leaves the method.
        long timestamp = Long.parseLong(params.get("timestamp"));
        String cacheKey = params.get("cacheKey");
        int fromRow = Integer.parseInt(params.get("fromRow"));

        int fromCol = Integer.parseInt(params.get("fromCol"));
        int rows = Integer.parseInt(params.get("rows"));


        int appendRowAtView = Integer.parseInt(params.get("appendRowAtView"));

        PostExecuteDomain domain = new PostExecuteDomain();
        // Also outside the try, so a missing data source creator escapes as a RuntimeException
        // instead of an error payload.
        AbstractDomain.IExhibitionCacheReader cacheReader = getDataSourceCreator().createExhibitionCacheReader();
        try {
            String json;
            // A negative fromCol selects the flat read. For example, fromCol=-1, fromRow=0,
            // rows=50 reads 50 rows from row 0 and ignores appendRowAtView. fromCol=3 takes the
            // tree branch with fromRow, fromCol and appendRowAtView, and ignores rows.
            if (fromCol < 0) {
                json = domain.getNormalCachedExhibition(cacheReader, cacheKey, fromRow, rows, timestamp);
            } else {
                json = domain.getTreeCachedExhibition(cacheReader, cacheKey, fromRow, fromCol, appendRowAtView, timestamp);
            }
            // The cached content is already JSON, so it is wrapped as a string without being
            // reparsed, and the success path skips ResponseUtil.output; errors still go through
            // it.
            json = ResponseSuccessWrap.wrapJsonString(json);
            // 以 UTF-8 编码直接输出已包装的 json
            return json.getBytes(Charset.forName("utf-8"));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    @Associate(data = true)
    public byte[] squareTablePage(Map<String, String> params) {
        try {
            // Paging works only from the table cache named by cacheKey. No model is decoded, and a
            // missing or non-numeric pageIndex becomes an error payload because parsing happens
            // inside the try.
            String cacheKey = params.get("cacheKey");
            int pageIndex = Integer.parseInt(params.get("pageIndex"));
            SquareExecuteDomain domain = createSquareExecuteDomain(params);
            SquareResultWrapper result = domain.fetchPage(cacheKey, pageIndex);
            ResponseSuccessWrap wrap = new ResponseSuccessWrap(result);
            return ResponseUtil.output(wrap);
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    @Associate(data = true)
    public byte[] squareTablePageSizeChange(Map<String, String> params) {
        try {
            String cacheKey = params.get("cacheKey");
            // Same cache-key pattern as squareTablePage, but the domain changes the page size of
            // the cached table and returns the resulting view.
            int newPageSize = Integer.parseInt(params.get("newPageSize"));
            SquareExecuteDomain domain = createSquareExecuteDomain(params);
            SquareResultWrapper result = domain.changePageSize(cacheKey, newPageSize);
            ResponseSuccessWrap wrap = new ResponseSuccessWrap(result);
            return ResponseUtil.output(wrap);
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /**
     * 表格组件 runtime：加载指定 batchIndex 的一批数据。
     */
    @Associate(data = true)
    public byte[] squareTableLoadMore(Map<String, String> params) {
        try {
            String cacheKey = params.get("cacheKey");
            // The batch index is parsed inside the try, so bad input becomes an error payload,
            // like the other square table methods.
            int batchIndex = Integer.parseInt(params.get("batchIndex"));
            SquareExecuteDomain domain = createSquareExecuteDomain(params);
            SquareResultWrapper result = domain.fetchBatch(cacheKey, batchIndex);
            ResponseSuccessWrap wrap = new ResponseSuccessWrap(result);
            return ResponseUtil.output(wrap);
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /**
     * 表格组件 runtime：获取筛选条件候选值。
     * <p>
     * 请求参数：
     * - cacheKey：tableCache 的 key
     * - columnKey：列 key
     * - type：候选值类型
     * - measureIndex：可选，仅 type 为 measure 时读取（度量列序号）
     * - colPath：可选，仅 type 为 measure 时读取（列路径，使用 | 分隔）
     */
    @Associate(data = true)
    public byte[] squareTableFilterCandidates(Map<String, String> params) {
        try {
            String cacheKey = params.get("cacheKey");
            String columnKey = params.get("columnKey");
            String type = params.get("type");
            // colPath stays null and measureIndex stays -1 unless type is exactly "measure". Even
            // then each keeps its default when its parameter is missing, and colPath also stays
            // null when the parameter is empty.
            String[] colPath = null;
            int measureIndex = -1;
            if ("measure".equals(type)) {
                String colPathStr = params.get("colPath");
                if (colPathStr != null && !colPathStr.isEmpty()) {
                    // The pipe is escaped because split takes a regular expression. "East|North"
                    // yields ["East", "North"], while "East|" yields ["East"] since split drops
                    // trailing empty strings.
                    colPath = colPathStr.split("\\|");
                }
                String miStr = params.get("measureIndex");
                if (miStr != null) {
                    measureIndex = Integer.parseInt(miStr);
                }
            }
            SquareExecuteDomain domain = createSquareExecuteDomain(params);
            SquareExecuteDomain.FilterCandidatesResult result = domain.getFilterCandidates(cacheKey, columnKey, type, colPath, measureIndex);
            ResponseSuccessWrap wrap = new ResponseSuccessWrap(result);
            return ResponseUtil.output(wrap);
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /**
     * 获取数据明细行数
     */
    @Override
    @Associate(data = true)
    @LongTimeServiceMethodAnnotation
    public byte[] getDetailRowNums(Map<String, String> params) {
        try {
            // Everything here is inside the try, so decoding failures come back as error payloads.
            AdditionalFilterDomain.AdditionalFilters additionalFilters = parseParamAdditionalFilters(params);

            String coordinateString = params.get("coordinate");

            String modelWrapperJsonString = params.get("executingModelWrapper");
            ExecutingModelWrapper modelWrapper = decodeModelWrapper(modelWrapperJsonString);

            boolean fieldOriginalOrder = Boolean.parseBoolean(params.get("fieldOriginalOrder"));

            DataDetailDomain domain = new DataDetailDomain(getDataSourceCreator());
            Map<String, Object> result;
            // The runtime class of the model chooses both the coordinate type decoded from
            // "coordinate" and the domain method. SquareModel uses ChartCoordinate; any other
            // model is read as an AnalyticalModel with a TableViewCoordinate.
            if (modelWrapper.getModel() instanceof SquareModel) {
                DataDetailDomain.ChartCoordinate coordinate =
                        JsonUtil.decodeFromString(coordinateString, DataDetailDomain.ChartCoordinate.class);
                SquareModel model = modelWrapper.getSquareModel();

                result = domain.getDataDetailRowNumsForSquare(model, additionalFilters, coordinate);
            } else {
                DataDetailDomain.TableViewCoordinate coordinate =
                        JsonUtil.decodeFromString(coordinateString, DataDetailDomain.TableViewCoordinate.class);
                AnalyticalModel model = modelWrapper.getAnalyticalModel();

                result = domain.getDataDetailRowNumsForLonger(model, additionalFilters, coordinate);
            }

            // 获取元信息，随数据明细一并返回
            MetaDomain domain2 = new MetaDomain(getDataSourceCreator());
            Meta meta;
            // Boolean.parseBoolean ignores case, so "TRUE" also selects original field order; a
            // missing value gives the default order.
            if (fieldOriginalOrder) {
                meta = domain2.getMetaWithFieldsOriginalOrder();
            } else {
                meta = domain2.getMeta();
            }

            // Put on the map the domain returned, so any "meta" entry the domain had set is
            // replaced by the freshly fetched meta.
            result.put("meta", meta);

            return ResponseUtil.output(new ResponseSuccessWrap(result));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    @Override
    @Associate(data = true)
    @LongTimeServiceMethodAnnotation
    public byte[] getDetailRowData(Map<String, String> params) {
        // The row info, the standalone meta and the filters are decoded before the try, so
        // failures there escape as exceptions; only the coordinate and wrapper decoding inside the
        // try are turned into error payloads.
        String dataSourceCacheKey = params.get("dataSourceCacheKey");
        String dataRowInfoJsonString = params.get("dataRowInfo");
        DataDetailDomain.DataRowInfo dri =
                JsonUtil.decodeFromString(dataRowInfoJsonString, DataDetailDomain.DataRowInfo.class);

        String metaJsonString = params.get("meta");
        Meta meta = decodeMeta(metaJsonString);

        AdditionalFilterDomain.AdditionalFilters additionalFilters = parseParamAdditionalFilters(params);

        try {
            String coordinateString = params.get("coordinate");

            String modelWrapperJsonString = params.get("executingModelWrapper");
            ExecutingModelWrapper modelWrapper = decodeModelWrapper(modelWrapperJsonString);

            DataDetailDomain domain = new DataDetailDomain(getDataSourceCreator());
            DataDetailDomain.DataDetailSegment result = null;
            // Same model-type dispatch as getDetailRowNums. Both branches also pass the data
            // source cache key, the row info and the separately decoded meta.
            if (modelWrapper.getModel() instanceof SquareModel) {
                DataDetailDomain.ChartCoordinate coordinate =
                        JsonUtil.decodeFromString(coordinateString, DataDetailDomain.ChartCoordinate.class);
                SquareModel model = modelWrapper.getSquareModel();

                result = domain.getDataDetailDataForSquare(model, coordinate, dataSourceCacheKey, dri, meta,
                        additionalFilters);
            } else {
                DataDetailDomain.TableViewCoordinate coordinate =
                        JsonUtil.decodeFromString(coordinateString, DataDetailDomain.TableViewCoordinate.class);
                AnalyticalModel model = modelWrapper.getAnalyticalModel();

                result = domain.getDataDetailDataForLonger(model, coordinate, dataSourceCacheKey, dri, meta,
                        additionalFilters);
            }

            ResponseSuccessWrap wrap = new ResponseSuccessWrap(result);
            // Detail reads report 0L as duration and null as type.
            interestInBehavior(wrap, 0L, null);
            return ResponseUtil.output(wrap);
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    @Override
    @Associate(data = true)
    public byte[] searchDetailRowLinkTargetForeignKeyMember(Map<String, String> params) {
        String dataSourceCacheKey = params.get("dataSourceCacheKey");
        // "row" is parsed as a long before the try, and "col" is the foreign-key meta field whose
        // value is read from the cached detail row.
        long rowNum = Long.parseLong(params.get("row"));
        String foreignKeyMetaField = params.get("col");
        String bizUiId = params.get("bizUiId");
        String tag = params.get("tag");

        try {
            String member = new DataDetailDomain(getDataSourceCreator())
                    .getDataDetailValue(dataSourceCacheKey, rowNum, foreignKeyMetaField, bizUiId, tag);
            ResponseSuccessWrap wrap = new ResponseSuccessWrap(member);
            return ResponseUtil.output(wrap);
        } catch (Exception ex) {
            return ResponseUtil.output(ex);
        }
    }

    @Override
    @Associate(data = true)
    @LongTimeServiceMethodAnnotation
    public byte[] exportDetailRowData(Map<String, String> params) {
        // As in getDetailRowData, the parameters decoded before the try escape as exceptions when
        // malformed.
        String tag = params.get("tag");
        String dataSourceCacheKey = params.get("dataSourceCacheKey");
        String dataRowInfo = params.get("dataRowInfo");
        DataDetailDomain.DataRowInfo dri = JsonUtil.decodeFromString(dataRowInfo, DataDetailDomain.DataRowInfo.class);

        String metaJsonString = params.get("meta");
        Meta meta = decodeMeta(metaJsonString);

        AdditionalFilterDomain.AdditionalFilters additionalFilters = parseParamAdditionalFilters(params);

        try {
            ExportDomain exportDomain = new ExportDomain();
            // Export permission is checked against the tables of the decoded meta before the temp
            // file is created or the wrapper decoded, so a denied request creates no file.
            exportDomain.checkExportPermission(_userContext, tag, meta.getTables());

            DataDetailDomain dataDetailDomain = new DataDetailDomain(getDataSourceCreator());
            dataDetailDomain.setI18nContext(_userContext.getIi18nContext());
            IFile qingFile = FileFactory.newTempFile(TempFileType.EXPORT);
            String coordinateString = params.get("coordinate");
            ExecutingModelWrapper modelWrapper = decodeModelWrapper(params.get("executingModelWrapper"));
            if (modelWrapper.getModel() instanceof SquareModel) {
                dataDetailDomain.exportDataDetailForSquare(modelWrapper.getSquareModel(),
                        JsonUtil.decodeFromString(coordinateString, DataDetailDomain.ChartCoordinate.class),
                        qingFile, dataSourceCacheKey, dri, meta, additionalFilters);
            } else {
                dataDetailDomain.exportDataDetailForLonger(modelWrapper.getAnalyticalModel(),
                        JsonUtil.decodeFromString(coordinateString, DataDetailDomain.TableViewCoordinate.class),
                        qingFile, dataSourceCacheKey, dri, meta, additionalFilters);
            }

            // Only the temp file's name is returned; the caller fetches the file content
            // separately by that name.
            ResponseSuccessWrap wrap = new ResponseSuccessWrap(qingFile.getName());
            interestInBehavior(wrap, 0L, null);
            return ResponseUtil.output(wrap);
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /**
     * 导出展示数据
     */
    @Override
    @Associate(data = true)
    @LongTimeServiceMethodAnnotation
    public byte[] exportExhibition(Map<String, String> params) {
        try {
            String fileName = params.get("fileName");
            // Unlike exportDetailRowData, the temp file is created before the permission check, so
            // a denied request still leaves a temp file behind.
            IFile exportFile = FileFactory.newTempFile(TempFileType.EXPORT);

            AdditionalFilterDomain.AdditionalFilters additionalFilters = parseParamAdditionalFilters(params);

            String modelJsonString = params.get("model");
            ExportVO vo = JsonUtil.decodeFromString(modelJsonString, ExportVO.class);
            ExecutingModelWrapper emw = decodeModelWrapper(vo.getModelWrapper());
            // Enum valueOf needs the exact constant name; any other string throws
            // IllegalArgumentException, which is returned as an error payload.
            ExportType oExportType = ExportType.valueOf(vo.getExportType());

            ExecuteDomain excuteDomain = createExecuteDomain(params, emw.getMeta());
            // 16000 is passed as the output column limit for the execution done during export.
            excuteDomain.setOutputMaxColumns(16000);

            ExportDomain domain = new ExportDomain();
            domain.checkExportPermission(_userContext, params.get("tag"), emw.getMeta().getTables());
            // The export gets the skin read back from the ExecuteDomain, which came from the
            // "skin" parameter, together with the wrapper's analytical model and preferences.
            domain.doExport(exportFile, fileName, oExportType, emw.getAnalyticalModel(), additionalFilters,
                    excuteDomain, emw.getAnalyticalPreferences()
                    , excuteDomain.getSkinName(), _userContext.getIi18nContext());

            ResponseSuccessWrap wrap = new ResponseSuccessWrap(exportFile.getName());
            // The export type string is passed on as the behavior type, with 0L as the duration.
            interestInBehavior(wrap, 0L, vo.getExportType());
            return ResponseUtil.output(wrap);
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    @Override
    @Associate(data = true)
    public byte[] getSquareFilterPreparedValue(Map<String, String> params) {
        // Unlike getFilterPreparedValue, the span here is created before decoding, so it also
        // covers decoding time.
        TraceSpan traceSpan = null;
        try {
            traceSpan = TracerUtil.create("获取斗方筛选器备选值");
            traceSpan.addClassMethodAttribute(this.getClass().getName() + ".getSquareFilterPreparedValue");

            String modelWrapperJsonString = params.get("executingModelWrapper");
            ExecutingModelWrapper modelWrapper = decodeModelWrapper(modelWrapperJsonString);
            SquareModel model = modelWrapper.getSquareModel();

            String fieldJsonString = params.get("field");
            AnalyticalField field = JsonUtil.decodeFromString(fieldJsonString, AnalyticalField.class);
            model.fixMetaFieldBinding(field);

            AdditionalFilterDomain.AdditionalFilters additionalFilters = parseParamAdditionalFilters(params);

            SquareFilterDomain domain = new SquareFilterDomain(getDataSourceCreator(), _userContext.getIi18nContext());
            AbstractPreparedValue pv = domain.getFilterPreparedValue(model, field, additionalFilters);
            ResponseSuccessWrap wrap = new ResponseSuccessWrap(pv);
            // For square models the chart type is read through getChartModel, not directly from
            // the model.
            interestInBehavior(wrap, 0L, model.getChartModel().getChartType().toPersistance());
            return ResponseUtil.output(wrap);
        } catch (Exception e) {
            return ResponseUtil.output(e);
        } finally {
            TracerUtil.close(traceSpan);
            TraceSpansCacheUtil.appendToCacheLimitMax(TraceSpansCacheUtil.TraceSpansCacheTypeEnum.EXECUTE, traceSpan, false);
        }
    }

    @Override
    @Associate(data = true)
    @LongTimeServiceMethodAnnotation
    public byte[] squareExecute(Map<String, String> params) {
        TraceSpan traceSpan = null;
        try {
            traceSpan = TracerUtil.create("执行（squareExecute）");
            traceSpan.addClassMethodAttribute(this.getClass().getName() + ".squareExecute");

            String modelWrapperJsonString = params.get("executingModelWrapper");
            ExecutingModelWrapper modelWrapper = decodeModelWrapper(modelWrapperJsonString);
            SquareModel model = modelWrapper.getSquareModel();

            AdditionalFilterDomain.AdditionalFilters additionalFilters = parseParamAdditionalFilters(params);

            // Optional. When "paletteFitSkin" is absent, null goes to the domain.
            CustomPalette paletteFitSkin = null;
            String paletteFitSkinJsonString = params.get("paletteFitSkin");
            if (paletteFitSkinJsonString != null) {
                paletteFitSkin = JsonUtil.decodeFromString(paletteFitSkinJsonString, CustomPalette.class);
            }

            SquareExecuteDomain domain = createSquareExecuteDomain(params);
            SquareResultWrapper result = domain.execute(model, additionalFilters, paletteFitSkin);
            ResponseSuccessWrap wrap = new ResponseSuccessWrap(result);
            interestInBehavior(wrap, 0L, model.getChartModel().getChartType().toPersistance());

            return ResponseUtil.output(wrap);
        } catch (Exception e) {
            return ResponseUtil.output(e);
        } finally {
            TracerUtil.close(traceSpan);
            TraceSpansCacheUtil.appendToCacheLimitMax(TraceSpansCacheUtil.TraceSpansCacheTypeEnum.EXECUTE, traceSpan, true);
        }
    }

    @Override
    @Associate(data = true)
    @LongTimeServiceMethodAnnotation
    public byte[] squareExportExcel(Map<String, String> params) {
        TraceSpan traceSpan = null;
        try {
            traceSpan = TracerUtil.create("斗方导出Excel（squareExportExcel）");
            traceSpan.addClassMethodAttribute(this.getClass().getName() + ".squareExportExcel");

            String modelWrapperJsonString = params.get("executingModelWrapper");
            ExecutingModelWrapper modelWrapper = decodeModelWrapper(modelWrapperJsonString);
            SquareModel model = modelWrapper.getSquareModel();

            AdditionalFilterDomain.AdditionalFilters additionalFilters = parseParamAdditionalFilters(params);

            CustomPalette paletteFitSkin = null;
            String paletteFitSkinJsonString = params.get("paletteFitSkin");
            if (paletteFitSkinJsonString != null) {
                paletteFitSkin = JsonUtil.decodeFromString(paletteFitSkinJsonString, CustomPalette.class);
            }

            // The permission check runs before the query, so a denied export never executes the
            // model.
            new ExportDomain().checkExportPermission(_userContext, params.get("tag"), modelWrapper.getMeta().getTables());

            SquareExecuteDomain domain = createSquareExecuteDomain(params);
            SquareResultWrapper result = domain.execute(model, additionalFilters, paletteFitSkin);

            // 导出 Excel
            IFile exportFile = FileFactory.newTempFile(TempFileType.EXPORT);
            SquareChartExcelExporter exporter = new SquareChartExcelExporter();
            // The exporter writes the square view taken from the execution result into the temp
            // file; only the file name goes back.
            exporter.export(result.getSquareView(), exportFile);

            ResponseSuccessWrap wrap = new ResponseSuccessWrap(exportFile.getName());
            return ResponseUtil.output(wrap);
        } catch (Exception e) {
            return ResponseUtil.output(e);
        } finally {
            TracerUtil.close(traceSpan);
            TraceSpansCacheUtil.appendToCacheLimitMax(TraceSpansCacheUtil.TraceSpansCacheTypeEnum.EXECUTE, traceSpan, true);
        }
    }

    @Override
    @Associate(data = true)
    @LongTimeServiceMethodAnnotation
    public byte[] chartExportExcel(Map<String, String> params) {
        TraceSpan traceSpan = null;
        try {
            traceSpan = TracerUtil.create("主题下图表导出Excel（chartExportExcel）");
            traceSpan.addClassMethodAttribute(this.getClass().getName() + ".chartExportExcel");

            String modelBookJsonString = params.get("model");
            ModelBook modelBook = ModelJsonDecoder.decode(modelBookJsonString, ModelBook.class);
            Meta meta = modelBook.getMeta();
            // Only the first page of the book is used. An empty page list throws
            // IndexOutOfBoundsException, which becomes an error payload.
            ModelBook.ModelPage page = modelBook.getPages().get(0);
            IQingModel model = page.getModel();
            IPreferences preferences = page.getPreferences();
            // Preparation runs before the type check, so it is applied even to models that the
            // next line rejects.
            ModelBook.ModelPage.prepareForExecuting(meta, model, preferences);
            if (!(model instanceof SquareModel)) {
                throw new IllegalArgumentException("chartExportExcel only supports SquareModel.");
            }
            SquareModel squareModel = (SquareModel) model;

            AdditionalFilterDomain.AdditionalFilters additionalFilters = parseParamAdditionalFilters(params);

            CustomPalette paletteFitSkin = null;
            String paletteFitSkinJsonString = params.get("paletteFitSkin");
            if (paletteFitSkinJsonString != null) {
                paletteFitSkin = JsonUtil.decodeFromString(paletteFitSkinJsonString, CustomPalette.class);
            }

            // Permission is checked against the tables of the book's own meta, since this method
            // does not decode an executing model wrapper.
            new ExportDomain().checkExportPermission(_userContext, params.get("tag"), meta.getTables());

            SquareExecuteDomain domain = createSquareExecuteDomain(params);
            SquareResultWrapper result = domain.execute(squareModel, additionalFilters, paletteFitSkin);

            // 导出 Excel
            IFile exportFile = FileFactory.newTempFile(TempFileType.EXPORT);
            SquareChartExcelExporter exporter = new SquareChartExcelExporter();
            exporter.export(result.getSquareView(), exportFile);

            ResponseSuccessWrap wrap = new ResponseSuccessWrap(exportFile.getName());
            return ResponseUtil.output(wrap);
        } catch (Exception e) {
            return ResponseUtil.output(e);
        } finally {
            TracerUtil.close(traceSpan);
            TraceSpansCacheUtil.appendToCacheLimitMax(TraceSpansCacheUtil.TraceSpansCacheTypeEnum.EXECUTE, traceSpan, true);
        }
    }

    /**
     * 加载地图模板
     */
    @Override
    public byte[] loadMapTemplate(Map<String, String> params) {
        // Read before the try. Building the MapDomain with a null creator means loading a template
        // needs no data source.
        String refToId = params.get("refToId");
        String refToFullPath = params.get("refToFullPath");

        TraceSpan traceSpan = null;
        try {
            traceSpan = TracerUtil.create("加载地图模板");
            traceSpan.addClassMethodAttribute(this.getClass().getName() + ".loadMapTemplate");

            MapDomain domain = new MapDomain(null);
            MapDomain.MapTemplate template = domain.loadMapTemplate(refToId, refToFullPath);
            ResponseSuccessWrap wrap = new ResponseSuccessWrap(template);
            return ResponseUtil.output(wrap);
        } catch (Exception e) {
            return ResponseUtil.output(e);
        } finally {
            TracerUtil.close(traceSpan);
            TraceSpansCacheUtil.appendToCacheLimitMax(TraceSpansCacheUtil.TraceSpansCacheTypeEnum.EXECUTE, traceSpan, false);
        }
    }

    /**
     * 加载地图区域描述信息，以及维度字段的备选值
     */
    @Override
    @Associate(data = true)
    @LongTimeServiceMethodAnnotation
    public byte[] loadMapRegions(Map<String, String> params) {
        TraceSpan traceSpan = null;
        try {
            traceSpan = TracerUtil.create("加载地图区域描述信息，以及维度字段的备选值");
            traceSpan.addClassMethodAttribute(this.getClass().getName() + ".loadMapRegions");

            String refToId = params.get("refToId");
            String refToFullPath = params.get("refToFullPath");

            String modelSerapperJsonString = params.get("executingModelWrapper");
            // Unlike loadMapTemplate, this path needs the data source creator both to decode the
            // wrapper and to build the domain, which also gets the i18n context and skin.
            ExecutingModelWrapper modelWrapper = decodeModelWrapper(modelSerapperJsonString);
            SquareModel model = modelWrapper.getSquareModel();
            String skin = params.get("skin");

            MapDomain domain = new MapDomain(getDataSourceCreator());
            domain.setI18nContext(_userContext.getIi18nContext());
            domain.setSkinName(skin);
            MapDomain.RegionMappingSupport rms = domain.getRegionMappingSupport(refToId, refToFullPath, model);

            ResponseSuccessWrap wrap = new ResponseSuccessWrap(rms);
            return ResponseUtil.output(wrap);
        } catch (Exception e) {
            return ResponseUtil.output(e);
        } finally {
            TracerUtil.close(traceSpan);
            TraceSpansCacheUtil.appendToCacheLimitMax(TraceSpansCacheUtil.TraceSpansCacheTypeEnum.EXECUTE, traceSpan, false);
        }
    }

    @Override
    public byte[] getGisServerConfig(Map<String, String> params) {
        // The host comes from a system property, while the path is a constant; both are returned
        // together in a two-entry map.
        String host = SystemPropertyUtil.getString(SystemProperties.GIS_SERVER_URL);
        String path = "/qing-gis-server/gisEntrance.do";

        Map<String, String> result = new HashMap<String, String>();
        result.put("host", host);
        result.put("path", path);

        ResponseSuccessWrap wrap = new ResponseSuccessWrap(result);
        return ResponseUtil.output(wrap);
    }

    @Override
    @Associate(data = true)
    @LongTimeServiceMethodAnnotation
    public byte[] makeBasicInsight(Map<String, String> params) {
        // Everything is inside the try, so decoding and insight failures both come back as error
        // payloads.
        try {
            String modelWrapperJsonString = params.get("executingModelWrapper");
            ExecutingModelWrapper modelWrapper = decodeModelWrapper(modelWrapperJsonString);
            SquareModel model = modelWrapper.getSquareModel();

            AdditionalFilterDomain.AdditionalFilters additionalFilters = parseParamAdditionalFilters(params);

            InsightDomain domain = new InsightDomain(getDataSourceCreator());
            domain.setI18nContext(_userContext.getIi18nContext());
            Insights insights = domain.makeBasicInsight(model, additionalFilters);
            ResponseSuccessWrap wrap = new ResponseSuccessWrap(insights);
            return ResponseUtil.output(wrap);
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    @Override
    @Associate(data = true)
    @LongTimeServiceMethodAnnotation
    public byte[] makeAdvancedInsight(Map<String, String> params) {
        try {
            String modelWrapperJsonString = params.get("executingModelWrapper");
            ExecutingModelWrapper modelWrapper = decodeModelWrapper(modelWrapperJsonString);
            SquareModel model = modelWrapper.getSquareModel();

            AdditionalFilterDomain.AdditionalFilters additionalFilters = parseParamAdditionalFilters(params);

            // Unlike makeBasicInsight, the advanced insight gets a meta fetched fresh from the
            // data source, not the one decoded with the wrapper.
            Meta meta = new MetaDomain(getDataSourceCreator()).getMeta();

            InsightDomain domain = new InsightDomain(getDataSourceCreator());
            domain.setI18nContext(_userContext.getIi18nContext());
            Insights insights = domain.makeAdvancedInsight(meta, model, additionalFilters);
            ResponseSuccessWrap wrap = new ResponseSuccessWrap(insights);
            return ResponseUtil.output(wrap);
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }
}
