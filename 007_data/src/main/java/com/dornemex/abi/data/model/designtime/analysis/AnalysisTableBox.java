/*
 * Holds the sources, analysis entity, field semantics and calculated fields of an analysis table,
 * and converts the sources and entity to and from a Data XML element stamped with a version
 * attribute. JSON input goes through fromJson, which uses one shared parser whose custom decoders
 * turn abstract source, property and auth model types into concrete classes. The XML form carries
 * only the sources and the entity; fieldSemantics and calcFields are reached through their getters
 * and setters.
 */
package com.dornemex.abi.data.model.designtime.analysis;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.data.exception.ModelParseException;
import com.dornemex.abi.data.model.designtime.AbstractSource;
import com.dornemex.abi.data.model.designtime.CalcField;
import com.dornemex.abi.data.model.designtime.FieldSemantic;
import com.dornemex.abi.data.model.designtime.Property;
import com.dornemex.abi.data.model.designtime.source.authmodel.AbstractAuthModel;
import com.dornemex.abi.data.util.SourceFactory;
import com.dornemex.abi.util.JsonUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AnalysisTableBox {

    /**
     * 版本
     */
    private static final String VERSION = "20170616";

    /**
     * 数据源
     */
    private List<AbstractSource> sources;
    /**
     * 实体
     */
    private AnalysisEntity entity;
    
    /**
     * 字段语义
     */
    private List<FieldSemantic> fieldSemantics;
    
    /**
     * 计算字段
     */
    private List<CalcField> calcFields;

    public List<AbstractSource> getSources() {
        return sources;
    }

    public void setSources(List<AbstractSource> sources) {
        this.sources = sources;
    }

    public AnalysisEntity getEntity() {
        return entity;
    }

    public void setEntity(AnalysisEntity entity) {
        this.entity = entity;
    }

    public List<FieldSemantic> getFieldSemantics() {
        return fieldSemantics;
    }

    public void setFieldSemantics(List<FieldSemantic> fieldSemantics) {
        this.fieldSemantics = fieldSemantics;
    }
    
    public List<CalcField> getCalcFields() {
        return calcFields;
    }

    public void setCalcFields(List<CalcField> calcFields) {
        this.calcFields = calcFields;
    }
    
    public IXmlElement toXml(){
        IXmlElement xml = XmlUtil.createNode("Data");
        xml.setAttribute("version", VERSION);
        
        IXmlElement nodeSources = XmlUtil.createNode("Sources");
        // A Sources element is always written, and it is empty when sources is null, so fromXml
        // finds one in any output made here.
        if (null != sources) {
            for (final AbstractSource source : sources) {
                nodeSources.addChild(source.toXml());
            }
        }
        xml.addChild(nodeSources);
        
        if (null != this.entity) {
            final IXmlElement nodeEntity = this.entity.toXml();
            
            // The entity element is added only when both the entity and its toXml result are
            // non-null.
            if (null != nodeEntity) {
                xml.addChild(nodeEntity);
            }
        }
        
        return xml;
    }
    
    public void fromXml(IXmlElement xml) throws ModelParseException {
        // Sources
        this.sources = new ArrayList<>();
        // sources was reset just above, so earlier sources are dropped even when the node has no
        // Sources element.
        final IXmlElement nodeSources = xml.getChild("Sources");
        if (nodeSources != null) {
            final Set<String> unknownSourceNames = new HashSet<>();
            for (IXmlElement nodeSource : nodeSources.getChildren()) {
                // Sources the factory cannot build are not kept; only their names go into the
                // local set.
                final AbstractSource source = SourceFactory.instanceFromXml(nodeSource);
                if (null != source) {
                    this.sources.add(source);
                } else {
                    unknownSourceNames.add(AbstractSource.getSourceName(nodeSource));
                }
            }
        }

        // Entity
        final IXmlElement nodeEntity = xml.getChild("Entity");
        // Without an Entity element, the previous entity is kept.
        if (null != nodeEntity) {
            this.entity = new AnalysisEntity();
            this.entity.fromXml(nodeEntity, new HashSet<String>());
        }
    }
    
    /**
     * 从JSON字符串转化为AnalysisTableBox
     * @param json
     * @return 解析的结果
     */
    public static AnalysisTableBox fromJson(final String json)
    {
        // Decoding uses the lazily built parser below, so the custom decoders apply to every
        // nested source, property and auth model.
        return JsonUtil.decodeFromString(JsonParserHolder.PARSER, json, AnalysisTableBox.class);
    }
    
    private static class JsonParserHolder
    {
        /**
         * The JVM initializes this holder class on first access, so the parser is built once, on
         * the first fromJson call, and its initialization is thread-safe.
         */
        static final JsonUtil.CustomJsonParser PARSER = createParser();
        
        private static JsonUtil.CustomJsonParser createParser()
        {
            final JsonUtil.CustomJsonParser parser = new JsonUtil.CustomJsonParser();
            
            // 添加source的自定义类型的解析
            parser.addCustomDecoder(AbstractSource.class, (JsonUtil.AbstractJsonDecoder) new SourceFactory.SourceJsonDecoder());
            
            // 添加property的自定义类型的解析
            parser.addCustomDecoder(Property.class, new PropertyJsonDecoder());
            
            // 添加authModel的自定义类型的解析
            parser.addCustomDecoder(AbstractAuthModel.class, (JsonUtil.AbstractJsonDecoder) new AbstractAuthModel.AuthModelJsonDecoder());
            
            return parser;
        }        
    }
    
    private static class PropertyJsonDecoder extends JsonUtil.AbstractJsonDecoder<Property>
    {
        @Override
        protected Property decode(final JsonUtil.AbstractJsonDecoder.Json json)
        {
            // Any Property in the JSON is decoded as an AnalysisProperty. This two-argument
            // fromJson is the decoder's own method, not AnalysisTableBox.fromJson(String).
            return fromJson(json, AnalysisProperty.class);
        }
    }
}
