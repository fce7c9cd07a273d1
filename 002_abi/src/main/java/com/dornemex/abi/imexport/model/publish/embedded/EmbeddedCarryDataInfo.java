/*
 * Wraps embedded data and its QsInfo object for a publish package. toXml writes both under one
 * CarryDataInfo element, and fromXml rebuilds them from that element. exportFile and endCleanFiles
 * act only on embeddedDataQsInfo: its files are written into the package zip and later removed,
 * while embeddedDataInfo is carried only in the XML. Either field may be null, and each method
 * skips a null field.
 */
package com.dornemex.abi.imexport.model.publish.embedded;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.imexport.model.embeddeddata.EmbeddedDataInfo;
import com.dornemex.abi.imexport.model.embeddeddata.EmbeddedDataQsInfo;
import com.dornemex.abi.imexport.model.publish.AbstractCarryDataInfo;
import com.dornemex.abi.publish.model.PublishPO;

import java.io.IOException;
import java.util.zip.ZipOutputStream;

/**
 * <p>
 * <b>描述：</b>发布包数据包装（内嵌式数据发布分类，存储内嵌式的引用数据，以及给部件做数据过滤的情况）
 * <p>
 */
public class EmbeddedCarryDataInfo extends AbstractCarryDataInfo
{
	/** 内嵌式数据对象 */
	private EmbeddedDataInfo embeddedDataInfo;
	/** 内嵌式业务模型 数据质素对象 */
	private EmbeddedDataQsInfo embeddedDataQsInfo;

	/**
	 * 获取 内嵌式数据特殊列对象
	 * 
	 * @return 返回 embeddedDataQsInfo
	 */
	public EmbeddedDataQsInfo getEmbeddedDataQsInfo()
	{
		return embeddedDataQsInfo;
	}

	/**
	 * 设置 内嵌式数据特殊列对象
	 * 
	 * @param embeddedDataQsInfo
	 *            对embeddedDataQsInfo进行赋值
	 */
	public void setEmbeddedDataQsInfo(EmbeddedDataQsInfo embeddedDataQsInfo)
	{
		this.embeddedDataQsInfo = embeddedDataQsInfo;
	}

	/**
	 * 获取 内嵌式数据对象
	 * 
	 * @return 返回 embeddedDataInfo
	 */
	public EmbeddedDataInfo getEmbeddedDataInfo()
	{
		return embeddedDataInfo;
	}

	/**
	 * 设置 内嵌式数据对象
	 * 
	 * @param embeddedDataInfo
	 *            对embeddedDataInfo进行赋值
	 */
	public void setEmbeddedDataInfo(EmbeddedDataInfo embeddedDataInfo)
	{
		this.embeddedDataInfo = embeddedDataInfo;
	}

	@Override
	public IXmlElement toXml(PublishPO publishPO)
	{
		// 数据包装信息
		IXmlElement carryDataInfoElement = XmlUtil.createNode("CarryDataInfo");
		// Each child is added only when its field is set, so with both fields null the result is
		// an empty CarryDataInfo element.
		if (embeddedDataInfo != null)
		{
			// 添加内嵌式数据对象节点
			carryDataInfoElement.addChild(embeddedDataInfo.toXml());
		}
		// 添加内嵌数据特殊字段对象节点
		if (embeddedDataQsInfo != null)
		{
			carryDataInfoElement.addChild(embeddedDataQsInfo.toXml());
		}
		return carryDataInfoElement;
	}

	@Override
	public void fromXml(IXmlElement xml, String type, String version)
	{
		IXmlElement carryDataInfoElement = xml.getChild("CarryDataInfo");
		// When CarryDataInfo or EmbeddedData is absent, nothing is assigned, and both fields keep
		// whatever values they held before the call.
		if (carryDataInfoElement != null)
		{

			IXmlElement embeddedDataElement = carryDataInfoElement.getChild("EmbeddedData");
			if (embeddedDataElement != null)
			{
				embeddedDataInfo = new EmbeddedDataInfo();
				embeddedDataInfo.fromXml(embeddedDataElement, type, version);

				// QsInfo is looked up only inside the EmbeddedData branch, so it is read only when
				// an EmbeddedData sibling is present under the same CarryDataInfo.
				IXmlElement qsInfoElement = carryDataInfoElement.getChild("QsInfo");
				if (qsInfoElement != null)
				{
					embeddedDataQsInfo = new EmbeddedDataQsInfo();
					embeddedDataQsInfo.fromXml(qsInfoElement, type, version);
				}
			}
		}
	}

	@Override
	public void exportFile(String publishId, ZipOutputStream zos) throws IOException
	{
		// 导出内嵌式数据特殊字段文件
		if (embeddedDataQsInfo != null)
		{
			// Only the QsInfo object writes entries into the zip; the embedded data exists solely
			// as XML in the package.
			embeddedDataQsInfo.exportFile(zos);
		}

	}

	@Override
	public void endCleanFiles()
	{
		// 清除内嵌式数据特殊字段对象中的文件
		if (embeddedDataQsInfo != null)
		{
			// This mirrors exportFile: only the QsInfo object is asked to remove files, since it
			// is the only one that wrote any.
			embeddedDataQsInfo.endCleanFiles();
		}
	}

}
