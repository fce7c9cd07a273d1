/*
 * Exports an analysis-center publish target. The publish path is resolved to a center group. That
 * group's four level names are copied into a path model and stored on the target as a JSON string,
 * together with the publish target type. When no group matches the path, publishObj is left
 * without a target.
 */
package com.dornemex.abi.imexport.exporter.common.publishtarget;

import com.dornemex.abi.common.exception.AbstractException;
import com.dornemex.abi.imexport.exporter.exception.ExportException;
import com.dornemex.abi.imexport.model.PackageMeta;
import com.dornemex.abi.imexport.model.publish.AbstractPublishObject;
import com.dornemex.abi.publish.model.PublishPO;
import com.dornemex.abi.publish.model.PublishTarget;
import com.dornemex.abi.publish.target.analysiscenter.dao.AnalysisCenterDAO;
import com.dornemex.abi.publish.target.analysiscenter.model.QingCenterGroupVO;
import com.dornemex.abi.publish.target.analysiscenter.model.QingCenterPathModel;
import com.dornemex.abi.util.JsonUtil;

import java.io.IOException;
import java.sql.SQLException;

/**
 * 推送到工作台-BI分析中心 的相关实现类
 */
public class QingCenterExporter extends AbstractPublishExporter {

    private AnalysisCenterDAO analysisCenterDAO;

    /**
     * Built on first use, so the inherited setters must have run before exportTarget is called;
     * later setter calls do not replace it.
     */
    private AnalysisCenterDAO getAnalysisCenterDAO(){
        if(analysisCenterDAO == null) {
            analysisCenterDAO = new AnalysisCenterDAO(userContext, dbExecutor);
        }
        return analysisCenterDAO;
    }

    @Override
    public void exportTarget(AbstractPublishObject publishObj, PublishPO publishPO, PackageMeta meta)
            throws ExportException, SQLException, AbstractException, IOException {
        PublishTarget publishTarget = new PublishTarget();

        //先检查该分组是否存在
        QingCenterGroupVO qingCenterGroupVO = getAnalysisCenterDAO().loadCenterGroupByPublishPath(publishPO.getPath());
        // A null group means the path has no matching center group, and nothing is set on
        // publishObj.
        if (qingCenterGroupVO != null) {
            QingCenterPathModel qingCenterPathModel = new QingCenterPathModel();
            // All four level names are copied as the DAO returns them, so the hierarchy fits into
            // one string field.
            qingCenterPathModel.setCenterName1(qingCenterGroupVO.getLevelName1());
            qingCenterPathModel.setCenterName2(qingCenterGroupVO.getLevelName2());
            qingCenterPathModel.setCenterName3(qingCenterGroupVO.getLevelName3());
            qingCenterPathModel.setCenterName4(qingCenterGroupVO.getLevelName4());
            //记录推送目标路径信息
            publishTarget.setPath(JsonUtil.encodeToString(qingCenterPathModel));
            publishTarget.setTargetType(publishPO.getPublishTargetType());

            publishObj.setPublishTarget(publishTarget);
        }
    }

}
