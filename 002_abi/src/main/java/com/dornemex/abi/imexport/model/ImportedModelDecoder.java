/*
 * Decodes JSON into import models with a shared parser that maps abstract types to concrete
 * classes. The static block registers four custom decoders once, when the class loads: publish
 * objects, carry-data info, macros, and sources. Each decoder inspects which attributes the JSON
 * object has and picks the class to build, so JSON produced elsewhere decodes correctly only if it
 * carries the attributes these checks look for.
 */
package com.dornemex.abi.imexport.model;

import com.dornemex.abi.data.model.designtime.AbstractSource;
import com.dornemex.abi.data.util.SourceFactory;
import com.dornemex.abi.imexport.model.publish.AbstractCarryDataInfo;
import com.dornemex.abi.imexport.model.publish.AbstractPublishObject;
import com.dornemex.abi.imexport.model.publish.LongerSquarePublishObject;
import com.dornemex.abi.imexport.model.publish.dashboard.DsbCarryDataInfo;
import com.dornemex.abi.imexport.model.publish.dashboard.DsbPublishObject;
import com.dornemex.abi.imexport.model.publish.embedded.EmbeddedCarryDataInfo;
import com.dornemex.abi.imexport.model.publish.subject.SubjectCarryDataInfo;
import com.dornemex.abi.imexport.model.resource.ExportMacro;
import com.dornemex.abi.imexport.model.resource.ExportSQLMacro;
import com.dornemex.abi.util.JsonUtil;

public class ImportedModelDecoder {
    
    private static JsonUtil.CustomJsonParser customJsonParser;
    
    static {
        customJsonParser = new JsonUtil.CustomJsonParser();
        customJsonParser.addCustomDecoder(AbstractPublishObject.class, new PublishObjJsonDecoder());
        customJsonParser.addCustomDecoder(AbstractCarryDataInfo.class, new PublishCarryDataInfoJsonDecoder());
        customJsonParser.addCustomDecoder(ExportMacro.class, new MacroDecoder());
        customJsonParser.addCustomDecoder(AbstractSource.class, new SourceFactory.SourceJsonDecoder());
    }
    
    /**
     * Every call shares the one parser configured in the static block, so all the registered type
     * mappings apply to nested values at any depth.
     */
    public static <T> T decode(String adgJsonString, Class<T> clz) {
        return JsonUtil.decodeFromString(customJsonParser, adgJsonString, clz);
    }

    private static class PublishObjJsonDecoder extends JsonUtil.AbstractJsonDecoder<AbstractPublishObject> {
        @Override
        protected AbstractPublishObject decode(JsonUtil.AbstractJsonDecoder.Json json) {
            // The presence of dsbModelFileName alone decides the class; any other publish object,
            // including one with unexpected fields, decodes as LongerSquarePublishObject.
            if (json.hasAttr("dsbModelFileName")) {
                return fromJson(json, DsbPublishObject.class);
            } else {
                return fromJson(json, LongerSquarePublishObject.class);
            }
        }
    }

    private static class PublishCarryDataInfoJsonDecoder extends JsonUtil.AbstractJsonDecoder<AbstractCarryDataInfo> {
        @Override
        protected AbstractCarryDataInfo decode(JsonUtil.AbstractJsonDecoder.Json json) {
            // The checks run in order and the first match wins; an object with both
            // dataModelingObj and carryDataInfos becomes a SubjectCarryDataInfo. An object with
            // none of the three attributes makes decoding fail.
            if (json.hasAttr("dataModelingObj")) {
                return fromJson(json, SubjectCarryDataInfo.class);
            } else if (json.hasAttr("embeddedDataInfo")) {
                return fromJson(json, EmbeddedCarryDataInfo.class);
            } else if (json.hasAttr("carryDataInfos")) {
                return fromJson(json, DsbCarryDataInfo.class);
            } else {
                throw new RuntimeException("Unknown AbstractCarryDataInfo.");
            }
        }
    }

    private static class MacroDecoder extends JsonUtil.AbstractJsonDecoder<ExportMacro> {
        @Override
        protected ExportMacro decode(JsonUtil.AbstractJsonDecoder.Json json) {
            // ExportSQLMacro is the only target, so every ExportMacro decodes as that class
            // whatever attributes it carries.
            return fromJson(json, ExportSQLMacro.class);
        }
    }

}
