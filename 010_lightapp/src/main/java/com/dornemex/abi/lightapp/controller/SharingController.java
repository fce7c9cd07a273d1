/*
 * Adds, reads, lists and deletes sharings. add stores a sharing under the current user's external
 * id and union id, then builds the share link from the shared analysis's URL with the new
 * sharingTargetId appended. get and query pass the current user's external id to SharingService
 * along with the request values; delete passes only the id. Every result is returned as a success
 * wrap.
 */
package com.dornemex.abi.lightapp.controller;

import com.alibaba.fastjson.JSON;
import com.dornemex.abi.lightapp.context.ContextManager;
import com.dornemex.abi.lightapp.model.page.PageRequest;
import com.dornemex.abi.lightapp.model.share.SharingVO;
import com.dornemex.abi.lightapp.response.ResponseResult;
import com.dornemex.abi.lightapp.response.ResponseUtil;
import com.dornemex.abi.lightapp.service.AnalysisService;
import com.dornemex.abi.lightapp.service.SharingService;
import com.dornemex.abi.lightapp.service.impl.AnalysisServiceImpl;
import com.dornemex.abi.lightapp.service.impl.SharingServiceImpl;
import com.dornemex.abi.lightapp.thirdapp.AbstractUserContext;
import com.dornemex.abi.lightapp.util.URLUtil;
import com.dornemex.abi.lightapp.model.analysis.AnalysisVO;
import com.dornemex.abi.response.ResponseSuccessWrap;

import java.io.IOException;
import java.util.Map;

/**
 * 分享Controller
 */
public class SharingController extends AbstractController {

    private SharingService sharingService;

    private AnalysisService analysisService;

    /**
     * Services are created on first use and kept per controller instance.
     */
    private SharingService getSharingService() {
        if (sharingService == null) {
            sharingService = new SharingServiceImpl();
        }
        return sharingService;
    }

    private AnalysisService getAnalysisService() {
        if (analysisService == null) {
            analysisService = new AnalysisServiceImpl();
        }
        return analysisService;
    }

    /**
     * 新增分享，返回带 sharingTargetId 参数的分析地址
     */
    public void add(Map<String, String[]> reqParameterMap, ResponseResult response) throws IOException {
        String modelJsonString = (String) getRequestParamValue(reqParameterMap, "model", DataType.String);
        SharingVO sharingVO = JSON.parseObject(modelJsonString, SharingVO.class);
        AbstractUserContext userContext = ContextManager.get().getUserContext();
        // The returned sharing target id becomes the link parameter below.
        long sharingTargetId = getSharingService().add(sharingVO, userContext.getExternalUserId(),
                userContext.getUnionId());
        AnalysisVO analysisVO = getAnalysisService().getAnalysis(sharingVO.getAnalysisId(), true);
        // A missing analysis or URL gives an empty base, so the link then holds only the appended
        // parameter. Example: sharing target 42 turns URL u into u with sharingTargetId=42 added
        // by URLUtil.
        String url = analysisVO == null || analysisVO.getUrl() == null ? "" : analysisVO.getUrl();
        url = URLUtil.appendParamToUrl(url, "sharingTargetId", String.valueOf(sharingTargetId));
        ResponseUtil.writeResponse(response, new ResponseSuccessWrap(url));
    }

    public void get(Map<String, String[]> reqParameterMap, ResponseResult response) throws IOException {
        Long sharingTargetId = (Long) getRequestParamValue(reqParameterMap, "sharingTargetId", DataType.Long);
        String openId = ContextManager.get().getUserContext().getExternalUserId();
        ResponseUtil.writeResponse(response,
                new ResponseSuccessWrap(getSharingService().getBySharingTargetId(sharingTargetId, openId)));
    }

    public void query(Map<String, String[]> reqParameterMap, ResponseResult response) throws IOException {
        // Page and size are boxed values handed unchanged to PageRequest.
        Integer page = (Integer) getRequestParamValue(reqParameterMap, "page", DataType.Integer);
        Integer size = (Integer) getRequestParamValue(reqParameterMap, "size", DataType.Integer);
        String openId = ContextManager.get().getUserContext().getExternalUserId();
        ResponseUtil.writeResponse(response,
                new ResponseSuccessWrap(getSharingService().query(openId, new PageRequest(page, size))));
    }

    public void delete(Map<String, String[]> reqParameterMap, ResponseResult response) throws IOException {
        long id = (Long) getRequestParamValue(reqParameterMap, "id", DataType.Long);
        // Deletes by id alone, without the current user, and returns whatever the service reports.
        ResponseUtil.writeResponse(response, new ResponseSuccessWrap(getSharingService().delete(id)));
    }
}
