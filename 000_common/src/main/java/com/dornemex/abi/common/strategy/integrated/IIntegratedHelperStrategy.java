/*
 * Host-provided lookups that the program calls through CustomStrategyRegistrar. It resolves user,
 * role, job and form ids to names or validated subsets, answers per-feature permission checks for
 * a UserContext, and formats dates. Ids pass as Strings everywhere except getUserAndName, which
 * takes Long ids.
 */
package com.dornemex.abi.common.strategy.integrated;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.strategy.ICustomStrategy;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Host strategy for users, roles, menu permissions, forms, apps and date formats.
 */
public interface IIntegratedHelperStrategy extends ICustomStrategy {

    /**
     * Returns a nested map: an outer String key per entry, each with its own map of named values.
     */
    Map<String, Map<String, Object>> getUserAndName(List<Long> userIds);

    String getUserName(String userId);

    String getRoleName(String roleId);

    String getRoleNum(String roleId);

    /**
     * Takes an explicit user; the no-argument overload below leaves the choice of user to the
     * implementation.
     */
    Set<String> getUserRoleIds(String userId);

    Set<String> getUserRoleIds();

    String getUserIdByName(String name);

    boolean isNormalUser(String userId);

    List<String> getUserIdsByRoleId(String roleId);

    /**
     * Returns the subset of the given ids that the host accepts, so callers can drop unknown ones
     * before storing them.
     */
    List<String> getValidUserIds(List<String> userIds);

    List<String> getValidRoleIds(List<String> roleIds);

    /**
     * Returns a plain list of names; getUserNamesByUserIds returns a map instead, so each name can
     * be matched to its id.
     */
    List<String> getUserNames(List<String> userIds);

    Map<String, String> getUserNamesByUserIds(List<String> userIds);

    /**
     * Each check method below answers for one feature, taking the whole UserContext rather than a
     * user id. checkDBCenterPermission is the exception and takes a user id string.
     */
    boolean checkMapPermission(UserContext userContext);

    boolean checkMacroPermission(UserContext userContext);

    boolean checkDBManagePermission(UserContext userContext);

    boolean checkImageLibraryPermission(UserContext userContext);

    boolean checkImageLibraryPublicPermission(UserContext userContext);

    boolean checkResourceStatisticsPermission(UserContext userContext);

    boolean checkAccessAnalysisPermission(UserContext userContext);

    String getPresetUserId();

    String getQingAdminRoleID();

    String getAppIdByFormId(String formId);

    boolean queryFormExist(String formId);

    String queryFormDisplayName(String formId);

    String queryEntityFullPath(String formId);

    /**
     * Batch form of the single-form lookup above, returning a map so results can be matched back
     * to each requested form id.
     */
    Map<String, String> queryEntityFullPath(Collection<String> formIds);

    String getJobId(String userId);

    List<String> getJobIds(List<String> userIds);

    boolean checkDBCenterPermission(String userId);

    boolean checkFontLibPermission(UserContext userContext);

    boolean checkCodeLibPermission(UserContext userContext);

    boolean checkChartDevPermission(UserContext userContext);

    boolean checkPublishPermPermission(UserContext userContext);

    boolean checkDataConnectionPermission(UserContext userContext);

    boolean checkDataConnectionManagePermission(UserContext userContext);

    boolean checkLappManagePermission(UserContext userContext);

    boolean checkXiaoKPermission(UserContext userContext);

    boolean checkWorkbenchPermission(UserContext userContext);

    boolean checkDataPortalPermission(UserContext userContext);

    String formatDateTime(Date date);

    /**
     * Takes the target zone as a string together with the date to convert.
     */
    Date convertToTimeZoneDate(String timeGMT, Date date);

    String formatDate(Date date);

    String formatTime(Date date);

    String queryCloudName(String cloudId);

    String queryAppName(String appId);

    String queryAppMenuName(String appId, String appMenuId);
}
