/*
 * Resolves and inspects macro placeholders embedded in SQL text, finding them with
 * MacroFormatHelper's pattern and reaching storage through the IDBExecutor a subclass supplies.
 * Value resolution loads the macro by UID, builds the type-specific AbstractMacroDomain through
 * MacroDomainRegister and returns the first column of its result as a set. The permission check
 * loads a batch of macros, asks MacroManageDomain for their statuses and throws a data-layer
 * exception for the first macro with a blocking status. Macro-layer and SQL failures raised during
 * execution are translated into data-layer exceptions that carry the macro name or UID.
 */
package com.dornemex.abi.macro.domain;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.data.domain.macro.IMacroExecutor;
import com.dornemex.abi.data.exception.AbstractMacroException;
import com.dornemex.abi.data.exception.db.DBSQLMacroConnNoExistException;
import com.dornemex.abi.data.exception.db.DBSQLMacroExecuteException;
import com.dornemex.abi.data.exception.macro.DBCenterMacroUnAvailableException;
import com.dornemex.abi.data.exception.macro.MacroExecuteException;
import com.dornemex.abi.data.exception.macro.MacroNoFoundEntityException;
import com.dornemex.abi.data.exception.macro.MacroSuperQueryNoPermException;
import com.dornemex.abi.macro.exception.ErrorCode;
import com.dornemex.abi.macro.exception.MacroDBUnsetException;
import com.dornemex.abi.macro.exception.MacroException;
import com.dornemex.abi.macro.exception.MacroNotFoundException;
import com.dornemex.abi.macro.model.MacroStatus;
import com.dornemex.abi.macro.model.vo.Macro;
import com.dornemex.abi.macro.model.vo.MacroCheckResult;
import com.dornemex.abi.macro.model.vo.MacroValue;
import com.dornemex.abi.macro.util.MacroFormatHelper;
import com.dornemex.abi.util.CollectionUtils;

import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

/**
 * 
 * 宏指令获取器实现类
 * 
 */   
public abstract class AbstractMacroExecutor implements IMacroExecutor {
    
    /**
     * 获取子类的IDBExecutor的实现类
     */
    protected abstract IDBExecutor getDBExecutor();
    

    /**
     * Only the first placeholder in the SQL is resolved and later matches are ignored; SQL without
     * any match yields an empty set. The raw matched text is passed on as the UID, without going
     * through MacroFormatHelper.format.
     */
    @Override
    public Set<Object> getMacroValues(String sql, UserContext userContext) throws AbstractMacroException {
        Matcher matcher = MacroFormatHelper.matcher(sql);
        Set<Object> rsSet = new HashSet<Object>();
        if (matcher.find()) {
            String macroUid = matcher.group();
            rsSet.addAll(this.getMacroExeResult(macroUid, userContext));
        }
        return rsSet;
    }
    
    /**
     * Collects every match, each normalized by MacroFormatHelper.format, so a placeholder repeated
     * in the SQL collapses into one key and SQL with no macro gives an empty set.
     */
    @Override
    public Set<String> getMacroKeys(String sql) throws MacroExecuteException {
        Matcher matcher = MacroFormatHelper.matcher(sql);
        Set<String> rsSet = new HashSet<String>();
        while (matcher.find()) {
            rsSet.add(MacroFormatHelper.format(matcher.group()));
        }
        return rsSet;
    }
    
    /**
     * Returns true as soon as one placeholder matches; no further scanning is done.
     */
    @Override
    public boolean containsMacro(String sql) {
        Matcher matcher = MacroFormatHelper.matcher(sql);
        return matcher.find();
    }
    
    /**
     * 检测宏指令执行权限，若无权限则抛出宏指令在当前上下文中的执行权限对应的异常
     * 
     * @param context 执行用户上下文
     * @param macroIds 待检测宏指令id
     */
    @Override
    public void checkMacroValsPermission(UserContext context, List<String> macroIds) throws AbstractIntegratedException, SQLException, AbstractMacroException, MacroException {
        // All requested macros are loaded in one batch call, and their statuses are then checked
        // together in a single call.
        MacroCommonDomain macroDomain = new MacroCommonDomain(this.getDBExecutor(), context);
        List<Macro> macros = macroDomain.loadCommonMacroByUid(macroIds);
        MacroManageDomain macroManageDomain = new MacroManageDomain(this.getDBExecutor(), context,  null);  
        List<MacroCheckResult> checkResults = macroManageDomain.checkMacroStatus(macros);
        // Results are indexed by macro ID so each macro can find its own status by its fid in the
        // loop below; the map is presized to the number of results.
        Map<String, MacroCheckResult> checkResultsMap = new HashMap<String, MacroCheckResult>(checkResults.size());
        for(MacroCheckResult checkResult:checkResults){
            checkResultsMap.put(checkResult.getMacroId(), checkResult);
        }
        AbstractMacroException ame = null;
        // Macros are checked in list order, and the first one with a blocking status ends the
        // method by throwing; any status not tested below lets the macro pass.
        for (Macro macro : macros) {
            MacroCheckResult checkResult = checkResultsMap.get(macro.getFid());
            if (checkResult.getMacroStatus() == MacroStatus.DB_NOT_EXIST) {
                ame =  new DBSQLMacroConnNoExistException();
            }
            
            if (checkResult.getMacroStatus() == MacroStatus.ENTITY_NOT_EXIST) {
                ame = new MacroNoFoundEntityException();
            }
            
            // Missing database permission and missing data-center permission both map to the same
            // execute exception.
            if (checkResult.getMacroStatus() == MacroStatus.WITHOUT_DB_PERMISSION || checkResult.getMacroStatus() == MacroStatus.WITHOUT_DB_CENTER_PERMISSION) {
                ame = new DBSQLMacroExecuteException();
            }
            
            //数据中心宏指令应用不存在
            if (checkResult.getMacroStatus() == MacroStatus.DB_CENTER_NO_APP || checkResult.getMacroStatus() == MacroStatus.DB_CENTER_NO_APP_METADATA) {
                ame = DBCenterMacroUnAvailableException.newAppNotExistException(macro.getName(), checkResult.getAppNumber());
            }
            
            //数据中心宏指令应用被停用
            if (checkResult.getMacroStatus() == MacroStatus.DB_CENTER_APP_DISABLED) {
                ame = DBCenterMacroUnAvailableException.newAppDisabledException(macro.getName(), checkResult.getAppNumber());
            }
            
            //数据中心宏指令应用在私有云环境中被停用
            if (checkResult.getMacroStatus() == MacroStatus.DB_CENTER_APP_CLOUD_DISABLED) {
                ame = DBCenterMacroUnAvailableException.newAppCloudDisabledException(macro.getName(), checkResult.getAppNumber());
            }
            
            // The failing macro's UID and name are attached to the exception so the caller can
            // report which macro was blocked.
            if (ame != null) {
                ame.putExceptionMassageMap("MacroId", macro.getUid());
                ame.putExceptionMassageMap("MacroName", macro.getName());
                throw ame;
            }
        }
        
    }
    
