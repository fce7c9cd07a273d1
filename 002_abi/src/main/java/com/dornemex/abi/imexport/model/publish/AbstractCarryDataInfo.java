package com.dornemex.abi.imexport.model.publish;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlParsingException;
import com.dornemex.abi.data.exception.ModelParseException;
import com.dornemex.abi.publish.model.PublishPO;

import java.io.IOException;
import java.util.zip.ZipOutputStream;

/**
 * 发布包额外携带的数据（数据模型、抽取信息等）
 */
public abstract class AbstractCarryDataInfo {

    /**
     * 输出为CarryDataInfo节点
     */
    public abstract IXmlElement toXml(PublishPO publishPO);

    /**
     * 从包含CarryDataInfo节点的元素读入
     */
    public abstract void fromXml(IXmlElement xml, String type, String version) throws ModelParseException,
            XmlParsingException, IOException;

    /**
     * 导出携带的文件到压缩包
     */
    public abstract void exportFile(String publishId, ZipOutputStream zos) throws IOException;

    /**
     * 清理临时文件
     */
    public abstract void endCleanFiles();
}
