/*
 * Expands the flex properties of a design entity, but only when built for the extract scene; in
 * every other scene, process does nothing.
 */
package com.dornemex.abi.data.model.runtime.process;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.data.domain.source.AbstractDataSourceDomain;
import com.dornemex.abi.data.model.designtime.AbstractSource;
import com.dornemex.abi.data.model.designtime.Entity;

public class FixFlexFieldRuntimeProcess {
	private BoxFixScene fixScene;
	
	public FixFlexFieldRuntimeProcess(BoxFixScene boxFixScene) {
		this.fixScene = boxFixScene;
	}

	public void process(UserContext userContext, AbstractDataSourceDomain sourceDomain, AbstractSource source,
			Entity dmEntity) {
		if (fixScene == BoxFixScene.extract) {
			// A fresh expander is created on each call. The user context, data source domain and
			// source arguments are not read here.
			ExpandFlexPropertyRuntimeProcess expandFlexPropertyRuntimeProcess = new ExpandFlexPropertyRuntimeProcess();
			expandFlexPropertyRuntimeProcess.process(dmEntity);
		}
	}

}
