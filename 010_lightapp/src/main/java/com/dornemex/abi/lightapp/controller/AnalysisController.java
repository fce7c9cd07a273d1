/*
 * Handles analysis requests for the light app. Each public method reads typed values from the raw
 * request parameter map, using getRequestParamValue, getRequestParamValues or parseRequestJsonBody
 * inherited from AbstractController, then calls a service and writes the result to the
 * ResponseResult through ResponseUtil. Most handlers wrap the result in a ResponseSuccessWrap, but
 * a few build their own JSON or serialise the raw service result with fastjson. The current user's
 * unionId comes from the per-request ContextManager, not from the parameters. Services and the
 * sharing target repository are created lazily by private getters and kept in fields that all
 * handlers of one controller instance share.
 */
package com.dornemex.abi.lightapp.controller;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.lightapp.context.ContextManager;
import com.dornemex.abi.lightapp.exception.AnalysisNameDuplicateException;
import com.dornemex.abi.lightapp.exception.PublishNotFoundException;
import com.dornemex.abi.lightapp.exception.QingLappException;
import com.dornemex.abi.lightapp.model.analysis.AnalysisDO;
import com.dornemex.abi.lightapp.model.analysis.AnalysisPermissionVO;
import com.dornemex.abi.lightapp.model.analysis.AnalysisVO;
import com.dornemex.abi.lightapp.model.analysis.FavoriteDO;
import com.dornemex.abi.lightapp.model.analysis.ImportAnalysisVO;
import com.dornemex.abi.lightapp.model.analysis.PublishInfoVO;
import com.dornemex.abi.lightapp.model.analysis.YZJAnalysisVO;
import com.dornemex.abi.lightapp.model.page.Page;
import com.dornemex.abi.lightapp.model.page.PageRequest;
import com.dornemex.abi.lightapp.model.page.Pageable;
import com.dornemex.abi.lightapp.model.share.SharingDO;
import com.dornemex.abi.lightapp.model.share.SharingTargetDO;
import com.dornemex.abi.lightapp.model.user.UserVO;
import com.dornemex.abi.lightapp.repository.SharingTargetRepository;
import com.dornemex.abi.lightapp.response.ResponseErrorWrap;
import com.dornemex.abi.lightapp.response.ResponseResult;
import com.dornemex.abi.response.ResponseSuccessWrap;
import com.dornemex.abi.lightapp.response.ResponseUtil;
import com.dornemex.abi.lightapp.service.AnalysisService;
import com.dornemex.abi.lightapp.service.FavoriteService;
import com.dornemex.abi.lightapp.service.InitService;
import com.dornemex.abi.lightapp.service.PushRecordService;
import com.dornemex.abi.lightapp.service.SharingService;
import com.dornemex.abi.lightapp.service.impl.AnalysisServiceImpl;
import com.dornemex.abi.lightapp.service.impl.FavoriteServiceImpl;
import com.dornemex.abi.lightapp.service.impl.InitServiceImpl;
import com.dornemex.abi.lightapp.service.impl.PushRecordServiceImpl;
import com.dornemex.abi.lightapp.service.impl.SharingServiceImpl;
import com.dornemex.abi.lightapp.util.DateUtils;
import com.dornemex.abi.lightapp.util.SphixUtil;
import com.dornemex.abi.lightapp.util.SystemPropertyUtil;
import com.dornemex.abi.util.LogUtil;
import com.dornemex.abi.util.StringUtils;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bouncycastle.crypto.InvalidCipherTextException;

/**
 * Every handler has the same shape: it takes the parameter map and the response to fill, and
 * returns nothing. Results reach the caller only through ResponseUtil.writeResponse, and
 * exceptions not caught here propagate to whatever dispatches the call.
 */
public class AnalysisController extends AbstractController {
    /**
     * These back the lazy getters below. Each stays null until its getter first runs, so handlers
     * go through the getters rather than reading these fields directly.
     */
    private AnalysisService lappAnalysisService;
    private InitService initService;
    private SharingTargetRepository sharingTargetRepository;
    private SharingService sharingService;
    private FavoriteService favoriteService;
    private PushRecordService pushRecordService;

    /**
     * Creates the AnalysisServiceImpl on the first call and returns that same instance afterwards.
     * The five getters that follow use the same pattern for their own collaborators.
     */
    private AnalysisService getAnalysisService() {
        if (this.lappAnalysisService == null) {
            this.lappAnalysisService = new AnalysisServiceImpl();
        }
        return this.lappAnalysisService;
    }

    private InitService getInitService() {
        if (this.initService == null) {
            this.initService = new InitServiceImpl();
        }
        return this.initService;
    }

    private SharingTargetRepository getSharingTargetRepository() {
        if (this.sharingTargetRepository == null) {
            this.sharingTargetRepository = new SharingTargetRepository();
        }
        return this.sharingTargetRepository;
    }

    private SharingService getSharingService() {
        if (this.sharingService == null) {
            this.sharingService = new SharingServiceImpl();
        }
        return this.sharingService;
    }

    private FavoriteService getFavoriteService() {
        if (this.favoriteService == null) {
            this.favoriteService = new FavoriteServiceImpl();
        }
        return this.favoriteService;
    }

    private PushRecordService getPushRecordService() {
        if (this.pushRecordService == null) {
            this.pushRecordService = new PushRecordServiceImpl();
        }
        return this.pushRecordService;
    }

