/*
 * Provides macro operations that do not depend on macro type: loading macros by UID or display
 * name, checking the user's manage permission, and rewriting the reference records that tie a
 * source object to the macros it uses. All storage access goes through one MacroManageDao created
 * lazily from the given IDBExecutor, while the UserContext supplies the creator ID for new
 * references and the input to the permission check. Saving references first deletes every existing
 * record for the source, then inserts one record per distinct macro UID together with its
 * occurrence count.
 */
package com.dornemex.abi.macro.domain;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.exception.IntegratedRuntimeException;
import com.dornemex.abi.macro.dao.MacroManageDao;
import com.dornemex.abi.macro.exception.MacroNotFoundException;
import com.dornemex.abi.macro.model.MacroType;
import com.dornemex.abi.macro.model.po.MacroPO;
import com.dornemex.abi.macro.model.po.MacroReference;
import com.dornemex.abi.macro.model.vo.Macro;
import com.dornemex.abi.util.IntegratedHelper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 
 * 宏指令通适的相关操作（不涉及到宏指令类型）
 * 
 */
public class MacroCommonDomain {
    
    //数据库执行类
    private IDBExecutor dbExecutor;

    //用户上下文
    private UserContext userContext;
    
    //宏指令管理类
    private MacroManageDao macroManageDao;
    
    /**
     * Every DAO call in this class goes through here, so the constructor only stores its arguments
     * and the DAO is created on first use and then reused.
     */
    private MacroManageDao getManageDao() {
        if (macroManageDao == null) {
            macroManageDao = new MacroManageDao(dbExecutor);
        }
        return macroManageDao;
    }
    
    /**
     * @param dbExecutor 数据库执行类
     * @param userContext 用户上下文
     */
    public MacroCommonDomain(IDBExecutor dbExecutor, UserContext userContext) {
        this.dbExecutor = dbExecutor;
        this.userContext = userContext;
    }
    
    /**
     * 通过宏指令ID获取宏指令类型
     * 
     * @param macroUid  宏指令ID
     * @return 宏指令类型
     * @throws AbstractIntegratedException 数据集成异常
     * @throws SQLException 数据库异常
     * @throws MacroNotFoundException 宏指令不存在异常
     */
    public MacroType getMacroTypeByUid(String macroUid) throws AbstractIntegratedException, SQLException,
            MacroNotFoundException {
        // Unlike loadCommonMacroByUid, a missing macro is reported by throwing
        // MacroNotFoundException instead of returning null.
        Macro macro = this.getManageDao().loadMacroByUid(macroUid);
        if (macro == null) {
            throw new MacroNotFoundException();
        }
        return macro.getType();
    }
    
    /**
     * UID在本环境的UID
     */
    public Macro loadCommonMacroByUid(String macroUid) throws AbstractIntegratedException, SQLException {
        // Returns whatever the DAO returns; callers in this package check the result for null to
        // detect an unknown UID.
        return this.getManageDao().loadMacroByUid(macroUid);
    }
    
    public List<Macro> loadCommonMacroByUid(List<String> macroUids) throws AbstractIntegratedException, SQLException {
        return this.getManageDao().loadMacroByUids(macroUids);
    }
    
    /**
     * UID在数据中心的UID
     */
    public Macro loadCommonMacroByUidInBox(String uidInDM) throws AbstractIntegratedException, SQLException,
            MacroNotFoundException {
        // The data-center UID is used unchanged as the local UID, and a missing macro raises
        // MacroNotFoundException.
        String macroUid = uidInDM;
        Macro macro = this.loadCommonMacroByUid(macroUid);
        if(macro == null) {
            throw new MacroNotFoundException();
        }
        
        return macro;
    }
    
