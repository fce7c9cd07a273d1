/*
 * Carries a data subject (theme) for a publish package: its group, the theme itself, its
 * data-modeling object and its QsInfo object. toXml nests all of them inside a Subject element
 * under CarryDataInfo, and fromXml rebuilds them from the same layout. exportFile writes the
 * data-modeling and QsInfo files into the zip, and endCleanFiles asks the same two objects to
 * delete them afterwards. The group's category is written only when a theme is also set, because
 * it sits inside the themeVO branch.
 */
package com.dornemex.abi.imexport.model.publish.subject;

import com.dornemex.abi.common.namespace.NameSpace;
import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlParsingException;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.data.exception.ModelParseException;
import com.dornemex.abi.imexport.model.publish.AbstractCarryDataInfo;
import com.dornemex.abi.imexport.model.subject.DataModelingObject;
import com.dornemex.abi.imexport.model.subject.SubjectQsInfo;
import com.dornemex.abi.manage.model.ThemeGroupVO;
import com.dornemex.abi.manage.model.ThemeVO;
import com.dornemex.abi.publish.model.PublishPO;
import com.dornemex.abi.util.StringUtils;

import java.io.IOException;
import java.util.zip.ZipOutputStream;

/**
 * <p>
 * <b>描述：</b>发布包数据包装（数据主题）
 * <p>
 */
public class SubjectCarryDataInfo extends AbstractCarryDataInfo
{
	// 主题分类
	private ThemeGroupVO themeGroupVO;
	// 主题对象
	private ThemeVO themeVO;
	// 数据建模对象
	private DataModelingObject dataModelingObj;

	/**
	 * Special-column data of the subject; it is written as a QsInfo child and exported to the zip
	 * together with the data-modeling files.
	 */
	private SubjectQsInfo subjectQsInfo;

	/**
	 * 获取 themeGroupVO
	 * 
	 * @return 返回 themeGroupVO
	 */
	public ThemeGroupVO getThemeGroupVO()
	{
		return themeGroupVO;
	}

	/**
	 * 设置 themeGroupVO
	 * 
	 * @param themeGroupVO
	 *            对themeGroupVO进行赋值
	 */
	public void setThemeGroupVO(ThemeGroupVO themeGroupVO)
	{
		this.themeGroupVO = themeGroupVO;
	}

	/**
	 * 获取 themeVO
	 * 
	 * @return 返回 themeVO
	 */
	public ThemeVO getThemeVO()
	{
		return themeVO;
	}

	/**
	 * 设置 themeVO
	 * 
	 * @param themeVO
	 *            对themeVO进行赋值
	 */
	public void setThemeVO(ThemeVO themeVO)
	{
		this.themeVO = themeVO;
	}

	/**
	 * 获取 dataModelingObj
	 * 
	 * @return 返回 dataModelingObj
	 */
	public DataModelingObject getDataModelingObj()
	{
		return dataModelingObj;
	}

	/**
	 * 设置 dataModelingObj
	 * 
	 * @param dataModelingObj
	 *            对dataModelingObj进行赋值
	 */
	public void setDataModelingObj(DataModelingObject dataModelingObj)
	{
		this.dataModelingObj = dataModelingObj;
	}

	/**
	 * 获取 主题数据特殊列对象
	 * 
	 * @return 返回 subjectQsInfo
	 */
	public SubjectQsInfo getSubjectQsInfo()
	{
		return subjectQsInfo;
	}

	/**
	 * 设置 主题数据特殊列对象
	 * 
	 * @param subjectQsInfo
	 *            对subjectQsInfo进行赋值
	 */
	public void setSubjectQsInfo(SubjectQsInfo subjectQsInfo)
	{
		this.subjectQsInfo = subjectQsInfo;
	}