    /**
     * Lists the current user's own analyses in one directory, paged by page and size, and narrowed
     * by appId and showAll.
     */
    public void getLappAnalysisList(Map<String, String[]> reqParameterMap, ResponseResult response)
            throws IOException {
        Integer page = (Integer) getRequestParamValue(reqParameterMap, "page", DataType.Integer);
        Integer size = (Integer) getRequestParamValue(reqParameterMap, "size", DataType.Integer);
        Long directoryId = (Long) getRequestParamValue(reqParameterMap, "directoryId", DataType.Long);
        // showAll is unboxed with booleanValue(), so a null value for this parameter throws before
        // any service call is made.
        boolean showAll = ((Boolean) getRequestParamValue(reqParameterMap, "showAll", DataType.Boolean))
                .booleanValue();
        String appId = (String) getRequestParamValue(reqParameterMap, "appId", DataType.String);

        // The paging request and the unionId from the request context go together to
        // getOwnAnalysisList, which receives the user's identity only through that argument.
        Pageable pageRequest = new PageRequest(page, size);
        String unionId = ContextManager.get().getUserContext().getUnionId();
        ResponseSuccessWrap result = new ResponseSuccessWrap(getAnalysisService().getOwnAnalysisList(directoryId,
                                                                                                     pageRequest,
                                                                                                     unionId,
                                                                                                     showAll,
                                                                                                     appId));
        ResponseUtil.writeResponse(response, result);
    }

    /**
     * Conditional variant of the listing. Filter (searchText, currentType), paging (targetPage,
     * pageSize) and sort (sortField, sortOrder) values are forwarded untouched, so any defaults
     * for missing values must come from getOwnAnalysisListOnCondition. Unlike getLappAnalysisList,
     * no unionId is read here.
     */
    public void getLappAnalysisListOnCondition(Map<String, String[]> reqParameterMap, ResponseResult response)
            throws IOException {
        Long directoryId = (Long) getRequestParamValue(reqParameterMap,
                                                       "directoryId",
                                                       DataType.Long);
        String searchText = (String) getRequestParamValue(reqParameterMap,
                                                          "searchText",
                                                          DataType.String);
        String currentType = (String) getRequestParamValue(reqParameterMap,
                                                           "currentType",
                                                           DataType.String);
        Integer targetPage = (Integer) getRequestParamValue(reqParameterMap,
                                                            "targetPage",
                DataType.Integer);
        Integer pageSize   = (Integer) getRequestParamValue(reqParameterMap,
                                                            "pageSize",
                DataType.Integer);
        String  sortField  = (String)  getRequestParamValue(reqParameterMap,
                                                            "sortField",
                DataType.String);
        String  sortOrder  = (String)  getRequestParamValue(reqParameterMap,
                                                            "sortOrder",
                DataType.String);
        String appId = (String) getRequestParamValue(reqParameterMap,
                                                              "appId",
                                                              DataType.String);

        ResponseSuccessWrap result =
                new ResponseSuccessWrap(getAnalysisService()
                        .getOwnAnalysisListOnCondition(directoryId,
                                                       searchText,
                                                       currentType,
                                                       targetPage,
                                                       pageSize,
                                                       sortField,
                                                       sortOrder,
                                                       appId));
        ResponseUtil.writeResponse(response, result);
    }

    /**
     * Lists analyses across several directories, with optional filters on name, type and
     * modification time, for the current user.
     */
    public void getAllAnalysisList(Map<String, String[]> reqParameterMap, ResponseResult response)
            throws IOException {
        // Directory ids come from the repeated parameter "directoryIds[]", and each value is
        // converted to a Long.
        List<Long> directoryIds = (List<Long>) getRequestParamValues(reqParameterMap, "directoryIds[]",
                                                                     DataType.Long);
        Integer page = (Integer) getRequestParamValue(reqParameterMap, "page", DataType.Integer);
        Integer size = (Integer) getRequestParamValue(reqParameterMap, "size", DataType.Integer);
        String directoryName = (String) getRequestParamValue(reqParameterMap, "directoryName", DataType.String);
        String modifiedTime = (String) getRequestParamValue(reqParameterMap, "modifiedTime", DataType.String);
        String name = (String) getRequestParamValue(reqParameterMap, "name", DataType.String);
        String type = (String) getRequestParamValue(reqParameterMap, "type", DataType.String);
        // modifiedTime is a timestamp string. It is converted by DateUtils.stampToDate only when
        // present; otherwise updateTime stays null and the service receives null for the date.
        Date updateTime = null;
        if (modifiedTime != null) {
            updateTime = DateUtils.stampToDate(modifiedTime);
        }
        // A missing type defaults to "all", so the service always gets a non-null type.
        if (type == null) {
            type = "all";
        }
        Pageable pageRequest = new PageRequest(page, size);
        String unionId = ContextManager.get().getUserContext().getUnionId();
        ResponseSuccessWrap result = new ResponseSuccessWrap(getAnalysisService().getAllAnalysisList(directoryIds,
                name, updateTime, type, pageRequest, unionId));
        ResponseUtil.writeResponse(response, result);
    }

    /**
     * Searches analyses of all users for one data center. The parameter is spelled
     * "dataCenterUUID" here but "datacenterUUID" in getPublishCountAggPath, so clients must use
     * the spelling that matches each endpoint.
     */
    public void getAllUserAnalysisList(Map<String, String[]> reqParameterMap, ResponseResult response) {
        String dataCenterUUID = (String) getRequestParamValue(reqParameterMap, "dataCenterUUID", DataType.String);
        String searchText = (String) getRequestParamValue(reqParameterMap, "searchText", DataType.String);
        ResponseSuccessWrap result = new ResponseSuccessWrap(getAnalysisService().getAllUserAnalysisList(dataCenterUUID,
                searchText));
        ResponseUtil.writeResponse(response, result);
    }

