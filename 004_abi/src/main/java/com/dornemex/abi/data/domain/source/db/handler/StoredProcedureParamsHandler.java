/*
 * Drains a procedure-parameter result set into a list, one StoredProcedureParameter per row,
 * reading name, data type and IO type by position from columns 1 to 3. The IO type text is
 * interpreted according to the database type of the DBSource passed to the constructor.
 */
package com.dornemex.abi.data.domain.source.db.handler;

import com.dornemex.abi.data.domain.source.db.query.ResultSetHandler;
import com.dornemex.abi.data.domain.source.db.util.ParameterDataTypeUtil;
import com.dornemex.abi.data.model.designtime.StoredProcedureParameter;
import com.dornemex.abi.data.model.designtime.StoredProcedureParameterIoType;
import com.dornemex.abi.data.model.designtime.source.DBSource;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class StoredProcedureParamsHandler implements ResultSetHandler<List<StoredProcedureParameter>> {

	private DBSource dataBase;

	public StoredProcedureParamsHandler(DBSource dataBase) {
		this.dataBase = dataBase;
	}

	@Override
	public List<StoredProcedureParameter> handle(ResultSet rs) throws SQLException {
		List<StoredProcedureParameter> parameters = new ArrayList<>(10);
		while (rs.next()) {
			//去掉参数名称前面的@
			String name = rs.getString(1) == null ? "" : rs.getString(1).replaceFirst("@", "");
			String dataType = rs.getString(2);
			String dbIoType = rs.getString(3);

			StoredProcedureParameter parameter = new StoredProcedureParameter();
			parameter.setName(name);
			parameter.setDataType(ParameterDataTypeUtil.dbDataTypeToParameterDataType(dataType));
			parameter.setIoType(
					StoredProcedureParameterIoType.dbTypeToStoredProcedureParameterIoType(this.dataBase.getDbType(), dbIoType));
			parameters.add(parameter);
		}

		return parameters;
	}

}
