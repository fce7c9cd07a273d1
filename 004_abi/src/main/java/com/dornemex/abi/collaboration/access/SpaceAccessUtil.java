/*
 * Static helpers that route every space check through the pluggable parts of
 * SpaceAccessStrategy.INSTANCE. verifySpace turns the provider's integer code into an
 * AccessResult. hasRole and hasPermission require each needed name to appear among the user's
 * roles or permits, and held names may contain * wildcards. The convert methods look up the
 * converter for a resource type. SpaceAccessDecider builds its decision from these, and handlers
 * can call them directly.
 */
package com.dornemex.abi.collaboration.access;

import com.dornemex.abi.access.AccessContext;
import com.dornemex.abi.access.AccessResult;
import com.dornemex.abi.collaboration.model.CollaborationRoleType;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.util.CollectionUtils;
import com.dornemex.abi.util.LogUtil;
import com.dornemex.abi.util.StringUtils;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

/**
 * 协同空间权限校验工具类，方便扩展实现类直接调用
 */
public class SpaceAccessUtil {

    /**
     * 成员角色数组：方便业务代码调用
     */
    public final static String[] SPACE_MEMBER_ROLES = {CollaborationRoleType.MEMBER.name()};

    /**
     * 已经由注解解析过的协同空间ID在参数中的键，可在方法中直接获取该ID，避免二次处理
     */
    public final static String RESOLVED_SPACE_ID_KEY = "_resolvedSpaceId";

    /**
     * Prefers the id that SpaceAccessDecider stores on grant; when it is absent or empty, for
     * example after an abstain, this falls back to the raw spaceId parameter.
     */
    public static String getResolvedSpaceId(Map<String, String> params) {
        String spaceId = params.get(RESOLVED_SPACE_ID_KEY);
        if (StringUtils.isNotEmpty(spaceId)) {
            return spaceId;
        }
        return params.get("spaceId");
    }

    /**
     * 提取资源ID
     */
    public static List<String> extractResourceIds(CheckSpacePermit annotation, AccessContext context) {
        return SpaceAccessStrategy.INSTANCE.getResourceIdExtractor().extract(annotation, context);
    }

    /**
     * 通过themeId查询到协同空间ID
     *
     * @param themeId 主题ID
     * @return 协同空间ID
     */
    public static String getSpaceIdByThemeId(String themeId) {
        // A failed lookup is logged and returns null; a missing THEME converter still throws its
        // RuntimeException.
        try {
            return convertToSpaceId(themeId, SpaceResourceEnum.THEME);
        } catch (AbstractIntegratedException | SQLException e) {
            LogUtil.error("Failed to select theme.", e);
            return null;
        }
    }

    /**
     * 校验协同空间是否可访问
     *
     * @param userId  用户id
     * @param spaceId 协同空间id
     * @return 校验结果
     */
    public static AccessResult verifySpace(String userId, String spaceId) {
        ISpacePermissionProvider spacePermissionProvider = SpaceAccessStrategy.INSTANCE.getSpacePermissionProvider();
        try {
            // Code mapping: 0 grants, -1 denies with 3371003 and -2 with 3371002. Any other
            // non-zero code is passed on as the deny code with an empty message, and a thrown
            // error denies with 3371001.
            int result = spacePermissionProvider.verifySpace(spaceId);
            if (result == -1) {
                return AccessResult.deny(3371003, "no space permission.", spaceId);
            }
            if (result == -2) {
                return AccessResult.deny(3371002, "space not exists.", spaceId);
            }
            if (result != 0) {
                return AccessResult.deny(result, "", spaceId);
            }
        } catch (AbstractIntegratedException | SQLException e) {
            LogUtil.error("Failed to verify space.", e);
            return AccessResult.deny(3371001, "failed to verify space.");
        }
        return AccessResult.grant();
    }

    /**
     * 把协同资源ID转换成协同空间ID
     */
    public static String convertToSpaceId(String resourceId, SpaceResourceEnum type) throws AbstractIntegratedException,
            SQLException {
        // For an entry built by notExist the space id is null, so the caller gets null.
        return SpaceAccessStrategy.INSTANCE.getIdConverter(type).convert(resourceId).getSpaceId();
    }

    public static SpaceResourceEntry convertToSpaceResourceEntry(String resourceId, SpaceResourceEnum type) throws AbstractIntegratedException, SQLException {
        return SpaceAccessStrategy.INSTANCE.getIdConverter(type).convert(resourceId);
    }

    /**
     * 把协同资源ID转换成协同空间资源条目
     */
    public static List<SpaceResourceEntry> convertToSpaceResourceEntries(List<String> resourceIds, SpaceResourceEnum type) throws AbstractIntegratedException, SQLException {
        return SpaceAccessStrategy.INSTANCE.getIdConverter(type).convert(resourceIds);
    }

