/*
 * Decides what to do with an entity whose live table is missing or carries an error. In
 * data-modeling and preview it records a table-not-exist error and keeps the entity; in other
 * scenes it may ask for deletion, depending on the entity and the domain.
 */
package com.dornemex.abi.table.domain.process;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.data.model.designtime.Entity;
import com.dornemex.abi.data.model.designtime.EntityErrorInfo;
import com.dornemex.abi.data.model.designtime.EntityErrorState;
import com.dornemex.abi.data.model.runtime.process.BoxFixScene;
import com.dornemex.abi.data.util.EntityErrorHelper;
import com.dornemex.abi.table.domain.source.AbstractDataSourceDomain;

/**
 * 不完整实体处理
 * 对于没有对应物理表的实体给出错误信息
 */
public class STFixIllegalEntityRuntimeProcess {
	private BoxFixScene scene;

	public STFixIllegalEntityRuntimeProcess(BoxFixScene scene) {
		this.scene = scene;
	}

	/**
	 * @param userContext
	 * @param dsDomain
	 * @param dmEntity
	 * @param liveEntity
	 * @return 是否不完整的实体
	 */
	public boolean process(UserContext userContext, AbstractDataSourceDomain dsDomain, Entity dmEntity,
			Entity liveEntity) {
		// Here a missing or errored live entity only gets a TABLENOTEXIST error, formatted with
		// the entity alias, which replaces any earlier error info; false is always returned.
		if (this.scene == BoxFixScene.datamodeling || this.scene == BoxFixScene.preview) {
			if (null == liveEntity || EntityErrorHelper.isErrorExist(liveEntity)) {
				EntityErrorInfo errorInfo = new EntityErrorInfo(EntityErrorState.TABLENOTEXIST);
				errorInfo.setErrorCode(EntityErrorState.TABLENOTEXIST.getCode());
				String msg = EntityErrorState.TABLENOTEXIST.getI18n(userContext);
				String errorMsg = String.format(msg, dmEntity.getAlias());
				errorInfo.setErrorDesc(errorMsg);
				dmEntity.setErrorInfo(errorInfo);
			}
			return false;
		}
		// Deletion applies only to entities with a direct model, or to online-change sources in
		// the extract scene, and only when the live entity is missing or errored.
		if (dmEntity.hasDirectModel() || (dsDomain.canEntityChangeOnline() && this.scene == BoxFixScene.extract)) {
			if (liveEntity == null || EntityErrorHelper.isErrorExist(liveEntity)) {
				return true;
			}
		}
		// Every other case keeps the entity.
		return false;
	}

}
