/*
 * Endpoints for the current user's stored settings, keyed by the union id taken from the thread's
 * user context: the visited view type and the agreement status. Reading the status defaults to
 * agreed when the user has no record, and setting it to the refusal code also logs the user out.
 * The service is created lazily, once per controller instance.
 */
package com.dornemex.abi.lightapp.controller;

import com.dornemex.abi.lightapp.constant.Constant;
import com.dornemex.abi.lightapp.context.ContextManager;
import com.dornemex.abi.lightapp.model.config.AgreementStatusEnum;
import com.dornemex.abi.lightapp.model.config.ConfigDO;
import com.dornemex.abi.lightapp.model.config.VisitedViewTypeEnum;
import com.dornemex.abi.lightapp.response.ResponseResult;
import com.dornemex.abi.response.ResponseSuccessWrap;
import com.dornemex.abi.lightapp.response.ResponseUtil;
import com.dornemex.abi.lightapp.service.ConfigService;
import com.dornemex.abi.lightapp.service.impl.ConfigServiceImpl;
import com.dornemex.abi.lightapp.thirdapp.AbstractUserContext;

import java.io.IOException;
import java.util.Map;

/**
 * 配置信息Controller
 *
 */
public class ConfigController extends AbstractController {

    private ConfigService configService;

    /**
     * Created on first use; since ControllerFactory builds a new controller for each lookup, each
     * instance gets its own ConfigServiceImpl.
     */
    private ConfigService getConfigService() {
        if (configService == null) {
            configService = new ConfigServiceImpl();
        }
        return configService;
    }

    /**
     * 更新可访问的配置信息
     *
     * @param reqParameterMap
     * @param response
     * @throws IOException
     */
    public void updateConfig(Map<String, String[]> reqParameterMap, ResponseResult response) throws IOException {
        String visitedViewType = (String) getRequestParamValue(reqParameterMap, "visitedViewType", DataType.String);
        VisitedViewTypeEnum visitedViewTypeEnum = VisitedViewTypeEnum.fromPersistance(visitedViewType);

        // The update applies to the user on this thread's context, not to an id taken from the
        // request.
        String unionId = ContextManager.get().getUserContext().getUnionId();
        getConfigService().updateConfig(unionId, visitedViewTypeEnum);
        ResponseUtil.writeResponse(response, new ResponseSuccessWrap("success"));
    }

    /**
     * 获取协议状态信息
     *
     * @param reqParameterMap
     * @param response
     * @throws IOException
     */
    public void getAgreementStatus(Map<String, String[]> reqParameterMap, ResponseResult response) throws IOException {
        String unionId = ContextManager.get().getUserContext().getUnionId();
        ConfigDO configDO = getConfigService().findByUnionId(unionId);
        // Defaults to agreed, so a user with no stored config is treated as having accepted.
        String agreementStatus = AgreementStatusEnum.AGREED_AGREEMENT.toPersistance();
        if (null != configDO) {
            agreementStatus = configDO.getAgreementStatus().toPersistance();
        }
        ResponseUtil.writeResponse(response, new ResponseSuccessWrap(agreementStatus));
    }

    /**
     * 更新及登出 agreementStatus == 0
     *
     * @param reqParameterMap
     * @param response
     * @throws IOException
     */
    public void updateAgreementStatus(Map<String, String[]> reqParameterMap, ResponseResult response) throws IOException {
        String agreementStatus = (String) getRequestParamValue(reqParameterMap, "agreementStatus", DataType.String);
        AgreementStatusEnum agreementStatusEnum = AgreementStatusEnum.fromPersistance(agreementStatus);

        // The user context is kept in a local so that the same object supplies the union id and is
        // logged out below.
        AbstractUserContext userContext = ContextManager.get().getUserContext();
        String unionId = userContext.getUnionId();
        getConfigService().updateAgreementStatus(unionId, agreementStatusEnum);
        // The status is stored before logout, so the refusal is recorded first. Only the exact
        // string "0" triggers logout; other values are saved without it.
        if (agreementStatus.equals(Constant.DISAGREED_AGREEMENT)) {
            userContext.logout();
        }
        ResponseUtil.writeResponse(response, new ResponseSuccessWrap("success"));
    }
}