    /**
     * Returns the analysis list for YZJ cards and seeds the user's data when nothing is found yet.
     */
    public void getYZJCardList(Map<String, String[]> reqParameterMap, ResponseResult response)
            throws IOException {
        // selectedAnalysisIds arrives as a JSON array string; for example "[3,7]" is parsed by
        // fastjson into the Longs 3 and 7. When absent it becomes an empty list, so the isEmpty
        // check below never sees null.
        String selectedAnalysisIdsStr = (String) getRequestParamValue(reqParameterMap, "selectedAnalysisIds",
                                                                      DataType.String);
        String unionId = ContextManager.get().getUserContext().getUnionId();
        List<Long> selectedAnalysisIds = null;

        if (selectedAnalysisIdsStr == null) {
            selectedAnalysisIds = new ArrayList<>();
        } else {
            selectedAnalysisIds = JSON.parseArray(selectedAnalysisIdsStr, Long.class);
        }

        // The first query uses the flags (true, false). Only when nothing was selected and this
        // query returns no entries does InitService.init run for the user, followed by a second
        // query with (false, true). With a non-empty selection, an empty result is returned as is.
        List<YZJAnalysisVO> yzjAnalysisVOs = getAnalysisService().getAnalysisList(true, false, selectedAnalysisIds);
        if (selectedAnalysisIds.isEmpty()) {
            if (yzjAnalysisVOs.size() == 0) {
                getInitService().init(unionId);

                yzjAnalysisVOs = getAnalysisService().getAnalysisList(false, true, selectedAnalysisIds);
            }
        }

        // The body is built by hand as {"data":{"cardExpired":...,"list":[...]},"success":true}
        // and serialised with fastjson instead of going through ResponseSuccessWrap. Clients of
        // this endpoint therefore read exactly this shape.
        JSONObject result = new JSONObject();
        JSONObject object = new JSONObject();
        object.put("cardExpired", false);
        // cardExpired depends only on the final list: it is true exactly when no entries remain
        // after the possible second query.
        if (yzjAnalysisVOs.size() == 0) {
            object.put("cardExpired", true);
        }
        object.put("list", yzjAnalysisVOs);

        result.put("data", object);
        result.put("success", true);

        ResponseUtil.writeResponse(response, JSON.toJSONString(result));
    }

    /**
     * Returns only the URL of one analysis, looked up with getAnalysisWithSSOUrl(id, true), inside
     * a hand-built success object. The id parameter is unboxed and the returned AnalysisVO is
     * dereferenced without a null check, so both must be present.
     */
    public void getYZJCardUrl(Map<String, String[]> reqParameterMap, ResponseResult response)
            throws IOException {
        long id = ((Long) getRequestParamValue(reqParameterMap, "id", DataType.Long)).longValue();
        AnalysisVO analysisVO = getAnalysisService().getAnalysisWithSSOUrl(id, true);

        JSONObject result = new JSONObject();
        result.put("success", true);
        result.put("data", analysisVO.getUrl());

        ResponseUtil.writeResponse(response, JSON.toJSONString(result));
    }

    /**
     * Answers whether name is already used under parentId, as a boxed Boolean inside a success
     * wrap.
     */
    public void isNameDuplicate(Map<String, String[]> reqParameterMap, ResponseResult response)
            throws IOException {
        Long parentId = (Long) getRequestParamValue(reqParameterMap, "parentId", DataType.Long);
        String name = (String) getRequestParamValue(reqParameterMap, "name", DataType.String);
        boolean isDuplicate = getAnalysisService().checkDuplicateName(parentId, name);
        ResponseUtil.writeResponse(response, new ResponseSuccessWrap(Boolean.valueOf(isDuplicate)));
    }

    /**
     * Batch form of the name check for imports. "model" is a JSON array of ImportAnalysisVO, the
     * target space comes from getSpaceIdFromParam with the current unionId, and selfSave is passed
     * through. saveLappAnalysisList parses its input the same way, so the list that is checked and
     * the list that is saved agree.
     */
    public void isNameListDuplicate(Map<String, String[]> reqParameterMap, ResponseResult response)
            throws IOException {
        String modelJsonString = (String) getRequestParamValue(reqParameterMap, "model", DataType.String);
        Boolean selfSave = (Boolean) getRequestParamValue(reqParameterMap, "selfSave", DataType.Boolean);

        List<ImportAnalysisVO> modelList = JSON.parseArray(modelJsonString, ImportAnalysisVO.class);
        String spaceId = getSpaceIdFromParam(reqParameterMap, ContextManager.get().getUserContext().getUnionId());

        ResponseUtil.writeResponse(response, new ResponseSuccessWrap(getAnalysisService().checkDuplicateName(spaceId,
                                                                                                             modelList,
                                                                                                             selfSave)));
    }

    /**
     * Saves one analysis and answers with its id only. saveOrUpdateLappAnalysis runs the same
     * steps but answers with the whole AnalysisDO.
     */
    public void saveLappAnalysis(Map<String, String[]> reqParameterMap, ResponseResult response)
            throws IOException {
        AnalysisDO analysisDO = null;
        try {
            String modelJsonString = (String) getRequestParamValue(reqParameterMap, "model", DataType.String);
            String webShareStr = (String) getRequestParamValue(reqParameterMap, "webShare", DataType.String);
            String overWriteStr = (String) getRequestParamValue(reqParameterMap, "overWrite", DataType.String);
            analysisDO = saveOrUpdateAnalysis(modelJsonString, webShareStr, overWriteStr, response);
            ResponseUtil.writeResponse(response, new ResponseSuccessWrap(Long.valueOf(analysisDO.getId())));
        } catch (QingLappException e) {
            ResponseUtil.writeResponse(response, new ResponseErrorWrap(e));
        }
    }

