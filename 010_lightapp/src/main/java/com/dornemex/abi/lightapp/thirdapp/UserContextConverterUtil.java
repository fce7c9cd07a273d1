/*
 * Converts the light-app user id from the publishing side into the external user id. It only
 * checks the input and returns the id unchanged.
 */
package com.dornemex.abi.lightapp.thirdapp;

import com.dornemex.abi.lightapp.exception.LappIllegalArgumentException;
import com.dornemex.abi.lightapp.exception.TimeExpireException;
import com.dornemex.abi.lightapp.model.user.UserType;
import com.dornemex.abi.util.StringUtils;

/**
 * 发布端传来的轻应用用户（lappUserId+lappUserType）与轻应用外部用户的转换
 */
public class UserContextConverterUtil {

    /**
     * 外部用户id即发布端的轻应用用户id；用户id或类型缺失时参数错误
     */
    public static String convertToExternalUserId(String lappUserId, UserType userType)
            throws TimeExpireException, LappIllegalArgumentException {
        // A blank id or a null type throws LappIllegalArgumentException. TimeExpireException is
        // declared but never thrown here.
        if (StringUtils.isBlank(lappUserId) || userType == null) {
            throw new LappIllegalArgumentException();
        }
        return lappUserId;
    }
}
