/*
 * Contract for a pluggable import step that runs outside a transaction, given the user context,
 * database executor and shared import parameters.
 */
package com.dornemex.abi.imexport.importer.pkg.integration;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.imexport.importer.pkg.model.ImportParamModel;

public interface IIntegrationImport {

    /**
     * 导入时集成业务（非事务）
     */
    void importIntegrationWithoutTx(UserContext context, IDBExecutor dbExecutor, ImportParamModel model);

}
