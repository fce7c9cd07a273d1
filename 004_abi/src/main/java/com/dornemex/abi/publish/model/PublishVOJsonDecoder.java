/*
 * Decodes JSON into publish VOs through one shared parser whose AbstarctPublishVO decoder picks
 * the concrete class. The static block registers that decoder before either decode method can run.
 */
package com.dornemex.abi.publish.model;

import com.dornemex.abi.publish.target.card.model.CardVO;
import com.dornemex.abi.util.JsonUtil;
import com.dornemex.abi.util.ParameterizedTypeImpl;

import java.lang.reflect.Type;
import java.util.List;

public class PublishVOJsonDecoder {

	private static JsonUtil.CustomJsonParser customJsonParser = new JsonUtil.CustomJsonParser();
	
	static {
		customJsonParser.addCustomDecoder(AbstarctPublishVO.class, new PublishModelJsonDecoder());
	}
	
	public static AbstarctPublishVO decode(String jsonString) {
		return JsonUtil.decodeFromString(customJsonParser, jsonString, AbstarctPublishVO.class);
	}
	
	public static List<AbstarctPublishVO> decodeToList(String jsonString){
		// A generic List type has no class literal, so ParameterizedTypeImpl builds
		// List<AbstarctPublishVO> for Gson.
		Type listType = new ParameterizedTypeImpl(List.class, new Class[] { AbstarctPublishVO.class });
		return customJsonParser.getGson().fromJson(jsonString, listType);
	}
	
	private static class PublishModelJsonDecoder extends JsonUtil.AbstractJsonDecoder<PublishVO> {
		@Override
		protected PublishVO decode(JsonUtil.AbstractJsonDecoder.Json json) {
			// The presence of a cardDesc key alone selects CardVO. Any other object, even an empty
			// one, becomes a plain PublishVO.
			if(json.hasAttr("cardDesc")) {
				return fromJson(json, CardVO.class);
			} else {
				return fromJson(json, PublishVO.class);
			}
		}
	}
	
}