    public void saveOrUpdateLappAnalysis(Map<String, String[]> reqParameterMap, ResponseResult response)
            throws IOException {
        AnalysisDO analysisDO = null;
        try {
            String modelJsonString = (String) getRequestParamValue(reqParameterMap, "model", DataType.String);
            String webShareStr = (String) getRequestParamValue(reqParameterMap, "webShare", DataType.String);
            String overWriteStr = (String) getRequestParamValue(reqParameterMap, "overWrite", DataType.String);
            analysisDO = saveOrUpdateAnalysis(modelJsonString, webShareStr, overWriteStr, response);
            ResponseUtil.writeResponse(response, new ResponseSuccessWrap(analysisDO));
        } catch (QingLappException e) {
            ResponseUtil.writeResponse(response, new ResponseErrorWrap(e));
        }
    }

    /**
     * Shared save path: parses the model JSON into an AnalysisPermissionVO, optionally rejects a
     * duplicate name, then chooses between overwrite and save-or-update. The response parameter is
     * not used in this method.
     */
    private AnalysisDO saveOrUpdateAnalysis(String modelJsonString, String webShareStr, String overWriteStr, ResponseResult response)
            throws IOException, AnalysisNameDuplicateException, PublishNotFoundException {
        AnalysisPermissionVO model = JSON.parseObject(modelJsonString, AnalysisPermissionVO.class);
        // Boolean.parseBoolean gives true only for "true", ignoring case. Null, "", "1" and "yes"
        // all give false, so leaving out webShare or overWrite turns that option off.
        Boolean webShare =  Boolean.parseBoolean(webShareStr);
        Boolean overWrite = Boolean.parseBoolean(overWriteStr);
        // The duplicate-name check runs only for a plain save, with neither option set. It throws
        // only when the name is taken and the model id is 0. For example, id 0 with a taken name
        // throws AnalysisNameDuplicateException, while id 15 with the same name continues to
        // saveOrUpdate.
        if (!webShare && !overWrite) {
            boolean isDuplicate = getAnalysisService().checkDuplicateName(model.getDirectoryId(), model.getName());
            if ((isDuplicate) && (0L == model.getId())) {
                throw new AnalysisNameDuplicateException();
            }
        }
        AnalysisDO result = null;
        // When overWrite is true the name check above was always skipped, and the model goes to
        // the service's overWrite; otherwise it goes to saveOrUpdate.
        if (overWrite) {
            result = getAnalysisService().overWrite(model);
        } else {
            result = getAnalysisService().saveOrUpdate(model);
        }
        return result;
    }

    /**
     * Saves a list of imported analyses into the space resolved from the request and returns
     * whatever saveAnalysisList produces.
     */
    public void saveLappAnalysisList(Map<String, String[]> reqParameterMap, ResponseResult response)
            throws IOException {
        String modelJsonString = (String) getRequestParamValue(reqParameterMap, "model", DataType.String);
        Boolean selfSave = (Boolean) getRequestParamValue(reqParameterMap, "selfSave", DataType.Boolean);

        List<ImportAnalysisVO> modelList = JSON.parseArray(modelJsonString, ImportAnalysisVO.class);
        String spaceId = getSpaceIdFromParam(reqParameterMap, ContextManager.get().getUserContext().getUnionId());
        ResponseUtil.writeResponse(response, new ResponseSuccessWrap(getAnalysisService().saveAnalysisList(spaceId,
                                                                                                           modelList,
                                                                                                           selfSave)));
    }

    /**
     * Lists the user's favourites of the given type. The third argument is always false here, as
     * it is in hasFavoriteAnalysis.
     */
    public void getFavoriteList(Map<String, String[]> reqParameterMap, ResponseResult response)
            throws IOException {
        String type = (String) getRequestParamValue(reqParameterMap, "type", DataType.String);
        String unionId = ContextManager.get().getUserContext().getUnionId();
        ResponseUtil.writeResponse(response, new ResponseSuccessWrap(getFavoriteService().getFavoriteList(unionId,
                                                                                                          type,
                                                                                                          false)));
    }

    /**
     * Reports whether the user has any favourite of the given type, boxed for the success wrap.
     */
    public void hasFavoriteAnalysis(Map<String, String[]> reqParameterMap, ResponseResult response)
            throws IOException {
        String type = (String) getRequestParamValue(reqParameterMap, "type", DataType.String);
        String unionId = ContextManager.get().getUserContext().getUnionId();
        ResponseUtil.writeResponse(response, new ResponseSuccessWrap(Boolean.valueOf(getFavoriteService().hasFavoriteAnalysis(unionId,
                                                                                                                              type,
                                                                                                                              false))));
    }

    /**
     * Loads one analysis by id through getAnalysis(id, false). Unlike getSchemaContent and
     * getYZJCardUrl, it does not ask for the SSO URL variant.
     */
    public void get(Map<String, String[]> reqParameterMap, ResponseResult response)
            throws IOException {
        long id = ((Long) getRequestParamValue(reqParameterMap, "id", DataType.Long)).longValue();
        AnalysisVO analysisVO = getAnalysisService().getAnalysis(id, false);
        ResponseUtil.writeResponse(response, new ResponseSuccessWrap(analysisVO));
    }

    /**
     * Resolves a sharing target to its sharing record, then loads the shared analysis.
     * findBySharingTargetId must return a record, because its analysisId is read without a null
     * check.
     */
    public void getBySharingTargetId(Map<String, String[]> reqParameterMap, ResponseResult response)
            throws IOException {
        long sharingTargetId = ((Long) getRequestParamValue(reqParameterMap, "sharingTargetId", DataType.Long)).longValue();
        SharingDO sharingDO = getSharingService().findBySharingTargetId(sharingTargetId);
        AnalysisVO analysisVO = getAnalysisService().getAnalysis(sharingDO.getAnalysisId(), false);
        ResponseUtil.writeResponse(response, new ResponseSuccessWrap(analysisVO));
    }

