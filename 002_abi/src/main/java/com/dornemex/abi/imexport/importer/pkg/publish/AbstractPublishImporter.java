/*
 * Base for importers of published content. A caller injects the user context, database executor,
 * transaction manager and schedule engine through the setters, then calls doImport with the
 * unpacked package path, the shared import model and the parsed publish objects. Subclasses name
 * their scene and do the import, reaching shared publish logic through getCommonPublishDomain.
 */
package com.dornemex.abi.imexport.importer.pkg.publish;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.exception.AbstractException;
import com.dornemex.abi.imexport.importer.pkg.model.ImportParamModel;
import com.dornemex.abi.imexport.model.publish.LongerSquarePublishObject;
import com.dornemex.abi.imexport.model.publish.dashboard.DsbPublishObject;
import com.dornemex.abi.publish.domain.CommonPublishDomain;
import com.dornemex.abi.schedule.IScheduleEngine;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

public abstract class AbstractPublishImporter {

    protected UserContext userContext;
    protected IDBExecutor dbExecutor;
    protected ITransactionManagement tx;
    protected IScheduleEngine scheduleEngine;

    protected CommonPublishDomain commonPublishDomain;

    /**
     * Builds the domain on first use from the current context, transaction manager and executor,
     * then keeps it. Setters called after that first use do not reach the stored domain, so inject
     * all dependencies before it is needed.
     */
    protected CommonPublishDomain getCommonPublishDomain() {
        if (commonPublishDomain == null) {
            commonPublishDomain = new CommonPublishDomain(userContext, tx, dbExecutor);
        }
        return commonPublishDomain;
    }

    public void setUserContext(UserContext userContext) {
        this.userContext = userContext;
    }

    public void setDBExecutor(IDBExecutor dbExecutor) {
        this.dbExecutor = dbExecutor;
    }

    public void setTx(ITransactionManagement tx) {
        this.tx = tx;
    }

    public void setScheduleEngine(IScheduleEngine scheduleEngine) {
        this.scheduleEngine = scheduleEngine;
    }


    /**
     * 获取当前发布场景（长方形、大屏、仪表盘）
     */
    public abstract String getScene();


    /**
     * 开始导入
     *
     * @param rootPath                  文件解压路径
     * @param longerSquarePublishObject 长方形
     * @param dsbPublishObject          大屏、仪表盘
     */
    public abstract void doImport(String rootPath,
                                  ImportParamModel paramModel,
                                  List<LongerSquarePublishObject> longerSquarePublishObject,
                                  List<DsbPublishObject> dsbPublishObject) throws IOException, SQLException, AbstractException;

}
