/*
 * Subclasses implement getYZJAppId, which receives the request parameters and writes its result
 * into the given ResponseResult.
 */
package com.dornemex.abi.lightapp.controller;

import com.dornemex.abi.lightapp.response.ResponseResult;

import java.io.IOException;
import java.util.Map;

public abstract class AbstractEnvController extends AbstractController {
    public abstract void getYZJAppId(Map<String, String[]> reqParameterMap, ResponseResult response) throws IOException;
}