    /**
     * 执行宏指令获取宏指令执行结果
     * 
     * @param macroUid 宏指令UID
     * @param userContext 用户上下文
     * @return 宏指令执行结果
     */
    private Set<Object> getMacroExeResult(String macroUid, UserContext userContext) throws AbstractMacroException {
        MacroCommonDomain macroCommonDomain = new MacroCommonDomain(this.getDBExecutor(), userContext);
        // Declared outside the try so the catch blocks can put the macro name into their
        // exceptions; it stays null when the failure happens while loading, hence the empty-name
        // fallbacks below.
        Macro macro = null;
        try {
            macro = macroCommonDomain.loadCommonMacroByUid(macroUid);
            if (macro == null) {
                throw new MacroNotFoundException();
            }
            
            // The domain class is chosen by the macro's type from the registry and instantiated
            // reflectively with no transaction.
            AbstractMacroDomain macroDomain = MacroDomainRegister.getMacroDomain(macro.getType(), this.getDBExecutor(), null, userContext);
            MacroValue macroValue = macroDomain.getMacroFirstFieldValue(macro.getFid(), -1);
            // Only the first column counts: a null value, an empty column list or a null first
            // column all give an empty set.
            if (macroValue != null && CollectionUtils.isNotEmpty(macroValue.getColumnValues())
                    && macroValue.getColumnValues().get(0) != null) {
                // The first column is cast to a raw Collection, so values repeated across rows
                // collapse into one entry of the result.
                return new HashSet<Object>((Collection) macroValue.getColumnValues().get(0));
            } else {
                return new HashSet<Object>();
            }
        } catch (MacroNotFoundException e) {
            // The macro-layer not-found exception is rethrown as the data-layer exception of the
            // same simple name, carrying the requested UID.
            throw new com.dornemex.abi.data.exception.macro.MacroNotFoundException(macroUid);
        } catch(MacroDBUnsetException e) {
            throw new com.dornemex.abi.data.exception.macro.MacroDBUnsetException(macro != null ? macro.getName() : "");
        } catch(MacroException e) {
            // A MacroException whose cause is an execution error with code MACRO_ENTITY_NO_EXIST
            // becomes an entity-not-found exception; every other MacroException is wrapped as a
            // generic execute exception.
            if (e.getCause() != null && e.getCause() instanceof com.dornemex.abi.macro.exception.MacroExecuteException) {
                com.dornemex.abi.macro.exception.MacroExecuteException ex = (com.dornemex.abi.macro.exception.MacroExecuteException)e.getCause();
                if (ex.getErrorCode() == ErrorCode.MACRO_ENTITY_NO_EXIST) {
                    throw new MacroNoFoundEntityException(macro != null ? macro.getName() : "");
                }
            }
            throw new MacroExecuteException(e);
        } catch(RuntimeException e) {//宏执行时，可能抛出权限相关的RuntimeException
            // Only a RuntimeException whose cause is an SQLException is inspected further; the
            // SQLException's vendor error code decides whether it is reported as a permission
            // failure.
            Throwable throwable = e.getCause();
            if(throwable instanceof SQLException) {
                int errorCode = ((SQLException)throwable).getErrorCode();
                if(errorCode == 1089 || errorCode == 1067) {//无权限对应的错误码
                    throw new MacroSuperQueryNoPermException(macro != null ? macro.getName() : "");
                }
            }
            throw new MacroExecuteException(e);
        } catch (Exception e) {
            // Remaining checked exceptions, such as an SQLException thrown while loading the
            // macro, are wrapped as a generic execute exception.
            throw new MacroExecuteException(e);
        }
    }
}
