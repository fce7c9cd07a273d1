package com.dornemex.abi.dbmanage.reference;

import com.dornemex.abi.common.context.IUserContextable;
import com.dornemex.abi.common.dao.IDBAccessable;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.dbmanage.model.DBRefInfo;
import com.dornemex.abi.dbmanage.model.DBRefInfoVO;

import java.sql.SQLException;
import java.util.List;

/**
 * 具体DB引用信息获取接口
 */
public interface IProviderDBRefDetail extends IUserContextable, IDBAccessable {
    /**
     * 获取具体的DB引用信息<br>
     * 
     * @param dbRefInfo
     * @return
     * @throws AbstractIntegratedException
     * @throws SQLException
     */
    List<DBRefInfoVO> getDBRefDetail(DBRefInfo dbRefInfo) throws AbstractIntegratedException, SQLException;
}
