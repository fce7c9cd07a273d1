/*
 * Provides the shared save, update and delete flow for the macro record and leaves the
 * type-specific work to subclasses through abstract hooks such as saveWithoutTx, updateWithoutTx
 * and deleteWithoutTx. The executor, transaction manager and user context given to the constructor
 * are shared with collaborators that private getters create on first use and then reuse. The
 * WithoutTx methods run in whatever transaction the caller holds. saveMacro and updateMacro open
 * their own transaction, mark it for rollback on any exception, and write an operation log only
 * when no exception was thrown. Uid and name must each be unique across macros.
 */
package com.dornemex.abi.macro.domain;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.strategy.CustomStrategyRegistrar;
import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.dbmanage.domain.DBConnectionDomain;
import com.dornemex.abi.dbmanage.exception.DBManageException;
import com.dornemex.abi.imexport.model.resource.Resources;
import com.dornemex.abi.macro.dao.MacroManageDao;
import com.dornemex.abi.macro.exception.MacroDBConnectionNoExistException;
import com.dornemex.abi.macro.exception.MacroDuplicateNameException;
import com.dornemex.abi.macro.exception.MacroDuplicateUidException;
import com.dornemex.abi.macro.exception.MacroException;
import com.dornemex.abi.macro.exception.MacroNoAuthorityException;
import com.dornemex.abi.macro.exception.MacroNotFoundException;
import com.dornemex.abi.macro.model.PackageMeta;
import com.dornemex.abi.macro.model.po.MacroReference;
import com.dornemex.abi.macro.model.vo.Macro;
import com.dornemex.abi.macro.model.vo.MacroCheckResult;
import com.dornemex.abi.macro.model.vo.MacroValue;
import com.dornemex.abi.macro.model.vo.PreviewData;
import com.dornemex.abi.macro.model.vo.Reference;
import com.dornemex.abi.macro.oplog.MacroOpLogEnum;
import com.dornemex.abi.macro.strategy.IMacroCheckPermission;
import com.dornemex.abi.oplog.model.OpLogActionType;
import com.dornemex.abi.oplog.model.OpLogBO;
import com.dornemex.abi.util.IntegratedHelper;
import com.dornemex.abi.util.MacroCheckPermissionUtil;
import com.dornemex.abi.util.OpLogUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public abstract class AbstractMacroDomain {

	public static final int PREVIEW_ROW_LIMIT = 100;

	protected IDBExecutor dbExecutor;

	protected ITransactionManagement tx;

	protected UserContext userContext;

	private MacroCommonDomain commonDomain;

	/**
	 * Created once per instance on first call, from the same executor, transaction manager and
	 * user context as this domain.
	 */
	protected DBConnectionDomain getDBConnectionDomain() {
		if (dbConnectionDomain == null)
			dbConnectionDomain = new DBConnectionDomain(dbExecutor, tx, userContext);
		return dbConnectionDomain;
	}

	/**
	 * The strategy is looked up in CustomStrategyRegistrar on first call and cached, so later
	 * calls reuse the same instance.
	 */
	protected IMacroCheckPermission getMacroCheckPermission() {
		if (macroCheckPermission == null) {
			macroCheckPermission = CustomStrategyRegistrar.getStrategy(IMacroCheckPermission.class);
		}
		return macroCheckPermission;
	}

	public AbstractMacroDomain(IDBExecutor dbExecutor, ITransactionManagement tx, UserContext userContext) {
		this.dbExecutor = dbExecutor;
		this.tx = tx;
		this.userContext = userContext;
	}

	private MacroManageDao getMacroManageDao() {
		if (macroManageDao == null) {
			macroManageDao = new MacroManageDao(dbExecutor);
		}
		return macroManageDao;
	}

	private MacroCommonDomain getCommonDomain() {
		if (commonDomain == null) {
			commonDomain = new MacroCommonDomain(dbExecutor, userContext);
		}
		return commonDomain;
	}

	/**
	 * 不开启事务保存宏定义，Uid或名称重复时抛出异常
	 * 
	 * @param macro
	 *            宏定义信息
	 * @param checkExecutable
	 *            用于区分是否需要执行性校验检查
	 * @return 返回保存后的宏定义
	 * @throws MacroException
	 *             Macro模块
	 * @throws AbstractIntegratedException
	 *             集成异常模块
	 * @throws SQLException
	 *             数据库异常模块
	 */
	public Macro saveMacroWithoutTx(Macro macro, boolean checkExecutable)
			throws MacroException, AbstractIntegratedException, SQLException {
		String userId = userContext.getUserId();
		// 重复Uid检查
		Macro macroAlreadyExist = getMacroManageDao().loadMacroByUid(macro.getUid());
		if (macroAlreadyExist != null) {
			throw new MacroDuplicateUidException();
		}
		// 重复Name检查
		macroAlreadyExist = getMacroManageDao().loadMacroByName(macro.getName());
		if (macroAlreadyExist != null) {
			throw new MacroDuplicateNameException();
		}
		// The base row is written first because its generated id is needed for the reference
		// update, the fid and the subclass save.
		String macroId = getMacroManageDao().saveMacro(userId, macro);
		// 处理宏定义可能的待引用，如果有的话更新ToID
		getMacroManageDao().updateRefToIdByToPath(macro.getUid(), macroId);

		// References that were waiting on this uid now point at the new id, so the total counted
		// here can already be above zero.
		macro.setReference(loadMacroReference(macroId));
		String userName = IntegratedHelper.getUserName(userId);
		macro.setCreatorName(userName);
		macro.setModifierName(userName);
		// One timestamp is taken, so create and modify times are equal on a new macro.
		long currentTime = System.currentTimeMillis();
		macro.setCreateTime(currentTime);
		macro.setModifyTime(currentTime);
		macro.setFid(macroId);
		// The subclass stores its own part in the caller's transaction; by now the macro carries
		// fid, names, times and reference.
		return saveWithoutTx(macro, checkExecutable);
	}

	/**
	 * 保存宏定义
	 */
	public Macro saveMacro(Macro macro, boolean checkExecutable, String appID) throws MacroException {
		// beginRequired, markRollback on any failure and end in finally keep the transaction
		// balanced. MacroException passes through unchanged and every other exception is wrapped,
		// so callers only ever see MacroException.
		try {
			tx.beginRequired();
			saveMacroWithoutTx(macro, checkExecutable);
		} catch (MacroException e) {
			tx.markRollback();
			throw e;
		} catch (Exception e) {
			tx.markRollback();
			throw new MacroException(e);
		} finally {
			tx.end();
		}
		// Logging runs only when no exception was thrown, after tx.end. The returned object is the
		// argument as filled in by saveMacroWithoutTx; the value returned by saveWithoutTx is not
		// used here.
		List<String> params = new ArrayList<>(1);
		params.add(macro.getName());
		OpLogUtil.addLog(new OpLogBO(OpLogActionType.NEW, MacroOpLogEnum.NewMacro.getOpDesc(), params), appID);
		return macro;
	}

	/**
	 * True when loadMacroByName finds any macro with this name.
	 */
	public boolean isMacroNameExist(String name) throws AbstractIntegratedException, SQLException {
		Macro macro = getMacroManageDao().loadMacroByName(name);
		return (macro != null);
	}

	/**
	 * 更新宏定义
	 */
	public Macro updateMacro(Macro macro, String appID) throws AbstractIntegratedException, SQLException, MacroException {
		String fId = macro.getFid();
		String userId = userContext.getUserId();

		// 未找到要更新的宏定义
		Macro oldMacro = getMacroManageDao().loadMacro(fId);
		// These lookups run before the transaction begins, so a failure here leaves nothing to
		// roll back.
		if (oldMacro == null) {
			throw new MacroNotFoundException();
		}
		// 重复Uid检查
		Macro macroAlreadyExist = getMacroManageDao().loadMacroByUid(macro.getUid());
		// A match is a conflict only if it belongs to another macro. Keeping the macro's own uid
		// finds itself with the same fid and passes; taking another macro's uid throws. The name
		// check below follows the same rule.
		if (macroAlreadyExist != null && !macroAlreadyExist.getFid().equals(fId)) {
			throw new MacroDuplicateUidException();
		}
		// 重复Name检查
		macroAlreadyExist = getMacroManageDao().loadMacroByName(macro.getName());
		if (macroAlreadyExist != null && !macroAlreadyExist.getFid().equals(fId)) {
			throw new MacroDuplicateNameException();
		}
		try {
			tx.beginRequired();
			getMacroManageDao().updateMacro(macro, userId);
			
			macro.setModifierName(IntegratedHelper.getUserName(userId));
			macro.setModifyTime(System.currentTimeMillis());
			macro.setReference(loadMacroReference(fId));
			// oldMacro gives the subclass the stored state to compare against, and the macro it
			// returns is what this method logs and returns.
			macro = updateWithoutTx(macro, oldMacro);
		} catch (MacroDBConnectionNoExistException e) {
			tx.markRollback();
			throw e;
		} catch (MacroNoAuthorityException e) {
			tx.markRollback();
			throw e;
		} catch (MacroException e) {
			tx.markRollback();
			throw e;
		} catch (Exception e) {
			tx.markRollback();
			throw new MacroException(e);
		} finally {
			tx.end();
		}
		List<String> params = new ArrayList<>(2);
		// A name change logs a rename with both names as parameters, e.g. X renamed to Y gives [X,
		// Y]; otherwise the edit log gets only the current name.
		if (!oldMacro.getName().equals(macro.getName())) {
			params.add(oldMacro.getName());
			params.add(macro.getName());
			OpLogUtil.addLog(new OpLogBO(OpLogActionType.EDIT, MacroOpLogEnum.EditMacroRenameParam.getOpDesc(), params),
					appID);
		} else {
			params.add(macro.getName());
			OpLogUtil.addLog(new OpLogBO(OpLogActionType.EDIT, MacroOpLogEnum.EditMacro.getOpDesc(), params), appID);
		}

		return macro;
	}

	/**
	 * An unknown uid is a silent no-op. Otherwise the subclass part is removed by fid first, and
	 * then the base row is deleted by uid.
	 */
	public void deleteMacroByUidWithoutTx(String uid) throws AbstractIntegratedException, SQLException, MacroException {
		Macro macro = getMacroManageDao().loadMacroByUid(uid);
		if (macro == null) {
			return;
		}
		deleteWithoutTx(macro.getFid());
		getMacroManageDao().deleteMacroByUid(uid);
	}

	/**
	 * Sums refTime over all references whose target is macroId, e.g. two references with 2 and 3
	 * give 5, and none give 0. Only this total is set on the returned Reference.
	 */
	protected Reference loadMacroReference(String macroId) throws AbstractIntegratedException, SQLException {
		List<MacroReference> macroRefs = getMacroManageDao().loadMacroReferenceByRefToId(macroId);
		Reference ref = new Reference();
		int totalRefTime = 0;
		for (MacroReference macroRef : macroRefs) {
			int refTime = macroRef.getRefTime();
			totalRefTime += refTime;
		}
		ref.setRefTimeInTotal(totalRefTime);
		return ref;
	}

	/**
	 * 补充宏定义信息
	 */
	public abstract List<Macro> buildMacroInfo(List<Macro> macros)
			throws AbstractIntegratedException, SQLException, MacroException;

	/**
	 * 加载宏定义详细信息
	 */
	public abstract Macro loadMacro(String macroId) throws AbstractIntegratedException, MacroException;

	/**
	 * 检查宏定义权限
	 */
	public abstract boolean checkMacroPermissionByUid(String uid) throws MacroException;

	/**
	 * 检查当前用户是否有编辑该宏的权限
	 */
	public abstract Macro checkPermissionBeforeEdit(Macro macro) throws MacroException, AbstractIntegratedException;

	/**
	 * Delegates to MacroCheckPermissionUtil with the cached strategy and the current user's id.
	 */
	public boolean checkDataCenterPermission() {
		IMacroCheckPermission macroCheckPermission = getMacroCheckPermission();
		return MacroCheckPermissionUtil.checkDBCenterSourcePermission(macroCheckPermission, userContext.getUserId());
	}

	/**
	 * 保存宏定义
	 */
	protected abstract Macro saveWithoutTx(Macro macro, boolean checkExecutable)
			throws AbstractIntegratedException, SQLException, MacroException;

	/**
	 * 更新宏定义
	 */
	protected abstract Macro updateWithoutTx(Macro macro, Macro oldMacro)
			throws AbstractIntegratedException, SQLException, MacroException;

	/**
	 * 删除宏定义
	 *
	 * @param macroId
	 *            宏定义ID
	 */
	protected abstract void deleteWithoutTx(String macroId)
			throws AbstractIntegratedException, SQLException, MacroException;

	/**
	 * 删除多个宏定义
	 */
	protected abstract void deleteWithoutTx(List<String> macroUids, String appId) throws AbstractIntegratedException,
			SQLException, MacroException;

	public abstract MacroValue getMacroExecuteResult(String macroId, List<String> params, int limitRows)
			throws MacroException, AbstractIntegratedException;

	public abstract MacroValue getMacroFirstFieldValue(String macroId, int limitRows) throws MacroException;

	public abstract PreviewData getPreviewData(Macro macro, boolean limitRows)
			throws MacroException, DBManageException, SQLException, AbstractIntegratedException;

	public abstract PreviewData getPreviewDataByID(String macroID)
			throws MacroException, AbstractIntegratedException, SQLException, DBManageException;

	public abstract List<String> getMacroFieldsByUid(Macro macro) throws MacroException;

	public abstract List<Macro> getMacrosFromXML(List<IXmlElement> macroElements, IXmlElement schemeElement, String appId);

	public abstract List<MacroCheckResult> checkMacro(List<Macro> macros)
			throws AbstractIntegratedException, SQLException, MacroException;

	/**
	 * 封装macro的数据源info
	 */
	public abstract void packageMacro(Macro macro, PackageMeta meta);

	/**
	 * 添加macro导出资源
	 */
	public abstract void attachResources(Macro macro, Resources resources);

	/**
	 * These three collaborators stay null until their getters first run, so code in this class
	 * reaches them through the getters.
	 */
	private MacroManageDao macroManageDao;

	private DBConnectionDomain dbConnectionDomain;

	private IMacroCheckPermission macroCheckPermission;

}
