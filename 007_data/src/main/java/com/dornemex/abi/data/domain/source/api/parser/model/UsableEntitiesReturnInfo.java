/*
 * Response wrapper for the list of available entities. Its completeness check reports true when
 * the wrapper or any listed node has a null value.
 */
package com.dornemex.abi.data.domain.source.api.parser.model;

import com.dornemex.abi.data.domain.source.api.utils.OpenAPIUtil;
import com.dornemex.abi.data.exception.api.OpenAPIException;
import com.dornemex.abi.data.model.runtime.api.restful.RESTfulNode;

import java.util.List;

public class UsableEntitiesReturnInfo extends ReturnInfo {
    
    private List<RESTfulNode> result;

    public List<RESTfulNode> getResult() {
        return result;
    }

    public void setResult(List<RESTfulNode> result) {
        this.result = result;
    }

    public boolean checkPropertyValueIsNull() throws OpenAPIException {
        if(OpenAPIUtil.checkPropertyValueIsNull(this)) {
            return true;
        }
        
        // Every node is checked in turn, and the first one with a null value stops the scan.
        for(RESTfulNode restfulNode : getResult()) {
            if(OpenAPIUtil.checkPropertyValueIsNull(restfulNode)) {
                return true;
            }
        }
        return false;
    }
}
