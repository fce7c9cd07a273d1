/*
 * Response wrapper for an entity structure. Its completeness check walks from the wrapper to the
 * structure, then into each entity and each entity's properties. It returns true at the first null
 * value OpenAPIUtil reports, and false only when every level passes.
 */
package com.dornemex.abi.data.domain.source.api.parser.model;

import com.dornemex.abi.data.domain.source.api.utils.OpenAPIUtil;
import com.dornemex.abi.data.exception.api.OpenAPIException;
import com.dornemex.abi.data.model.runtime.api.restful.EntityStructure;
import com.dornemex.abi.data.model.runtime.api.restful.RESTfulEntity;
import com.dornemex.abi.data.model.runtime.api.restful.RESTfulProperty;

public class DesigntimeDataObjectReturnInfo extends ReturnInfo {
    private EntityStructure result;
    
    public EntityStructure getResult() {
        return result;
    }

    public void setResult(EntityStructure result) {
        this.result = result;
    }

    public boolean checkPropertyValueIsNull() throws OpenAPIException {
        if(OpenAPIUtil.checkPropertyValueIsNull(this)) {
            return true;
        }
        if(OpenAPIUtil.checkPropertyValueIsNull(getResult())) {
            return true;
        }
        
        // The wrapper and the structure have already passed at this point. Each entity is checked
        // before its own properties, and the walk stops at the first failure.
        for(RESTfulEntity restfulEntity : getResult().getEntities()) {
            if(OpenAPIUtil.checkPropertyValueIsNull(restfulEntity)) {
                return true;
            }
            for(RESTfulProperty restfulProperty : restfulEntity.getProperties()) {
                if(OpenAPIUtil.checkPropertyValueIsNull(restfulProperty)) {
                    return true;
                }
            }
        }
        return false;
    }
}
