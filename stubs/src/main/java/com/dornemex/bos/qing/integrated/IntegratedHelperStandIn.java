// Stand-in for the host platform's user, role, form and app directory (IIntegratedHelperStrategy).
// The host isn't here: a user is known by the numeric id the sign-in stand-in gives, which is also
// its name; the one role is the Qing administrator, held by the preset user (abi.preset.user.id);
// there are no forms or apps; every signed-in user is a normal user and has the menus; dates are
// formatted in the server's time zone.
package com.dornemex.bos.qing.integrated;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.strategy.integrated.IIntegratedHelperStrategy;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class IntegratedHelperStandIn implements IIntegratedHelperStrategy {

    private static final String ADMIN_ROLE_ID = "qingAdmin";

    @Override
    public Map<String, Map<String, Object>> getUserAndName(List<Long> userIds) {
        Map<String, Map<String, Object>> users = new LinkedHashMap<String, Map<String, Object>>();
        for (Long id : userIds) {
            Map<String, Object> user = new HashMap<String, Object>();
            user.put("id", id);
            user.put("name", String.valueOf(id));
            user.put("username", String.valueOf(id));
            users.put(String.valueOf(id), user);
        }
        return users;
    }

    @Override
    public String getUserName(String userId) {
        return userId;
    }

    @Override
    public String getRoleName(String roleId) {
        return null;
    }

    @Override
    public String getRoleNum(String roleId) {
        return null;
    }

    @Override
    public Set<String> getUserRoleIds(String userId) {
        return getPresetUserId().equals(userId) ? Collections.singleton(ADMIN_ROLE_ID) : Collections.<String>emptySet();
    }

    @Override
    public Set<String> getUserRoleIds() {
        UserContext current = UserContext.getCurrent();
        return getUserRoleIds(current == null ? null : current.getUserId());
    }

    @Override
    public String getUserIdByName(String name) {
        return name != null && name.matches("\\d+") ? name : null;
    }

    @Override
    public boolean isNormalUser(String userId) {
        return userId != null && userId.matches("\\d+");
    }

    @Override
    public List<String> getUserIdsByRoleId(String roleId) {
        return ADMIN_ROLE_ID.equals(roleId) ? new ArrayList<String>(Collections.singletonList(getPresetUserId()))
                : new ArrayList<String>();
    }

    @Override
    public List<String> getValidUserIds(List<String> userIds) {
        List<String> valid = new ArrayList<String>();
        for (String id : userIds) {
            if (isNormalUser(id)) {
                valid.add(id);
            }
        }
        return valid;
    }

    @Override
    public List<String> getValidRoleIds(List<String> roleIds) {
        return new ArrayList<String>();
    }

    @Override
    public List<String> getUserNames(List<String> userIds) {
        return new ArrayList<String>(userIds);
    }

    @Override
    public Map<String, String> getUserNamesByUserIds(List<String> userIds) {
        Map<String, String> names = new HashMap<String, String>();
        for (String id : userIds) {
            names.put(id, id);
        }
        return names;
    }

    @Override
    public boolean checkMapPermission(UserContext userContext) {
        return true;
    }

    @Override
    public boolean checkMacroPermission(UserContext userContext) {
        return true;
    }

    @Override
    public boolean checkDBManagePermission(UserContext userContext) {
        return true;
    }

    @Override
    public boolean checkImageLibraryPermission(UserContext userContext) {
        return true;
    }

    @Override
    public boolean checkImageLibraryPublicPermission(UserContext userContext) {
        return true;
    }

    @Override
    public boolean checkResourceStatisticsPermission(UserContext userContext) {
        return true;
    }

    @Override
    public boolean checkAccessAnalysisPermission(UserContext userContext) {
        return true;
    }

    /**
     * The user that owns preset content, from the setting abi.preset.user.id.
     */
    @Override
    public String getPresetUserId() {
        return System.getProperty("abi.preset.user.id", "1");
    }

    @Override
    public String getQingAdminRoleID() {
        return ADMIN_ROLE_ID;
    }

    @Override
    public String getAppIdByFormId(String formId) {
        return null;
    }

    @Override
    public boolean queryFormExist(String formId) {
        return false;
    }

    @Override
    public String queryFormDisplayName(String formId) {
        return null;
    }

    @Override
    public String queryEntityFullPath(String formId) {
        return null;
    }

    @Override
    public Map<String, String> queryEntityFullPath(Collection<String> formIds) {
        return new HashMap<String, String>();
    }

    @Override
    public String getJobId(String userId) {
        return null;
    }

    @Override
    public List<String> getJobIds(List<String> userIds) {
        return new ArrayList<String>();
    }

    @Override
    public boolean checkDBCenterPermission(String userId) {
        return true;
    }

    @Override
    public boolean checkFontLibPermission(UserContext userContext) {
        return true;
    }

    @Override
    public boolean checkCodeLibPermission(UserContext userContext) {
        return true;
    }

    @Override
    public boolean checkChartDevPermission(UserContext userContext) {
        return true;
    }

    @Override
    public boolean checkPublishPermPermission(UserContext userContext) {
        return true;
    }

    @Override
    public boolean checkDataConnectionPermission(UserContext userContext) {
        return true;
    }

    @Override
    public boolean checkDataConnectionManagePermission(UserContext userContext) {
        return true;
    }

    @Override
    public boolean checkLappManagePermission(UserContext userContext) {
        return true;
    }

    @Override
    public boolean checkXiaoKPermission(UserContext userContext) {
        return true;
    }

    @Override
    public boolean checkWorkbenchPermission(UserContext userContext) {
        return true;
    }

    @Override
    public boolean checkDataPortalPermission(UserContext userContext) {
        return true;
    }

    @Override
    public String formatDateTime(Date date) {
        return date == null ? null : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }

    @Override
    public Date convertToTimeZoneDate(String timeGMT, Date date) {
        return date;
    }

    @Override
    public String formatDate(Date date) {
        return date == null ? null : new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    @Override
    public String formatTime(Date date) {
        return date == null ? null : new SimpleDateFormat("HH:mm:ss").format(date);
    }

    @Override
    public String queryCloudName(String cloudId) {
        return null;
    }

    @Override
    public String queryAppName(String appId) {
        return null;
    }

    @Override
    public String queryAppMenuName(String appId, String appMenuId) {
        return null;
    }
}
