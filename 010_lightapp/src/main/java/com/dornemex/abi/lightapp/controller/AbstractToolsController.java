/*
 * Base for utility endpoints: one returns the server clock in milliseconds, and the other checks
 * third-party login details through a check that each subclass supplies.
 */
package com.dornemex.abi.lightapp.controller;

import com.dornemex.abi.lightapp.exception.AppIdValidateException;
import com.dornemex.abi.lightapp.response.ResponseErrorWrap;
import com.dornemex.abi.lightapp.response.ResponseResult;
import com.dornemex.abi.response.ResponseSuccessWrap;
import com.dornemex.abi.lightapp.response.ResponseUtil;

import java.io.IOException;
import java.util.Map;

public abstract class AbstractToolsController extends AbstractController {
	
	public void getTimeStamp(Map<String, String[]> reqParameterMap, ResponseResult response) throws IOException {
        ResponseUtil.writeResponse(response, new ResponseSuccessWrap(System.currentTimeMillis()));
    }
	
    /**
     * Each of the four parameters is null when absent and is passed on unchanged to
     * validateThirdpartyInfo. Its boolean result goes out as a success, while an
     * AppIdValidateException becomes an error response instead of propagating. Other exceptions
     * are not caught here.
     */
    public void isExistedThirdpartyInfo(Map<String, String[]> reqParameterMap, ResponseResult response) throws IOException {
        try {
            String appId = (String)getRequestParamValue(reqParameterMap, "appId", DataType.String);
            String timestamp = (String)getRequestParamValue(reqParameterMap, "timestamp", DataType.String);
            String qingLoginType = (String)getRequestParamValue(reqParameterMap, "qingLoginType", DataType.String);
            String licenseCode = (String)getRequestParamValue(reqParameterMap, "licenseCode", DataType.String);
            boolean isExisted = validateThirdpartyInfo(appId, timestamp, qingLoginType, licenseCode);
            ResponseUtil.writeResponse(response, new ResponseSuccessWrap(isExisted));
        } catch (AppIdValidateException e) {
            ResponseUtil.writeResponse(response, new ResponseErrorWrap(e));
        }
    }
    
    protected abstract boolean validateThirdpartyInfo(String appId, String timestamp,
            String qingLoginType, String licenseCode) throws AppIdValidateException;
}
