/*
 * Adds metadata-change reporting to the multi-file callback, along with two ways to end the whole
 * run and access to the stored exception.
 */
package com.dornemex.abi.preparedata.handler.subject;

import com.dornemex.abi.common.exception.AbstractException;
import com.dornemex.abi.data.model.runtime.IMultiFilePrepareDataCallBack;

public interface IMultiFileCallbackFunction extends IMultiFilePrepareDataCallBack {
	
	void setMetaChanged(boolean metaChange);
	
    void finishAll(AbstractException e);

    void finishAll(String subMessage, int subCode);
    
    AbstractException getException();
}
