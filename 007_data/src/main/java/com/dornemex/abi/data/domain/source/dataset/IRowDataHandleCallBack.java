/*
 * Per-row callback: returning true continues reading, and false stops the reading loop.
 */
package com.dornemex.abi.data.domain.source.dataset;

import java.util.Map;

public interface IRowDataHandleCallBack {

    boolean doCallBack(Map<String, Object> rowData) throws Exception;
}
