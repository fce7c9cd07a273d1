/*
 * Reads a publish's card image entry as raw bytes and stores them on that publish's card model.
 */
package com.dornemex.abi.manage.imexport.collector.subject.publish;

import com.dornemex.abi.manage.exception.ImportThemeException;
import com.dornemex.abi.manage.imexport.collector.util.ImportUtil;
import com.dornemex.abi.manage.imexport.model.po.CardPublishModel;
import com.dornemex.abi.manage.imexport.model.runtime.SubjectPublishImportModel;

import java.io.IOException;
import java.util.zip.ZipInputStream;

/**
 * 卡片图片读取器，将图片内容设置到卡片发布模型
 */
public class CardPngCollector extends AbstractSubjectPublishModelCollector
{

	@Override
	protected void doCollect(ZipInputStream zis, SubjectPublishImportModel publishImportModel) throws ImportThemeException
	{
		// The publish model must already be a CardPublishModel; another type fails the cast, and a
		// null model fails at the setter with NullPointerException.
		CardPublishModel cardPublishModel = (CardPublishModel) publishImportModel.getPublishModel();
		try
		{
			byte[] imageContent = ImportUtil.getBytesFromZipInputStream(zis);
			cardPublishModel.setCardPngContent(imageContent);
		} catch (IOException e)
		{
			throw new ImportThemeException(e);
		}
	}

}
