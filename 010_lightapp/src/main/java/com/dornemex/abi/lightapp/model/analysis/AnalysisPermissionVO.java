/*
 * Pairs an analysis record with the users it is granted to, each user held as a string-to-string
 * map.
 */
package com.dornemex.abi.lightapp.model.analysis;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 分析及其授权人员
 */
public class AnalysisPermissionVO extends AnalysisDO {


    /**
     * 授权的用户
     */
    private List<Map<String, String>> authorizedUsers = new ArrayList<>();

    /**
     * Starts as an empty list, and is null only if the setter is given null.
     */
    public List<Map<String, String>> getAuthorizedUsers() {
        return authorizedUsers;
    }

    public void setAuthorizedUsers(List<Map<String, String>> authorizedUsers) {
        this.authorizedUsers = authorizedUsers;
    }
}
