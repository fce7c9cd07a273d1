/*
 * Handles chart requests. Each public method reads its inputs from a string parameter map, makes
 * one ChartDomain call and returns the response bytes built by ResponseUtil. Every exception is
 * caught and turned into an error response instead of being thrown to the caller. The three
 * setters supply the user context, transaction and database executor that the domain is built
 * from, so they must run before the first request method.
 */
package com.dornemex.abi.chart;

import com.dornemex.abi.chart.domain.ChartDomain;
import com.dornemex.abi.collaboration.access.CheckSpacePermit;
import com.dornemex.abi.collaboration.access.SpaceResourceEnum;
import com.dornemex.abi.common.context.IUserContextable;
import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBAccessable;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.core.model.ModelJsonDecoder;
import com.dornemex.abi.core.model.analysis.ModelBook;
import com.dornemex.abi.resource.model.ResourceVO;
import com.dornemex.abi.response.ResponseSuccessWrap;
import com.dornemex.abi.response.ResponseUtil;
import com.dornemex.abi.util.StringUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class ChartService implements IUserContextable, IDBAccessable {

    private UserContext userContext;

    private ITransactionManagement tx;

    private IDBExecutor dbExecutor;

    /**
     * Created on first use by getChartDomain and reused for every later call on this instance.
     */
    private ChartDomain domain;

    @Override
    public void setUserContext(UserContext userContext) {
        this.userContext = userContext;
    }

    @Override
    public void setTx(ITransactionManagement tx) {
        this.tx = tx;
    }

    @Override
    public void setDBExecutor(IDBExecutor dbExecutor) {
        this.dbExecutor = dbExecutor;
    }

    private ChartDomain getChartDomain() {
        // The domain captures tx, dbExecutor and userContext as they are on this first call;
        // setter calls made afterwards do not reach a domain that has already been built.
        if (domain == null) {
            domain = new ChartDomain(tx, dbExecutor, userContext);
        }
        return domain;
    }

    public byte[] getDefaultTableId(Map<String, String> params) {
        try {
            String resourceId = params.get("resourceId");
            // A missing resourceId comes out of the map as null and is passed on unchecked.
            String defaultTableId = getChartDomain().getDefaultTableId(resourceId);
            return ResponseUtil.output(new ResponseSuccessWrap(defaultTableId));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    public byte[] listUsableTables(Map<String, String> params) {
        try {
            String resourceId = params.get("resourceId");
            List<ResourceVO> list = getChartDomain().listUsableTables(resourceId);
            // Each resource becomes a map with the keys name, id and type, so the response carries
            // only those three values per table.
            List<Map<String, String>> result = list.stream().map(resourceVO -> {
                Map<String, String> map = new HashMap<>();
                map.put("name", resourceVO.getResourceName());
                map.put("id", resourceVO.getId());
                map.put("type", resourceVO.getResourceType());
                return map;
            }).collect(Collectors.toList());
            return ResponseUtil.output(new ResponseSuccessWrap(result));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    public byte[] saveChartContent(Map<String, String> params) {
        try {
            String modelBookJsonString = params.get("model");
            // The model parameter is decoded from JSON into a ModelBook before the save; a decode
            // failure lands in the catch and becomes an error response.
            ModelBook modelBook = ModelJsonDecoder.decode(modelBookJsonString, ModelBook.class);
            String resourceId = params.get("resourceId");
            String tableId = params.get("tableId");

            getChartDomain().saveChartContent(resourceId, tableId, modelBook);
            // Success carries a null payload, so the caller learns only that the save did not
            // throw.
            return ResponseUtil.output(new ResponseSuccessWrap(null));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    public byte[] loadChartContent(Map<String, String> params) {
        try {
            String resourceId = params.get("resourceId");
            ModelBook modelBook = getChartDomain().loadChartContent(resourceId);
            return ResponseUtil.output(new ResponseSuccessWrap(modelBook));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    @CheckSpacePermit(type = SpaceResourceEnum.RESOURCE, pattern = "sourceResourceId")
    public byte[] saveChartAs(Map<String, String> params) {
        try {
            String sourceResourceId = params.get("sourceResourceId");
            String resourceName = params.get("resourceName");
            String tableId = params.get("tableId");
            String modelBookJsonString = params.get("model");

            // The required values are checked before the model is decoded, so a missing id, name
            // or table fails with an IllegalArgumentException that the catch turns into an error
            // response.
            if (StringUtils.isEmpty(sourceResourceId)) {
                throw new IllegalArgumentException("sourceResourceId is required");
            }
            if (StringUtils.isEmpty(resourceName)) {
                throw new IllegalArgumentException("resourceName is required");
            }
            if (StringUtils.isEmpty(tableId)) {
                throw new IllegalArgumentException("tableId is required");
            }

            ModelBook modelBook = ModelJsonDecoder.decode(modelBookJsonString, ModelBook.class);
            ResourceVO resourceVO = getChartDomain().saveChartAs(sourceResourceId, resourceName, tableId,
                    modelBook);
            // The payload is the ResourceVO returned by the domain's saveChartAs.
            return ResponseUtil.output(new ResponseSuccessWrap(resourceVO));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }
}