    /**
     * Loads an analysis for a share and appends an "li" value to its URL. That value combines the
     * id, a random part and a flag computed from the share's age.
     */
    public void getForShare(Map<String, String[]> reqParameterMap, ResponseResult response)
            throws IOException, InvalidCipherTextException {
        long id = ((Long) getRequestParamValue(reqParameterMap, "id", DataType.Long)).longValue();
        long sharingTargetId = ((Long) getRequestParamValue(reqParameterMap, "sharingTargetId", DataType.Long)).longValue();

        // The sharing target's updateTime is the start of the validity window. The target must
        // exist, since it is dereferenced without a check.
        SharingTargetDO sharingTargetDO = getSharingTargetRepository().findById(sharingTargetId);

        // Both limits come from system properties and are parsed with Integer.parseInt. A missing
        // or non-numeric property throws NumberFormatException before anything is written.
        int shareExpiryDate = Integer.parseInt(SystemPropertyUtil.getProperty("abi.share.expiryDate"));
        int shareExpiryMinute = Integer.parseInt(SystemPropertyUtil.getProperty("abi.share.expiryMinute"));
        Date shareCreateTime = sharingTargetDO.getUpdateTime();

        Calendar cal = Calendar.getInstance();
        cal.setTime(shareCreateTime);
        // Calendar field 5 is Calendar.DATE and 12 is Calendar.MINUTE, so the window ends
        // expiryDate days plus expiryMinute minutes after updateTime. Example: updated on the 1st
        // at 10:00 with 7 days and 30 minutes, the window ends on the 8th at 10:30. A request on
        // the 5th falls before that end and sets the flag to "f"; a request on the 9th leaves it
        // "t".
        cal.add(5, shareExpiryDate);
        cal.add(12, shareExpiryMinute);
        String checkLicense = "t";
        if (cal.getTime().after(new Date())) {
            checkLicense = "f";
        }

        // A UUID string begins with eight hex digits, so each call yields a different value even
        // for the same id and flag.
        String rand = UUID.randomUUID().toString().substring(0, 8);

        // This is string concatenation starting from a long. For example, id 42, random part
        // "a1b2c3d4" and flag "f" give "42a1b2c3d4f", and the flag is always the last character.
        String li = id + rand + checkLicense;

        AnalysisVO analysisVO = getAnalysisService().getAnalysisWithSSOUrl(id, false);
        // The li value passes through SphixUtil.ss before being appended after "&li=". A null
        // analysis is written back unchanged as the response data.
        if (analysisVO != null) {
            String sUrl = analysisVO.getUrl();
            analysisVO.setUrl(sUrl + "&li=" + SphixUtil.ss(li));
        }
        ResponseUtil.writeResponse(response, new ResponseSuccessWrap(analysisVO));
    }

    /**
     * Same lookup as getYZJCardUrl, but returns the whole AnalysisVO and logs its URL. The
     * conditional keeps the log line from failing when no analysis is found.
     */
    public void getSchemaContent(Map<String, String[]> reqParameterMap, ResponseResult response)
            throws IOException {
        long id = ((Long) getRequestParamValue(reqParameterMap, "id", DataType.Long)).longValue();
        AnalysisVO analysisVO = getAnalysisService().getAnalysisWithSSOUrl(id, true);
        LogUtil.info("getSchemaContent-url:" + (analysisVO != null ? analysisVO.getUrl() : null));
        ResponseUtil.writeResponse(response, new ResponseSuccessWrap(analysisVO));
    }

    /**
     * Paged search by directory, name and modification time. modifiedTime goes to
     * DateUtils.stampToDate without the null check used in getAllAnalysisList, so the outcome for
     * a missing value depends on stampToDate.
     */
    public void query(Map<String, String[]> reqParameterMap, ResponseResult response)
            throws IOException {
        Integer page = (Integer) getRequestParamValue(reqParameterMap, "page", DataType.Integer);
        Integer size = (Integer) getRequestParamValue(reqParameterMap, "size", DataType.Integer);
        String name = (String) getRequestParamValue(reqParameterMap, "name", DataType.String);
        Long directoryId = (Long) getRequestParamValue(reqParameterMap, "directoryId", DataType.Long);
        String modifiedTime = (String) getRequestParamValue(reqParameterMap, "modifiedTime", DataType.String);
        Date date = DateUtils.stampToDate(modifiedTime);
        Pageable pageRequest = new PageRequest(page, size);

        Page<AnalysisVO> list = getAnalysisService().query(directoryId, name, date, pageRequest);
        ResponseUtil.writeResponse(response, new ResponseSuccessWrap(list));
    }

    /**
     * Marks one analysis as a favourite. A missing sharingTargetId is stored as 0, and seq always
     * starts at 0. No unionId is set on this FavoriteDO, unlike in updateFavoritesOrder, so any
     * per-user scoping is left to the service's saveOrUpdate.
     */
    public void updateFavorite(Map<String, String[]> reqParameterMap, ResponseResult response)
            throws IOException {
        long id = ((Long) getRequestParamValue(reqParameterMap, "id", DataType.Long)).longValue();
        Long sharingTargetId = (Long) getRequestParamValue(reqParameterMap, "sharingTargetId", DataType.Long);

        FavoriteDO favoriteDO = new FavoriteDO();
        favoriteDO.setAnalysisId(id);
        favoriteDO.setSharingTargetId(sharingTargetId == null ? 0L : sharingTargetId.longValue());
        favoriteDO.setSeq(0L);
        getFavoriteService().saveOrUpdate(favoriteDO);
        ResponseUtil.writeResponse(response, new ResponseSuccessWrap("success"));
    }