    /**
     * 用户是否在空间中
     *
     * @param userId  用户ID
     * @param spaceId 协同空间ID
     * @return 检验结果，true：在空间中
     */
    public static boolean isSpaceMember(String userId, String spaceId) {
        return hasRole(userId, spaceId, SPACE_MEMBER_ROLES);
    }

    /**
     * 用户在空间中是否拥有全部所需权限
     *
     * @param userId      用户ID
     * @param spaceId     协同空间ID
     * @param needPermits 所需权限，为空时直接通过
     * @return 检验结果，true：拥有全部权限
     */
    public static boolean hasPermission(String userId, String spaceId, String[] needPermits) {
        // No requirement means a pass without asking the provider.
        if (needPermits == null || needPermits.length == 0) {
            return true;
        }
        // The provider is asked once, and every needed permit must then be matched, so the check
        // is an AND.
        List<String> permits = SpaceAccessStrategy.INSTANCE.getSpacePermissionProvider().permits(userId, spaceId);
        for (String needPermit : needPermits) {
            if (!hasElement(permits, needPermit)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 用户在空间中是否拥有全部所需角色
     *
     * @param userId    用户ID
     * @param spaceId   协同空间ID
     * @param needRoles 所需角色，为空时直接通过
     * @return 检验结果，true：拥有全部角色
     */
    public static boolean hasRole(String userId, String spaceId, String[] needRoles) {
        if (needRoles == null || needRoles.length == 0) {
            return true;
        }
        List<String> roles = SpaceAccessStrategy.INSTANCE.getSpacePermissionProvider().roles(userId, spaceId);
        for (String needRole : needRoles) {
            if (!hasElement(roles, needRole)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 判断用户是否在Resource对应的空间内
     */
    public static boolean hasPermission(String userId, String resourceId, SpaceResourceEnum type) throws AbstractIntegratedException, SQLException {
        // Checks only the MEMBER role in the space the resource converts to; no permits are
        // consulted.
        String spaceId = SpaceAccessStrategy.INSTANCE.getIdConverter(type).convert(resourceId).getSpaceId();
        return hasRole(userId, spaceId, SPACE_MEMBER_ROLES);
    }

    /**
     * Tries an exact match first, then each held entry as a pattern; for example, a held report:*
     * matches a needed report:read. An empty or null held list matches nothing.
     */
    private static boolean hasElement(List<String> list, String element) {
        if (CollectionUtils.isEmpty(list)) {
            return false;
        }
        if (list.contains(element)) {
            return true;
        }
        for (String pattern : list) {
            if (fuzzyMatch(pattern, element, '*')) {
                return true;
            }
        }
        return false;
    }

    /**
     * Two nulls match and one null does not. A pattern without the wildcard needs exact equality,
     * so the table is built only when needed.
     */
    private static boolean fuzzyMatch(String pattern, String str, char allMatchChar) {
        if (pattern == null && str == null) {
            return true;
        }
        if (pattern == null || str == null) {
            return false;
        }
        if (pattern.indexOf(allMatchChar) == -1) {
            return pattern.equals(str);
        }
        return fuzzyMatchDp(pattern, str, allMatchChar);
    }

    /**
     * dp[i][j] is true when the first i characters of str match the first j characters of pattern,
     * where the wildcard stands for any run of characters, including none. Trace for a*c against
     * abc: dp[1][1] is true from a=a, dp[1][2] from the star matching nothing, dp[2][2] from the
     * star taking b, and dp[3][3] from c=c, so the result is true. Cells for unequal literal
     * characters stay false. Time and memory grow with the product of the two lengths.
     */
    private static boolean fuzzyMatchDp(String pattern, String str, char allMatchChar) {
        int m = str.length();
        int n = pattern.length();
        boolean[][] dp = new boolean[m + 1][n + 1];
        dp[0][0] = true;
        // 初始化第0行：主串为空时，只有全由通配符组成的模式前缀才能匹配
        for (int i = 1; i <= n && pattern.charAt(i - 1) == allMatchChar; i++) {
            dp[0][i] = true;
        }
        for (int i = 1; i <= m; i++) {
            for (int j = 1; j <= n; j++) {
                if (pattern.charAt(j - 1) == allMatchChar) {
                    // The wildcard either matches nothing, which reuses the cell one pattern
                    // character back, or absorbs one more character of str while staying at the
                    // same pattern position.
                    dp[i][j] = dp[i][j - 1] || dp[i - 1][j];
                } else if (str.charAt(i - 1) == pattern.charAt(j - 1)) {
                    // 当模式中的第j个字符与主串中的第i个字符相匹配，则调整为去掉这两个字符后剩下的字符串是否匹配
                    dp[i][j] = dp[i - 1][j - 1];
                }
            }
        }
        return dp[m][n];
    }
}
