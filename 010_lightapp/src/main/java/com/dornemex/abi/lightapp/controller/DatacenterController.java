/*
 * Endpoints for datacenter records: syncing a datacenter and its publish ids under a lock keyed by
 * its UUID, updating it and fetching it by UUID, loading the datacenter view for the current user,
 * and recording which relations were last used. Loading first initializes demo data through
 * InitService for certain user types. Both services are created lazily per controller instance,
 * and every endpoint writes its result through ResponseUtil.
 */
package com.dornemex.abi.lightapp.controller;

import com.alibaba.fastjson.JSON;
import com.dornemex.abi.lightapp.context.ContextManager;
import com.dornemex.abi.lightapp.lock.ILockedService;
import com.dornemex.abi.lightapp.lock.LockUtil;
import com.dornemex.abi.lightapp.model.ModelJsonDecoder;
import com.dornemex.abi.lightapp.model.datacenter.DatacenterDO;
import com.dornemex.abi.lightapp.model.datacenter.DatacenterVO;
import com.dornemex.abi.lightapp.model.user.UserType;
import com.dornemex.abi.lightapp.response.ResponseResult;
import com.dornemex.abi.response.ResponseSuccessWrap;
import com.dornemex.abi.lightapp.response.ResponseUtil;
import com.dornemex.abi.lightapp.service.DatacenterService;
import com.dornemex.abi.lightapp.service.InitService;
import com.dornemex.abi.lightapp.service.impl.DatacenterServiceImpl;
import com.dornemex.abi.lightapp.service.impl.InitServiceImpl;
import com.dornemex.abi.util.LogUtil;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * 看数云回溯数据集Controller
 * 
 * 
 */
public class DatacenterController extends AbstractController {

    private DatacenterService datacenterService;

    private InitService initService;

    /**
     * 获得datacenterService
     * 
     * @return datacenterService
     */
    private DatacenterService getDatacenterService() {
        // Built on first use; ControllerFactory creates a new controller for each lookup, so this
        // instance is not shared across lookups.
        if (datacenterService == null) {
            datacenterService = new DatacenterServiceImpl();
        }
        return datacenterService;
    }

    /**
     * 获得initService
     * 
     * @return
     */
    private InitService getInitService() {
        if (initService == null) {
            initService = new InitServiceImpl();
        }
        return initService;
    }

    /**
     * 同步数据集信息
     * 
     * @param reqParameterMap
     * @param response
     * @throws IOException
     */
    public void syncDatacenterInfo(Map<String, String[]> reqParameterMap, ResponseResult response) throws IOException {
        String datacenterInfo = (String) getRequestParamValue(reqParameterMap, "datacenterInfo", DataType.String);
        String publishIdListStr = (String) getRequestParamValue(reqParameterMap, "publishIds", DataType.String);
        long startTime = System.currentTimeMillis();
        // publishIds must be a JSON array of strings, such as ["p1","p2"]. Both locals are final
        // so that the anonymous ILockedService below can capture them.
        final List<String> publishIds = JSON.parseArray(publishIdListStr, String.class);

        final DatacenterDO datacenterDO = ModelJsonDecoder.decode(datacenterInfo, DatacenterDO.class);

        // 按datacenterUUID加锁同步
        LockUtil.process(datacenterDO.getDatacenterUUID(), new ILockedService() {
            @Override
            public void process() {
                getDatacenterService().syncDatacenterInfo(datacenterDO, publishIds);
            }
        });

        LogUtil.info("loading datacenterUUID: " + datacenterDO.getDatacenterUUID());
        // The elapsed time is measured from before parsing, so it includes JSON decoding and any
        // wait for the lock.
        LogUtil.info("同步历史数据总共花费时间(ms) " + String.valueOf(System.currentTimeMillis() - startTime));
        // Answers true whenever the sync returns normally.
        ResponseUtil.writeResponse(response, new ResponseSuccessWrap(true));
    }

    /**
     * 更新数据集信息
     * 
     * @param reqParameterMap
     * @param response
     * @throws IOException
     */
    public void updateDatacenterInfo(Map<String, String[]> reqParameterMap, ResponseResult response) throws IOException {
        String datacenterInfo = (String) getRequestParamValue(reqParameterMap, "datacenterInfo", DataType.String);

        DatacenterDO datacenterDO = ModelJsonDecoder.decode(datacenterInfo, DatacenterDO.class);

        // Unlike syncDatacenterInfo, this update takes no lock on the datacenter UUID.
        getDatacenterService().updateDatacenterInfo(datacenterDO);
        ResponseUtil.writeResponse(response, new ResponseSuccessWrap(true));
    }

    /**
     * 根据datacenterUUID获取数据集信息
     * 
     * @param reqParameterMap
     * @param response
     * @throws IOException
     */
    public void getDatacenterInfo(Map<String, String[]> reqParameterMap, ResponseResult response) throws IOException {
        // A missing datacenterUUID is passed to the service as null.
        String datacenterUUID = (String) getRequestParamValue(reqParameterMap, "datacenterUUID", DataType.String);

        DatacenterDO datacenterInfo = getDatacenterService().findByDatacenterUUID(datacenterUUID);

        ResponseUtil.writeResponse(response, new ResponseSuccessWrap(datacenterInfo));
    }

    /**
     * 加载数据集信息
     * 
     * @param reqParameterMap
     * @param response
     * @throws IOException
     */
    public void loadDatacenterInfo(Map<String, String[]> reqParameterMap, ResponseResult response) throws IOException {
        String unionId = ContextManager.get().getUserContext().getUnionId();
        UserType userType = ContextManager.get().getUserContext().getExternalUserType();
        // Demo data is initialized before loading, so the loaded view can already include it for
        // the selected user types.
        loadSaleDemo(userType, unionId);
        DatacenterVO datacenterVO = getDatacenterService().loadDatacenterInfo();
        ResponseUtil.writeResponse(response, new ResponseSuccessWrap(datacenterVO));
    }

    /**
     * 更新数据集关联记录最后使用时间
     * 
     * @param reqParameterMap
     * @param response
     * @throws IOException
     */
    public void updateLastUsedTime(Map<String, String[]> reqParameterMap, ResponseResult response) throws IOException {
        long currentRelationId = (Long) getRequestParamValue(reqParameterMap, "currentRelationId", DataType.Long);
        // The key includes the literal brackets, so notUsedRelationIds[]=3&notUsedRelationIds[]=4
        // gives [3, 4]; when the key is absent, the list is empty.
        List<Long> notUsedRelationIds = (List) getRequestParamValues(reqParameterMap, "notUsedRelationIds[]", DataType.Long);
        getDatacenterService().updateLastUsedTime(currentRelationId, notUsedRelationIds);
        ResponseUtil.writeResponse(response, new ResponseSuccessWrap("success"));
    }

    // 指定用户类型时为其初始化演示数据
    private void loadSaleDemo(UserType userType, String unionId) {
        // Only these user types get demo data initialized; any other type, including null, skips
        // it.
        if (userType == UserType.YZJ_OPENID || userType == UserType.DINGDING_OFFLINE_CORPID_USERID || userType == UserType.WXQYH_CORPID_USERID
                || userType == UserType.WXXCX_PHONE || userType == UserType.THIRD_PARTY || userType == UserType.JDY_USERID) {
            getInitService().init(unionId);
        }
    }
}