	/**
	 * 方法名：toXml<br>
	 * <b>参数：</b><br>
	 * 
	 * @param publishPO
	 *            参数：发布包信息
	 * @return 返回 数据包装信息 <br>
	 */
	@Override
	public IXmlElement toXml(PublishPO publishPO)
	{
		// 数据包装信息
		IXmlElement carryDataInfoElement = XmlUtil.createNode("CarryDataInfo");
		// The Subject node is always created and added, so even with every field null the output
		// holds an empty Subject inside CarryDataInfo.
		IXmlElement subjectElement = XmlUtil.createNode("Subject");
		if (themeVO != null)
		{
			subjectElement.setAttribute("id", themeVO.getThemeID());
			subjectElement.setAttribute("name", themeVO.getThemeName());
			// 判断该数据主题是否是预制
			String nameSpace = themeVO.isPreset() ? NameSpace.system.toPersistance() : NameSpace.user.toPersistance();
			// Preset themes are marked with the persisted form of NameSpace.system, and all others
			// with that of NameSpace.user.
			subjectElement.setAttribute("nameSpace", nameSpace);
			if (themeGroupVO != null)
			{
				// category appears only when both the theme and its group are set; a group without
				// a theme is not written at all.
				subjectElement.setAttribute("category", themeGroupVO.getThemeGroupName());
			}
			// The description goes into a Desc child as CDATA and is skipped when empty. fromXml
			// reads it back with getText.
			if (StringUtils.isNotEmpty(themeVO.getDescription()))
			{
				IXmlElement descElement = XmlUtil.createNode("Desc");
				XmlUtil.addCdata(descElement, themeVO.getDescription());
				subjectElement.addChild(descElement);
			}
		}
		if (dataModelingObj != null)
		{
			// publishPO must be non-null whenever a data-modeling object is set, because its id is
			// passed on here. exportFile hands the same object the publish id again.
			subjectElement.addChild(dataModelingObj.toXml(publishPO.getId()));
		}
		if (subjectQsInfo != null)
		{
			subjectElement.addChild(subjectQsInfo.toXml());
		}

		carryDataInfoElement.addChild(subjectElement);

		return carryDataInfoElement;
	}

	@Override
	public void fromXml(IXmlElement xml, String type, String version) throws ModelParseException, XmlParsingException,
			IOException
	{
		IXmlElement carryDataInfoElm = xml.getChild("CarryDataInfo");
		if (carryDataInfoElm != null)
		{
			IXmlElement subjectObjElement = carryDataInfoElm.getChild("Subject");
			if (subjectObjElement != null)
			{
				// 主题分类
				themeGroupVO = new ThemeGroupVO();
				// Once a Subject node exists, a new group and a new theme are created each time,
				// even when the attributes are missing. After such a parse these two fields are
				// never null.
				themeGroupVO.setThemeGroupName(subjectObjElement.getAttribute("category"));
				// 主题对象
				themeVO = new ThemeVO();
				themeVO.setThemeID(subjectObjElement.getAttribute("id"));
				themeVO.setThemeName(subjectObjElement.getAttribute("name"));
				// Preset is true only when the nameSpace attribute equals NameSpace.system.name();
				// any other value or a missing attribute gives false.
				themeVO.setPreset(NameSpace.system.name().equals(subjectObjElement.getAttribute("nameSpace")));

				IXmlElement descElement = subjectObjElement.getChild("Desc");
				// 描述节点可选
				if (descElement != null)
				{
					themeVO.setDescription(descElement.getText());
				}
				// 解析数据建模对象
				IXmlElement dataModelingElement = subjectObjElement.getChild("DataModeling");
				// Data modeling and QsInfo are optional. When either is absent, its field keeps
				// its previous value rather than being reset to null.
				if (dataModelingElement != null)
				{
					dataModelingObj = new DataModelingObject();
					dataModelingObj.fromXml(dataModelingElement, type, version);
				}

				// 解析主题的数据特殊字段对象
				IXmlElement subjectQsInfoElement = subjectObjElement.getChild("QsInfo");
				if (subjectQsInfoElement != null)
				{
					subjectQsInfo = new SubjectQsInfo();
					subjectQsInfo.fromXml(subjectQsInfoElement, type, version);
				}
			}
		}
	}

	@Override
	public void exportFile(String publishId, ZipOutputStream zos) throws IOException
	{
		// 导出数据建模文件
		if (this.dataModelingObj != null)
		{
			// Data-modeling files need the publish id, while the QsInfo object writes its files
			// from the zip stream alone.
			this.dataModelingObj.exportFile(publishId, zos);
		}

		// 导出主题的数据特殊字段文件
		if (subjectQsInfo != null)
		{
			subjectQsInfo.exportFile(zos);
		}
	}

	@Override
	public void endCleanFiles()
	{
		// 清除数据建模缓存文件
		if (dataModelingObj != null)
		{
			// The two caches are cleared independently, so a missing data-modeling object does not
			// stop the QsInfo cleanup.
			dataModelingObj.endCleanFiles();
		}
		// 清除主题数据特殊字段缓存文件
		if (subjectQsInfo != null)
		{
			subjectQsInfo.endCleanFiles();
		}
	}

}