    /**
     * Reorders favourites from two parallel arrays read straight from the map, pairing ids[i] with
     * seqs[i]. Example: ids ["5","9"] with seqs ["2","1"] gives analysis 5 seq 2 and analysis 9
     * seq 1. seqs must hold at least as many entries as ids, and every value must parse as a long.
     */
    public void updateFavoritesOrder(Map<String, String[]> reqParameterMap, ResponseResult response)
            throws IOException {
        String[] ids = reqParameterMap.get("ids[]");
        String[] seqs = reqParameterMap.get("seqs[]");
        // Without ids nothing is updated, but success is still returned.
        if (null != ids) {
            String unionId = ContextManager.get().getUserContext().getUnionId();
            for (int i = 0; i < ids.length; i++) {
                FavoriteDO favoriteDO = new FavoriteDO();
                favoriteDO.setAnalysisId(Long.parseLong(ids[i]));
                favoriteDO.setSeq(Long.parseLong(seqs[i]));
                favoriteDO.setUnionId(unionId);
                // There is one service call per pair, so if a later pair fails, the earlier calls
                // have already been made.
                getFavoriteService().updateOrder(favoriteDO);
            }
        }
        ResponseUtil.writeResponse(response, new ResponseSuccessWrap("success"));
    }

    /**
     * Moves the listed analyses into directoryId and returns the service's result. directoryId is
     * unboxed, so it must be sent.
     */
    public void moveToOtherDirectory(Map<String, String[]> reqParameterMap, ResponseResult response)
            throws IOException {
        long directoryId = ((Long) getRequestParamValue(reqParameterMap, "directoryId", DataType.Long)).longValue();
        List<Long> ids = (List<Long>) getRequestParamValues(reqParameterMap, "ids[]", DataType.Long);
        ResponseUtil.writeResponse(response, new ResponseSuccessWrap(getAnalysisService().moveToOtherDirectory(ids,
                                                                                                               directoryId)));
    }

    /**
     * Returns the ids of the current user's own analyses, filtered by directory name, analysis
     * name and type.
     */
    public void getOwnAnalysisIdList(Map<String, String[]> reqParameterMap, ResponseResult response)
            throws IOException {
        String directoryName = (String) getRequestParamValue(reqParameterMap, "directoryName", DataType.String);
        String name = (String) getRequestParamValue(reqParameterMap, "name", DataType.String);
        String type = (String) getRequestParamValue(reqParameterMap, "type", DataType.String);
        String unionId = ContextManager.get().getUserContext().getUnionId();
        ResponseUtil.writeResponse(response, new ResponseSuccessWrap(getAnalysisService().getOwnAnalysisIdList(directoryName,
                                                                                                                name,
                                                                                                                type,
                                                                                                                unionId)));
    }

    /**
     * Deletes the analyses from the repeated "ids[]" parameter, together with the current unionId,
     * and returns what batchDelete reports.
     */
    public void delete(Map<String, String[]> reqParameterMap, ResponseResult response)
            throws IOException {
        List<Long> ids = (List<Long>) getRequestParamValues(reqParameterMap, "ids[]", DataType.Long);
        String unionId = ContextManager.get().getUserContext().getUnionId();
        ResponseUtil.writeResponse(response, new ResponseSuccessWrap(getAnalysisService().batchDelete(ids, unionId)));
    }

    /**
     * Cancels the current user's favourites for the listed analysis ids.
     */
    public void updateFavorites(Map<String, String[]> reqParameterMap, ResponseResult response)
            throws IOException {
        List<Long> ids = (List<Long>) getRequestParamValues(reqParameterMap, "ids[]", DataType.Long);
        String unionId = ContextManager.get().getUserContext().getUnionId();
        getFavoriteService().cancelFavorites(ids, unionId);
        ResponseUtil.writeResponse(response, new ResponseSuccessWrap("success"));
    }

    /**
     * Deletes one analysis with the flag false and echoes the id back.
     */
    public void deleteById(Map<String, String[]> reqParameterMap, ResponseResult response)
            throws IOException {
        long id = ((Long) getRequestParamValue(reqParameterMap, "id",  DataType.Long)).longValue();
        getAnalysisService().delete(id, false);
        ResponseUtil.writeResponse(response, new ResponseSuccessWrap(Long.valueOf(id)));
    }

    /**
     * Stores a new thumbnail path for one analysis and echoes the id back.
     */
    public void updateThumbnail(Map<String, String[]> reqParameterMap, ResponseResult response)
            throws IOException {
        long id = ((Long) getRequestParamValue(reqParameterMap, "id", DataType.Long)).longValue();
        String path = (String) getRequestParamValue(reqParameterMap, "path", DataType.String);
        getAnalysisService().updateThumbnail(id, path);
        ResponseUtil.writeResponse(response, new ResponseSuccessWrap(Long.valueOf(id)));
    }

    /**
     * Deletes the analyses matching the publish ids from the repeated "publishIds[]" parameter.
     */
    public void deleteByPublishIds(Map<String, String[]> reqParameterMap, ResponseResult response)
            throws IOException {
        List<String> publishIds = (List<String>) getRequestParamValues(reqParameterMap, "publishIds[]",
                                                                       DataType.String);
        getAnalysisService().batchDeleteByPublishIds(publishIds);
        ResponseUtil.writeResponse(response, new ResponseSuccessWrap("success"));
    }

    /**
     * Removes push records for one analysis id through PushRecordService; the analysis service is
     * not called here.
     */
    public void deleteAnalysisAndShareById(Map<String, String[]> reqParameterMap, ResponseResult response)
            throws IOException {
        long id = ((Long) getRequestParamValue(reqParameterMap, "id", DataType.Long)).longValue();
        getPushRecordService().deletePushRecord(id);
        ResponseUtil.writeResponse(response, new ResponseSuccessWrap("success"));
    }

