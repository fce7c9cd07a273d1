/*
 * Builds design-time source objects from XML elements or JSON text, using a registry of creators
 * keyed by SourceType and a second registry that maps bizMetaType strings to source classes. On
 * the XML path, the type attribute selects one creator, which picks a concrete class from
 * attributes such as dbType or fileType; the new object then reads the rest of the element itself
 * through fromXml. On the JSON path, a shared parser sends every AbstractSource to
 * SourceJsonDecoder, which asks each creator in turn until one recognizes a marker attribute. The
 * static block registers the four built-in creators and the JSON decoders, and regist and
 * registBizMetaSource add or replace entries later.
 */
package com.dornemex.abi.data.util;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.data.exception.ModelParseException;
import com.dornemex.abi.data.model.designtime.AbstractSource;
import com.dornemex.abi.data.model.designtime.SourceType;
import com.dornemex.abi.data.model.designtime.source.AbstractBizMetaSource;
import com.dornemex.abi.data.model.designtime.source.DBSource;
import com.dornemex.abi.data.model.designtime.source.ExcelSource;
import com.dornemex.abi.data.model.designtime.source.FileSavableDBSource;
import com.dornemex.abi.data.model.designtime.source.OpenAPISource;
import com.dornemex.abi.data.model.designtime.source.TextSource;
import com.dornemex.abi.data.model.designtime.source.XMLSource;
import com.dornemex.abi.data.model.designtime.source.authmodel.AbstractAuthModel;
import com.dornemex.abi.util.JsonUtil;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class SourceFactory {

    private SourceFactory() {

    }

    /**
     * Filled only through registBizMetaSource, so a bizMeta source whose type was never registered
     * comes out as null on both the XML and the JSON path.
     */
    private static Map<String, Class<? extends AbstractBizMetaSource>> bizMetaSourceImpMap = new HashMap<String, Class<? extends AbstractBizMetaSource>>();
    /**
     * EnumMap iterates in SourceType declaration order, and that order decides which creator the
     * JSON decoder asks first.
     */
    private static EnumMap<SourceType, ISourceCreator> map = new EnumMap<SourceType, ISourceCreator>(SourceType.class);

    /**
     * Shared by decodeFromJson and instancefromJson, so both use the decoders registered in the
     * static block.
     */
    private static JsonUtil.CustomJsonParser customJsonParser = new JsonUtil.CustomJsonParser();

    static {
        map.put(SourceType.DB, new DBSourceCreator());
        map.put(SourceType.File, new FileSourceCreator());
        map.put(SourceType.OPENAPI, new OpenAPISourceCreator());
        map.put(SourceType.BizMeta, new BizMetaSourceCreator());
        customJsonParser.addCustomDecoder(AbstractSource.class, new SourceJsonDecoder());
        customJsonParser.addCustomDecoder(AbstractAuthModel.class, new AbstractAuthModel.AuthModelJsonDecoder());
    }

    /**
     * regist
     *
     * @param sourceType    sourceType
     * @param sourceCreator sourceCreator
     */
    public static void regist(SourceType sourceType, ISourceCreator sourceCreator) {
        // Replaces any creator already registered for that type, including the built-in ones.
        map.put(sourceType, sourceCreator);
    }

    /**
     * registBizMetaSource
     *
     * @param bizMetaType        bizMetaType
     * @param bizMetaSourceClass bizMetaSourceClass
     */
    public static void registBizMetaSource(String bizMetaType, Class<? extends AbstractBizMetaSource> bizMetaSourceClass) {
        // A later registration for the same key overrides the earlier one. The XML path creates
        // the class with newInstance, so it needs an accessible no-argument constructor.
        bizMetaSourceImpMap.put(bizMetaType, bizMetaSourceClass);
    }

    /**
     * decodeFromJson
     *
     * @param jsonString jsonString
     * @param clz        clz
     * @return result
     */
    public static <T> T decodeFromJson(String jsonString, Class<T> clz) {
        // Goes through the same parser, so the custom decoders registered in the static block are
        // available while decoding clz.
        return JsonUtil.decodeFromString(customJsonParser, jsonString, clz);
    }

    /**
     * instanceFromXml
     *
     * @param sourceElement sourceElement
     * @return result
     * @throws ModelParseException
     */
    public static AbstractSource instanceFromXml(IXmlElement sourceElement) throws ModelParseException {
        String type = sourceElement.getAttribute("type");
        SourceType sourceType = SourceType.fromPersistence(type);
        AbstractSource source = null;
        // The result is null when no creator is registered for the type or when the creator
        // returns null, as it does for an unregistered bizMetaType. fromXml runs only on a created
        // object, so creators only choose the class and the object fills in its own fields.
        ISourceCreator sourceCreator = map.get(sourceType);
        if (sourceCreator != null) {
            source = sourceCreator.createSource(sourceElement);
            if (source != null) {
                source.fromXml(sourceElement);
            }
        }
        return source;
    }

    /**
     * instancefromJson
     *
     * @param jsonString jsonString
     * @return result
     */
    public static AbstractSource instancefromJson(String jsonString) {
        // Decoding as AbstractSource routes through SourceJsonDecoder, so the result is null when
        // no creator recognizes the JSON.
        return JsonUtil.decodeFromString(customJsonParser, jsonString, AbstractSource.class);
    }

    public static class SourceJsonDecoder extends JsonUtil.AbstractJsonDecoder<AbstractSource> {

        @Override
        protected final AbstractSource decode(JsonUtil.AbstractJsonDecoder.Json json) {
            //need to loop the map
            Set<Map.Entry<SourceType, ISourceCreator>> entrySet = map.entrySet();
            // The first non-null result wins. The built-in creators return null when their marker
            // attribute (dbType, fileType, openAPIType or bizMetaType) is absent, so JSON with
            // none of these decodes to null, and JSON carrying two markers goes to the creator of
            // the earlier SourceType.
            for (Map.Entry<SourceType, ISourceCreator> entry : entrySet) {
                ISourceCreator sourceCreator = entry.getValue();
                AbstractSource source = sourceCreator.instanceFromJson(json, this);
                if (source != null) {
                    return source;
                }
            }
            return null;
        }

        /**
         * Lets the creators call the inherited fromJson with the concrete class they picked.
         */
        public <U extends AbstractSource> AbstractSource fromJson2(JsonUtil.AbstractJsonDecoder.Json json, Class<U> clz) {
            return fromJson(json, clz);
        }
    }

    public static interface ISourceCreator {

        /**
         * createSource
         *
         * @param node node
         * @return result
         * @throws ModelParseException
         */
        AbstractSource createSource(IXmlElement node) throws ModelParseException;

        /**
         * Must return null when the JSON is not this creator's kind, so that the decoder moves on
         * to the next creator.
         */
        AbstractSource instanceFromJson(JsonUtil.AbstractJsonDecoder.Json json, SourceJsonDecoder jsonDecoder);
    }

    private static class DBSourceCreator implements ISourceCreator {

        public AbstractSource createSource(IXmlElement node) throws ModelParseException {
            final String dbType = node.getAttribute("dbType");
            // SQLITE and ACCESS get the file-savable variant; any other value, including a missing
            // attribute, gets a plain DBSource.
            if ("SQLITE".equals(dbType) || "ACCESS".equals(dbType)) {
                return new FileSavableDBSource();
            } else {
                return new DBSource();
            }
        }

        public AbstractSource instanceFromJson(JsonUtil.AbstractJsonDecoder.Json json, SourceJsonDecoder jsonDecoder) {
            // Unlike the XML path, a missing dbType here means the JSON is not a DB source, so the
            // method returns null.
            if (json.hasAttr("dbType")) {
                String dbType = json.getAttrValue("dbType");
                if ("SQLITE".equals(dbType) || "ACCESS".equals(dbType)) {
                    return jsonDecoder.fromJson2(json, FileSavableDBSource.class);
                } else {
                    return jsonDecoder.fromJson2(json, DBSource.class);
                }
            }
            return null;
        }
    }

    private static class BizMetaSourceCreator implements ISourceCreator {

        public AbstractSource createSource(IXmlElement node) throws ModelParseException {
            final String bizMetaType = node.getAttribute("bizMetaType");
            Class<AbstractBizMetaSource> bizMetaSourceClass = (Class<AbstractBizMetaSource>) bizMetaSourceImpMap.get(bizMetaType);
            try {
                if (bizMetaSourceClass == null) {
                    return null;
                }
                // newInstance needs an accessible no-argument constructor, and any failure is
                // wrapped in a ModelParseException that names the type. An unknown type returns
                // null above instead of throwing.
                return bizMetaSourceClass.newInstance();
            } catch (Exception e) {
                throw new ModelParseException("Unknown BizMetaType:" + bizMetaType, e);
            }
        }

        public AbstractSource instanceFromJson(JsonUtil.AbstractJsonDecoder.Json json, SourceJsonDecoder jsonDecoder) {
            if (json.hasAttr("bizMetaType")) {
                String bizMetaType = json.getAttrValue("bizMetaType");
                Class<AbstractBizMetaSource> bizMetaSourceClass = (Class<AbstractBizMetaSource>) bizMetaSourceImpMap
                        .get(bizMetaType);
                // An unregistered type returns null, so the decoder goes on to the next creator.
                if (bizMetaSourceClass != null) {
                    return jsonDecoder.fromJson2(json, bizMetaSourceClass);
                }
            }
            return null;
        }
    }

    private static class OpenAPISourceCreator implements ISourceCreator {

        public AbstractSource createSource(IXmlElement node) throws ModelParseException {
            // The XML path ignores the element's attributes, so every element of this type becomes
            // an OpenAPISource.
            return new OpenAPISource();
        }

        public AbstractSource instanceFromJson(JsonUtil.AbstractJsonDecoder.Json json, SourceJsonDecoder jsonDecoder) {
            // Only the presence of openAPIType matters; its value is never read.
            if (json.hasAttr("openAPIType")) {
                return jsonDecoder.fromJson2(json, OpenAPISource.class);
            }
            return null;
        }
    }

    private static class FileSourceCreator implements ISourceCreator {

        public AbstractSource createSource(IXmlElement node) throws ModelParseException {
            final String fileType = node.getAttribute("fileType");
            // Matching is exact and case-sensitive; any other value, including a missing
            // attribute, gives a TextSource.
            if ("EXCEL".equals(fileType)) {
                return new ExcelSource();
            } else {
                if ("XML".equals(fileType)) {
                    return new XMLSource();
                } else {
                    return new TextSource();
                }
            }
        }

        public AbstractSource instanceFromJson(JsonUtil.AbstractJsonDecoder.Json json, SourceJsonDecoder jsonDecoder) {
            // Once fileType is present, the mapping is the same as in createSource.
            if (json.hasAttr("fileType")) {
                if (json.getAttrValue("fileType").equals("EXCEL")) {
                    return jsonDecoder.fromJson2(json, ExcelSource.class);
                } else if (json.getAttrValue("fileType").equals("XML")) {
                    return jsonDecoder.fromJson2(json, XMLSource.class);
                } else {
                    return jsonDecoder.fromJson2(json, TextSource.class);
                }
            }
            return null;
        }
    }
}
