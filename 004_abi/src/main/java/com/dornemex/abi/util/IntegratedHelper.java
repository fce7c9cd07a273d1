/*
 * Static entry point for user, role, permission, form, date and naming queries, so callers need no
 * object of their own. Almost every method fetches the IIntegratedHelperStrategy registered with
 * CustomStrategyRegistrar through newInstance and passes its arguments and result through
 * unchanged. All behaviour, including null handling and exceptions, therefore belongs to that
 * strategy. Nothing is cached, and the strategy is looked up again on each call. The only logic of
 * its own is in the role checks: isInRole reads the role id set from getUserRoleIds, and the Qing
 * admin checks feed getQingAdminRoleID into isInRole, which costs two strategy lookups per call.
 */
package com.dornemex.abi.util;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.exception.IntegratedRuntimeException;
import com.dornemex.abi.common.strategy.CustomStrategyRegistrar;
import com.dornemex.abi.common.strategy.integrated.IIntegratedHelperStrategy;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class IntegratedHelper {

	/**
	 * 在需要Helper服务时调用指定平台的strategy
	 *
	 * @return IIntegratedHelperStrategy
	 */
	private static IIntegratedHelperStrategy newInstance() {
		// No object is built here despite the name. The result is whatever the registrar returns
		// for the interface type, and because it is not kept in a field, each public method sees
		// the registrar's current answer.
		return CustomStrategyRegistrar.getStrategy(IIntegratedHelperStrategy.class);
	}

	/**
	 * 获取用户帐号
	 *
	 * @param userIds 用户id
	 * @return Map<String,Map<String,Object>> 用户信息
	 * @throws IntegratedRuntimeException
	 */
	public static Map<String, Map<String, Object>> getUserAndName(List<Long> userIds)
			throws IntegratedRuntimeException {
		// User ids go in as Long values while the result map is keyed by String; how each id
		// becomes a key, and what the inner map holds, is decided by the strategy.
		IIntegratedHelperStrategy i = IntegratedHelper.newInstance();
		return i.getUserAndName(userIds);

	}

	/**
	 * 获取用户名
	 *
	 * @param userId 用户id
	 * @return String 用户名
	 * @throws IntegratedRuntimeException
	 */
	public static String getUserName(String userId) throws IntegratedRuntimeException {
		// Each call does a fresh registrar lookup and one strategy call, so looping over many ids
		// costs one of each per id; getUserNames and getUserNamesByUserIds take the whole list at
		// once.
		IIntegratedHelperStrategy i = IntegratedHelper.newInstance();
		return i.getUserName(userId);
	}

	/**
	 * 获取角色名
	 *
	 * @param roleId
	 *            角色id
	 * @return String 角色名
	 * @throws IntegratedRuntimeException
	 */
	public static String getRoleName(String roleId) throws IntegratedRuntimeException {
		IIntegratedHelperStrategy i = IntegratedHelper.newInstance();
		// Returns the role's name; getRoleNum below asks the same strategy for a separate num
		// value of the same role id.
		return i.getRoleName(roleId);
	}

	/**
	 * 获取角色num
	 *
	 * @param roleId
	 *            角色id
	 * @return String 角色num
	 * @throws IntegratedRuntimeException
	 */
	public static String getRoleNum(String roleId) throws IntegratedRuntimeException {
		IIntegratedHelperStrategy i = IntegratedHelper.newInstance();
		return i.getRoleNum(roleId);
	}

	/**
	 * 获取用户角色ID列表
	 *
	 * @param userId
	 *            用户id
	 * @return Set<String> 角色ID列表
	 * @throws IntegratedRuntimeException
	 */
	public static Set<String> getUserRoleIds(String userId)
			throws IntegratedRuntimeException {
		IIntegratedHelperStrategy i = IntegratedHelper.newInstance();
		// Roles of the named user; isInRole(String, String) and isUserInQingAdminRole build on
		// this result.
		return i.getUserRoleIds(userId);
	}

	/**
	 * 获取用户角色ID列表
	 *
	 * @return Set<String> 角色ID列表
	 * @throws IntegratedRuntimeException
	 */
	public static Set<String> getUserRoleIds() throws IntegratedRuntimeException {
		IIntegratedHelperStrategy i = IntegratedHelper.newInstance();
		// No user is passed, so the strategy alone decides who the current user is, and
		// isInRole(String) and isCurrentUserInQingAdminRole depend on that choice.
		return i.getUserRoleIds();
	}

	/**
	 * 通过用户名获取用户ID
	 *
	 * @param name
	 *            用户名
	 * @return String 用户ID
	 * @throws IntegratedRuntimeException
	 */
	public static String getUserIdByName(String name)
			throws IntegratedRuntimeException {
		IIntegratedHelperStrategy i = IntegratedHelper.newInstance();
		return i.getUserIdByName(name);
	}

	/**
	 * 判断是否是普通用户
	 *
	 * @param userId
	 *            用户ID
	 * @return boolean true是，false不是
	 * @throws IntegratedRuntimeException
	 */
	public static boolean isNormalUser(String userId)
			throws IntegratedRuntimeException {
		IIntegratedHelperStrategy i = IntegratedHelper.newInstance();
		return i.isNormalUser(userId);
	}

	/**
	 * 根据指定角色ID获取对应的拥有此角色的用户列表
	 *
	 * @param roleId
	 *            角色ID
	 * @return List<String> 用户列表
	 * @throws IntegratedRuntimeException
	 */
	public static List<String> getUserIdsByRoleId(String roleId)
			throws IntegratedRuntimeException {
		IIntegratedHelperStrategy i = IntegratedHelper.newInstance();
		return i.getUserIdsByRoleId(roleId);
	}

	/**
	 * 获取有效的用户ID列表
	 *
	 * @param userIds
	 *            用户ID列表
	 * @return List<String> 用户ID列表
	 * @throws IntegratedRuntimeException
	 */
	public static List<String> getValidUserIds(List<String> userIds)
			throws IntegratedRuntimeException {
		IIntegratedHelperStrategy i = IntegratedHelper.newInstance();
		// The strategy decides which of the given ids count as valid; nothing here filters,
		// deduplicates or keeps order.
		return i.getValidUserIds(userIds);
	}

	/**
	 * 获取有效的角色ID列表
	 *
	 * @param roleIds
	 *            角色ID列表
	 * @return List<String> 角色ID列表
	 * @throws IntegratedRuntimeException
	 */
	public static List<String> getValidRoleIds(List<String> roleIds)
			throws IntegratedRuntimeException {
		IIntegratedHelperStrategy i = IntegratedHelper.newInstance();
		return i.getValidRoleIds(roleIds);
	}

	/**
	 * 通过userId获取对应的user名列表
	 *
	 * @param userIds
	 *            用户id列表
	 * @return List<String> userName列表
	 * @throws IntegratedRuntimeException
	 */
	public static List<String> getUserNames(List<String> userIds)
			throws IntegratedRuntimeException {
		IIntegratedHelperStrategy i = IntegratedHelper.newInstance();
		// The list carries no ids, so any pairing of names with ids rests on the order the
		// strategy keeps; getUserNamesByUserIds returns the id-to-name pairs directly.
		return i.getUserNames(userIds);
	}

	/**
	 * 通过userId获取对应的user名
	 *
	 * @param userIds
	 *            用户id列表
	 * @return Map<String, String> userId与userName的映射
	 */
	public static Map<String, String> getUserNamesByUserIds(List<String> userIds) {
		IIntegratedHelperStrategy i = IntegratedHelper.newInstance();
		return i.getUserNamesByUserIds(userIds);
	}

	/**
	 * 检查用户是否有地图权限
	 *
	 * @throws IntegratedRuntimeException
	 */
	public static boolean checkMapPermission(UserContext userContext)
			throws IntegratedRuntimeException {
		IIntegratedHelperStrategy i = IntegratedHelper.newInstance();
		// As with the other permission checks, the caller passes in the context instead of it
		// being read from a current one here, and the yes/no answer comes only from the strategy.
		return i.checkMapPermission(userContext);
	}

	/**
	 * 检查用户是否有宏权限
	 *
	 * @throws IntegratedRuntimeException
	 */
	public static boolean checkMacroPermission(UserContext userContext)
			throws IntegratedRuntimeException {
		IIntegratedHelperStrategy i = IntegratedHelper.newInstance();
		return i.checkMacroPermission(userContext);
	}

	/**
	 * 检查用户是否有数据库管理权限
	 *
	 * @return boolean
	 * @throws IntegratedRuntimeException
	 */
	public static boolean checkDBManagePermission(UserContext userContext)
			throws IntegratedRuntimeException {
		IIntegratedHelperStrategy i = IntegratedHelper.newInstance();
		return i.checkDBManagePermission(userContext);
	}

	/**
	 * 检查用户是否有图片库使用权限
	 */
	public static boolean checkImageLibraryPermission(UserContext userContext) {
		IIntegratedHelperStrategy i = IntegratedHelper.newInstance();
		// Using the image library and using its public resources are two separate strategy calls;
		// passing one says nothing about the other.
		return i.checkImageLibraryPermission(userContext);
	}

	/**
	 * 检查图片库公用资源权限
	 */
	public static boolean checkImageLibraryPublicPermission(UserContext userContext) {
		IIntegratedHelperStrategy i = IntegratedHelper.newInstance();
		return i.checkImageLibraryPublicPermission(userContext);
	}

	/**
	 * 检查用户是否有资源统计权限
	 *
	 * @return boolean
	 * @throws IntegratedRuntimeException
	 */
	public static boolean checkResourceStatisticsPermission(UserContext userContext)
			throws IntegratedRuntimeException {
		IIntegratedHelperStrategy i = IntegratedHelper.newInstance();
		return i.checkResourceStatisticsPermission(userContext);
	}

    /**
     * 检查用户是否访问分析权限
     *
     * @throws IntegratedRuntimeException
     */
    public static boolean checkAccessAnalysisPermission(UserContext userContext)
            throws IntegratedRuntimeException {
        IIntegratedHelperStrategy i = IntegratedHelper.newInstance();
        return i.checkAccessAnalysisPermission(userContext);
    }

	/**
	 * 判断当前用户是否有该角色
	 *
	 * @param checkRoleId
	 *            被检查的角色ID
	 * @return boolean true：拥有该角色，false:不拥有该角色
	 * @throws IntegratedRuntimeException
	 */
	public static boolean isInRole(String checkRoleId) throws IntegratedRuntimeException {
		// Starts as false, so a null role set from the strategy means the user has no roles rather
		// than causing an error.
		boolean isInRole = false;
		Set<String> roleIds = IntegratedHelper.getUserRoleIds();
		if (roleIds != null) {
			// Set membership: for roles {"r1","r2"}, checkRoleId "r2" gives true and "r3" gives
			// false.
			isInRole = roleIds.contains(checkRoleId);
		}
		return isInRole;
	}

	/**
	 * 判断指定用户是否有该角色
	 *
	 * @param checkRoleId
	 *            被检查的角色ID
	 * @return boolean true：拥有该角色，false:不拥有该角色
	 * @throws IntegratedRuntimeException
	 */
	public static boolean isInRole(String checkRoleId, String userId)
			throws IntegratedRuntimeException {
		boolean isInRole = false;
		// Same rule as isInRole(String), but for the named user's roles; a null set again yields
		// false.
		Set<String> roleIds = IntegratedHelper.getUserRoleIds(userId);
		if (roleIds != null) {
			isInRole = roleIds.contains(checkRoleId);
		}
		return isInRole;
	}

	/**
	 * 判断当前用户是否有Qing管理员角色
	 *
	 * @return boolean true：拥有该角色，false:不拥有该角色
	 * @throws IntegratedRuntimeException
	 */
	public static boolean isCurrentUserInQingAdminRole()
			throws IntegratedRuntimeException {
		// Two strategy lookups happen here: one for the admin role id and one for the current
		// user's role ids inside isInRole.
		return IntegratedHelper.isInRole(IntegratedHelper.getQingAdminRoleID());
	}

	/**
	 * 判断指定用户是否有Qing管理员角色
	 *
	 * @return boolean true：拥有该角色，false:不拥有该角色
	 * @throws IntegratedRuntimeException
	 */
	public static boolean isUserInQingAdminRole(String userId)
			throws IntegratedRuntimeException {
		// Argument order matters: the role id comes first and the user id second.
		return IntegratedHelper.isInRole(IntegratedHelper.getQingAdminRoleID(),
				userId);
	}

	/**
	 * 获取预置用户的id
	 *
	 * @return String
	 */
	public static String getPresetUserId() {
		IIntegratedHelperStrategy i = IntegratedHelper.newInstance();
		return i.getPresetUserId();
	}

	/**
	 * 获取Qing管理员角色Id
	 *
	 * @return String
	 */
	public static String getQingAdminRoleID() {
		IIntegratedHelperStrategy i = IntegratedHelper.newInstance();
		return i.getQingAdminRoleID();
	}

	/**
	 * 通过表单ID获取应用ID
	 *
	 * @param formId
	 */
	public static String getAppIdByFormId(String formId) {
		IIntegratedHelperStrategy i = IntegratedHelper.newInstance();
		return i.getAppIdByFormId(formId);
	}

	/**
	 * 查询表单是否存在
	 *
	 * @return boolean
	 * @throws IntegratedRuntimeException
	 */
	public static boolean queryFormExist(String formId)
			throws IntegratedRuntimeException {
		IIntegratedHelperStrategy i = IntegratedHelper.newInstance();
		return i.queryFormExist(formId);
	}

	/**
	 * 查询表单DisplayName
	 *
	 * @return String
	 * @throws IntegratedRuntimeException
	 */
	public static String queryFormDisplayName(String formId)
			throws IntegratedRuntimeException {
		IIntegratedHelperStrategy i = IntegratedHelper.newInstance();
		return i.queryFormDisplayName(formId);
	}

	/**
	 * 查询表单全路径
	 *
	 * @return String
	 * @throws IntegratedRuntimeException
	 */
	public static String queryFormFullPath(String formId)
			throws IntegratedRuntimeException {
		IIntegratedHelperStrategy i = IntegratedHelper.newInstance();
		// The single-form overload calls the strategy's queryEntityFullPath, not a form-specific
		// method; the batch overload below does the same with a collection.
		return i.queryEntityFullPath(formId);
	}

	/**
	 * 批量查询表单全路径
	 *
	 * @return Map<String, String> 表单ID与全路径的映射
	 */
	public static Map<String, String> queryFormFullPath(Collection<String> formIds) {
		IIntegratedHelperStrategy i = IntegratedHelper.newInstance();
		// One strategy call covers all ids, and the map is keyed by form id.
		return i.queryEntityFullPath(formIds);
	}

	/**
	 * 获取用户的岗位ID
	 */
	public static String getJobId(String userId) {
		IIntegratedHelperStrategy i = IntegratedHelper.newInstance();
		return i.getJobId(userId);
	}

	/**
	 * 获取用户的岗位ID
	 */
	public static List<String> getJobIds(List<String> userIds) {
		IIntegratedHelperStrategy i = IntegratedHelper.newInstance();
		// Takes a list of users and returns a list of job ids; whether the result lines up with
		// the input by position is up to the strategy.
		return i.getJobIds(userIds);
	}

	/**
	 * DBCenter权限验证
	 *
	 * @param userId
	 *            用户id
	 * @return true 有权限
	 */
	public static boolean checkDBCenterPermission(String userId) {
		// Unlike the other permission checks, this takes a bare user id, not a UserContext.
		return newInstance().checkDBCenterPermission(userId);
	}

	/**
	 * 字体设计器权限验证
	 *
	 * @param userContext
	 * @return true 有权限
	 */
	public static boolean checkFontLibPermission(UserContext userContext) {
		return newInstance().checkFontLibPermission(userContext);
	}

	/**
	 * 条码设计器权限验证
	 *
	 * @param userContext
	 * @return true 有权限
	 */
	public static boolean checkCodeLibPermission(UserContext userContext) {
		return newInstance().checkCodeLibPermission(userContext);
	}

	/**
	 * 自定义图表权限验证
	 *
	 * @param userContext
	 * @return true 有权限
	 */
	public static boolean checkChartDevPermission(UserContext userContext) {
		return newInstance().checkChartDevPermission(userContext);
	}

    /**
     * 权限发布权限验证
     *
     * @param userContext 用户上下文
     * @return true发布 false未发布
     */
    public static boolean checkPublishPermPermission(UserContext userContext) {
        return newInstance().checkPublishPermPermission(userContext);
    }

    /**
     * 数据连接是否可见
     *
     * @param userContext 用户上下文
     * @return true有权限，false没有权限
     */
    public static boolean checkDataConnectionPermission(UserContext userContext) {
        return newInstance().checkDataConnectionPermission(userContext);
    }

    /**
     * 数据连接编辑权限
     *
     * @param userContext 用户上下文
     * @return true有权限，false没有权限
     */
    public static boolean checkDataConnectionManagePermission(UserContext userContext) {
        // Seeing data connections and editing them are separate checks; a true from
        // checkDataConnectionPermission does not imply this one.
        return newInstance().checkDataConnectionManagePermission(userContext);
    }

	/**
	 * 是否有Lapp管理权限
	 *
	 * @param userContext 用户上下文
	 * @return true有权限，false没有权限
	 */
	public static boolean checkLappManagePermission(UserContext userContext) {
		return newInstance().checkLappManagePermission(userContext);
	}

	/**
	 * 是否有智能助手管理权限
	 *
	 * @param userContext 用户上下文
	 * @return true有权限，false没有权限
	 */
	public static boolean checkXiaoKPermission(UserContext userContext) {
		return newInstance().checkXiaoKPermission(userContext);
	}

	/**
	 * 是否有工作台权限
	 *
	 * @param userContext 用户上下文
	 * @return true有权限，false没有权限
	 */
	public static boolean checkWorkbenchPermission(UserContext userContext) {
		return newInstance().checkWorkbenchPermission(userContext);
	}

	/**
	 * 是否有数据门户权限
	 *
	 * @param userContext 用户上下文
	 * @return true有权限，false没有权限
	 */
	public static boolean checkDataPortalPermission(UserContext userContext) {
		return newInstance().checkDataPortalPermission(userContext);
	}

    /**
     * 时间转字符
     *
     * @param date 时间
     * @return string
     */
    public static String formatDateTime(final Date date) {
        // Date rendering here, as in formatDate and formatTime below, is left entirely to the
        // strategy; no pattern or time zone is chosen in this class.
        return IntegratedHelper.newInstance().formatDateTime(date);
    }

    /**
     * 将时间转换到指定时区
     *
     * @param timeGMT 时区
     * @param date 时间
     */
    public static Date convertToTimeZoneDate(String timeGMT, Date date) {
        // The timeGMT string is passed through unparsed, so its accepted format is whatever the
        // strategy understands.
        return IntegratedHelper.newInstance().convertToTimeZoneDate(timeGMT, date);
    }

    /**
     * 时间转字符
     *
     * @param date 时间
     * @return string
     */
    public static String formatDate(final Date date) {
        return IntegratedHelper.newInstance().formatDate(date);
    }

    /**
     * 时间转字符
     *
     * @param date 时间
     * @return string
     */
    public static String formatTime(final Date date) {
        return IntegratedHelper.newInstance().formatTime(date);
    }

    /**
     * 云名称查询接口
     *
     * @param cloudId 云ID
     * @return String 云名称
     */
    public static String queryCloudName(String cloudId) {
        return IntegratedHelper.newInstance().queryCloudName(cloudId);
    }

    /**
     * 应用名称查询接口
     *
     * @param appId 应用ID
     * @return String 应用名称
     */
    public static String queryAppName(String appId) {
        return IntegratedHelper.newInstance().queryAppName(appId);
    }

    /**
     * 应用菜单名称查询接口
     *
     * @param appMenuId 应用菜单ID
     * @return String    应用菜单名称
     */
    public static String queryAppMenuName(String appId, String appMenuId) {
        // A menu is looked up within its app, so both ids are passed even though only the menu
        // name is returned.
        return IntegratedHelper.newInstance().queryAppMenuName(appId, appMenuId);
    }
}
