/*
 * Applies CheckMethodMenuPermission the same way as the class decider, with two differences. A
 * NONE type grants without any menu check. A check that throws yields deny 3010014 with the fixed
 * text "checkPermission error" instead of the localized message.
 */
package com.dornemex.abi.common.permission;

import com.dornemex.abi.access.AccessContext;
import com.dornemex.abi.access.AccessResult;
import com.dornemex.abi.access.IAccessDecider;
import com.dornemex.abi.common.exception.IntegratedRuntimeException;
import com.dornemex.abi.util.LogUtil;

/**
 * 菜单权限判断
 */
public class MenuAccessMethodDecider extends AbstractMenuAccessDecider implements IAccessDecider<CheckMethodMenuPermission> {
    
    public Class<CheckMethodMenuPermission> getAnnotationClass() {
        return CheckMethodMenuPermission.class;
    }
    
    @Override
    public AccessResult decide(CheckMethodMenuPermission annotation, AccessContext context) {
        
        boolean needCheckLicence = annotation.checkLicence();
        if (needCheckLicence) {
            AccessResult licenceResult = checkAppLicence();
            if (licenceResult.isDenied()) {
                return licenceResult;
            }
        }
        
        
        MenuTypeEnum type = annotation.type();
        // NONE has to be handled here because checkPermission would deny it through its default
        // branch.
        if(type == MenuTypeEnum.NONE){
            return AccessResult.grant();
        }
       
        try {
            return checkPermission(type, context.getUserContext());
        } catch (IntegratedRuntimeException e) {
            LogUtil.error("MenuAccessDecider checkPermission error, e" + e.getMessage());
            return AccessResult.deny(3010014, "checkPermission error");
        }
    }
    
}
