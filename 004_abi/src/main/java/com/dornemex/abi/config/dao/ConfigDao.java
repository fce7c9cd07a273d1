/*
 * Reads configuration values for a list of keys from the config table with one parameterized IN
 * query and returns them as a key-to-value map.
 */
package com.dornemex.abi.config.dao;

import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ResultHandler;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.util.SqlUtil;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConfigDao {

    private IDBExecutor dbExecutor;

    public ConfigDao(IDBExecutor dbExecutor){
        this.dbExecutor = dbExecutor;
    }

    public Map<String, String> getConfigByKeys(List<String> keys) throws AbstractIntegratedException, SQLException {
        // The keys are bound in list order as the query parameters, so the placeholder count comes
        // from keys.size(); ConfigDomain only calls this with a non-empty list.
        String sql = SqlUtil.appendInCondition(SQLConstant.GET_CONFIG_BY_KEYS, keys.size());
        return this.dbExecutor.query(sql, keys.toArray(), new ResultHandler<Map<String, String>>() {

            @Override
            public Map<String, String> handle(ResultSet rs) throws SQLException {
                Map<String, String> result = new HashMap<String, String>(16);

                while (rs.next()){
                    String key = rs.getString("FKEY");
                    // FVALUE is read as bytes and decoded with the platform default charset; keys
                    // absent from the table simply get no map entry.
                    String value = new String(rs.getBytes("FVALUE"));
                    result.put(key, value);
                }

                return result;
            }
        });
    }
}
