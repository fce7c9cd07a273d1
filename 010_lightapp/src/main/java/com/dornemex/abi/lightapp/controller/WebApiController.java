/*
 * Handles three web API actions, each writing a success or error wrapper into the response through
 * ResponseUtil. getLappContext swaps a one-time qingCode for the user record cached under it.
 * getPublishUrl returns a publish record's URL only to the user whose unionId owns it.
 * getTimestamp returns the server clock. The analysis service is created on first use and kept in
 * a field for later calls.
 */
package com.dornemex.abi.lightapp.controller;

import com.alibaba.fastjson.JSON;
import com.dornemex.abi.lightapp.cache.CacheUtil;
import com.dornemex.abi.lightapp.cache.ICacheService;
import com.dornemex.abi.lightapp.context.ContextManager;
import com.dornemex.abi.lightapp.exception.LappIllegalArgumentException;
import com.dornemex.abi.lightapp.exception.PublishNotFoundException;
import com.dornemex.abi.lightapp.model.analysis.AnalysisDO;
import com.dornemex.abi.lightapp.model.user.UserVO;
import com.dornemex.abi.lightapp.response.ResponseErrorWrap;
import com.dornemex.abi.lightapp.response.ResponseResult;
import com.dornemex.abi.response.ResponseSuccessWrap;
import com.dornemex.abi.lightapp.response.ResponseUtil;
import com.dornemex.abi.lightapp.service.AnalysisService;
import com.dornemex.abi.lightapp.service.impl.AnalysisServiceImpl;
import com.dornemex.abi.util.StringUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * API
 *
 */
public class WebApiController extends AbstractController{

  /**
   * Filled on the first getAnalysisService call and reused after that.
   */
  private AnalysisService analysisService;

  private AnalysisService getAnalysisService(){
    if(analysisService==null){
      analysisService = new AnalysisServiceImpl();
    }
    return analysisService;
  }


  /**
   * 根据qingCode从缓存中取出用户信息, 取出后删除该缓存
   */
  public void getLappContext(Map<String, String[]> reqParameterMap, ResponseResult response) throws IOException{
    String qingCode =(String) getRequestParamValue(reqParameterMap, "qingCode", DataType.String);
    ICacheService ehCacheService = CacheUtil.getCacheCodeService();
    // The cached value is a JSON string that is parsed into a UserVO.
    UserVO userVO = JSON.parseObject(ehCacheService.get(qingCode), UserVO.class);
    // The entry is removed right after it is read, so each qingCode works once and a repeated
    // request finds nothing under it.
    ehCacheService.remove(qingCode);
    ResponseUtil.writeResponse(response, new ResponseSuccessWrap(userVO));
  }

  public void getPublishUrl(Map<String, String[]> reqParameterMap, ResponseResult response) throws IOException {
    String publishId = (String)getRequestParamValue(reqParameterMap, "publishId", DataType.String);
    // A blank publishId is rejected with an illegal-argument error before the context or the
    // service is touched.
    if(StringUtils.isBlank(publishId)){
      ResponseUtil.writeResponse(response, new ResponseErrorWrap(new LappIllegalArgumentException()));
      return;
    }

    // This is the unionId of the user making the request, taken from the request context and
    // checked against the record's owner below.
    String currentUnionId = ContextManager.get().getUserContext().getUnionId();
    AnalysisDO analysisDO = getAnalysisService().getAnalysisWithSSOUrl(publishId);
    
    // A missing record, a record owned by another unionId and a blank URL all give the same
    // publish-not-found error, so callers cannot tell these cases apart.
    if(analysisDO!=null && currentUnionId.equals(analysisDO.getUnionId()) && !StringUtils.isBlank(analysisDO.getUrl())){
      // The response body is a single-entry map, {"url": ...}.
      HashMap<String, String> result = new HashMap<String, String>();
      result.put("url", analysisDO.getUrl());
      ResponseUtil.writeResponse(response, new ResponseSuccessWrap(result));
    }else{
      ResponseUtil.writeResponse(response, new ResponseErrorWrap(new PublishNotFoundException()));
    }
  }
  
  public void getTimestamp(Map<String, String[]> reqParameterMap, ResponseResult response) throws IOException{
    Map<String, Long> result = new HashMap<>();
    // The value is epoch milliseconds, as in {"time": 1700000000000}.
    result.put("time", System.currentTimeMillis());
    ResponseUtil.writeResponse(response, new ResponseSuccessWrap(result));
  }
 
}
