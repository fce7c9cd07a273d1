/*
 * Contract for looking up a workbench's data sources, either all of them by workbench id or those
 * selected through a ReferenceMap, and for statistics on a ReferenceMap.
 * WorkbenchDataSourceProvider creates the registered implementation.
 */
package com.dornemex.abi.workbench.domain;

import com.dornemex.abi.common.exception.AbstractException;
import com.dornemex.abi.workbench.model.ReferenceMap;
import com.dornemex.abi.workbench.model.StatisticsInfo;
import com.dornemex.abi.workbench.model.gpt.WorkbenchDataSource;

import java.sql.SQLException;
import java.util.List;

public interface IWorkbenchDataSource {

    List<WorkbenchDataSource> getDataSourceByWorkbenchId(String workbenchId) throws AbstractException, SQLException;

    List<WorkbenchDataSource> getDataSourceByReferenceMap(String workbenchId, ReferenceMap referenceMap)
        throws AbstractException, SQLException;

    StatisticsInfo getStatisticsInfo(ReferenceMap referenceMap) throws AbstractException;

}
