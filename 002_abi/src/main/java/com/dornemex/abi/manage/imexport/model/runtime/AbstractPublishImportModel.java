package com.dornemex.abi.manage.imexport.model.runtime;

import com.dornemex.abi.imexport.model.po.AbstractPublishModel;

/**
 * Holder for one published model during a theme import. Instances are the values of
 * publishImportModels in AbstractThemeImportModel.
 */
public class AbstractPublishImportModel {
	private AbstractPublishModel publishModel;

	/**
	 * 设置publishModel.
	 *
	 * @param publishModel
	 *            the publishModel to set
	 */
	public void setPublishModel(AbstractPublishModel publishModel) {
		this.publishModel = publishModel;
	}

	/**
	 * 返回publishModel.
	 *
	 * @return the publishModel
	 */
	public AbstractPublishModel getPublishModel() {
		return publishModel;
	}
}
