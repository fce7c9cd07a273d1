/*
 * Decodes the JSON text of REST responses into typed return-info wrappers, validates them, and
 * hands back only the payload. Three of the public methods follow the same path: decode with
 * JsonUtil, then run parseCompleteCheckAgain, which rejects a non-zero error code first and a
 * missing required value second. getData decodes the same way but skips validation and returns an
 * empty list when no result is present. Any decoding failure becomes an OpenAPIException with code
 * 2061202.
 */
package com.dornemex.abi.data.domain.source.api.parser;

import com.dornemex.abi.data.domain.source.api.parser.model.DataReturnInfo;
import com.dornemex.abi.data.domain.source.api.parser.model.DesigntimeDataObjectReturnInfo;
import com.dornemex.abi.data.domain.source.api.parser.model.RowCountReturnInfo;
import com.dornemex.abi.data.domain.source.api.parser.model.UsableEntitiesReturnInfo;
import com.dornemex.abi.data.exception.api.OpenAPIException;
import com.dornemex.abi.data.model.runtime.api.restful.EntityStructure;
import com.dornemex.abi.data.model.runtime.api.restful.RESTfulNode;
import com.dornemex.abi.util.JsonUtil;
import com.dornemex.abi.util.StackTraceUtil;

import java.util.ArrayList;
import java.util.List;

public class RESTfulHttpResultParseTool {

    public static List<RESTfulNode> getUsableEntities(String resultJsonStr) throws OpenAPIException {
        UsableEntitiesReturnInfo restfulAllEntity = null;
        try {
            restfulAllEntity = JsonUtil.decodeFromString(resultJsonStr, UsableEntitiesReturnInfo.class);
        } catch (Exception e) {
            // Only this decoder puts the raw response text in the message ahead of the stack
            // trace; the others carry just the trace.
            throw new OpenAPIException(2061202, resultJsonStr + StackTraceUtil.getStackTrace(e.fillInStackTrace()));
        }
        
        // Java evaluates the arguments left to right, so checkPropertyValueIsNull runs before the
        // error code is examined. Inside parseCompleteCheckAgain, a reported error code still
        // takes priority over the null-value verdict.
        parseCompleteCheckAgain(restfulAllEntity.checkPropertyValueIsNull(), resultJsonStr, restfulAllEntity.getErrorCode(), restfulAllEntity.getErrorMessage());
        
        return restfulAllEntity.getResult();
    }

    public static EntityStructure getDesigntimeDataObject(String resultJsonStr) throws OpenAPIException {
        DesigntimeDataObjectReturnInfo returnInfo = null;
        try {
            returnInfo = JsonUtil.decodeFromString(resultJsonStr, DesigntimeDataObjectReturnInfo.class);
        } catch (Exception e) {
            throw new OpenAPIException(2061202, StackTraceUtil.getStackTrace(e.fillInStackTrace()));
        }
        parseCompleteCheckAgain(returnInfo.checkPropertyValueIsNull(), resultJsonStr, returnInfo.getErrorCode(), returnInfo.getErrorMessage());
        // The entity structure is returned only after every entity and property inside it has
        // passed the null check.
        return returnInfo.getResult();
    }

    public static Long getRowCount(String resultJsonStr) throws OpenAPIException {
        RowCountReturnInfo rowCountEntity = null;
        try {
            rowCountEntity = JsonUtil.decodeFromString(resultJsonStr, RowCountReturnInfo.class);
        } catch (Exception e) {
            throw new OpenAPIException(2061202, StackTraceUtil.getStackTrace(e.fillInStackTrace()));
        }
        parseCompleteCheckAgain(rowCountEntity.checkPropertyValueIsNull(), resultJsonStr, rowCountEntity.getErrorCode(), rowCountEntity.getErrorMessage());
        return rowCountEntity.getResult();
    }

    public static List<Object[]> getData(String resultJsonStr) throws OpenAPIException {
        DataReturnInfo dataReturnInfo = null;
        try {
            dataReturnInfo = JsonUtil.decodeFromString(resultJsonStr, DataReturnInfo.class);
        } catch (Exception e) {
            throw new OpenAPIException(2061202, StackTraceUtil.getStackTrace(e.fillInStackTrace()));
        }
        // No validation runs here. A response without a result yields an empty, modifiable list
        // instead of null, so callers can iterate without a check.
        if(dataReturnInfo.getResult() != null) {
            return dataReturnInfo.getResult().getData();
        } else {
            List<Object[]> data = new ArrayList<Object[]>();
            return data;
        }
        
    }
    
    private static void parseCompleteCheckAgain(boolean valueIsNull, String resultJsonStr, Integer errorCode, String errorMessage) throws OpenAPIException {
        // A null or zero error code means success. For example, errorCode 5 with message "x"
        // throws an OpenAPIException with code 5 whose text contains both the code and "x".
        if(errorCode != null && errorCode != 0) {
            throw new OpenAPIException(errorCode, "errorCode: " + errorCode + "， " + "   error description: " + errorMessage);
        }
        
        // This check runs only once the error code has passed, and it reports the whole response
        // text under code 2061202.
        if(valueIsNull) {
            throw new OpenAPIException(2061202, resultJsonStr);
        }
    }
}
