/*
 * Holds one user's access counts for the management dashboard's user access list, and turns a list
 * of them into string maps for display or export. The counts live in the AccessModel parent and
 * are read through its getters. objectToMap writes each count as text. It writes "-" in place of
 * the export, print, publish or push count when the matching flag is false.
 */
package com.dornemex.abi.manage.accessanalysis.model;

import com.dornemex.abi.util.ExcelExportUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>Title:    用户访问Bean </p>
 * <p>Description: 管理仪表盘-访问分析-用户访问列表    </p>
 */
public class UserAccessModel extends AccessModel {

    private String userId;

    private String userName;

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

    /**
     * Returns null, not an empty list, when the input is null or empty. Visit and total are always
     * written whatever the flags are. For example, with showPrint false a row gets qing_print "-"
     * even if its print count is 5.
     */
    public static List<Map<String, String>> objectToMap(List<UserAccessModel> userAccessModels, boolean showExport, boolean showPrint, boolean showPublish, boolean showPush) {
        if (userAccessModels != null && userAccessModels.size() > 0) {
            List<Map<String, String>> objectMaps = new ArrayList<Map<String, String>>(userAccessModels.size());
            for (UserAccessModel userAccessModel : userAccessModels) {
                // Eight keys are put into each row map, userId through qing_total.
                Map<String, String> objectMap = new HashMap<String, String>(8);
                objectMap.put("userId", userAccessModel.getUserId());
                // Only the user name goes through filterExcelInjection. The userId is stored as
                // is.
                objectMap.put("userName", ExcelExportUtil.filterExcelInjection(userAccessModel.getUserName()));
                objectMap.put("qing_visit", String.valueOf(userAccessModel.getVisit()));
                if (showExport) {
                    objectMap.put("qing_export", String.valueOf(userAccessModel.getExport()));
                } else {
                    objectMap.put("qing_export", "-");
                }
                if (showPrint) {
                    objectMap.put("qing_print", String.valueOf(userAccessModel.getPrint()));
                } else {
                    objectMap.put("qing_print", "-");
                }
                if (showPublish) {
                    objectMap.put("qing_publish", String.valueOf(userAccessModel.getPublish()));
                } else {
                    objectMap.put("qing_publish", "-");
                }
                if (showPush) {
                    objectMap.put("qing_push", String.valueOf(userAccessModel.getPush()));
                } else {
                    objectMap.put("qing_push", "-");
                }
                objectMap.put("qing_total", String.valueOf(userAccessModel.getTotal()));
                objectMaps.add(objectMap);
            }
            return objectMaps;
        }
        return null;
    }

}
