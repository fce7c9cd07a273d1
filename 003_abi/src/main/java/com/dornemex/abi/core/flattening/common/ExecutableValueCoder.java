/*
 * Turns dimension members into a JSON object {"members":[...]} whose items are strings or
 * NonstringValue objects. decodeComplexValue reads that shape back into ExecutableValue items. Any
 * other input is taken as a single string, or as Null when the input is null. Parent-child members
 * are encoded by the string form of their id, and composite members by their wrapped value.
 */
package com.dornemex.abi.core.flattening.common;

import com.dornemex.abi.core.engine.ParentChildDimensionMember;
import com.dornemex.abi.core.engine.SortableCompositeMember;
import com.dornemex.abi.core.model.analysis.common.ExecutableValue;
import com.dornemex.abi.core.model.exhibition.common.NonstringValue;
import com.dornemex.abi.util.JsonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ExecutableValueCoder {

	/**
	 * 将成员对象集合转换为Json字符串
	 * 
	 * @param members 维度成员对象的集合，可能存在SortableCompositeMember/ParentChildDimensionMember
	 * 
	 * @return 转换结果字符串
	 */
	public static String dimemsionMembersToJsonString(Set<Object> members){
		List<Object> list = new ArrayList<>(members.size());
		for(Object member : members){
			Object parsedValue = encodeMember(member);
			list.add(parsedValue);
		}
		Map<String, Object> uniform = encodeUniform(list);
		return JsonUtil.encodeToString(uniform);
	}
	
	/**
	 * 转换成员对象
	 * 
	 * @param member 维度成员对象，可能是SortableCompositeMember/ParentChildDimensionMember
	 * @param defaultValue 与转换结果相等时返回空
	 * @return 转换成功的字符串
	 */
	public static String dimemsionMemberToJsonString(Object member,String defaultValue){
		Object parsedValue = encodeMember(member);
		// Only a String encoding can equal defaultValue, so a member matching the default yields
		// null rather than JSON.
		if( defaultValue != null && defaultValue.equals(parsedValue)){
			return null;
		}
		List<Object> list = new ArrayList<>();
		list.add(parsedValue);
		Map<String, Object> uniform = encodeUniform(list);
		return JsonUtil.encodeToString(uniform);
	}
	
	private static Object encodeMember(Object value){
		// Parent-child members reduce to their id's string form, or to null when the id is null.
		if(value instanceof ParentChildDimensionMember){
			ParentChildDimensionMember pcdm = (ParentChildDimensionMember)value;
			String idValue = pcdm.getIdValue() == null ? null : pcdm.getIdValue().toString();
			return idValue;
		}
		
		// The unwrapped value then goes through the same string or non-string choice as a plain
		// member.
		if(value instanceof SortableCompositeMember){
			SortableCompositeMember scm = (SortableCompositeMember)value;
			value = scm.getValue();
		}
		
		if(value instanceof String){
			return value;
		}
		return NonstringValue.create(value);
	}
	
	private static Map<String, Object> encodeUniform(List<Object> list){
		Map<String,Object> uniform = new HashMap<>();
		uniform.put("members", list);
		return uniform;
	}
	
	public static List<ExecutableValue> decodeComplexValue(String encoded){
		ArrayList<ExecutableValue> result = new ArrayList<>();
		
		boolean isJsonMatched = false;
		// The prefix and suffix are checked before parsing. Text of this shape whose "members"
		// entry is not a list falls through to the single-string case below.
		if(encoded != null && encoded.startsWith("{\"members\":") && encoded.endsWith("}")){
			Map<String,Object> uniform = JsonUtil.decodeFromString(encoded, Map.class);
			Object list = uniform.get("members");
			if(list instanceof List<?>){
				isJsonMatched = true;
				List<Object> jsons = (List<Object>)list;
				for(Object json : jsons){
					ExecutableValue ev;
					if(json instanceof String){
						ev = new ExecutableValue(ExecutableValue.DataType.Str, (String)json);
					}else{
						Map<String,String> nonstring = (Map<String,String>)json;
						String value = nonstring.get("value");
						String type = nonstring.get("dataType");
						ExecutableValue.DataType dataType = ExecutableValue.DataType.valueOf(type);
						ev = new ExecutableValue(dataType, value);
					}
					result.add(ev);
				}
			}
		}
		
		// For example, null gives one Null value, and "abc" gives one Str value "abc".
		if(!isJsonMatched){
			ExecutableValue ev;
			if(null == encoded){
				ev = new ExecutableValue(ExecutableValue.DataType.Null, null);
			}else{
				ev = new ExecutableValue(ExecutableValue.DataType.Str, encoded);
			}
			result.add(ev);
		}
		
		return result;
	}
}
