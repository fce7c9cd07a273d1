/*
 * Holds per-publish access counts along with the publish's name, path, type, creator and space,
 * and converts a list of these into string maps for export. objectToMap reads the counters
 * inherited from AccessModel and decides, column by column, whether to show the number or '-',
 * using the pubType, sourceType and creator checks defined below. pubType holds a number as text
 * and is parsed on every check.
 */
package com.dornemex.abi.manage.accessanalysis.model;

import com.dornemex.abi.util.ExcelExportUtil;
import com.dornemex.abi.util.IntegratedHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataAccessModel extends AccessModel {
    private String id; // 发布ID

    private String pubName; // 发布名称

    private String pubPath; // 发布路径

    private String pubPathName; // 发布路径名称

    private String pubType; // 发布类型

    private Long createTime; // 创建时间，格式：long毫秒

    private String createTimeFormat; // 创建时间，格式：年-月-日

    private String creatorId; // 创建人ID

    private String creatorName; // 创建人名称

    /**
     * isNotDashboard compares this with "dashboard"; any other value, null included, counts as not
     * a dashboard.
     */
    private String sourceType;

    private String spaceId;

    private int spaceType;

    private String spaceName;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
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

    public Long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Long createTime) {
        this.createTime = createTime;
    }

    public String getCreateTimeFormat() {
        return createTimeFormat;
    }

    public void setCreateTimeFormat(String createTimeFormat) {
        this.createTimeFormat = createTimeFormat;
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

    public String getSourceType() {
        return sourceType;
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }

    /**
     * Returns null, not an empty list, for a null or empty input. Each row must have a numeric
     * pubType and a non-null creatorId, or parseInt or equals throws. The creation time is taken
     * from the preformatted string, not the millisecond value.
     */
    public static List<Map<String, String>> objectToMap(List<DataAccessModel> dataAccessModels) {
        if (dataAccessModels != null && dataAccessModels.size() > 0) {
            // Read once before the loop, then compared with each row's creator to decide whether
            // publish and push counts are shown.
            String presetUserId = IntegratedHelper.getPresetUserId();

            List<Map<String, String>> objectMaps = new ArrayList<Map<String, String>>(
                    dataAccessModels.size());
            Map<String, String> objectMap = null;
            for (DataAccessModel dataAccessModel : dataAccessModels) {
                objectMap = new HashMap<String, String>(8);
                // pubName, pubPathName and creatorName go through the Excel injection filter.
                objectMap.put("pubName", ExcelExportUtil.filterExcelInjection(dataAccessModel.getPubName()));
                objectMap.put("pubPathName", ExcelExportUtil.filterExcelInjection(dataAccessModel.getPubPathName()));
                objectMap.put("createTime", dataAccessModel.getCreateTimeFormat());
                objectMap.put("creatorName", ExcelExportUtil.filterExcelInjection(dataAccessModel.getCreatorName()));
                objectMap.put("qing_visit", String.valueOf(dataAccessModel.getVisit()));

                // Export and print share this test: the number is shown only when pubType is not 2
                // and sourceType is not dashboard.
                if (dataAccessModel.isNotLapp() && dataAccessModel.isNotDashboard()) {
                    objectMap.put("qing_export", String.valueOf(dataAccessModel.getExport()));
                } else {
                    // 轻应用与智能看板只显示“-”
                    objectMap.put("qing_export", "-");
                }

                if (dataAccessModel.isNotLapp() && dataAccessModel.isNotDashboard()) {
                    objectMap.put("qing_print", String.valueOf(dataAccessModel.getPrint()));
                } else {
                    // 轻应用与智能看板无打印
                    objectMap.put("qing_print", "-");
                }

                // Inside this expression isNotLapp has already ruled out pubType 2, so the
                // lightapp branch of isNotTimedPush never matters here. The test reduces to:
                // pubType not 2 or 6, not a dashboard, and a creator other than the preset user.
                // Example: pubType 1 from an ordinary creator shows the number, while pubType 6
                // shows '-'.
                if (dataAccessModel.isNotLapp() && dataAccessModel.isNotTimedPush()
                        && !dataAccessModel.getCreatorId().equals(presetUserId)
                        && dataAccessModel.isNotDashboard()) {
                    objectMap.put("qing_publish", String.valueOf(dataAccessModel.getPublish()));
                } else {
                    // 轻应用、邮件、短信、钉钉、智能看板发布没有
                    objectMap.put("qing_publish", "-");
                }

                if (dataAccessModel.isNotLapp() && dataAccessModel.isNotTimedPush()
                        && !dataAccessModel.getCreatorId().equals(presetUserId)
                        && dataAccessModel.isNotDashboard()) {
                    objectMap.put("qing_push", String.valueOf(dataAccessModel.getPush()));
                } else {
                    // 轻应用、邮件、短信、钉钉、智能看板发布没有
                    objectMap.put("qing_push", "-");
                }
                // Visit and total are always numeric, even on rows whose other columns show '-'.
                objectMap.put("qing_total", String.valueOf(dataAccessModel.getTotal()));
                objectMaps.add(objectMap);
            }
            return objectMaps;
        }

        return null;
    }


    /**
     * Parses pubType on every call, so a null or non-numeric value throws NumberFormatException.
     */
    public boolean isNotLapp() {
        return 2 != Integer.parseInt(pubType);
    }

    public boolean isNotDashboard() {
        return !"dashboard".equals(sourceType);
    }

    // 剔除邮件短信附件发布、钉钉小助手等定时推送
    public boolean isNotTimedPush() {
        // Returns true unless pubType is 6, or pubType is 2 with a pubPath other than "lightapp".
        // Examples: type 1 gives true, type 6 false, type 2 with path lightapp true, type 2 with
        // any other path false.
        return 6 != Integer.parseInt(pubType)
               && (2 != Integer.parseInt(pubType) || "lightapp".equals(pubPath));
    }

    // 判断是否为轻应用发布
    public boolean isLappPublish() {
        // Type 2 with pubPath "lightapp" is exactly the type-2 case that isNotTimedPush keeps.
        return 2 == Integer.parseInt(pubType) && "lightapp".equals(pubPath);
    }

    public String getSpaceId() {
        return spaceId;
    }

    public void setSpaceId(String spaceId) {
        this.spaceId = spaceId;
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
