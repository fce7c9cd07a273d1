/*
 * Exposes map and map-group operations as request handlers that take a string parameter map and
 * return encoded response bytes. Each handler reads named parameters and JSON-decodes model values
 * where needed. It then delegates to one of two lazily built domain objects and wraps the result
 * with ResponseUtil; exceptions thrown inside a try are encoded as error responses. Handlers that
 * change data, plus confirmForExportMap and importSelectedMap, first assert map permission on the
 * injected user context. The load handlers, getMapForExport and getSelectableForImportMap make no
 * such check. The context, executor, transaction manager and schedule engine must be injected
 * before the first handler runs, since the domains copy them once when built.
 */
package com.dornemex.abi.map;

import com.dornemex.abi.common.context.IUserContextable;
import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBAccessable;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.exception.MenuPermissionException;
import com.dornemex.abi.filesystem.manager.FileFactory;
import com.dornemex.abi.filesystem.manager.api.IFile;
import com.dornemex.abi.filesystem.manager.api.IFileVisitor;
import com.dornemex.abi.filesystem.manager.model.TempFileType;
import com.dornemex.abi.map.domain.MapManageDomain;
import com.dornemex.abi.map.imexport.MapImExportDomain;
import com.dornemex.abi.map.imexport.model.ExportListMapVO;
import com.dornemex.abi.map.imexport.model.ExportMapModel;
import com.dornemex.abi.map.model.MapGroupVO;
import com.dornemex.abi.map.model.MapVO;
import com.dornemex.abi.response.ResponseSuccessWrap;
import com.dornemex.abi.response.ResponseUtil;
import com.dornemex.abi.schedule.IScheduleEngine;
import com.dornemex.abi.schedule.IScheduleEngineable;
import com.dornemex.abi.util.AssertUtil;
import com.dornemex.abi.util.IntegratedHelper;
import com.dornemex.abi.util.JsonUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MapManageService implements IUserContextable, IDBAccessable,IScheduleEngineable {
    /**
     * These request parameter keys are shared by several handlers. MAPGROUP_ID names the group
     * being listed in the load handlers but the destination group in moveMap and copyMap.
     */
    private static final String MODEL = "model";
    private static final String MAPGROUP_ID = "mapGroupId";
    private UserContext userContext;
    private ITransactionManagement tx;
    private IDBExecutor dbExecutor;
    private MapManageDomain mapManageDomain;
    private MapImExportDomain mapImExportDomain;
    private IScheduleEngine scheduleEngine;

    public void setUserContext(UserContext userContext) {
        this.userContext = userContext;
    }

    public void setDBExecutor(IDBExecutor dbExecutor) {
        this.dbExecutor = dbExecutor;
    }

    public void setTx(ITransactionManagement tx) {
        this.tx = tx;
    }

    public void setScheduleEngine(IScheduleEngine scheduleEngine) {
        this.scheduleEngine = scheduleEngine;
    }
    
    /**
     * Builds the manage domain on first use and caches it in the field. It receives the references
     * held at that moment, so setters called afterwards do not reach a domain that already exists.
     */
    private MapManageDomain getMapManageDomin() {
        if (mapManageDomain == null) {
            mapManageDomain = new MapManageDomain();
            mapManageDomain.setDBExecutor(dbExecutor);
            mapManageDomain.setUserContext(userContext);
            mapManageDomain.setScheduleEngine(scheduleEngine);
            mapManageDomain.setTx(tx);
        }
        return mapManageDomain;
    }

    /**
     * Follows the same lazy pattern as the manage domain, but this domain gets no schedule engine.
     */
    private MapImExportDomain getMapImExportDomain() {
        if (mapImExportDomain == null) {
            mapImExportDomain = new MapImExportDomain();
            mapImExportDomain.setDBExecutor(dbExecutor);
            mapImExportDomain.setUserContext(userContext);
            mapImExportDomain.setTx(tx);
        }
        return mapImExportDomain;
    }

    public byte[] saveMapGroup(Map<String, String> requestParams) {
        // Decoding happens before the try, so malformed model JSON throws out of the handler
        // instead of being encoded as an error response.
        MapGroupVO mapGroupVO = JsonUtil.decodeFromString(requestParams.get(MODEL), MapGroupVO.class);
        try {
            // AssertUtil.check raises MenuPermissionException when the helper returns false, and
            // the catch below encodes it like any other failure.
            AssertUtil.check(IntegratedHelper.checkMapPermission(userContext), MenuPermissionException.class);
            return ResponseUtil.output(new ResponseSuccessWrap(getMapManageDomin().saveMapGroup(mapGroupVO)));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /**
     * Calls loadAllMapGroupList, while loadMapGroupList below calls the domain's other listing
     * method; neither handler reads the request map.
     */
    public byte[] loadMapGroupListWithSystem(Map<String, String> requestParams) {
        try {
            return ResponseUtil.output(new ResponseSuccessWrap(getMapManageDomin().loadAllMapGroupList()));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    public byte[] loadMapGroupList(Map<String, String> requestParams) {
        try {
            return ResponseUtil.output(new ResponseSuccessWrap(getMapManageDomin().loadMapGroupList()));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /**
     * Forwards the mapGroupId parameter, which is null when absent, to the domain unchanged.
     */
    public byte[] loadMapGroupListForMoveMap(Map<String, String> requestParams) {
        try {
            String mapGroupId = requestParams.get(MAPGROUP_ID);
            return ResponseUtil.output(new ResponseSuccessWrap(getMapManageDomin().loadMapGroupListForMoveMap(mapGroupId)));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /**
     * Updates the group by id with the new name. The response is true whenever no exception
     * occurs.
     */
    public byte[] updateMapGroup(Map<String, String> requestParams) {
        try {
            AssertUtil.check(IntegratedHelper.checkMapPermission(userContext), MenuPermissionException.class);
            String mapGroupName = requestParams.get("mapGroupName");
            String mapGroupId = requestParams.get(MAPGROUP_ID);
            getMapManageDomin().updateMapGroup(mapGroupId, mapGroupName);
            return ResponseUtil.output(new ResponseSuccessWrap(true));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /**
     * Deletes by mapGroupId alone and answers true when the domain call returns.
     */
    public byte[] deleteMapGroup(Map<String, String> requestParams) {
        try {
            AssertUtil.check(IntegratedHelper.checkMapPermission(userContext), MenuPermissionException.class);
            String mapGroupId = requestParams.get(MAPGROUP_ID);
            getMapManageDomin().deleteMapGroup(mapGroupId);
            return ResponseUtil.output(new ResponseSuccessWrap(true));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /**
     * Responds with the same MapVO instance that was handed to the domain. The client therefore
     * sees whatever state that object holds after saveOrUpdateMap returns.
     */
    public byte[] saveOrUpdateMap(Map<String, String> requestParams) {
        try {
            AssertUtil.check(IntegratedHelper.checkMapPermission(userContext), MenuPermissionException.class);
            MapVO mapVO = JsonUtil.decodeFromString(requestParams.get(MODEL), MapVO.class);
            getMapManageDomin().saveOrUpdateMap(mapVO);
            return ResponseUtil.output(new ResponseSuccessWrap(mapVO));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /**
     * The full map model is decoded for deletion and passed whole to the domain, not reduced to an
     * id.
     */
    public byte[] deleteMap(Map<String, String> requestParams) {
        try {
            AssertUtil.check(IntegratedHelper.checkMapPermission(userContext), MenuPermissionException.class);
            MapVO mapVO = JsonUtil.decodeFromString(requestParams.get(MODEL), MapVO.class);
            getMapManageDomin().deleteMap(mapVO);
            return ResponseUtil.output(new ResponseSuccessWrap(true));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    public byte[] loadMapList(Map<String, String> requestParams) {
        try {
            String mapGroupId = requestParams.get(MAPGROUP_ID);
            return ResponseUtil.output(new ResponseSuccessWrap(getMapManageDomin().loadMapList(mapGroupId)));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /**
     * Here mapGroupId is the group the map moves into, not its current group.
     */
    public byte[] moveMap(Map<String, String> requestParams) {
        try {
            AssertUtil.check(IntegratedHelper.checkMapPermission(userContext), MenuPermissionException.class);
            MapVO mapVO = JsonUtil.decodeFromString(requestParams.get(MODEL), MapVO.class);
            String newGroupId = requestParams.get(MAPGROUP_ID);
            getMapManageDomin().moveMap(mapVO, newGroupId);
            return ResponseUtil.output(new ResponseSuccessWrap(true));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /**
     * Returns the domain's copy result; mapName supplies the name for the copy and mapGroupId its
     * target group.
     */
    public byte[] copyMap(Map<String, String> requestParams) {
        try {
            AssertUtil.check(IntegratedHelper.checkMapPermission(userContext), MenuPermissionException.class);
            MapVO mapVO = JsonUtil.decodeFromString(requestParams.get(MODEL), MapVO.class);
            String newGroupId = requestParams.get(MAPGROUP_ID);
            String newName = requestParams.get("mapName");
            return ResponseUtil.output(new ResponseSuccessWrap(getMapManageDomin().copyMap(mapVO, newGroupId, newName)));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /**
     * Forwards refToId unchanged and makes no permission check.
     */
    public byte[] loadMapGroupWithSelectedMap(Map<String, String> requestParams) {
        try {
            String refToId = requestParams.get("refToId");
            return ResponseUtil.output(new ResponseSuccessWrap(getMapManageDomin().loadMapGroupWithSelectedMap(refToId)));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /**
     * Combines the decoded map model with the mapGroupName parameter for the domain lookup; no
     * permission check is made.
     */
    public byte[] getOutsideReference(Map<String, String> requestParams) {
        try {
            MapVO mapVO = JsonUtil.decodeFromString(requestParams.get(MODEL), MapVO.class);
            String mapGroupName = requestParams.get("mapGroupName");
            return ResponseUtil.output(new ResponseSuccessWrap(getMapManageDomin().getOutsideReference(mapVO, mapGroupName)));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /**
     * Ignores the request parameters and returns the domain's export folder listing.
     */
    public byte[] getMapForExport(Map<String, String> requestParams) {
        try {
            return ResponseUtil.output(new ResponseSuccessWrap(getMapImExportDomain().getExportMapFolder()));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /**
     * The map list is decoded and a temp export file obtained before the try, so failures in those
     * steps propagate as exceptions. The response carries only the export file's name.
     */
    public byte[] confirmForExportMap(Map<String, String> requestParams) {
        String mapJson = requestParams.get("mapList");
        List<ExportMapModel> mapList = JsonUtil.decodeFromString(mapJson, ExportListMapVO.class).getExportMaps();
        IFile exportFile = FileFactory.newTempFile(TempFileType.EXPORT);
        try {
            AssertUtil.check(IntegratedHelper.checkMapPermission(userContext), MenuPermissionException.class);
            getMapImExportDomain().doExportMap(mapList, exportFile);
            ResponseSuccessWrap wrap = new ResponseSuccessWrap(exportFile.getName());
            return ResponseUtil.output(wrap);
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /**
     * The file name is validated inside the try, so an invalid name comes back as an error
     * response rather than a thrown exception.
     */
    public byte[] getSelectableForImportMap(Map<String, String> requestParams) {
        String fileName = requestParams.get("fileName");
        try {
            IFileVisitor zipFile = FileFactory.newFileVisitor(TempFileType.UPLOAD, checkFileName(fileName));
            ResponseSuccessWrap wrap = new ResponseSuccessWrap(getMapImExportDomain().parseMapZipFile(zipFile));
            return ResponseUtil.output(wrap);
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /**
     * Unlike getSelectableForImportMap, decoding and checkFileName run before the try. An invalid
     * file name therefore throws IllegalArgumentException to the caller instead of producing an
     * error response.
     */
    public byte[] importSelectedMap(Map<String, String> requestParams) {
        String mapJson = requestParams.get("mapList");
        List<ExportMapModel> mapList = JsonUtil.decodeFromString(mapJson, ExportListMapVO.class).getExportMaps();
        String fileName = requestParams.get("fileName");
        IFileVisitor importZipFile = FileFactory.newFileVisitor(TempFileType.UPLOAD, checkFileName(fileName));
        try {
            AssertUtil.check(IntegratedHelper.checkMapPermission(userContext), MenuPermissionException.class);
            // Wraps the domain's returned list under the single key conflictMap.
            Map<String, List<ExportMapModel>> result = new HashMap<>();
            List<ExportMapModel> conflictExportMapModel = getMapImExportDomain().importMap(importZipFile, mapList);
            result.put("conflictMap", conflictExportMapModel);
            ResponseSuccessWrap wrap = new ResponseSuccessWrap(result);
            return ResponseUtil.output(wrap);
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /**
     * Rejects a name containing a forward or back slash, or equal to exactly "..". For example,
     * "maps.zip" passes, while "x/maps.zip" and ".." throw IllegalArgumentException. A null name
     * is returned unchanged and handed to FileFactory as is.
     */
    private static String checkFileName(String fileName) {
        if (fileName != null && (fileName.indexOf('/') >= 0 || fileName.indexOf('\\') >= 0 || "..".equals(fileName))) {
            throw new IllegalArgumentException("Invalid file name");
        }
        return fileName;
    }

    /**
     * Checks the UserContext passed in as an argument rather than the injected field, and reports
     * the outcome as a boolean response.
     */
    public byte[] checkMapPermission(UserContext userContext) {
        try {
            boolean flag = IntegratedHelper.checkMapPermission(userContext);
            ResponseSuccessWrap wrap = new ResponseSuccessWrap(flag);
            return ResponseUtil.output(wrap);
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }
}
