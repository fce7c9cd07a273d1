/*
 * Adds the row-count result to the common return fields. checkPropertyValueIsNull hands this
 * object to OpenAPIUtil, which decides the answer and may throw OpenAPIException.
 */
package com.dornemex.abi.data.domain.source.api.parser.model;

import com.dornemex.abi.data.domain.source.api.utils.OpenAPIUtil;
import com.dornemex.abi.data.exception.api.OpenAPIException;

public class RowCountReturnInfo extends ReturnInfo {

    private Long result;

    public Long getResult() {
        return result;
    }

    public void setResult(Long result) {
        this.result = result;
    }

    public boolean checkPropertyValueIsNull() throws OpenAPIException {
        return OpenAPIUtil.checkPropertyValueIsNull(this);
    }
}
