/*
 * Reads and logically deletes sharing targets by id, through a repository created on first use and
 * kept per controller instance. get returns the stored target as found; delete calls
 * logicDeleteById and echoes the id back.
 */
package com.dornemex.abi.lightapp.controller;

import com.dornemex.abi.lightapp.repository.SharingTargetRepository;
import com.dornemex.abi.lightapp.response.ResponseResult;
import com.dornemex.abi.lightapp.response.ResponseUtil;
import com.dornemex.abi.response.ResponseSuccessWrap;

import java.io.IOException;
import java.util.Map;

/**
 * 分享对象Controller
 */
public class SharingTargetController extends AbstractController {

    private SharingTargetRepository sharingTargetRepository;

    private SharingTargetRepository getSharingTargetRepository() {
        if (sharingTargetRepository == null) {
            sharingTargetRepository = new SharingTargetRepository();
        }
        return sharingTargetRepository;
    }

    public void get(Map<String, String[]> reqParameterMap, ResponseResult response) throws IOException {
        long id = (Long) getRequestParamValue(reqParameterMap, "id", DataType.Long);
        ResponseUtil.writeResponse(response, new ResponseSuccessWrap(getSharingTargetRepository().findById(id)));
    }

    public void delete(Map<String, String[]> reqParameterMap, ResponseResult response) throws IOException {
        long id = (Long) getRequestParamValue(reqParameterMap, "id", DataType.Long);
        // The repository's result is not checked, so the response is the requested id whether or
        // not any row matched.
        getSharingTargetRepository().logicDeleteById(id);
        ResponseUtil.writeResponse(response, new ResponseSuccessWrap(id));
    }
}
