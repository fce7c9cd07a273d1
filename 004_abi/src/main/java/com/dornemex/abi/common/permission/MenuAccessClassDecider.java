/*
 * Applies CheckClassMenuPermission to a request. An optional licence check runs first, and its
 * deny is returned unchanged. The base-class menu check then runs for the annotated type. If that
 * check throws, the error is logged and converted to deny 3010014 with the localized no-permission
 * message.
 */
package com.dornemex.abi.common.permission;

import com.dornemex.abi.access.AccessContext;
import com.dornemex.abi.access.AccessResult;
import com.dornemex.abi.access.IAccessDecider;
import com.dornemex.abi.common.Messages;
import com.dornemex.abi.common.exception.IntegratedRuntimeException;
import com.dornemex.abi.util.LogUtil;

import java.util.Map;

/**
 * 菜单权限判断
 */
public class MenuAccessClassDecider extends AbstractMenuAccessDecider implements IAccessDecider<CheckClassMenuPermission> {
    
    public Class<CheckClassMenuPermission> getAnnotationClass() {
        return CheckClassMenuPermission.class;
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public AccessResult decide(CheckClassMenuPermission annotation, AccessContext context) {
        Map<String, String> params = (Map<String, String>) context.getParams()[0];
        MenuTypeEnum type = annotation.type();
        
        boolean needCheckLicence = annotation.checkLicence();
        // The licence runs before the menu check, so a licence failure's own code wins even when
        // the user also lacks menu permission.
        if (needCheckLicence) {
            AccessResult licenceResult = checkAppLicence();
            if (licenceResult.isDenied()) {
                return licenceResult;
            }
        }
        
        try {
            return checkPermission(type, context.getUserContext());
        } catch (IntegratedRuntimeException e) {
            LogUtil.error("MenuAccessDecider checkPermission error, e" + e.getMessage());
            return AccessResult.deny(3010014,
                    Messages.getMLS("noMenuPermission", "您没有当前菜单权限"));
        }

    }
    
}
