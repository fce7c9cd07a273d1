/*
 * Decodes JSON into model objects through one shared parser. Its static block registers a decoder
 * for each abstract model type before any decode call runs. Two private decoders choose a concrete
 * entity or view item class from the keys the JSON object has; source and auth model decoding goes
 * to decoders defined elsewhere. decodeArray parses a top-level array with the parser's Gson,
 * first turning string fields that hold JSON objects or arrays into real JSON so they decode as
 * structures.
 */
package com.dornemex.abi.data.model.designtime;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.dornemex.abi.data.model.designtime.source.authmodel.AbstractAuthModel;
import com.dornemex.abi.data.util.SourceFactory;
import com.dornemex.abi.util.JsonUtil;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 模型对象的Json解析，注册了各抽象类型的自定义解码器。
 */
public class ModelDecoder {

    /**
     * Shared by every static method here; within this class, decoders are added only in the static
     * block below.
     */
    private static JsonUtil.CustomJsonParser customJsonParser = new JsonUtil.CustomJsonParser();

    static {
        customJsonParser.addCustomDecoder(AbstractSource.class,
                (JsonUtil.AbstractJsonDecoder) new SourceFactory.SourceJsonDecoder());
        customJsonParser.addCustomDecoder(AbstractEntity.class, new EntityJsonDecoder());
        customJsonParser.addCustomDecoder(AbstractDMViewItem.class, new ViewItemJsonDecoder());
        customJsonParser.addCustomDecoder(AbstractAuthModel.class,
                (JsonUtil.AbstractJsonDecoder) new AbstractAuthModel.AuthModelJsonDecoder());
    }

    /**
     * 将json数据串解析为指定类型。
     * @param jsonString json数据串
     * @param clz 需要用于解析的数据类型
     * @param <T>
     * @return
     */
    public static <T> T decode(String jsonString, Class<T> clz) {
        return JsonUtil.decodeFromString(customJsonParser, jsonString, clz);

    }

    /**
     * 用于解析Json中的数组类型的元素。
     *
     * @param jsonString   需要解析的Json 数据
     * @param elementClass 解析成的类型
     * @param <T>
     * @return 解析得到的数组。
     */
    public static <T> T[] decodeArray(String jsonString, Class<T> elementClass) {

        Gson gson = customJsonParser.getGson();


        // The input has to be a JSON array; getAsJsonArray throws for any other top-level value.
        JsonArray jsonArray = new JsonParser().parse(jsonString).getAsJsonArray();

        @SuppressWarnings("unchecked")
        T[] result = (T[]) Array.newInstance(elementClass, jsonArray.size());

        for (int i = 0; i < jsonArray.size(); i++) {

            JsonElement element = jsonArray.get(i);

            // Only object elements are unwrapped, and only their top-level fields; arrays,
            // primitives and nested objects go to Gson unchanged.
            if (element.isJsonObject()) {
                unwrapStringifiedJson(element.getAsJsonObject());
            }

            result[i] = gson.fromJson(element, elementClass);
        }


        return result;
    }

    /**
     * 将以字符串形式保存的Json对象或数组字段展开为Json结构，
     * 以便随后用Gson解析。
     *
     * @param obj
     */
    private static void unwrapStringifiedJson(JsonObject obj) {

        // Keys are collected first so that obj.add in the next loop does not change the entry set
        // while it is being iterated.
        List<String> keys = new ArrayList<>();

        for (Map.Entry<String, JsonElement> entry : obj.entrySet()) {
            keys.add(entry.getKey());
        }

        for (String key : keys) {

            JsonElement value = obj.get(key);

            if (value == null) continue;
            if (!value.isJsonPrimitive()) continue;
            if (!value.getAsJsonPrimitive().isString()) continue;

            String strValue = value.getAsString().trim();

            // Only strings that start, after trimming, with a brace or bracket are parsed; for
            // example, a field holding the text [1,2] is replaced by the array [1,2].
            if (!strValue.startsWith("{") && !strValue.startsWith("[")) continue;

            // If parsing fails, the field keeps its original string value.
            try {
                JsonParser parser = new JsonParser();
                JsonElement parsed = parser.parse(strValue);

                if (parsed.isJsonObject() || parsed.isJsonArray()) {
                    obj.add(key, parsed);
                }
            } catch (Exception ignored) {}
        }
    }


    /**
     * 将json数据串解析为Box。
     * @param jsonString
     * @return
     */
    public static Box decode(String jsonString) {
        return JsonUtil.decodeFromString(customJsonParser, jsonString, Box.class);
    }


    /**
     * 用于对Entity对象的解析。
     */
    private static class EntityJsonDecoder extends JsonUtil.AbstractJsonDecoder<AbstractEntity> {

        @Override
        protected AbstractEntity decode(Json json) {

            // Checks run in order, so an object with both children and titleLine becomes a
            // UnionEntity; titleLine alone selects FileEntity, the class that declares a titleLine
            // field.
            if (json.hasAttr("children")) {
                return fromJson(json, UnionEntity.class);
            } else if (json.hasAttr("titleLine")) {
                return fromJson(json, FileEntity.class);
            } else {
                return fromJson(json, Entity.class);
            }
        }
    }

    /**
     * 用于对DMViewItem的解析。
     */
    private static class ViewItemJsonDecoder extends JsonUtil.AbstractJsonDecoder<AbstractDMViewItem> {

        @Override
        protected AbstractDMViewItem decode(Json json) {

            // The presence of an alias key alone decides; every other object becomes a
            // DMGroupItemView.
            if (json.hasAttr("alias")) {
                return fromJson(json, DMGroupView.class);
            } else {
                return fromJson(json, DMGroupItemView.class);
            }
        }
    }
}
