/*
 * Turns serialized data sources back into objects, choosing a concrete class from a registry keyed
 * by ABISourceType. For XML, instanceFromXml reads the numeric type attribute, asks the registered
 * creator for an empty instance chosen by dbType, and then fills it through fromXml. For JSON, a
 * shared parser is set up once with SourceJsonDecoder for AbstractABISource, and that decoder
 * tries each creator until one returns a result. Only DBSource has a creator, so XML of any other
 * type yields null.
 */
package com.dornemex.abi.datasource.model.source;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.data.exception.ModelParseException;
import com.dornemex.abi.util.JsonUtil;

import java.util.EnumMap;
import java.util.Map;
import java.util.Set;

public class ABISourceFactory {

    /**
     * Filled once in the static block and only read afterwards. EnumMap iterates in enum
     * declaration order.
     */
    private static EnumMap<ABISourceType, ISourceCreator> map = new EnumMap<>(ABISourceType.class);
    private static JsonUtil.CustomJsonParser customJsonParser = new JsonUtil.CustomJsonParser();

    static {
        map.put(ABISourceType.DBSource, new ABIDBSourceCreator());

        customJsonParser.addCustomDecoder(AbstractABISource.class, new SourceJsonDecoder());
    }

    /**
     * Does the same as decodeFromJson below; both use the shared parser, so AbstractABISource
     * values go through SourceJsonDecoder.
     */
    public static <T> T decode(String jsonString, Class<T> clz){
        return JsonUtil.decodeFromString(customJsonParser, jsonString, clz);
    }

    /**
     * 传入json字符串，返回目标对象
     *
     * @param jsonString
     * @param clz        期望得到的对象类型
     * @param <T>        期望得到的对象的泛型
     * @return 返回一个对象 有可能为null
     */
    public static <T> T decodeFromJson(String jsonString, Class<T> clz) {
        return JsonUtil.decodeFromString(customJsonParser, jsonString, clz);
    }

    public static AbstractABISource instanceFromXml(IXmlElement sourceElement) throws ModelParseException {
        String type = sourceElement.getAttribute("type");
        // parseInt throws NumberFormatException when the type attribute is missing or not a
        // number. An unknown number falls back to DBSource in fromPersistence.
        ABISourceType sourceType = ABISourceType.fromPersistence(Integer.parseInt(type));

        AbstractABISource source = null;
        ISourceCreator sourceCreator = map.get(sourceType);
        // A type with no registered creator, such as APP_PLATFORM or API, leaves source null, and
        // null is returned.
        if (sourceCreator != null) {
            source = sourceCreator.createSource(sourceElement);
            if (source != null) {
                source.fromXml(sourceElement);
            }
        }

        return source;
    }

    public static class SourceJsonDecoder extends JsonUtil.AbstractJsonDecoder<AbstractABISource> {

        @Override
        protected final AbstractABISource decode(Json json) {
            Set<Map.Entry<ABISourceType, ISourceCreator>> entrySet = map.entrySet();
            for (Map.Entry<ABISourceType, ISourceCreator> entry : entrySet) {
                ISourceCreator sourceCreator = entry.getValue();
                AbstractABISource source = sourceCreator.instanceFromJson(json, this);
                if (source != null) {
                    return source;
                }
            }
            return null;
        }

        /**
         * Public bridge to fromJson so a creator can decode the JSON into the concrete class it
         * picks.
         */
        public <U extends AbstractABISource> AbstractABISource fromJson2(Json json, Class<U> clz) {
            return fromJson(json, clz);
        }

    }

    private static class ABIDBSourceCreator implements ISourceCreator {

        @Override
        public AbstractABISource instanceFromJson(
                JsonUtil.AbstractJsonDecoder.Json json, SourceJsonDecoder jsonDecoder) {
            if (json.hasAttr("dbType")) {
                String dbType = json.getAttrValue("dbType");
                // SQLITE and ACCESS keep their data in a file, so they get FileSavableDBSource.
                // Any other dbType gets ABIDBSource.
                if ("SQLITE".equals(dbType) || "ACCESS".equals(dbType)) {
                    return jsonDecoder.fromJson2(json, FileSavableDBSource.class);
                } else {
                    return jsonDecoder.fromJson2(json, ABIDBSource.class);
                }
            } else {
                return null;
            }
        }

        @Override
        public AbstractABISource createSource(IXmlElement node) {
            String dbType = node.getAttribute("dbType");
            // Same rule as the JSON path, so XML and JSON pick the same class for a given dbType.
            // A missing dbType attribute gives ABIDBSource.
            if ("SQLITE".equals(dbType) || "ACCESS".equals(dbType)) {
                return new FileSavableDBSource();
            } else {
                return new ABIDBSource();
            }
        }

    }

    /**
     * A creator returns null from instanceFromJson when the JSON is not its kind, which lets the
     * decoder move on to the next creator.
     */
    public interface ISourceCreator {
        AbstractABISource instanceFromJson(JsonUtil.AbstractJsonDecoder.Json json, SourceJsonDecoder jsonDecoder);

        AbstractABISource createSource(IXmlElement node) throws ModelParseException;

    }

}
