/*
 * Builds the detail view for a message about a database connection. It loads the connection named
 * by the message's business id and copies its name into a PublicDBMessageVO. Depending on the kind
 * of source, it also copies a database name and type. It then decodes the message body as the
 * operation type and fills the common message fields. The DAO is created lazily from the inherited
 * dbExecutor. Parse failures of the stored source are only logged, so a detail view is still
 * returned.
 */
package com.dornemex.abi.dbmanage.message;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.xml.XmlParsingException;
import com.dornemex.abi.data.exception.ModelParseException;
import com.dornemex.abi.data.model.designtime.DBConnectionType;
import com.dornemex.abi.data.model.designtime.source.DBSource;
import com.dornemex.abi.data.model.designtime.source.SuperQuerySource;
import com.dornemex.abi.dbmanage.dao.DBConnectionDao;
import com.dornemex.abi.dbmanage.model.DBConnection;
import com.dornemex.abi.dbmanage.model.DBConnectionPO;
import com.dornemex.abi.message.domain.AbstractMessageDomain;
import com.dornemex.abi.message.model.po.MessagePO;
import com.dornemex.abi.message.model.vo.AbstractMessageDetailVO;
import com.dornemex.abi.util.LogUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;

public class PublicDBMessageDomain extends AbstractMessageDomain {
  
  private DBConnectionDao dbConnectionDao;
  
  /**
   * Built on first call and cached in the field; later calls reuse the same DAO and executor.
   */
  private DBConnectionDao getDBConnectionDao() {
    if (dbConnectionDao == null) {
      dbConnectionDao = new DBConnectionDao(dbExecutor);
    }
    return dbConnectionDao;
  }
  
  public PublicDBMessageDomain(UserContext userContext,
      IDBExecutor dbExecutor, ITransactionManagement tx) {
    super(userContext, dbExecutor, tx);
  }

  @Override
  public AbstractMessageDetailVO queryMessageDetailById(MessagePO messagePO, String userId) 
      throws AbstractIntegratedException, SQLException {
    
    DBConnectionPO dbConnectionPO;
    PublicDBMessageVO publicDBMessageVO = new PublicDBMessageVO();
    // A missing connection leaves name, database name and type unset, but the operation type and
    // common fields are still filled and the view returned.
    dbConnectionPO = this.getDBConnectionDao().loadDBConnection(messagePO.getBizId());
    if(dbConnectionPO != null){
    	publicDBMessageVO.setName(dbConnectionPO.getName());
        try {
            DBConnection dbConnection = dbConnectionPO.toDBConnection();
            // Plain database sources supply the database name and type directly from DBSource.
            if(dbConnection.getDbSource() instanceof DBSource)
            {
              publicDBMessageVO.setDbName(((DBSource)dbConnection.getDbSource()).getDbName());
              publicDBMessageVO.setDbSourceType(((DBSource)dbConnection.getDbSource()).getDbType().toPersistance());
            }
            // A public SuperQuery source then sets its schema as the database name and FLYDB as
            // the type. A non-public one adds nothing here.
            if(dbConnection.getDbSource().getDBConnectionType() == DBConnectionType.SuperQuery){
            	SuperQuerySource superQuerySource = (SuperQuerySource)dbConnection.getDbSource();
            	if(superQuerySource.isPublic()){
            		publicDBMessageVO.setDbName(superQuerySource.getSchema());
            		publicDBMessageVO.setDbSourceType(DBSource.DBType.FLYDB.toPersistance());
            	}
            }
        } catch (XmlParsingException e) {
            // Each parse failure is only logged, so the view keeps the name but has no database
            // name or type.
            LogUtil.error("toDBConnection", e);
        } catch (IOException e) {
            LogUtil.error("toDBConnection", e);
        } catch (ModelParseException e) {
            LogUtil.error("toDBConnection", e);
        }
    }
    try {
      // The message content holds the operation type as UTF-8 bytes. Every Java platform supports
      // UTF-8, but the checked exception must still be caught.
      String operTypeName = new String(messagePO.getMessageContent(),"utf-8");
      publicDBMessageVO.setOperType(operTypeName);
    } catch (UnsupportedEncodingException e) {
      LogUtil.error("convert opertype error",e);
    }
    // Common message fields are filled last from messagePO and userId, after the type-specific
    // ones.
    setBaseMessageVo(publicDBMessageVO, messagePO, userId);
    return publicDBMessageVO;
  }

}
