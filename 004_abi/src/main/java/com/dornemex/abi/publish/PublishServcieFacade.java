/*
 * Dispatches a remote publish-management call. It reads the target type and method name from the
 * request parameters and gets a service for that type from PublishServcieFactory. It then invokes
 * the named method reflectively with the whole parameter map and returns the byte result.
 * setUserContext must run first, because its context is passed to MethodInvokeUtil.
 */
package com.dornemex.abi.publish;

import com.dornemex.abi.common.context.IUserContextable;
import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.exception.AbstractException;
import com.dornemex.abi.response.ResponseUtil;
import com.dornemex.abi.util.MethodInvokeUtil;

import java.util.Map;

public class PublishServcieFacade implements IUserContextable {

    private UserContext userContext;

    @Override
    public void setUserContext(UserContext userContext) {
        this.userContext = userContext;
    }

    public byte[]  invoke(Map<String, String> parameterMap){

        String sPublishTargetType = parameterMap.get("publishTargetType");
        String methodName = parameterMap.get("remoteMethod");

        Integer iPublishTargetType = null;
        // An absent or empty publishTargetType stays null, and the factory maps null to type 1. A
        // non-numeric value makes Integer.valueOf throw NumberFormatException, which is not caught
        // here.
        if (sPublishTargetType!=null && !"".equals(sPublishTargetType)){
            iPublishTargetType = Integer.valueOf(sPublishTargetType);
        }

        AbstractPublishManageService service = PublishServcieFactory.createPublishServcie(iPublishTargetType);
        try {
              // The map is passed as the single argument, and the cast requires the method to
              // return byte[]. An AbstractException is turned into response bytes by ResponseUtil
              // instead of propagating.
              return (byte[]) MethodInvokeUtil.invoke(this.userContext, service, methodName,
                                                new Object[]{parameterMap});
        } catch (AbstractException e) {
            return ResponseUtil.output(e);
        }
    }


}
