/*
 * Decides whether the current user may use a given menu, and whether the application licence is
 * valid, turning each outcome into a grant or deny AccessResult. Subclasses run checkAppLicence
 * first when their annotation asks for it, then checkPermission for the menu type. Most menu types
 * share one deny with code 3010014 and a localized message, while the font library denies with its
 * own error code.
 */
package com.dornemex.abi.common.permission;

import com.dornemex.abi.access.AccessResult;
import com.dornemex.abi.common.Messages;
import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.exception.IntegratedRuntimeException;
import com.dornemex.abi.common.strategy.CustomStrategyRegistrar;
import com.dornemex.abi.common.strategy.license.ILicenceChecker;
import com.dornemex.abi.fontlibrary.exception.ErrorCode;
import com.dornemex.abi.util.IntegratedHelper;

/**
 * 菜单权限判断基类
 */
public abstract class AbstractMenuAccessDecider {

    /**
     * For each listed type, a passing helper check grants at once and a failing one breaks out to
     * the shared deny below. NONE and any type without a case reach default and are denied.
     * Helpers may throw IntegratedRuntimeException, which the subclasses catch.
     */
    protected AccessResult checkPermission(MenuTypeEnum type, UserContext userContext)throws IntegratedRuntimeException{
        switch (type) {
            case MACRO:// 超级宏
                if (IntegratedHelper.checkMacroPermission(userContext)) {
                    return AccessResult.grant();
                }
                break;
            case DB_MANAGE:// 数据源菜单
                if (IntegratedHelper.checkDBManagePermission(userContext)) {
                    return AccessResult.grant();
                }
                break;
            case IMAGE_LIBRARY:// 图片库
                if (IntegratedHelper.checkImageLibraryPermission(userContext)) {
                    return AccessResult.grant();
                }
                break;
            case FONT_LIBRARY:// 字体库
                // FONT_LIBRARY is the one case that denies inline, using the font-library error
                // code instead of 3010014, so callers can tell this denial apart.
                if (!IntegratedHelper.checkFontLibPermission(userContext)) {
                    return AccessResult.deny(ErrorCode.NO_FONT_LIBRARY_MANAGE_PERMISSION.getCode(), Messages
                            .getMLS("noMenuPermission", "您没有当前菜单权限"));
                }
                return AccessResult.grant();
            case CODE_LIBRARY:// 条码库
                if (IntegratedHelper.checkCodeLibPermission(userContext)) {
                    return AccessResult.grant();
                }
                break;
            case PUBLISH_PERM:// 发布权限
                if (IntegratedHelper.checkPublishPermPermission(userContext)) {
                    return AccessResult.grant();
                }
                break;
            case QING_RESOURCE_STATISTICS:// 资源占用统计权限
                if (IntegratedHelper.checkResourceStatisticsPermission(userContext)) {
                    return AccessResult.grant();
                }
                break;
            case QING_ACCESS_ANALYSIS:// 访问统计权限
                if (IntegratedHelper.checkAccessAnalysisPermission(userContext)) {
                    return AccessResult.grant();
                }
                break;
            case DATA_CONNECTION:// 数据连接权限
                if (IntegratedHelper.checkDataConnectionPermission(userContext)) {
                    return AccessResult.grant();
                }
                break;
            default:
                break;
        }
        
        // Reached by every failed check that broke out of the switch and by types with no case,
        // such as NONE.
        return AccessResult.deny(3010014, Messages.getMLS("noMenuPermission", "您没有当前菜单权限"));
    }
    
    /**
     * Fetches the ILicenceChecker registered with CustomStrategyRegistrar and throws if none is
     * registered. The checker's return value is used directly: zero grants, and any other value
     * becomes the deny code, so a result of 5 gives deny(5, "no ABI license").
     */
    protected AccessResult checkAppLicence(){
        ILicenceChecker checker = (ILicenceChecker) CustomStrategyRegistrar.getStrategy(ILicenceChecker.class);
        if (checker == null) {
            throw new RuntimeException("Get ILicenceChecker Impl Failed, Please check LicenseChecker is registed.");
        }
        int errorCode =checker.checkLicence();
        if(errorCode != 0){
            return AccessResult.deny(errorCode, "no ABI license");
        }
        return AccessResult.grant();
    }
}
