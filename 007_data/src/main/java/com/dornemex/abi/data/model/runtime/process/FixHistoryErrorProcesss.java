/*
 * Delegates the repair of entities with historical errors to the data source domain. The box and
 * scene are fixed at construction. proccess skips the preview and analysis scenes, while the
 * overload process ignores the scene and passes the source in place of the box and the designtime
 * object map.
 */
package com.dornemex.abi.data.model.runtime.process;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.data.domain.source.AbstractDataSourceDomain;
import com.dornemex.abi.data.model.designtime.AbstractSource;
import com.dornemex.abi.data.model.designtime.Box;
import com.dornemex.abi.data.model.designtime.Entity;
import com.dornemex.abi.data.model.vo.DesigntimeDataObject;

import java.util.Map;

public class FixHistoryErrorProcesss {
	private Box box;
	private BoxFixScene fixScene;

	public FixHistoryErrorProcesss(Box box, BoxFixScene fixScene) {
		this.box = box;
		this.fixScene = fixScene;
	}

	public void proccess(UserContext userContext, AbstractDataSourceDomain sourceDomain, Entity dmEntity,
			Map<String, DesigntimeDataObject> designtimeDataObjectMap) {
		// 如果是预览场景，则无需执行该处理逻辑。
		if (fixScene == BoxFixScene.preview) {
			return;
		}
		if (fixScene == BoxFixScene.analysis) {
			return;
		}
		sourceDomain.fixHistoryErrorEntity(userContext, box, dmEntity, designtimeDataObjectMap);
	}

	public void process(UserContext userContext, AbstractDataSourceDomain sourceDomain, Entity dmEntity,
			AbstractSource source) {
		// Passes the data source domain as one of its own arguments and runs whatever the scene.
		sourceDomain.fixHistoryErrorEntity(userContext, sourceDomain, dmEntity, source);
	}
}
