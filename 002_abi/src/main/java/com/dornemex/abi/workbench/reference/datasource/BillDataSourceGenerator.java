/*
 * Builds a bill-type workbench data source whose tables come straight from the model book's meta
 * tables. It then attaches the card and stamps the data source with the publish tag id and the
 * bill and workbench types.
 */
package com.dornemex.abi.workbench.reference.datasource;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.exception.AbstractException;
import com.dornemex.abi.core.model.analysis.ModelBook;
import com.dornemex.abi.publish.model.PublishPO;
import com.dornemex.abi.workbench.model.gpt.SceneType;
import com.dornemex.abi.workbench.model.gpt.SourceType;
import com.dornemex.abi.workbench.model.gpt.WorkbenchDataSource;

import java.sql.SQLException;

public class BillDataSourceGenerator extends AbstractPublishDataSourceGenerator {

    public BillDataSourceGenerator(UserContext userContext, IDBExecutor dbExecutor, ITransactionManagement tx) {
        super(userContext, dbExecutor, tx);
    }

    @Override
    public WorkbenchDataSource createPublishDataSource(String refUid, PublishPO publishPO, ModelBook modelBook) throws AbstractException, SQLException {
        // This is null when the model book is null or its meta has no tables, and the caller then
        // gets null as well.
        WorkbenchDataSource ds = DataSourceBuilder.buildDataSourceFromModelBook(modelBook);
        if (ds == null) {
            return null;
        }

        buildCard(refUid, publishPO, modelBook, ds);

        // The data source id is the publish tag id, while the card attached above uses refUid as
        // its id.
        ds.setId(publishPO.getTagId());
        ds.setSourceType(SourceType.bill);
        ds.setSceneType(SceneType.workbench);
        return ds;
    }
}
