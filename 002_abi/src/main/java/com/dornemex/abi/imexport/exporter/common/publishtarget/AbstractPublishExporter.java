/*
 * Base for exporters that turn one stored publish record into the publish-target part of an export
 * package. A caller injects the user context, database executor and transaction handle through the
 * setters, then calls exportTarget, which reads publishPO and may set a target on publishObj and
 * add resource paths to meta. CardExporter and QingCenterExporter build their DAOs lazily from
 * these fields, so the setters must run before the first export.
 */
package com.dornemex.abi.imexport.exporter.common.publishtarget;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.exception.AbstractException;
import com.dornemex.abi.imexport.exporter.exception.ExportException;
import com.dornemex.abi.imexport.model.PackageMeta;
import com.dornemex.abi.imexport.model.publish.AbstractPublishObject;
import com.dornemex.abi.publish.model.PublishPO;

import java.io.IOException;
import java.sql.SQLException;

public abstract class AbstractPublishExporter {

    protected UserContext userContext;

    protected IDBExecutor dbExecutor;

    protected ITransactionManagement tx;

    public void setUserContext(UserContext userContext) {
        this.userContext = userContext;
    }

    public void setDBExecutor(IDBExecutor dbExecutor) {
        this.dbExecutor = dbExecutor;
    }

    public void setTx(ITransactionManagement tx) {
        this.tx = tx;
    }

    /**
     * 导出推送对象
     */
    public abstract void exportTarget(AbstractPublishObject publishObj, PublishPO publishPO,
                                      PackageMeta meta)
            throws ExportException, SQLException, AbstractException, IOException;

}
