/*
 * Declares a map preview endpoint that turns request parameters into response bytes.
 */
package com.dornemex.abi.service;

import java.util.Map;

public interface IMapDesignerService {
    byte[] preview(Map<String, String> params);
}