    /**
     * List form of deleteAnalysisAndShareById, with ids read from the JSON body. Blank entries are
     * skipped, and every other entry must parse as a long. A NumberFormatException stops the loop,
     * after the earlier ids have already been handled.
     */
    public void deleteAnalysisAndShare(Map<String, String[]> reqParameterMap, ResponseResult response) throws IOException {
        List<String> analysisIds = parseRequestJsonBody(reqParameterMap);
        for (int i = 0; i < analysisIds.size(); i++) {
            String idStr = analysisIds.get(i);
            if (!StringUtils.isBlank(idStr)) {
                Long id = Long.parseLong(idStr);
                getPushRecordService().deletePushRecord(id);
            }
        }
        ResponseUtil.writeResponse(response, new ResponseSuccessWrap("success"));
    }

    /**
     * rollBack, and deleteLargeThumb below, pass the string ids from parseRequestJsonBody straight
     * to the service without converting them.
     */
    public void rollBack(Map<String, String[]> reqParameterMap, ResponseResult response) throws IOException {
        List<String> analysisIds = parseRequestJsonBody(reqParameterMap);
        getAnalysisService().rollBack(analysisIds);
        ResponseUtil.writeResponse(response, new ResponseSuccessWrap("success"));
    }

    public void deleteLargeThumb(Map<String, String[]> reqParameterMap, ResponseResult response) throws IOException {
        List<String> analysisIds = parseRequestJsonBody(reqParameterMap);
        getAnalysisService().deleteLargeThumb(analysisIds);
        ResponseUtil.writeResponse(response, new ResponseSuccessWrap("success"));
    }

    /**
     * The map from batchLoadByPublishIds is serialised directly with fastjson, with no success
     * wrapper. loadPublishInfosByPublishIds calls the same method with the same false flag but
     * wraps the result, so the two endpoints return different shapes.
     */
    public void loadByPublishIds(Map<String, String[]> reqParameterMap, ResponseResult response)
            throws IOException {
        List<String> publishIds = parseRequestJsonBody(reqParameterMap);
        ResponseUtil.writeResponse(response, JSON.toJSONString(getAnalysisService().batchLoadByPublishIds(publishIds,
                                                                                                          false)));
    }

    /**
     * Same as loadByPublishIds, but with the flag set to true.
     */
    public void loadOwnByPublishIds(Map<String, String[]> reqParameterMap, ResponseResult response)
            throws IOException {
        List<String> publishIds = parseRequestJsonBody(reqParameterMap);
        ResponseUtil.writeResponse(response, JSON.toJSONString(getAnalysisService().batchLoadByPublishIds(publishIds,
                                                                                                          true)));
    }

    /**
     * Returns publish ids that were logically deleted in the user's space, narrowed by the
     * persisted form of the external user type and by appId.
     */
    public void getLogicDeletedPublishIds(Map<String, String[]> reqParameterMap, ResponseResult response)
            throws IOException {
        String unionId = ContextManager.get().getUserContext().getUnionId();
        String spaceId = getSpaceIdFromParam(reqParameterMap, unionId);
        String userType = ContextManager.get().getUserContext().getExternalUserType().toPersistance();
        String appId = (String) getRequestParamValue(reqParameterMap, "appId", DataType.String);
        List<String> publishIds = getAnalysisService().getLogicDeletedPublishIds(spaceId,
                userType, appId);
        ResponseUtil.writeResponse(response, new ResponseSuccessWrap(publishIds));
    }

    /**
     * Looks up one analysis by directory id and name. directoryId is unboxed, so it must be sent.
     */
    public void getAnalysisInfo(Map<String, String[]> reqParameterMap, ResponseResult response)
            throws IOException {
        long directoryId = ((Long) getRequestParamValue(reqParameterMap, "directoryId",
                DataType.Long)).longValue();
        String name = (String) getRequestParamValue(reqParameterMap, "name", DataType.String);
        AnalysisDO analysisDO = getAnalysisService().findByDirectoryIdAndName(directoryId, name);
        ResponseUtil.writeResponse(response, new ResponseSuccessWrap(analysisDO));
    }

    /**
     * publishInfos is a JSON array of PublishInfoVO. The service's map of sets is nested under
     * "addedPermissionUsers", so the client finds it under that key inside the success data.
     */
    public void batchUpdatePublishInfo(Map<String, String[]> reqParameterMap, ResponseResult response)
            throws IOException {
        String publishInfos = (String) getRequestParamValue(reqParameterMap, "publishInfos", DataType.String);
        List<PublishInfoVO> publishInfoVOs = JSON.parseArray(publishInfos, PublishInfoVO.class);
        Map<String, Set<String>> addedPermissionUsers = getAnalysisService().batchUpdateLappAnalysis(publishInfoVOs);
        HashMap<String, Map<String, Set<String>>> result = new HashMap<>();
        result.put("addedPermissionUsers", addedPermissionUsers);
        ResponseUtil.writeResponse(response, new ResponseSuccessWrap(result));
    }

    /**
     * Returns all publish ids of the user's space for the user's external user type, in its
     * persisted form.
     */
    public void getAllPublishIds(Map<String, String[]> reqParameterMap, ResponseResult response)
            throws IOException {
        String unionId = ContextManager.get().getUserContext().getUnionId();
        String spaceId = getSpaceIdFromParam(reqParameterMap, unionId);
        String userType = ContextManager.get().getUserContext().getExternalUserType().toPersistance();
        List<String> publishIds = getAnalysisService().getAllPublishIds(spaceId, userType);
        ResponseUtil.writeResponse(response, new ResponseSuccessWrap(publishIds));
    }

