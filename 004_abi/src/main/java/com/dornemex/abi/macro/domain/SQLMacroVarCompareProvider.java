/*
 * Answers macro questions for the data layer. A uid, which may carry the system-shared prefix, is
 * resolved to a macro through a MacroCommonDomain built on each call with the executor the
 * subclass supplies. isMultiValue reports whether that macro holds several values, and
 * getMacroValue loads the first field's values from the macro's type domain and returns them as a
 * set.
 */
package com.dornemex.abi.macro.domain;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.data.domain.macro.IMacroVarProvider;
import com.dornemex.abi.data.exception.AbstractMacroException;
import com.dornemex.abi.data.exception.macro.MacroExecuteException;
import com.dornemex.abi.macro.exception.MacroNotFoundException;
import com.dornemex.abi.macro.model.vo.Macro;
import com.dornemex.abi.macro.model.vo.MacroValue;
import com.dornemex.abi.macro.util.MacroFormatHelper;
import com.dornemex.abi.util.LogUtil;

import java.sql.SQLException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public abstract class SQLMacroVarCompareProvider implements IMacroVarProvider {

    /**
     * Subclasses supply the executor used for every lookup in both methods.
     */
    protected abstract IDBExecutor getDBExecutor();

    @Override
    public boolean isMultiValue(String uidInBox, UserContext userContext) {
        MacroCommonDomain macroCommonDomain = new MacroCommonDomain(getDBExecutor(), userContext);
        String macroUid = uidInBox;
        // A shared-format uid has its prefix stripped before the lookup.
        if (MacroFormatHelper.isSysSharedUidFormat(uidInBox)) {
            macroUid = MacroFormatHelper.removeSharedUidPrefix(uidInBox);
        }
        try {
            Macro macro = null;
            macro = macroCommonDomain.loadCommonMacroByUid(macroUid);
            if (macro == null) {
                // 当对应的宏不存在时，我们默认自定义宏为多值自定义宏。
                return true;
            }
            return macro.isMultiValued();
        } catch (AbstractIntegratedException e) {
            LogUtil.error("get macro info failed when filter", e);
        } catch (SQLException e) {
            LogUtil.error("get macro info failed when filter", e);
        }
        return false;
    }

    @Override
    public Set<Object> getMacroValue(String uidInBox, UserContext userContext) throws AbstractMacroException {
        MacroCommonDomain macroCommonDomain = new MacroCommonDomain(getDBExecutor(), userContext);
        boolean sysSharedFormat = MacroFormatHelper.isSysSharedUidFormat(uidInBox);
        String macroUid = uidInBox;
        if (sysSharedFormat) {
            macroUid = MacroFormatHelper.removeSharedUidPrefix(uidInBox);
        }
        Macro macro = null;
        try {
            macro = macroCommonDomain.loadCommonMacroByUid(macroUid);
            // 当对应的宏不存在时，我们抛出宏不存在异常
            if (macro == null) {
                throw new MacroNotFoundException();
            }
            // The type domain is requested with a null transaction manager.
            AbstractMacroDomain macroDomain = MacroDomainRegister.getMacroDomain(macro.getType(), getDBExecutor(), null,
                    userContext);
            MacroValue macroValue = macroDomain.getMacroFirstFieldValue(macro.getFid(), -1);
            // Only the first column's values are returned, cast to a Collection. A null value
            // object, a null column list or a null first column falls through to an empty set.
            if (macroValue != null && macroValue.getColumnValues() != null && macroValue.getColumnValues().get(0) != null) {
                return new HashSet<Object>((Collection<?>) macroValue.getColumnValues().get(0));
            }
        } catch (MacroNotFoundException e) {
            throw new com.dornemex.abi.data.exception.macro.MacroNotFoundException(macroUid);
        } catch (Exception e) {
            throw new MacroExecuteException(e);
        }
        return new HashSet<Object>();
    }
}
