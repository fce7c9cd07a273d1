/*
 * Holds one operation record joined with its publish details, and converts a list of these into
 * string maps for export. objectToMap copies most fields as they are, passes the free-text names
 * through the Excel injection filter, and turns the numeric operation type into text through
 * Messages. Both objectToMap and isLappPublish parse text fields as integers, so those fields must
 * hold numeric text.
 */
package com.dornemex.abi.manage.accessanalysis.model;

import com.dornemex.abi.common.i18n.Messages;
import com.dornemex.abi.util.ExcelExportUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OperationRecordVo {
    private String id; // 访问记录ID

    private String userId;

    private String userName;

    private String sourceId; // 数据资源ID

    private String operationType; // 操作类型：查看0 导出2 打印3 发布4 推送配置5

    private Long operationTime; // 操作时间 格式：long 毫秒

    private String operationTimeFormat; // 操作时间 格式：年-月-日

    private String pageId;

    /**
     * Unlike in DataAccessModel, nothing here tests this value; objectToMap copies it unchanged.
     */
    private String sourceType;

    private String appType;

    private String pubName; // 发布名字

    private String pubPath; // 发布的路径

    private String pubPathName; // 发布路径的名字

    private String pubType; // 发布类型

    private String creatorId; // 发布的创建者

    private String creatorName;

    /**
     * objectToMap writes neither spaceType nor spaceName, so they never reach the exported map.
     */
    private int spaceType;

    private String spaceName;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getSourceId() {
        return sourceId;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }

    public String getOperationType() {
        return operationType;
    }

    public void setOperationType(String operationType) {
        this.operationType = operationType;
    }

    public Long getOperationTime() {
        return operationTime;
    }

    public void setOperationTime(Long operationTime) {
        this.operationTime = operationTime;
    }

    public String getOperationTimeFormat() {
        return operationTimeFormat;
    }

    public void setOperationTimeFormat(String operationTimeFormat) {
        this.operationTimeFormat = operationTimeFormat;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getSourceType() {
        return sourceType;
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }

    public String getAppType() {
        return appType;
    }

    public void setAppType(String appType) {
        this.appType = appType;
    }

    public String getPubName() {
        return pubName;
    }

    public void setPubName(String pubName) {
        this.pubName = pubName;
    }

    public String getPubPath() {
        return pubPath;
    }

    public void setPubPath(String pubPath) {
        this.pubPath = pubPath;
    }

    public String getPubPathName() {
        return pubPathName;
    }

    public void setPubPathName(String pubPathName) {
        this.pubPathName = pubPathName;
    }

    public String getPubType() {
        return pubType;
    }

    public void setPubType(String pubType) {
        this.pubType = pubType;
    }

    public String getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(String creatorId) {
        this.creatorId = creatorId;
    }

    public String getCreatorName() {
        return creatorName;
    }

    public void setCreatorName(String creatorName) {
        this.creatorName = creatorName;
    }

    /**
     * Parses pubType first, so a null or non-numeric pubType throws before pubPath is checked; the
     * rule is the same as DataAccessModel.isLappPublish.
     */
    public boolean isLappPublish() {
        return Integer.parseInt(pubType) == 2 && "lightapp".equals(pubPath);
    }

    /**
     * Returns null, not an empty list, for a null or empty input. Otherwise it builds one map per
     * record, and the output list lines up index for index with the input. HashMap keeps null
     * values, so any unset field appears as a null entry.
     */
    public static List<Map<String, String>> objectToMap(List<OperationRecordVo> operationRecordVos) {
        if (operationRecordVos != null && operationRecordVos.size() > 0) {
            List<Map<String, String>> objectMaps = new ArrayList<Map<String, String>>(
                    operationRecordVos.size());
            Map<String, String> objectMap = null;
            for (OperationRecordVo operationRecordVo : operationRecordVos) {
                // Fifteen keys are written for each record.
                objectMap = new HashMap<String, String>(15);
                objectMap.put("id", operationRecordVo.getId());
                objectMap.put("userId", operationRecordVo.getUserId());
                // The user name is filtered like the publish names below, while IDs, paths and
                // types are copied raw.
                objectMap.put("userName", ExcelExportUtil.filterExcelInjection(operationRecordVo.getUserName()));
                objectMap.put("sourceId", operationRecordVo.getSourceId());

                // 操作类型需要转为国际化资源字段
                String operationTypeText = "";
                // operationType must be numeric text or parseInt throws. Cases 0, 2, 3, 4 and 5
                // look up the keys visit, export, print, publish and pushConfig in the ABI_THEME
                // project. Any other number, such as 1, matches no case and leaves the text empty.
                // Example: "3" gives the text for the print key.
                switch (Integer.parseInt(operationRecordVo.getOperationType())) {
                    case 0:
                        operationTypeText = Messages.getMLS("visit", "查看", Messages.ProjectName.ABI_THEME);
                        break;
                    case 2:
                        operationTypeText = Messages.getMLS("export", "导出", Messages.ProjectName.ABI_THEME);
                        break;
                    case 3:
                        operationTypeText = Messages.getMLS("print", "打印", Messages.ProjectName.ABI_THEME);
                        break;
                    case 4:
                        operationTypeText = Messages.getMLS("publish", "发布", Messages.ProjectName.ABI_THEME);
                        break;
                    case 5:
                        operationTypeText = Messages.getMLS("pushConfig", "推送配置", Messages.ProjectName.ABI_THEME);
                        break;
                    default:
                        break;
                }
                objectMap.put("operationType", operationTypeText);
                // Stores the preformatted time string, not the millisecond value, so
                // operationTimeFormat must be set beforehand or the entry is null.
                objectMap.put("operationTime", operationRecordVo.getOperationTimeFormat());
                objectMap.put("pageId", operationRecordVo.getPageId());
                objectMap.put("sourceType", operationRecordVo.getSourceType());
                objectMap.put("appType", operationRecordVo.getAppType());
                // As in DataAccessModel, the names are filtered against Excel injection.
                objectMap.put("pubName", ExcelExportUtil.filterExcelInjection(operationRecordVo.getPubName()));
                objectMap.put("pubPath", operationRecordVo.getPubPath());
                objectMap.put("pubPathName", ExcelExportUtil.filterExcelInjection(operationRecordVo.getPubPathName()));
                // pubType is copied as text; objectToMap does not parse it.
                objectMap.put("pubType", operationRecordVo.getPubType());
                objectMap.put("creatorId", operationRecordVo.getCreatorId());
                objectMap.put("creatorName", ExcelExportUtil.filterExcelInjection(operationRecordVo.getCreatorName()));
                objectMaps.add(objectMap);
            }
            return objectMaps;
        }

        return null;
    }

    public int getSpaceType() {
        return spaceType;
    }

    public void setSpaceType(int spaceType) {
        this.spaceType = spaceType;
    }

    public String getSpaceName() {
        return spaceName;
    }

    public void setSpaceName(String spaceName) {
        this.spaceName = spaceName;
    }
}
