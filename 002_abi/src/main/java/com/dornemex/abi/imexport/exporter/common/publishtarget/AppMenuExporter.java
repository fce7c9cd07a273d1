/*
 * Exports an app-menu publish target by copying the publish record's path and target type into a
 * new PublishTarget and attaching it to the publish object.
 */
package com.dornemex.abi.imexport.exporter.common.publishtarget;

import com.dornemex.abi.imexport.model.PackageMeta;
import com.dornemex.abi.imexport.model.publish.AbstractPublishObject;
import com.dornemex.abi.publish.model.PublishPO;
import com.dornemex.abi.publish.model.PublishTarget;

/**
 * 推送到应用菜单 导出类：推送目标路径即菜单路径
 */
public class AppMenuExporter extends AbstractPublishExporter {

    @Override
    public void exportTarget(AbstractPublishObject publishObj, PublishPO publishPO, PackageMeta meta) {
        PublishTarget publishTarget = new PublishTarget();
        publishTarget.setPath(publishPO.getPath());
        publishTarget.setTargetType(publishPO.getPublishTargetType());
        publishObj.setPublishTarget(publishTarget);
    }
}
