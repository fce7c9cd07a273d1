/*
 * Response wrapper whose result carries the row data. Its completeness check reports a null value
 * on either the wrapper or its Data result.
 */
package com.dornemex.abi.data.domain.source.api.parser.model;

import com.dornemex.abi.data.domain.source.api.utils.OpenAPIUtil;
import com.dornemex.abi.data.exception.api.OpenAPIException;

public class DataReturnInfo extends ReturnInfo {

    private Data result;

    public Data getResult() {
        return result;
    }

    public void setResult(Data result) {
        this.result = result;
    }

    public boolean checkPropertyValueIsNull() throws OpenAPIException {
        if(OpenAPIUtil.checkPropertyValueIsNull(this)) {
            return true;
        }
        // Runs only once the wrapper itself has passed; any null found in the Data object makes
        // the response count as incomplete.
        if(OpenAPIUtil.checkPropertyValueIsNull(getResult())) {
            return true;
        }
        return false;
    }
}
