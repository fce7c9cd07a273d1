/*
 * Carries extraction metadata for a qs file: a timestamp, plus the id and name of the original
 * creator. toXml and fromXml move these between fields and attributes of a QsInfo element. The
 * zip-export and cleanup methods do nothing here.
 */
package com.dornemex.abi.imexport.model;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.util.StringUtils;

import java.io.IOException;
import java.util.zip.ZipOutputStream;

public class QsInfo
{
    protected long extractTimestamp;
    protected String originalCreatorId;
    protected String originalCreatorName;

    public long getExtractTimestamp()
    {
        return this.extractTimestamp;
    }

    public void setExtractTimestamp(long timestamp)
    {
        this.extractTimestamp = timestamp;
    }

    public String getOriginalCreatorId()
    {
        return this.originalCreatorId;
    }

    public void setOriginalCreatorId(String creatorId)
    {
        this.originalCreatorId = creatorId;
    }

    public String getOriginalCreatorName()
    {
        return this.originalCreatorName;
    }

    public void setOriginalCreatorName(String creatorName)
    {
        this.originalCreatorName = creatorName;
    }

    public IXmlElement toXml()
    {
        IXmlElement qsInfoElement = XmlUtil.createNode("QsInfo");
        // Always written, as a decimal string; a timestamp never set is written as 0.
        qsInfoElement.setAttribute("extractTimestamp", "" + this.extractTimestamp);
        // A blank creator id or name writes no attribute, so it comes back from fromXml as
        // whatever getAttribute returns for a missing attribute.
        if (StringUtils.isNotBlank(this.originalCreatorId))
            qsInfoElement.setAttribute("originalCreatorId", this.originalCreatorId);
        if (StringUtils.isNotBlank(this.originalCreatorName)) {
            qsInfoElement.setAttribute("originalCreatorName", this.originalCreatorName);
        }
        return qsInfoElement;
    }

    public void fromXml(IXmlElement qsInfoElement)
    {
        // With no timestamp, or a blank one, the field keeps its value, which is 0 for a new
        // object. Text that is not a number throws NumberFormatException.
        if (StringUtils.isNotBlank(qsInfoElement.getAttribute("extractTimestamp"))) {
            this.extractTimestamp = Long.parseLong(qsInfoElement.getAttribute("extractTimestamp"));
        }
        this.originalCreatorId = qsInfoElement.getAttribute("originalCreatorId");
        this.originalCreatorName = qsInfoElement.getAttribute("originalCreatorName");
    }

    /**
     * Writes no zip entries; QsInfo exists in the package only as XML attributes.
     */
    public void exportFile(ZipOutputStream zos)
            throws IOException
    {
    }

    public void endCleanFiles()
    {
    }
}
