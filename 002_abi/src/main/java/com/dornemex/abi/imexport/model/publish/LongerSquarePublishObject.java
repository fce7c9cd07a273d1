/*
 * Extends a publish with its analysis schemas. toXml appends a Schemas child after everything the
 * base writes, fromXml reads Schema children after the base fields, and the file export and
 * cleanup hooks walk the same list in order.
 */
package com.dornemex.abi.imexport.model.publish;

import com.dornemex.abi.common.exception.IntegratedRuntimeException;
import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlParsingException;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.data.exception.ModelParseException;
import com.dornemex.abi.imexport.model.SchemaObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipOutputStream;

/**
 * 数据主题（以及报表）的发布导出信息：发布带的分析方案
 */
public class LongerSquarePublishObject extends AbstractPublishObject {

    /**
     * Stays null until it is set or read. fromXml always replaces it with a new list.
     */
    private List<SchemaObject> schemaObjs;

    public List<SchemaObject> getSchemaObjs() {
        return schemaObjs;
    }

    public void setSchemaObjs(List<SchemaObject> schemaObjs) {
        this.schemaObjs = schemaObjs;
    }

    @Override
    public IXmlElement toXml() throws IntegratedRuntimeException {
        // The base element is built first, so Schemas comes after CarryDataInfo. Nothing is added
        // for a null or empty list.
        IXmlElement publishElement = super.toXml();
        if (schemaObjs != null && !schemaObjs.isEmpty()) {
            IXmlElement schemasElement = XmlUtil.createNode("Schemas");
            for (SchemaObject schemaObj : schemaObjs) {
                schemasElement.addChild(schemaObj.toXml());
            }
            publishElement.addChild(schemasElement);
        }
        return publishElement;
    }

    @Override
    public void fromXml(IXmlElement publishObjElement, String type, String version) throws ModelParseException,
            XmlParsingException, IOException {
        // Base fields are read first. The schema list is reset even when there is no Schemas
        // child, which leaves it empty rather than null.
        super.fromXml(publishObjElement, type, version);
        schemaObjs = new ArrayList<SchemaObject>(10);
        IXmlElement schemasElement = publishObjElement.getChild("Schemas");
        if (schemasElement != null) {
            for (IXmlElement schemaElement : schemasElement.searchChildren("Schema")) {
                SchemaObject schemaObj = new SchemaObject();
                schemaObj.fromXml(schemaElement, type, version);
                schemaObjs.add(schemaObj);
            }
        }
    }

    @Override
    public void exportPublishFile(ZipOutputStream zos) throws IOException {
        // A null list exports nothing, and each schema writes its own entries to the shared stream
        // in list order.
        if (schemaObjs != null) {
            for (SchemaObject schemaObj : schemaObjs) {
                schemaObj.exportFile(zos);
            }
        }
    }

    @Override
    public void endCleanPublishFiles() {
        // Cleanup goes through the same list as the export, so it covers exactly the schemas that
        // were exported.
        if (schemaObjs != null) {
            for (SchemaObject schemaObj : schemaObjs) {
                schemaObj.endCleanFiles();
            }
        }
    }
}
