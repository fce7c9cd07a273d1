/*
 * Request handlers for analysis directories. Each public method reads typed values from the raw
 * parameter map through the inherited getRequestParamValue helpers and takes the caller's unionId
 * and user type from the ContextManager user context. It then delegates to DirectoryService, or to
 * DirectoryRepository and DatacenterService in two places, and writes the outcome through
 * ResponseUtil as a success or error wrap. The services and the repository are built lazily by
 * private getters, so handlers always reach them through those getters rather than the fields.
 * Most handlers fall back to the caller's unionId as the target space when the request names none.
 */
package com.dornemex.abi.lightapp.controller;

import com.alibaba.fastjson.JSON;
import com.dornemex.abi.lightapp.context.ContextManager;
import com.dornemex.abi.lightapp.exception.AnalysisNotEmptyException;
import com.dornemex.abi.lightapp.exception.DirectoryNameDuplicateException;
import com.dornemex.abi.lightapp.exception.DirectoryNameToLongException;
import com.dornemex.abi.lightapp.i18n.Messages;
import com.dornemex.abi.lightapp.model.analysis.DirectoryDO;
import com.dornemex.abi.lightapp.model.analysis.DirectoryGroupVo;
import com.dornemex.abi.lightapp.model.analysis.DirectoryMergeVo;
import com.dornemex.abi.lightapp.model.analysis.DirectoryVO;
import com.dornemex.abi.lightapp.model.datacenter.DatacenterDO;
import com.dornemex.abi.lightapp.repository.DirectoryRepository;
import com.dornemex.abi.lightapp.response.ResponseErrorWrap;
import com.dornemex.abi.lightapp.response.ResponseResult;
import com.dornemex.abi.response.ResponseSuccessWrap;
import com.dornemex.abi.lightapp.response.ResponseUtil;
import com.dornemex.abi.lightapp.service.DatacenterService;
import com.dornemex.abi.lightapp.service.DirectoryService;
import com.dornemex.abi.lightapp.service.impl.DatacenterServiceImpl;
import com.dornemex.abi.lightapp.service.impl.DirectoryServiceImpl;
import com.dornemex.abi.lightapp.thirdapp.AbstractUserContext;
import com.dornemex.abi.util.StringUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DirectoryController extends AbstractController {
    /**
     * Stays null until getDirectoryService first runs, and the same applies to the two fields
     * below with their own getters.
     */
    private DirectoryService directoryService;

    private DatacenterService datacenterService;

    private DirectoryRepository directoryRepository;

    /**
     * Builds DirectoryServiceImpl on the first call and returns that same instance on every later
     * call on this controller.
     */
    private DirectoryService getDirectoryService() {
        if (directoryService == null) {
            directoryService = new DirectoryServiceImpl();
        }
        return directoryService;
    }

    private DatacenterService getDatacenterService() {
        if (datacenterService == null) {
            datacenterService = new DatacenterServiceImpl();
        }
        return datacenterService;
    }

    private DirectoryRepository getDirectoryRepository() {
        if (directoryRepository == null) {
            directoryRepository = new DirectoryRepository();
        }
        return directoryRepository;
    }

    /**
     * Returns every user's directories in a datacenter, either as a flat list of DirectoryMergeVo
     * or grouped as DirectoryGroupVo, depending on needGroup.
     */
    public void getAllUserDirList(Map<String, String[]> reqParameterMap,
                                  ResponseResult response) throws IOException {
        String dataCenterUUID = (String) getRequestParamValue(reqParameterMap, "datacenterUUID", DataType.String);
        boolean needGroup = (boolean) getRequestParamValue(reqParameterMap, "needGroup", DataType.Boolean);
        // excludeEmpty is read up front but only the grouped branch passes it on.
        boolean excludeEmpty = (boolean) getRequestParamValue(reqParameterMap, "excludeEmpty", DataType.Boolean);
        if (!needGroup) {
            List<DirectoryMergeVo> directoryMergeVos = getDirectoryService().queryAllUserDirList(dataCenterUUID);
            ResponseUtil.writeResponse(response, new ResponseSuccessWrap(directoryMergeVos));
        } else {
            // isQingRpt is read only when grouping and goes to the service as a boxed Boolean, so
            // an absent value is passed unchanged.
            Boolean isQingRpt = (Boolean) getRequestParamValue(reqParameterMap, "isQingRpt", DataType.Boolean);
            List<DirectoryGroupVo> directoryGroupVos = getDirectoryService().queryAllUserDirListByGroup(dataCenterUUID, excludeEmpty, isQingRpt);
            ResponseUtil.writeResponse(response, new ResponseSuccessWrap(directoryGroupVos));
        }
    }

    /**
     * Returns the caller's own directories after two steps: it may first move directories out of a
     * user-id space, and it then makes sure the resolved space holds at least one directory.
     */
    public void getDirListIfEmptyThenCreate(Map<String, String[]> reqParameterMap,
                                            ResponseResult response) throws IOException {
        String unionId = ContextManager.get().getUserContext().getUnionId();
        String userType = ContextManager.get().getUserContext().getExternalUserType().toPersistance();
        // 根据用户id将其空间下的目录迁移至当前unionId
        String userId = getUserIdFromParam(reqParameterMap);
        // The null default leaves spaceId empty when the request omits it, and that empty value is
        // what lets the migration branch below run.
        String spaceId = getSpaceIdFromParam(reqParameterMap, null);
        if (StringUtils.isNotEmpty(userId) && StringUtils.isEmpty(spaceId)) {
            // Only non-deleted directories stored under the userId as space, with the caller's
            // user type, are moved, each saved separately.
            List<DirectoryDO> doList = getDirectoryRepository().findBySpaceIdAndIsDeleted(userId, userType, false);
            for (DirectoryDO directoryDO : doList) {
                directoryDO.setSpaceId(unionId);
                getDirectoryService().saveOrUpdate(directoryDO, null);
            }
        }
        // The value is read again with unionId as the default, so every later step has a space.
        // When no space was given this is the migration target, so the emptiness check below
        // already sees the moved directories.
        spaceId = getSpaceIdFromParam(reqParameterMap, unionId);
        if (getDirectoryService().isEmptyDirectoryInCurrentDatacenter(spaceId, userType)) {
            // 如果当前用户在当前数据中心没有自建目录则创建一个默认目录
            createDefaultDir(unionId, spaceId);
        }
        Boolean needTree = (Boolean) getRequestParamValue(reqParameterMap, "needTree", DataType.Boolean);
        // The owner (unionId) and the space are passed separately, so the list follows the space
        // chosen above.
        List<DirectoryVO> list = getDirectoryService().queryOwn(unionId, spaceId, userType);
        // A missing or false needTree keeps the flat list, and only true turns it into a parent-id
        // tree.
        if (needTree != null && needTree == true) {
            list = getDirectoryService().convertToTreeByParentId(list);
        }
        ResponseUtil.writeResponse(response, new ResponseSuccessWrap(list));
    }

    public void getAuthorizedDirList(Map<String, String[]> reqParameterMap,
                                     ResponseResult response) throws IOException {
        String unionId = ContextManager.get().getUserContext().getUnionId();
        List<DirectoryVO> authorizedList = getDirectoryService().queryAuthorized(unionId);
        ResponseUtil.writeResponse(response, new ResponseSuccessWrap(authorizedList));
    }

    public void getAllDirList(Map<String, String[]> reqParameterMap,
                              ResponseResult response) throws IOException {
        String unionId = ContextManager.get().getUserContext().getUnionId();
        List<DirectoryVO> list = getDirectoryService().queryAll(unionId);
        ResponseUtil.writeResponse(response, new ResponseSuccessWrap(list));
    }

    /**
     * When datacenterId is given, the datacenter found for it is stored on the shared user context
     * before the query. Code that reads that context later in the same request therefore sees it.
     * Without the parameter, the context's current datacenter stays in place.
     */
    public void getAllDirContent(Map<String, String[]> reqParameterMap,
                                 ResponseResult response) throws IOException {
        Long datacenterId = (Long) getRequestParamValue(reqParameterMap, "datacenterId", DataType.Long);
        AbstractUserContext userContext = ContextManager.get().getUserContext();
        if (datacenterId != null) {
            DatacenterDO datacenterDO = getDatacenterService().findById(datacenterId);
            userContext.setDatacenterDO(datacenterDO);
        }
        String unionId = userContext.getUnionId();
        List<DirectoryVO> dirList = getDirectoryService().queryAllDirContent(unionId);
        ResponseUtil.writeResponse(response, new ResponseSuccessWrap(dirList));
    }

    public void isExisted(Map<String, String[]> reqParameterMap,
                          ResponseResult response) throws IOException {
        String name = (String) getRequestParamValue(reqParameterMap, "name", DataType.String);
        String unionId = ContextManager.get().getUserContext().getUnionId();
        String userType = ContextManager.get().getUserContext().getExternalUserType().toPersistance();
        String spaceId = getSpaceIdFromParam(reqParameterMap, unionId);
        // The parent id argument is fixed at 0L here, while saveLappDirectory passes the model's
        // own parent id.
        boolean duplicateName = getDirectoryService().isDuplicateName(name, spaceId, userType, 0L);
        ResponseUtil.writeResponse(response, new ResponseSuccessWrap(duplicateName));
    }

    /**
     * Creates or updates a directory from the JSON in model and returns whatever saveOrUpdate
     * returns, or an error wrap if the name is too long or already taken.
     */
    public void saveLappDirectory(Map<String, String[]> reqParameterMap,
                                  ResponseResult response) throws IOException {
        String modelJsonString = (String) getRequestParamValue(reqParameterMap, "model", DataType.String);
        DirectoryDO directory = JSON.parseObject(modelJsonString, DirectoryDO.class);
        String unionId = ContextManager.get().getUserContext().getUnionId();
        String userType = ContextManager.get().getUserContext().getExternalUserType().toPersistance();
        String name = directory.getName();
        // The length check runs before any service call. A name exactly MAX_DIRECTORY_NAME_LENGTH
        // long passes, and one character more is rejected.
        if (name.length() > DirectoryServiceImpl.MAX_DIRECTORY_NAME_LENGTH) {
            ResponseUtil.writeResponse(response, new ResponseErrorWrap(new DirectoryNameToLongException()));
            return;
        }
        if (StringUtils.isEmpty(directory.getSpaceId())) {
            // 未指定空间时默认使用当前unionId
            directory.setSpaceId(unionId);
        }
        // The user type always comes from the session and overwrites any value sent in the model.
        directory.setUserType(userType);
        String spaceId = directory.getSpaceId();
        // The duplicate check uses the model's parent id together with the space and user type
        // resolved above. That is why the space default must be applied first.
        boolean duplicateName = getDirectoryService().isDuplicateName(name, spaceId, userType, directory.getParentId());
        if (duplicateName) {
            ResponseUtil.writeResponse(response, new ResponseErrorWrap(new DirectoryNameDuplicateException()));
        } else {
            ResponseUtil.writeResponse(response,
                    new ResponseSuccessWrap(getDirectoryService().saveOrUpdate(directory, null)));
        }
    }

    public void delete(Map<String, String[]> reqParameterMap,
                       ResponseResult response) throws IOException {
        // id is required, because the value is unboxed into a primitive long.
        long id = (long) getRequestParamValue(reqParameterMap, "id", DataType.Long);
        ResponseUtil.writeResponse(response, new ResponseSuccessWrap(getDirectoryService().delete(id)));
    }

    public void deleteIds(Map<String, String[]> reqParameterMap,
                          ResponseResult response) throws IOException {
        // Reads every value of the repeated ids[] parameter as Long.
        List<Long> ids = (List<Long>) getRequestParamValues(reqParameterMap, "ids[]", DataType.Long);
        try {
            boolean b = getDirectoryService().deleteIds(ids);
            ResponseUtil.writeResponse(response, new ResponseSuccessWrap(b));
        } catch (AnalysisNotEmptyException e) {
            ResponseUtil.writeResponse(response, new ResponseErrorWrap(e));
        }
    }

    public void reOrder(Map<String, String[]> reqParameterMap,
                        ResponseResult response) throws IOException {
        String modelJsonString = (String) getRequestParamValue(reqParameterMap, "model", DataType.String);
        // The model JSON object is parsed into a plain HashMap and handed to reOrder as a
        // key-to-Integer map.
        Map<String, Integer> map = JSON.parseObject(modelJsonString, HashMap.class);
        ResponseUtil.writeResponse(response, new ResponseSuccessWrap(getDirectoryService().reOrder(map)));
    }

    public void edit(Map<String, String[]> reqParameterMap,
                     ResponseResult response) throws IOException {
        String listModelJsonString = (String) getRequestParamValue(reqParameterMap, "list", DataType.String);
        // edit, editNew and saveOrder have the same shape: list holds a JSON array of DirectoryVO,
        // and the service result is written back as is.
        List<DirectoryVO> list = JSON.parseArray(listModelJsonString, DirectoryVO.class);
        ResponseUtil.writeResponse(response, new ResponseSuccessWrap(getDirectoryService().edit(list)));
    }

    public void editNew(Map<String, String[]> reqParameterMap,
                        ResponseResult response) throws IOException {
        String listModelJsonString = (String) getRequestParamValue(reqParameterMap, "list", DataType.String);
        List<DirectoryVO> list = JSON.parseArray(listModelJsonString, DirectoryVO.class);
        ResponseUtil.writeResponse(response, new ResponseSuccessWrap(getDirectoryService().editNew(list)));
    }

    public void saveOrder(Map<String, String[]> reqParameterMap,
                          ResponseResult response) throws IOException {
        String listModelJsonString = (String) getRequestParamValue(reqParameterMap, "list", DataType.String);
        List<DirectoryVO> list = JSON.parseArray(listModelJsonString, DirectoryVO.class);
        ResponseUtil.writeResponse(response, new ResponseSuccessWrap(getDirectoryService().saveOrder(list)));
    }

    /**
     * 创建默认目录。
     */
    private DirectoryDO createDefaultDir(String unionId, String spaceId) {
        DirectoryDO directory = new DirectoryDO();
        // Uses the localised text for myDefaultDirectory, or the given literal when no translation
        // is found.
        directory.setName(Messages.getMLS(ContextManager.getIi18nContext(),"myDefaultDirectory", "我的文件夹"));
        directory.setUnionId(unionId);
        // seq 1 places the new directory first in order.
        directory.setSeq(1);
        directory.setSpaceId(spaceId);
        directory.setUserType(ContextManager.get().getUserContext().getExternalUserType().toPersistance());
        // The value returned by saveOrUpdate is stored as the id, so the returned object carries
        // the persisted id.
        directory.setId(getDirectoryService().saveOrUpdate(directory, null));
        return directory;
    }

}
