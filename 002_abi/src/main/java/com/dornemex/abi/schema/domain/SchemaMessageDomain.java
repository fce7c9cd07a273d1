/*
 * Builds the detail view for a message that refers to a schema. It looks the schema up by the
 * message's business id. If the schema is found, it first synchronizes shared schemes for that
 * schema's form tag and source inside a required transaction, then reads the schema again. The
 * view is then filled with the app id, display name and full path resolved from the form tag
 * through IntegratedHelper. Base message fields are set on both the found and the not-found path.
 */
package com.dornemex.abi.schema.domain;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.message.domain.AbstractMessageDomain;
import com.dornemex.abi.message.model.po.MessagePO;
import com.dornemex.abi.message.model.vo.AbstractMessageDetailVO;
import com.dornemex.abi.schema.model.SchemaBO;
import com.dornemex.abi.schema.model.SchemaMessageVo;
import com.dornemex.abi.util.IntegratedHelper;

import java.sql.SQLException;

public class SchemaMessageDomain extends AbstractMessageDomain {

    private SchemaDomain schemaDomain;

    /**
     * Created on first use and then reused; it shares this domain's user context, transaction and
     * executor, so its queries run within the same transaction scope.
     */
    private SchemaDomain getSchemaDomain() {
        if (schemaDomain == null) {
            schemaDomain = new SchemaDomain();
            schemaDomain.setUserContext(userContext);
            schemaDomain.setTx(tx);
            schemaDomain.setDBExecutor(dbExecutor);
        }
        return schemaDomain;
    }


    public SchemaMessageDomain(UserContext userContext, IDBExecutor dbExecutor, ITransactionManagement tx) {
        super(userContext, dbExecutor, tx);
    }

    @Override
    public AbstractMessageDetailVO queryMessageDetailById(MessagePO messagePO, String userId) throws AbstractIntegratedException, SQLException {
        SchemaBO schemaBO = getSchemaDomain().findSchemaById(messagePO.getBizId());
        // A missing schema produces a view with only base message fields, and the sync is skipped.
        if (schemaBO == null) {
            SchemaMessageVo schemaMessageVo = new SchemaMessageVo();
            setBaseMessageVo(schemaMessageVo, messagePO, userId);
            return schemaMessageVo;
        }

        // Any exception marks the transaction for rollback and is rethrown. end runs in finally,
        // so the transaction scope closes on both success and failure.
        try {
            this.tx.beginRequired();
            getSchemaDomain().synchronizeSharedSchemes(schemaBO.getBizTag(), schemaBO.getSource());
        } catch (Exception e) {
            this.tx.markRollback();
            throw e;
        } finally {
            this.tx.end();
        }
        // Read again after the sync, so the view shows the row as it stands after
        // synchronizeSharedSchemes.
        schemaBO = getSchemaDomain().findSchemaById(messagePO.getBizId());
        String appId = IntegratedHelper.getAppIdByFormId(schemaBO.getBizTag());
        String formDisplayName = IntegratedHelper.queryFormDisplayName(schemaBO.getBizTag());
        String formPath = IntegratedHelper.queryFormFullPath(schemaBO.getBizTag());
        SchemaMessageVo schemaMessageVo = new SchemaMessageVo(schemaBO.getfId(), schemaBO.getSchemaName(), appId, schemaBO.getBizTag(), formDisplayName, formPath, schemaBO.getSource(), schemaBO.isSharedScheme());
        setBaseMessageVo(schemaMessageVo, messagePO, userId);
        return schemaMessageVo;
    }

}
