/*
 * Template for collectors of a subject's publish entries: the final collect finds or creates the
 * SubjectPublishImportModel for the publish named by the fourth path segment, then passes it to
 * doCollect, which each subclass implements to fill one part of it. All entries of one publish
 * therefore update the same model object.
 */
package com.dornemex.abi.manage.imexport.collector.subject.publish;

import com.dornemex.abi.manage.exception.ImportThemeException;
import com.dornemex.abi.manage.imexport.collector.ICollectable;
import com.dornemex.abi.manage.imexport.model.runtime.AbstractPublishImportModel;
import com.dornemex.abi.manage.imexport.model.runtime.AbstractThemeImportModel;
import com.dornemex.abi.manage.imexport.model.runtime.SubjectImportModel;
import com.dornemex.abi.manage.imexport.model.runtime.SubjectPublishImportModel;

import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipInputStream;

/**
 * 抽象的Publish收集器，仅负责获取发布的相对路径，并构造PublishImportModel到SubjectImportModel中，子类仅负责为PublishImportModel设置属性值
 * 
 * 
 */
public abstract class AbstractSubjectPublishModelCollector implements ICollectable
{

	/**
	 * Called once per entry with the publish model already registered in the subject's map and the
	 * stream positioned on that entry.
	 */
	abstract protected void doCollect(ZipInputStream zis, SubjectPublishImportModel publishImportModel) throws ImportThemeException;

	@Override
	public final void collect(ZipInputStream zis, String[] zipEntryPath, AbstractThemeImportModel exportThemeCollectModel) throws ImportThemeException
	{
		SubjectImportModel subjectCollectModel = (SubjectImportModel) exportThemeCollectModel;
		/*
		 * 将发布下的属性存储到属性模型
		 */
		Map<String, AbstractPublishImportModel> publishImportModels = subjectCollectModel.getPublishImportModels();
		// Created lazily and stored back so all publish collectors share one map; a HashMap keeps
		// no entry order.
		if (publishImportModels == null)
		{
			publishImportModels = new HashMap<String, AbstractPublishImportModel>();
			subjectCollectModel.setPublishImportModels(publishImportModels);
		}
		String publishName = zipEntryPath[3];
		// Any model already stored under this name must be a SubjectPublishImportModel, or the
		// cast throws ClassCastException.
		SubjectPublishImportModel publishImportModel = (SubjectPublishImportModel) publishImportModels.get(publishName);
		if (publishImportModel == null)
		{
			publishImportModel = new SubjectPublishImportModel();
			publishImportModels.put(publishName, publishImportModel);
		}
		
		doCollect(zis,publishImportModel);
	}

}
