/*
 * Praise endpoints for shared targets. Each handler parses its values from the request map, calls
 * PraiseService, which getPraiseService builds lazily on first use, and writes the result through
 * ResponseUtil as a success wrap. Nothing here reads the user context: the praise model and, for
 * isPraise, the openId come entirely from the request.
 */
package com.dornemex.abi.lightapp.controller;

import com.alibaba.fastjson.JSON;
import com.dornemex.abi.lightapp.model.page.PageRequest;
import com.dornemex.abi.lightapp.model.page.Pageable;
import com.dornemex.abi.lightapp.model.share.PraiseVO;
import com.dornemex.abi.lightapp.response.ResponseResult;
import com.dornemex.abi.response.ResponseSuccessWrap;
import com.dornemex.abi.lightapp.response.ResponseUtil;
import com.dornemex.abi.lightapp.service.PraiseService;
import com.dornemex.abi.lightapp.service.impl.PraiseServiceImpl;

import java.io.IOException;
import java.util.Map;

public class PraiseController extends AbstractController {
    private PraiseService praiseService;

    /**
     * Builds PraiseServiceImpl on the first call and returns that same instance afterwards.
     */
    private PraiseService getPraiseService() {
        if (null == praiseService) {
            praiseService = new PraiseServiceImpl();
        }
        return praiseService;
    }

    public void addAndCancel(Map<String, String[]> reqParameterMap,
                             ResponseResult response) throws IOException {
        String modelJsonString = (String) getRequestParamValue(reqParameterMap, "model", DataType.String);
        // The whole PraiseVO comes from the model JSON, and the long that addAndCancel returns is
        // written back as the result.
        PraiseVO praiseVO = JSON.parseObject(modelJsonString, PraiseVO.class);
        long id = getPraiseService().addAndCancel(praiseVO);
        ResponseUtil.writeResponse(response, new ResponseSuccessWrap(id));
    }

    public void query(Map<String, String[]> reqParameterMap,
                      ResponseResult response) throws IOException {
        Integer page = (Integer) getRequestParamValue(reqParameterMap, "page", DataType.Integer);
        Integer size = (Integer) getRequestParamValue(reqParameterMap, "size", DataType.Integer);
        // sharingTargetId is required because it is unboxed into a primitive long. page and size
        // stay boxed and go into PageRequest as received.
        long sharingTargetId = (long) getRequestParamValue(reqParameterMap, "sharingTargetId", DataType.Long);
        Pageable pageRequest = new PageRequest(page, size);
        ResponseUtil.writeResponse(response,
                new ResponseSuccessWrap(getPraiseService().query(sharingTargetId, pageRequest)));
    }

    //点赞数量
    public void getPraiseCount(Map<String, String[]> reqParameterMap,
                               ResponseResult response) throws IOException {
        // The value written back is whatever getPraises returns for the target.
        long sharingTargetId = (long) getRequestParamValue(reqParameterMap, "sharingTargetId", DataType.Long);
        ResponseUtil.writeResponse(response,
                new ResponseSuccessWrap(getPraiseService().getPraises(sharingTargetId)));
    }

    public void isPraise(Map<String, String[]> reqParameterMap,
                         ResponseResult response) throws IOException {
        long sharingTargetId = (long) getRequestParamValue(reqParameterMap, "sharingTargetId", DataType.Long);
        // The openId checked is the one the request supplies, not the session user's.
        String openId = (String) getRequestParamValue(reqParameterMap, "openId", DataType.String);
        boolean isPraise = getPraiseService().isPraise(openId, sharingTargetId);
        ResponseUtil.writeResponse(response, new ResponseSuccessWrap(isPraise));
    }
}
