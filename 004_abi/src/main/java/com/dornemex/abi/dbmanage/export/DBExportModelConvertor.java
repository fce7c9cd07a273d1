/*
 * Copies DBConnection fields to and from the ExportDBConnInfo model used for import and export.
 * Only name, source and source type survive a round trip. The id is written on export but not read
 * back on import, so an imported connection starts without one. Sharing, creators, times and
 * granted users and roles are not carried either way.
 */
package com.dornemex.abi.dbmanage.export;

import com.dornemex.abi.dbmanage.model.DBConnection;
import com.dornemex.abi.imexport.model.resource.ExportDBConnInfo;

public class DBExportModelConvertor {

  public static ExportDBConnInfo convertDBConnToExportModel(
      DBConnection dbConn) {
    ExportDBConnInfo exportModel = new ExportDBConnInfo();
    exportModel.setId(dbConn.getId());
    exportModel.setName(dbConn.getName());
    exportModel.setDbSource(dbConn.getDbSource());
    exportModel.setDbSourceType(dbConn.getDbSourceType());

    return exportModel;
  }

  public static DBConnection convertExportModelToDBConn(
      ExportDBConnInfo exportModel) {
    // The new connection keeps the DBConnection default of shared = true, whatever the exported
    // one had.
    DBConnection dbConnection = new DBConnection();
    dbConnection.setName(exportModel.getName());
    dbConnection.setDbSource(exportModel.getDbSource());
    dbConnection.setDbSourceType(exportModel.getDbSourceType());

    return dbConnection;
  }
}