    /**
     * Both inputs are JSON array strings: publishIds holds strings and lappUsers holds UserVO
     * objects. The nested map from the service is returned unchanged.
     */
    public void loadByUserAndPublishIds(Map<String, String[]> reqParameterMap, ResponseResult response)
            throws IOException {
        String publishIdsStr = (String) getRequestParamValue(reqParameterMap, "publishIds", DataType.String);
        String lappUsersStr = (String) getRequestParamValue(reqParameterMap, "lappUsers", DataType.String);
        List<String> publishIds = JSON.parseArray(publishIdsStr, String.class);
        List<UserVO> lappUsers = JSON.parseArray(lappUsersStr, UserVO.class);

        Map<String, Map<String, String>> result = getAnalysisService().loadByUserAndPublishIds(publishIds, lappUsers);
        ResponseUtil.writeResponse(response, new ResponseSuccessWrap(result));
    }

    /**
     * Reads publishIds as a JSON array string rather than from the request body, unlike
     * loadByPublishIds. It declares no checked exception.
     */
    public void loadPublishInfosByPublishIds(Map<String, String[]> reqParameterMap, ResponseResult response)
    {
        String publishIdsStr = (String) getRequestParamValue(reqParameterMap, "publishIds", DataType.String);
        List<String> publishIds = JSON.parseArray(publishIdsStr, String.class);
        Map<String, Map<String, String>> result = getAnalysisService().batchLoadByPublishIds(publishIds, false);
        ResponseUtil.writeResponse(response, new ResponseSuccessWrap(result));
    }


    /**
     * Hands analyses over between users. publishIds, fromLappUsers and toLappUsers are each parsed
     * from JSON, and after the service call the parsed publish ids are echoed back.
     */
    public void handover(Map<String, String[]> reqParameterMap, ResponseResult response) throws IOException {
        String fromLappUsersStr = (String) getRequestParamValue(reqParameterMap, "fromLappUsers", DataType.String);
        String toLappUsersStr = (String) getRequestParamValue(reqParameterMap, "toLappUsers", DataType.String);
        String publishIdsStr = (String) getRequestParamValue(reqParameterMap, "publishIds", DataType.String);
        List<String> publishIds = JSON.parseArray(publishIdsStr, String.class);
        List<UserVO> fromLappUsers = JSON.parseArray(fromLappUsersStr, UserVO.class);
        List<UserVO> toLappUsers = JSON.parseArray(toLappUsersStr, UserVO.class);
        getAnalysisService().handover(publishIds, fromLappUsers, toLappUsers);
        ResponseUtil.writeResponse(response, new ResponseSuccessWrap(publishIds));
    }

    /**
     * Paged, filtered listing across directories. directoryIds is a JSON array string here, not
     * the repeated "directoryIds[]" form used by getAllAnalysisList, and paging reads
     * "iTargetPage" and "iPageSize".
     */
    public void getAnalysisInfosByDirIds(Map<String, String[]> reqParameterMap, ResponseResult response) throws IOException {
        String directoryIdsStr = (String) getRequestParamValue(reqParameterMap, "directoryIds", DataType.String);
        List<Long> directoryIds = JSON.parseArray(directoryIdsStr, Long.class);
        String searchText = (String) getRequestParamValue(reqParameterMap, "searchText", DataType.String);
        String filterType = (String) getRequestParamValue(reqParameterMap, "filterType", DataType.String);
        Integer targetPage = (Integer) getRequestParamValue(reqParameterMap, "iTargetPage", DataType.Integer);
        Integer pageSize = (Integer) getRequestParamValue(reqParameterMap, "iPageSize", DataType.Integer);
        ResponseSuccessWrap result = new ResponseSuccessWrap(getAnalysisService().getAnalysisInfosByDirIds(directoryIds, searchText, filterType, targetPage, pageSize));
        ResponseUtil.writeResponse(response, result);
    }

    /**
     * Forwards search text, filter type and the data center id, read from "datacenterUUID", to
     * getPublishCountAggPath. The method declares AbstractIntegratedException and SQLException for
     * that call.
     */
    public void getPublishCountAggPath(Map<String, String[]> reqParameterMap, ResponseResult response) throws AbstractIntegratedException, SQLException {
        String searchText = (String) getRequestParamValue(reqParameterMap, "searchText", DataType.String);
        String filterType = (String) getRequestParamValue(reqParameterMap, "filterType", DataType.String);
        String dataCenterUUID = (String) getRequestParamValue(reqParameterMap, "datacenterUUID", DataType.String);
        ResponseSuccessWrap result = new ResponseSuccessWrap(getAnalysisService().getPublishCountAggPath(searchText, filterType, dataCenterUUID));
        ResponseUtil.writeResponse(response, result);
    }

    /**
     * Returns analysis info for the publish ids in a JSON array string.
     */
    public void getAnalysisInfosByPublishIds(Map<String, String[]> reqParameterMap, ResponseResult response) throws IOException {
        String publishIdsStr = (String) getRequestParamValue(reqParameterMap, "publishIds", DataType.String);
        List<String> publishIds = JSON.parseArray(publishIdsStr, String.class);
        ResponseSuccessWrap result = new ResponseSuccessWrap(getAnalysisService().getAnalysisInfosByPublishIds(publishIds));
        ResponseUtil.writeResponse(response, result);
    }

    /**
     * Forwards one publish id, a directory id and a page size to loadPageIndexByPublishId. dirId
     * and pageSize stay boxed, so null values reach the service unchanged.
     */
    public void loadPageIndexByPublishId(Map<String, String[]> reqParameterMap, ResponseResult response) throws IOException {
        String publishId = (String)getRequestParamValue(reqParameterMap, "publishId", DataType.String);
        Long dirId = (Long)getRequestParamValue(reqParameterMap, "dirId", DataType.Long);
        Integer pageSize = (Integer)getRequestParamValue(reqParameterMap, "pageSize", DataType.Integer);
        ResponseSuccessWrap result = new ResponseSuccessWrap(getAnalysisService().loadPageIndexByPublishId(publishId, dirId, pageSize));
        ResponseUtil.writeResponse(response, result);
    }
}
