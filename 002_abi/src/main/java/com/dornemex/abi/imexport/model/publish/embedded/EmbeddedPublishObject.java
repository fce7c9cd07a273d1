/*
 * Extends the base publish object with an embedded bill source object and the list of schema
 * objects the package depends on. toXml and fromXml call the superclass first, then add these
 * objects to that element or read them from it. exportPublishFile writes their files into the
 * package zip, and endCleanPublishFiles later asks each of the same objects to remove its files. A
 * null source object or a null schema list is skipped in every method.
 */
package com.dornemex.abi.imexport.model.publish.embedded;

import com.dornemex.abi.common.exception.IntegratedRuntimeException;
import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlParsingException;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.data.exception.ModelParseException;
import com.dornemex.abi.imexport.model.SchemaObject;
import com.dornemex.abi.imexport.model.embeddeddata.EmbeddedBillInfoObject;
import com.dornemex.abi.imexport.model.publish.AbstractPublishObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipOutputStream;

/**
 * <p>
 * <b>描述：</b>内嵌式的发布包信息
 * <p>
 */
public class EmbeddedPublishObject  extends AbstractPublishObject
{
    /** 列表报表，并且是kap的报表所依赖的模型 */
    protected List<SchemaObject> schemaObjs;
    /** 源码对象 */
    private EmbeddedBillInfoObject embeddedBillInfoObject;

    /**
     * 获取 列表报表，并且是kap的报表所依赖的模型
     * 
     * @return 返回 schemaObjs
     */
    public List<SchemaObject> getSchemaObjs()
    {
        return schemaObjs;
    }

    /**
     * 设置 列表报表，并且是kap的报表所依赖的模型
     * 
     * @param schemaObjs 对schemaObjs进行赋值
     */
    public void setSchemaObjs(List<SchemaObject> schemaObjs)
    {
        this.schemaObjs = schemaObjs;
    }

    public EmbeddedBillInfoObject getEmbeddedBillInfoObject()
    {
        return this.embeddedBillInfoObject;
    }

    public void setEmbeddedBillInfoObject(EmbeddedBillInfoObject embeddedBillInfoObject)
    {
        this.embeddedBillInfoObject = embeddedBillInfoObject;
    }

    @Override
    public IXmlElement toXml() throws IntegratedRuntimeException
    {
        // 父类方法调用
        IXmlElement publishElement = super.toXml();
        // 源码导入导出对象
        if (this.embeddedBillInfoObject != null)
        {
            // fromXml looks for this child under the name SourceInfo, so a round trip restores the
            // source object only if the returned element carries that name.
            IXmlElement sourceInfoElement = embeddedBillInfoObject.toXml();
            publishElement.addChild(sourceInfoElement);
        }

        // 模型对象
        if (this.schemaObjs != null && !this.schemaObjs.isEmpty())
        {
            // 模型节点
            IXmlElement schemasElement = XmlUtil.createNode("Schemas");
            // A Schemas node is written only for a non-empty list, so an empty list and null
            // produce the same XML. fromXml turns both into an empty list.
            for (SchemaObject schemaObj : schemaObjs)
            {
                schemasElement.addChild(schemaObj.toXml());
            }
            publishElement.addChild(schemasElement);
        }
        return publishElement;
    }

    @Override
    public void exportPublishFile(ZipOutputStream zos) throws IOException
    {
        // 导出发布包filter相关文件
        if (this.embeddedBillInfoObject != null)
        {
            // Filter files go under a bill folder whose separator follows the running platform,
            // for example bill/ on Unix-like systems and bill\ on Windows. The folder and the
            // .filter extension are both handed to the source object for placing its entries.
            String billFilterFilePath = "bill" + File.separator;
            String extension = ".filter";
            embeddedBillInfoObject.exportPublishFile(zos, billFilterFilePath, extension);
        }

        // 导出发布包模型相关文件
        if (this.schemaObjs != null)
        {
            // Each schema writes its own entries in list order; an empty list writes nothing.
            for (SchemaObject schemaObj : this.schemaObjs)
            {
                schemaObj.exportFile(zos);
            }
        }
    }

    @Override
    public void fromXml(IXmlElement publishObjElement, String type, String version) throws ModelParseException,
            XmlParsingException, IOException
    {
        // 父类方法调用
        super.fromXml(publishObjElement, type, version);

        // 源码对象
        IXmlElement sourceInfoElement = publishObjElement.getChild("SourceInfo");
        // If SourceInfo is missing, embeddedBillInfoObject is left as it was before the call
        // rather than cleared.
        if (sourceInfoElement != null)
        {
            this.embeddedBillInfoObject = new EmbeddedBillInfoObject();
            this.embeddedBillInfoObject.fromXml(sourceInfoElement);
        }

        // 模型对象
        IXmlElement schemaObjsElement = publishObjElement.getChild("Schemas");
        // The list is replaced on every call, even when there is no Schemas element. After
        // fromXml, getSchemaObjs is therefore never null, and any earlier entries are dropped; 10
        // is only the initial capacity.
        this.schemaObjs = new ArrayList<SchemaObject>(10);
        if (schemaObjsElement != null)
        {
            // Each Schema child becomes one SchemaObject, added in document order.
            List<IXmlElement> schemaElements = schemaObjsElement.searchChildren("Schema");
            for (IXmlElement schemaObjElement : schemaElements)
            {
                SchemaObject schemaObj = new SchemaObject();
                schemaObj.fromXml(schemaObjElement, type, version);
                schemaObjs.add(schemaObj);
            }
        }
    }

    @Override
    public void endCleanPublishFiles()
    {
        // 源码对象
        if (this.embeddedBillInfoObject != null)
        {
            this.embeddedBillInfoObject.endCleanPublishFiles();
        }

        // 模型对象
        if (this.schemaObjs != null)
        {
            // Cleanup walks the same objects as exportPublishFile, so every object that exported
            // files is asked to remove them.
            for (SchemaObject schemaObj : schemaObjs)
            {
                schemaObj.endCleanFiles();
            }
        }
    }
}
