/*
 * Decides how to treat a design entity whose live table is missing or has errors, depending on the
 * scene. In the data-modeling and preview scenes, it records a table-not-exist error on the entity
 * and never asks for deletion. In other scenes, it only returns whether the entity may be deleted.
 */
package com.dornemex.abi.data.model.runtime.process;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.data.domain.source.AbstractDataSourceDomain;
import com.dornemex.abi.data.model.designtime.Entity;
import com.dornemex.abi.data.model.designtime.EntityErrorInfo;
import com.dornemex.abi.data.model.designtime.EntityErrorState;
import com.dornemex.abi.data.util.EntityErrorHelper;

public class FixIllegalEntityRuntimeProcess {

	private BoxFixScene scene;

	public FixIllegalEntityRuntimeProcess(BoxFixScene scene) {
		this.scene = scene;
	}

	/**
	 * 修复未知原因，比如表不存在，
	 * 返回true表示出错，该模型可以删除，false表示没有出错
	 */
	public boolean process(UserContext userContext, AbstractDataSourceDomain sourceDomain, Entity dmEntity,
			Entity liveEntity) {
		if (scene == BoxFixScene.datamodeling || scene == BoxFixScene.preview) {
			if ((null == liveEntity) || EntityErrorHelper.isErrorExist(liveEntity)) {
				EntityErrorInfo errorInfo = new EntityErrorInfo(EntityErrorState.TABLENOTEXIST);
				errorInfo.setErrorCode(EntityErrorState.TABLENOTEXIST.getCode());
				String msg = EntityErrorState.TABLENOTEXIST.getI18n(userContext);
				// The localized message is a format string that is filled with the design entity's
				// alias.
				String errorMsg = String.format(msg, dmEntity.getAlias());
				errorInfo.setErrorDesc(errorMsg);
				dmEntity.setErrorInfo(errorInfo);
			}
			return false;
		} else {
			// Returns true only when the live entity is missing or has errors and, in addition,
			// either the entity has a direct model or the source can change entities online and
			// the scene is extract. Example: in the extract scene with a null live entity, no
			// direct model and canEntityChangeOnline true, the first clause is false and the
			// second is false, so the result is true.
			if ((!dmEntity.hasDirectModel() && // 实体是否是自定义直连表
					(!sourceDomain.canEntityChangeOnline() || scene != BoxFixScene.extract)) // 不能轮巡时
																											// 只有在初始化时需要删除不存在的实体
					|| (liveEntity != null && !EntityErrorHelper.isErrorExist(liveEntity))) {// 实时模型表存在且无错误时，不需要删除
				return false;
			}
			return true;
		}
	}
}