    /**
     * 根据宏指令显示名称批量获取宏指令信息
     * @param displayNames 宏指令显示名称
     */
    public List<Macro> loadMacroInfoForUserSQLByDisplayName(List<String> displayNames) throws AbstractIntegratedException, SQLException {
        // Duplicate display names are dropped before the query, so each name is looked up once.
        Set<String> names = new HashSet<String>(displayNames);
        List<MacroPO> macroPOs = new ArrayList<MacroPO>(10);
        macroPOs.addAll(this.getManageDao().loadMacrosByMultiName(names));
        List<Macro> macros = new ArrayList<Macro>(10);
        for (MacroPO macroPO : macroPOs) {
            // Each stored record is converted to a Macro, and its creator name is resolved from
            // the creator ID one macro at a time.
            Macro macro = macroPO.toMacro();
            String userName = IntegratedHelper.getUserName(macro.getCreatorId());
            macro.setCreatorName(userName);
            macros.add(macro);
        }
        return macros;
    }
    
    /**
     * 保存数据建模中宏指令引用关系
     * 
     * @param refFromId 引用源对象ID
     * @param macroUids 宏指令ID列表
     * 
     * <pre>
     * 流程：
     * <ol>
     *      <li/>删除旧的宏指令引用记录
     *      <li/>批量保存宏指令引用记录
     * </ol>
     * </pre>
     */
    public void saveDataModelingRef(String refFromId, List<String> macroUids) throws AbstractIntegratedException, SQLException {
        // Deleting before saving makes the new UID list replace the source's references rather
        // than add to them.
        this.deleteReferenceByFromId(refFromId);
        this.saveReference(macroUids, refFromId);
    }
    
    /**
     * 删除来源refFromId对应的宏指令引用关系
     * 
     * @param refFromId 来源ID
     */
    public void deleteReference(String refFromId) throws AbstractIntegratedException, SQLException {
        this.deleteReferenceByFromId(refFromId);
    }
    
    /**
     * 判断当前用户是否具有宏指令管理权限
     * 
     */
    public boolean hasManageAuthority() throws IntegratedRuntimeException {
        return IntegratedHelper.checkMacroPermission(userContext);
    }
  
    /**
     * 删除宏指令-元数据的引用关系
     * @param fromId 宏元数据ID
     */
    private void deleteReferenceByFromId(String fromId) throws AbstractIntegratedException, SQLException {
        this.getManageDao().deleteReferenceByFromId(fromId);
    }

    /**
     * 批量保存宏指令-元数据的引用关系
     * @param uidsInBox 宏指令在数据中心的唯一标识
     * @param referFromId 宏指令元字段或业务元数据ID
     */
    private void saveReference(List<String> uidsInBox, String referFromId) throws AbstractIntegratedException, SQLException {
        // Counts occurrences per UID: for the input ["a","b","a"] the map becomes a→2 and b→1, so
        // two references are saved, with reference times 2 and 1.
        Map<String, Integer> referTimeMap = new HashMap<String, Integer>();
        int count = uidsInBox.size();
        for (int i = 0; i < count; i++) {
            String uidInBox = uidsInBox.get(i);
            Integer referTime = referTimeMap.get(uidInBox);
            if (referTime == null) {
                referTimeMap.put(uidInBox, 1);
            } else {
                referTimeMap.put(uidInBox, ++referTime);
            }
        }
        Set<Map.Entry<String, Integer>> entrySet = referTimeMap.entrySet();
        Iterator<Map.Entry<String, Integer>> iterator = entrySet.iterator();
        
        List<MacroReference> maroRefs = new ArrayList<MacroReference>(10);
        while (iterator.hasNext()) {
            Map.Entry<String, Integer> entry = iterator.next();
            String uidInBox = entry.getKey();
            // Each distinct UID costs one lookup; a UID with no stored macro still gets a
            // reference, with an empty target ID and the UID kept as the target path.
            Macro macro = this.getManageDao().loadMacroByUid(uidInBox);
            String macroId = "";
            if (macro != null) {
                macroId = macro.getFid();
            }
            MacroReference macroRef =  new MacroReference();
            macroRef.setFromId(referFromId);
            macroRef.setToId(macroId);
            macroRef.setToPath(uidInBox);
            macroRef.setCreatorId(this.userContext.getUserId());
            macroRef.setRefTime(referTimeMap.get(uidInBox));
            maroRefs.add(macroRef);
        }

        // All records are written in one batch call after the loop, in HashMap iteration order
        // rather than the order of the input list.
        this.getManageDao().batchSaveReference(maroRefs);
    }
}
