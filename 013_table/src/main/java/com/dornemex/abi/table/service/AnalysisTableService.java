/*
 * Exposes analysis table operations as request handlers that take a string map and return
 * serialized bytes. Each handler reads its keys from params, delegates to one lazily built
 * AnalysisTableDomain, wraps the result in ResponseSuccessWrap and passes it to
 * ResponseUtil.output. An exception caught in a handler goes to the same output call instead of
 * propagating. The context, executor and transaction setters must run before the first handler
 * call, because the domain captures them when it is first built.
 */
package com.dornemex.abi.table.service;

import com.dornemex.abi.collaboration.access.CheckSpacePermit;
import com.dornemex.abi.collaboration.access.CheckSpacePermits;
import com.dornemex.abi.collaboration.access.SpaceResourceEnum;
import com.dornemex.abi.common.context.IUserContextable;
import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBAccessable;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.data.domain.formula.DesigntimeFormulaDomain;
import com.dornemex.abi.data.model.designtime.Property;
import com.dornemex.abi.data.model.designtime.analysis.AnalysisTableBox;
import com.dornemex.abi.data.model.vo.PreviewDataModel;
import com.dornemex.abi.resource.model.ResourcePO;
import com.dornemex.abi.response.ResponseSuccessWrap;
import com.dornemex.abi.response.ResponseUtil;
import com.dornemex.abi.table.domain.AnalysisTableBoxValidator;
import com.dornemex.abi.table.domain.AnalysisTableDomain;
import com.dornemex.abi.table.domain.SourceTableDomain;
import com.dornemex.abi.util.IntegratedHelper;
import com.dornemex.abi.util.JsonUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AnalysisTableService implements IUserContextable, IDBAccessable {

    protected UserContext userContext;

    protected IDBExecutor dbExecutor;

    protected ITransactionManagement tx;

    /**
     * Cached domain; getAnalysisTableDomain creates it on first use and reuses it for every later
     * call on this service instance.
     */
    private AnalysisTableDomain analysisModelDomain;

    @Override
    public void setUserContext(UserContext userContext) {
        this.userContext = userContext;
    }

    @Override
    public void setDBExecutor(IDBExecutor dbExecutor) {
        this.dbExecutor = dbExecutor;
    }

    @Override
    public void setTx(ITransactionManagement tx) {
        this.tx = tx;
    }

    /**
     * Built only once, so the domain keeps the executor, transaction and context present at that
     * moment, and setter calls made after the first handler no longer reach it.
     */
    private AnalysisTableDomain getAnalysisTableDomain() {
        if (analysisModelDomain == null) {
            this.analysisModelDomain = new AnalysisTableDomain(this.dbExecutor, this.tx, this.userContext);
        }
        return this.analysisModelDomain;
    }

    public byte[] saveAnalysisModel(Map<String, String> params) {
        final AnalysisTableBox boxModel = AnalysisTableBox.fromJson(params.get("model"));
        String subjectId = params.get("subjectId");
        String tableId = params.get("tableId");
        try {
            // 分析表模型 合法性校验
            SourceTableDomain sourceTableDomain = new SourceTableDomain(this.dbExecutor, this.tx, this.userContext);
            AnalysisTableDomain analysisTableDomain = this.getAnalysisTableDomain();
            AnalysisTableBoxValidator analysisTableBoxValidator = new AnalysisTableBoxValidator(sourceTableDomain, analysisTableDomain);
            // Validation runs before saving and consults both the source and the analysis table
            // domains; if it throws, nothing is saved and the exception becomes the response.
            analysisTableBoxValidator.validate(boxModel, subjectId);

            // The caller gets the ID that the domain save returns as the success payload.
            String resultTableId = this.getAnalysisTableDomain().saveAnalysisModel(subjectId, tableId, boxModel);
            ResponseSuccessWrap wrap = new ResponseSuccessWrap(resultTableId);
            return ResponseUtil.output(wrap);
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    @Deprecated
    public byte[] renameAnalysisTable(Map<String, String> params) {
        String subjectId = params.get("subjectId");
        String tableId = params.get("tableId");
        String name = params.get("name");
        try {
            this.getAnalysisTableDomain().renameAnalysisTable(subjectId, tableId, name);
            ResponseSuccessWrap wrap = new ResponseSuccessWrap(Boolean.TRUE);
            return ResponseUtil.output(wrap);
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    public byte[] loadAnalysisModel(Map<String, String> params) {
        String tableId = params.get("tableId");
        try {
            AnalysisTableBox box = this.getAnalysisTableDomain().loadAnalysisModel(tableId);
            // The materialized time is optional: its lookup sits in its own try, so a failure
            // there leaves it null and the model still loads.
            Date lastMaterializedTime = null;
            try {
                lastMaterializedTime = this.getAnalysisTableDomain().getLastMaterializedTime(tableId);
            } catch (Exception ignored) {
            }
            Map<String, Object> result = new HashMap<>();
            result.put("model", box);
            // The result map always has both keys; lastMaterializedTime is a formatted string, or
            // null when no time was found or the lookup failed.
            result.put("lastMaterializedTime", lastMaterializedTime != null ? IntegratedHelper.formatDateTime(lastMaterializedTime) : null);
            ResponseSuccessWrap wrap = new ResponseSuccessWrap(result);
            return ResponseUtil.output(wrap);
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    @Deprecated
    public byte[] deleteAnalysisTable(Map<String, String> params) {
        String tableId = params.get("tableId");
        try {
            this.getAnalysisTableDomain().deleteAnalysisTable(tableId);
            ResponseSuccessWrap wrap = new ResponseSuccessWrap(Boolean.TRUE);
            return ResponseUtil.output(wrap);
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /**
     * The declared checks name the subjectId and tableId keys that this method reads from params.
     */
    @CheckSpacePermits({
            @CheckSpacePermit(type = SpaceResourceEnum.SUBJECT, pattern = "subjectId"),
            @CheckSpacePermit(type = SpaceResourceEnum.RESOURCE, pattern = "tableId")
    })
    public byte[] materializeAnalysisTable(Map<String, String> params) {
        String subjectId = params.get("subjectId");
        String tableId = params.get("tableId");
        try {
            // Materialization is left entirely to the domain, and success is reported as TRUE.
            this.getAnalysisTableDomain().materialize(subjectId, tableId);
            ResponseSuccessWrap wrap = new ResponseSuccessWrap(Boolean.TRUE);
            return ResponseUtil.output(wrap);
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /**
     * Checks one calculated-field formula against the properties of the model passed in params,
     * not against a stored table.
     */
    public byte[] checkCalcFieldFormula(Map<String, String> params) {
        String model = params.get("model");
        String fieldName = params.get("fieldName");
        String formula = params.get("formula");
        try {
            AnalysisTableBox box = AnalysisTableBox.fromJson(model);
            List<Property> properties = new ArrayList<>();
            // A missing entity or property list leaves the list empty, so the formula is checked
            // against no fields instead of failing here.
            if (box.getEntity() != null && box.getEntity().getProperties() != null) {
                properties.addAll(box.getEntity().getProperties());
            }

            // JsonUtil encodes the name and the formula as JSON values before concatenation, so
            // the assembled string can be decoded as a CheckingRequest filled from the request.
            String requestJson = "{\"name\":" + JsonUtil.encodeToString(fieldName) + ",\"formula\":" + JsonUtil.encodeToString(formula) + "}";
            DesigntimeFormulaDomain.CheckingRequest checkingRequest = JsonUtil.decodeFromString(requestJson, DesigntimeFormulaDomain.CheckingRequest.class);
            // Properties are attached after decoding because they come from the parsed model, not
            // from the JSON string.
            checkingRequest.setProperties(properties);

            DesigntimeFormulaDomain checkingDomain = new DesigntimeFormulaDomain();
            // Requires userContext to be set, since the checker takes its i18n context from it.
            checkingDomain.setI18nContext(this.userContext.getIi18nContext());
            DesigntimeFormulaDomain.CheckingResponse checkingResponse = checkingDomain.checkFormula(checkingRequest);

            ResponseSuccessWrap wrap = new ResponseSuccessWrap(checkingResponse);
            return ResponseUtil.output(wrap);
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /**
     * pageSize and offset are parsed inside the try, so a non-numeric value such as "abc" produces
     * an error response rather than escaping the method.
     */
    public byte[] previewAnalysisTable(Map<String, String> params) {
        try {
            String subjectId = params.get("subjectId");
            String model = params.get("model");
            int pageSize = Integer.parseInt(params.getOrDefault("pageSize", "100"));
            int offset = Integer.parseInt(params.getOrDefault("offset", "0"));
            // Out-of-range values are corrected, not rejected: pageSize "0" becomes 100 and offset
            // "-5" becomes 0, while missing keys default to the same 100 and 0.
            if (pageSize <= 0) {
                pageSize = 100;
            }
            if (offset < 0) {
                offset = 0;
            }

            AnalysisTableBox box = AnalysisTableBox.fromJson(model);
            // Previews the model from the request rather than a stored table, taking pageSize rows
            // starting at offset.
            PreviewDataModel preview = this.getAnalysisTableDomain().preview(subjectId, box, pageSize, offset);
            ResponseSuccessWrap wrap = new ResponseSuccessWrap(preview);
            return ResponseUtil.output(wrap);
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    @CheckSpacePermit(type = SpaceResourceEnum.SUBJECT, pattern = "subjectId")
    public byte[] getReferencingAnalysisTables(Map<String, String> params) {
        try {
            String subjectId = params.get("subjectId");
            String tableId = params.get("tableId");
            List<ResourcePO> result = this.getAnalysisTableDomain().getReferencingAnalysisTables(subjectId, tableId);
            ResponseSuccessWrap wrap = new ResponseSuccessWrap(result);
            return ResponseUtil.output(wrap);
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    @CheckSpacePermits({
            @CheckSpacePermit(type = SpaceResourceEnum.SUBJECT, pattern = "subjectId"),
            @CheckSpacePermit(type = SpaceResourceEnum.RESOURCE, pattern = "tableId")
    })
    public byte[] getTopDistinctFieldValues(Map<String, String> params) {
        try {
            String tableId = params.get("tableId");
            String subentityName = params.get("subentityName");
            String fieldName = params.get("fieldName");
            String searchText = params.get("searchText");
            // top defaults to 100 when absent, and any value of zero or below is reset to 100;
            // searchText is passed on as given, including null.
            int top = Integer.parseInt(params.getOrDefault("top", "100"));
            if (top <= 0) {
                top = 100;
            }

            List<String> values = this.getAnalysisTableDomain().getTopDistinctFieldValues(tableId, subentityName, fieldName, top, searchText);
            ResponseSuccessWrap wrap = new ResponseSuccessWrap(values);
            return ResponseUtil.output(wrap);
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }
}
