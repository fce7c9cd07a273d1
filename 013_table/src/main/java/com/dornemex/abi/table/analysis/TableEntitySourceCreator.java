/*
 * Creates TableEntitySource objects for the source factory, from either an XML node or JSON.
 * registerToFactory registers one shared, stateless creator under both the source-table and
 * analysis-table entity types.
 */
package com.dornemex.abi.table.analysis;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.data.exception.ModelParseException;
import com.dornemex.abi.data.model.designtime.AbstractSource;
import com.dornemex.abi.data.model.designtime.SourceType;
import com.dornemex.abi.data.util.SourceFactory;
import com.dornemex.abi.util.JsonUtil;

public class TableEntitySourceCreator implements SourceFactory.ISourceCreator {

    public static void registerToFactory() {
        TableEntitySourceCreator creator = new TableEntitySourceCreator();
        SourceFactory.regist(SourceType.SourceTableEntity, creator);
        SourceFactory.regist(SourceType.AnalysisTableEntity, creator);
    }

    public AbstractSource createSource(IXmlElement node) throws ModelParseException {
        String typeStr = node.getAttribute("type");
        // Only the type attribute is read here; the other fields of the new source stay unset.
        SourceType sourceType = SourceType.fromPersistence(typeStr);
        return new TableEntitySource(sourceType);
    }

    public AbstractSource instanceFromJson(JsonUtil.AbstractJsonDecoder.Json json, SourceFactory.SourceJsonDecoder jsonDecoder) {
        // JSON without an entityName attribute is not decoded and yields null.
        if (json.hasAttr("entityName")) {
            return jsonDecoder.fromJson2(json, TableEntitySource.class);
        }
        return null;
    }
}
