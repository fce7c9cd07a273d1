/*
 * Serializes a response wrapper to JSON with fastjson, passing a JsonValueFileter as filter, and
 * stores the text as the ResponseResult's result.
 */
package com.dornemex.abi.lightapp.response;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.dornemex.abi.response.IResponseWrap;

public class ResponseUtil {
	public static void writeResponse(ResponseResult response,
			IResponseWrap object) {
		String jsonString = JSON.toJSONString(object,
				new JsonValueFileter(), new SerializerFeature[0]);
		writeResponse(response, jsonString);
	}
	
	/**
	 * Stores JSON text that is already built, with no further serializing.
	 */
	public static void writeResponse(ResponseResult response, String jsonString ){
		response.setResult(jsonString);
	}
}
