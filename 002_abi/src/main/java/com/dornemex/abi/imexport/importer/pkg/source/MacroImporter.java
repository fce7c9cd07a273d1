/*
 * Imports one exported macro into the target and records its new ID in the parameter model's
 * importIds. Without manage authority, or if the macro was already mapped, it does nothing. SQL
 * macros are first linked to the matching exported database connection. The save then retries on
 * conflicts: a duplicate UID is replaced only under the overwrite strategy, and a duplicate name
 * is renamed until unused.
 */
package com.dornemex.abi.imexport.importer.pkg.source;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.dbmanage.export.DBExportModelConvertor;
import com.dornemex.abi.dbmanage.model.DBConnection;
import com.dornemex.abi.imexport.importer.pkg.model.ImportParamModel;
import com.dornemex.abi.imexport.model.resource.ExportDBConnInfo;
import com.dornemex.abi.imexport.model.resource.ExportMacro;
import com.dornemex.abi.imexport.model.resource.ExportSQLMacro;
import com.dornemex.abi.imexport.util.ImExportUtil;
import com.dornemex.abi.macro.domain.AbstractMacroDomain;
import com.dornemex.abi.macro.domain.MacroCommonDomain;
import com.dornemex.abi.macro.domain.MacroDomainRegister;
import com.dornemex.abi.macro.exception.MacroDuplicateNameException;
import com.dornemex.abi.macro.exception.MacroDuplicateUidException;
import com.dornemex.abi.macro.exception.MacroException;
import com.dornemex.abi.macro.model.vo.Macro;
import com.dornemex.abi.macro.model.vo.SQLMacro;
import com.dornemex.abi.manage.imexport.model.vo.ExportThemeVO;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public class MacroImporter {
	private UserContext userContext;
	private ITransactionManagement tx;
	private IDBExecutor dbExecutor;
	
	private MacroCommonDomain macroCommonDomain;

	public MacroImporter(UserContext userContext, ITransactionManagement tx,
			IDBExecutor dbExecutor) {
		this.userContext = userContext;
		this.tx = tx;
		this.dbExecutor = dbExecutor;
	}

	public void doImportWithoutTx(ImportParamModel importParamModel,
			ExportMacro exportMacro, List<ExportDBConnInfo> dbConnInfos) throws MacroException,
			AbstractIntegratedException, SQLException {
		
		// Returns without touching importIds, so the macro stays unmapped.
		if (!getMacroCommonDomain().hasManageAuthority()) {
			return;
		}
		
		String sourceStrategy = importParamModel.getSourceStrategy();
		ExportThemeVO.StrategyType sourceStrategyEnum = ExportThemeVO.StrategyType
				.valueOf(sourceStrategy);

		Map<String, String> importIds = importParamModel.getImportIds();
		String oldMacroId = exportMacro.getId();
		// A non-null mapping means this macro was already imported for the package. A null
		// mapping, as stored after an ignored duplicate, lets it be tried again.
		if (importIds.get(oldMacroId) != null) {
			return;
		}

		String newMacroId = null;

		Macro macroVO = exportMacro.toMacro();
		AbstractMacroDomain macroDomain = MacroDomainRegister.getMacroDomain(
				exportMacro.getType(), this.dbExecutor, this.tx, userContext);
		
		// Copies the referenced connection hash, then attaches the connection whose source hash
		// matches. If several match the last wins, and if none match no connection is set.
		if(macroVO instanceof SQLMacro){
			String refDBHashcode=((ExportSQLMacro)exportMacro).getRefDBHashcode();
			((SQLMacro)macroVO).setRefDBHashCode(refDBHashcode);
			for(ExportDBConnInfo dbConn : dbConnInfos){
				if(dbConn.getDbSource().getSourceHashCode().equals(refDBHashcode)){
					DBConnection dbConnection=DBExportModelConvertor.convertExportModelToDBConn(dbConn);
					((SQLMacro)macroVO).setDBInfo(dbConnection);
				}
			}
		}
		
		try {
			macroDomain.saveMacroWithoutTx(macroVO, false);
			newMacroId = macroVO.getFid();
		} catch (MacroDuplicateUidException e) {
			// 如果UID重复
			if (ExportThemeVO.StrategyType.overwrite == sourceStrategyEnum) {
				// 覆盖则删除再保存
				macroDomain.deleteMacroByUidWithoutTx(exportMacro.getUid());
				// Deletes by the exported UID before saving again so the second save does not hit
				// the same conflict.
				macroDomain.saveMacroWithoutTx(macroVO, false);
				newMacroId = macroVO.getFid();
			}
			// 否则什么也不做
		} catch (MacroDuplicateNameException e) {
			// 如果名字重复, 则重命名后再次尝试
			String name = macroVO.getName();
			name = ImExportUtil.rename(name);
			// Renames repeatedly until the name is free, then saves once more. A different
			// conflict on that save propagates.
			while (macroDomain.isMacroNameExist(name)) {
				name = ImExportUtil.rename(name);
			}
			macroVO.setName(name);
			macroDomain.saveMacroWithoutTx(macroVO, false);
			newMacroId = macroVO.getFid();
		}

		// Stays null when a duplicate UID is not overwritten, so references to this macro get no
		// new ID.
		importIds.put(oldMacroId, newMacroId);
	}

	private MacroCommonDomain getMacroCommonDomain() {
        if(macroCommonDomain==null){
            macroCommonDomain=new MacroCommonDomain(dbExecutor,userContext);
        }
        return macroCommonDomain;
	}
}
