/*
 * Coordinates macro management across macro types: it reads macro rows through a lazily created
 * MacroManageDao, groups them by MacroType, and hands each group to the type-specific
 * AbstractMacroDomain that MacroDomainRegister returns, so that domain can delete, enrich, check,
 * package, attach or parse them. Most read methods go through the private loadMacros, which fills
 * in per-type details and creator and modifier names and then restores the DAO's row order.
 * Deletion is the only path that drives the transaction manager itself, so the shared row delete
 * and every per-type delete succeed or roll back together. Where a method catches, it rethrows
 * AbstractIntegratedException unchanged and wraps any other exception in MacroException.
 */
package com.dornemex.abi.macro.domain;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.dbmanage.domain.DBConnectionDomain;
import com.dornemex.abi.dbmanage.exception.DBManageException;
import com.dornemex.abi.imexport.model.resource.Resources;
import com.dornemex.abi.macro.dao.MacroManageDao;
import com.dornemex.abi.macro.exception.MacroException;
import com.dornemex.abi.macro.model.MacroType;
import com.dornemex.abi.macro.model.PackageMeta;
import com.dornemex.abi.macro.model.po.MacroPO;
import com.dornemex.abi.macro.model.vo.Macro;
import com.dornemex.abi.macro.model.vo.MacroCheckResult;
import com.dornemex.abi.macro.model.vo.PreviewData;
import com.dornemex.abi.util.CollectionUtils;
import com.dornemex.abi.util.IntegratedHelper;
import com.dornemex.abi.util.pagination.PaginationRequestData;
import com.dornemex.abi.util.pagination.PaginationUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 业务逻辑层
 */
public class MacroManageDomain {

    /**
     * Shared by every helper this class creates: the DAO, the common domain, the connection domain
     * and each per-type domain all run on this executor.
     */
    private IDBExecutor dbExecutor;

    private UserContext userContext;

    private ITransactionManagement tx;

    /**
     * Starts null and is created by getMacroManageDao on first use, so code in this class reads it
     * through that getter.
     */
    private MacroManageDao macroManageDao;

    private MacroCommonDomain commonDomain;

    private DBConnectionDomain dbConnDomain;

    /**
     * Builds the connection domain on the first call with the same executor, transaction manager
     * and user context, and returns the cached instance on later calls.
     */
    private DBConnectionDomain getDBConnDomain() {
        if (dbConnDomain == null) {
            dbConnDomain = new DBConnectionDomain(dbExecutor, tx, userContext);
        }
        return dbConnDomain;
    }

    public MacroManageDomain(IDBExecutor dbExecutor, UserContext userContext, ITransactionManagement tx) {
        this.dbExecutor = dbExecutor;
        this.userContext = userContext;
        this.tx = tx;
    }

    private MacroCommonDomain getCommonDomain() {
        if (commonDomain == null) {
            commonDomain = new MacroCommonDomain(dbExecutor, userContext);
        }
        return commonDomain;
    }

    private MacroManageDao getMacroManageDao() {
        if (macroManageDao == null) {
            macroManageDao = new MacroManageDao(dbExecutor);
        }
        return macroManageDao;
    }

    /**
     * Each call asks MacroDomainRegister for the type's domain with this object's executor,
     * transaction manager and user context; loops that meet many macros of one type cache or group
     * by type so the lookup runs once per type.
     */
    private AbstractMacroDomain getMacroDomain(MacroType macroType) throws MacroException {
        return MacroDomainRegister.getMacroDomain(macroType, dbExecutor, tx, userContext);
    }

    /**
     * Deletes the given macros and each type's own data together. The fid-to-type lookup runs
     * first, then the base rows for all fids are removed, then each type's domain deletes its
     * group with deleteWithoutTx, which takes no transaction of its own, so its work runs inside
     * this one. Any exception marks the transaction for rollback and is wrapped in MacroException,
     * and end is always reached through finally.
     */
    public void deleteMacros(List<String> fIds, String appID) throws MacroException {
        try {
            // 按宏类型进行分组
            Map<String, MacroType> macroTypeMap = this.getMacroManageDao().getMacroType(fIds);
            // Groups fids by type, so a and c of type SQL with b of type ENTITY become SQL to a
            // and c plus ENTITY to b, and each type's domain is fetched and called once.
            Map<MacroType, List<String>> macroGroupByType = new HashMap<MacroType, List<String>>(5);
            for (Map.Entry<String, MacroType> entry : macroTypeMap.entrySet()) {
                MacroType macroType = entry.getValue();
                List<String> macroIds = macroGroupByType.get(macroType);
                if (macroIds == null) {
                    macroIds = new ArrayList<String>();
                }
                macroIds.add(entry.getKey());
                macroGroupByType.put(macroType, macroIds);
            }

            // The shared delete and every per-type delete run between beginRequired and end, so a
            // failure in any type's delete also rolls back the shared delete.
            tx.beginRequired();
            this.getMacroManageDao().deleteMacro(fIds);

            for (Map.Entry<MacroType, List<String>> entry : macroGroupByType.entrySet()) {
                AbstractMacroDomain macroDomain = this.getMacroDomain(entry.getKey());
                macroDomain.deleteWithoutTx(entry.getValue(), appID);
            }
        } catch (Exception e) {
            tx.markRollback();
            throw new MacroException(e);
        } finally {
            tx.end();
        }
    }

    /**
     * 根据分页请求来加载宏 ，带引用次数
     * 
     * @param targetPage
     * @param pageSize
     * @param searchText
     * @param mulValueMacro
     * @return
     * @throws AbstractIntegratedException
     * @throws MacroException
     */
    public Map<String, Object> loadMacros(Integer targetPage, Integer pageSize, String searchText, String mulValueMacro)
            throws AbstractIntegratedException, MacroException {
        // Counts the matches first so PaginationUtil can adjust the requested page and size
        // against the total before any rows are loaded.
        try {
            Map<String, Object> result = new HashMap<String, Object>();
            Integer macroCount = this.getMacroManageDao().getMacrosCount(searchText, mulValueMacro);
            PaginationRequestData requestData = PaginationUtil.getCorrectRequestData(macroCount, targetPage, pageSize);
            List<Macro> macros = new ArrayList<Macro>(requestData.getPageSize());
            // With no matching rows the detail query and enrichment are skipped, and an empty list
            // is returned.
            if (requestData.getTotalRow() > 0) {
                // Converts the 1-based page into a row offset: page 3 with page size 20 gives (3 -
                // 1) * 20 = 40.
                Integer offset = (requestData.getTargetPage() - 1) * requestData.getPageSize();
                List<MacroPO> macroPOs = this.getMacroManageDao().loadMacrosWithRef(offset, requestData.getPageSize(),
                        searchText, mulValueMacro);
                macros = this.loadMacros(macroPOs);
            }

            // The result map holds the values from PaginationUtil rather than the raw arguments,
            // under the keys totalRow, currentPage, pageSize and macros.
            result.put("totalRow", requestData.getTotalRow());
            result.put("currentPage", requestData.getTargetPage());
            result.put("pageSize", requestData.getPageSize());
            result.put("macros", macros);
            return result;
        } catch (AbstractIntegratedException e) {
            throw e;
        } catch (Exception e) {
            throw new MacroException(e);
        }
    }

    /**
     * 根据searchText获取所有的macroIds
     * 
     * @param searchText
     * @return
     * @throws AbstractIntegratedException
     * @throws MacroException
     */
    public List<String> loadMacroIds(String searchText) throws AbstractIntegratedException, MacroException {
        try {
            List<String> macroIds = this.getMacroManageDao().getMacroIds(searchText);
            return macroIds;
        } catch (AbstractIntegratedException e) {
            throw e;
        } catch (Exception e) {
            throw new MacroException(e);
        }
    }

    /**
     * 根据筛选的宏id列表来获取数量
     * 
     * @param macroIds
     * @return
     * @throws AbstractIntegratedException
     * @throws MacroException
     */
    public Integer getRefTimeOfDeleteMacros(List<String> macroIds) throws AbstractIntegratedException, MacroException {
        try {
            // Null or empty input returns 0 without calling the DAO.
            if (macroIds == null || macroIds.size() == 0) {
                return 0;
            }
            return this.getMacroManageDao().getRefTimeOfDeleteMacroIds(macroIds);
        } catch (AbstractIntegratedException e) {
            throw e;
        } catch (Exception e) {
            throw new MacroException(e);
        }
    }

    /**
     * 加载所有的宏，带上引用次数
     * 
     * @return
     * @throws AbstractIntegratedException
     * @throws MacroException
     */
    public List<Macro> loadAllMacros() throws AbstractIntegratedException, MacroException {
        try {
            List<MacroPO> macroPOs = this.getMacroManageDao().loadAllMacrosWithRef();
            return this.loadMacros(macroPOs);
        } catch (AbstractIntegratedException e) {
            throw e;
        } catch (Exception e) {
            throw new MacroException(e);
        }
    }

    /**
     * 根据宏的唯一标识uid,加载相关的分页信息
     * 
     * @param macroUid
     * @param pageSize
     * @return index为索引页码
     * @throws AbstractIntegratedException
     * @throws MacroException
     */
    public HashMap<String, Integer> loadPageIndexByUid(String macroUid, int pageSize) throws AbstractIntegratedException,
            MacroException {
        HashMap<String, Integer> resultMap = new HashMap<String, Integer>();
        // Defaults to position 0, so a uid that matches no macro reports page 1.
        int index = 0;
        try {
            List<Macro> macros = this.loadAllMacros();
            int macroSize = macros.size();
            // The loop does not break, so if several macros share the uid, the last position wins.
            for (int i = 0; i < macroSize; i++) {
                Macro macro = macros.get(i);
                if (macroUid.equals(macro.getUid())) {
                    index = i;
                }
            }
            // Integer division gives a 1-based page: position 45 with page size 20 gives 45 / 20 +
            // 1 = 3. A pageSize of 0 throws ArithmeticException, which ends up wrapped in
            // MacroException.
            resultMap.put("index", index / pageSize + 1);
            // count is the total number of macros loaded, not the number of matches.
            resultMap.put("count", macroSize);
            return resultMap;
        } catch (AbstractIntegratedException e) {
            throw e;
        } catch (Exception e) {
            throw new MacroException(e);
        }
    }

    /**
     * 根据宏的唯一标识uid,加载相关的分页信息
     * 
     * @param macroUid
     * @return index为索引位置
     * @throws AbstractIntegratedException
     * @throws MacroException
     */
    public Map<String, Long> loadIndexByUid(String macroUid) throws AbstractIntegratedException, MacroException {
        try {
            return this.getMacroManageDao().loadIndexByUid(macroUid);
        } catch (AbstractIntegratedException e) {
            throw e;
        } catch (Exception e) {
            throw new MacroException(e);
        }
    }

    /**
     * 根据uuid加载相关的宏
     * 
     * @param arrUids
     * @return
     * @throws AbstractIntegratedException
     * @throws MacroException
     */
    public List<Macro> loadSelectMacrosByUids(List<String> arrUids) throws AbstractIntegratedException, MacroException {
        try {
            List<Macro> macros = this.loadAllMacros();
            int size = macros.size();
            List<Macro> selectMacros = new ArrayList<Macro>(size);
            // Loads every macro and scans it once per uid. The output follows the order of
            // arrUids: a uid that matches nothing adds nothing, and a uid listed twice adds its
            // macro twice.
            for (int i = 0; i < arrUids.size(); i++) {
                String macroUid = arrUids.get(i);
                for (Macro macro : macros) {
                    if (macroUid.equals(macro.getUid())) {
                        selectMacros.add(macro);
                    }
                }
            }
            return selectMacros;
        } catch (AbstractIntegratedException e) {
            throw e;
        } catch (Exception e) {
            throw new MacroException(e);
        }
    }

    /**
     * 组装宏完整信息
     * 
     * @param macroPOs
     * @throws AbstractIntegratedException
     * @throws MacroException
     * @throws SQLException
     */
    private List<Macro> loadMacros(List<MacroPO> macroPOs) throws MacroException, AbstractIntegratedException,
            SQLException {
        // Empty input returns a new empty list without looking up users or type domains.
        if (CollectionUtils.isEmpty(macroPOs)) {
            return new ArrayList<Macro>(1);
        }

        // Creator and modifier ids go into a set, so the user names for the whole batch are
        // fetched in one call, without duplicates.
        Set<String> userIds = new HashSet<String>(10);
        Map<MacroType, List<Macro>> macroGroupByType = new HashMap<MacroType, List<Macro>>(5);
        for (MacroPO macroPO : macroPOs) {
            userIds.add(macroPO.getCreatorId());
            userIds.add(macroPO.getModifierId());
            Macro macro = macroPO.toMacro();
            MacroType macroType = macro.getType();

            List<Macro> macroList = macroGroupByType.get(macroType);
            if (macroList == null) {
                macroList = new ArrayList<Macro>();
            }
            macroList.add(macro);
            macroGroupByType.put(macroType, macroList);
        }
        Map<String, String> userNameMap = IntegratedHelper.getUserNamesByUserIds(new ArrayList<String>(userIds));
        Map<String, Macro> macroWithAllInfoMap = new HashMap<String, Macro>(macroPOs.size());
        // Each type's domain builds the full macros for its group. The results are keyed by fid
        // because grouping by type loses the DAO's order.
        for (Map.Entry<MacroType, List<Macro>> macroEntry : macroGroupByType.entrySet()) {
            AbstractMacroDomain macroDomain = this.getMacroDomain(macroEntry.getKey());
            List<Macro> macrosWithAllInfo = macroDomain.buildMacroInfo(macroEntry.getValue());
            for (Macro macroItem : macrosWithAllInfo) {
                // An id with no entry in userNameMap leaves the name null.
                macroItem.setCreatorName(userNameMap.get(macroItem.getCreatorId()));
                macroItem.setModifierName(userNameMap.get(macroItem.getModifierId()));
                macroWithAllInfoMap.put(macroItem.getFid(), macroItem);
            }
        }

        // 保持原始顺序
        List<Macro> macros = new ArrayList<Macro>(macroPOs.size());
        // Rebuilds the list in the DAO's order by looking up each row's fid.
        for (MacroPO macroPOItem : macroPOs) {
            macros.add(macroWithAllInfoMap.get(macroPOItem.getFid()));
        }

        return macros;
    }

    /**
     * 获取指定fid，带有引用次数的宏
     * 
     * @param macroIds
     * @return
     * @throws AbstractIntegratedException
     * @throws MacroException
     */
    public List<Macro> loadMacrosByIds(List<String> macroIds) throws AbstractIntegratedException, MacroException {
        try {
            List<MacroPO> macroPOs = this.getMacroManageDao().loadMacrosWithRefByIds(macroIds);
            return this.loadMacros(macroPOs);
        } catch (AbstractIntegratedException e) {
            throw e;
        } catch (Exception e) {
            throw new MacroException(e);
        }
    }

    /**
     * 打包指定的宏
     * 
     * @param macroIds
     * @param packageMeta 打包元数据
     * @return 宏的显示名称
     * @throws AbstractIntegratedException
     * @throws MacroException
     */
    public String packageMacros(List<String> macroIds, PackageMeta packageMeta) throws AbstractIntegratedException,
            MacroException {
        // Returns the name of the first macro loaded, or null when none loads. Exceptions from
        // packageMacro propagate as thrown, with no wrapping here.
        String displayName = null;
        List<Macro> macros = this.loadMacrosByIds(macroIds);
        // Caches one domain per type, so the registry is asked once per type in this loop.
        Map<MacroType, AbstractMacroDomain> domainMap = new HashMap<MacroType, AbstractMacroDomain>(5);
        for (Macro macroItem : macros) {
            if (displayName == null) {
                displayName = macroItem.getName();
            }
            AbstractMacroDomain macroDomain = domainMap.get(macroItem.getType());
            if (macroDomain == null) {
                macroDomain = this.getMacroDomain(macroItem.getType());
                domainMap.put(macroItem.getType(), macroDomain);
            }
            macroDomain.packageMacro(macroItem, packageMeta);
        }
        return displayName;
    }

    /**
     * 从xml元素解析宏
     * 
     * @param resourceElement
     * @return 宏列表
     * @throws MacroException
     */
    public List<Macro> getMacrosFromXML(IXmlElement resourceElement, String version) throws MacroException {
        // Returns null, not an empty list, when the Macros element is absent.
        IXmlElement macrosElement = resourceElement.getChild("Macros");
        if (macrosElement == null) { // 导出文件没有宏时，没有此元素
            return null;
        }
        // DBConnInfos may be absent; the result, possibly null, is passed on to each type's
        // domain.
        IXmlElement dbInfosElement = resourceElement.getChild("DBConnInfos");
        List<IXmlElement> macroElements = macrosElement.getChildren();
        Map<Integer, List<IXmlElement>> xmlElementGroupByType = new HashMap<Integer, List<IXmlElement>>(5);
        for (IXmlElement macroElement : macroElements) {
            // type must be an integer attribute. A missing or non-numeric value throws
            // NumberFormatException, which this method does not catch.
            Integer macroTypeInt = Integer.parseInt(macroElement.getAttribute("type"));
            List<IXmlElement> macroElementList = xmlElementGroupByType.get(macroTypeInt);
            if (macroElementList == null) {
                macroElementList = new ArrayList<IXmlElement>();
            }
            macroElementList.add(macroElement);
            xmlElementGroupByType.put(macroTypeInt, macroElementList);
        }

        // Results are appended group by group, so the returned order follows the type grouping
        // rather than the XML order.
        List<Macro> macros = new ArrayList<Macro>(macroElements.size());
        for (Map.Entry<Integer, List<IXmlElement>> entry : xmlElementGroupByType.entrySet()) {
            MacroType macroType = MacroType.fromPersistent(entry.getKey());
            AbstractMacroDomain macroDomain = this.getMacroDomain(macroType);
            List<Macro> macroList = macroDomain.getMacrosFromXML(entry.getValue(), dbInfosElement, version);
            macros.addAll(macroList);
        }
        return macros;
    }

    /**
     * 检查宏当前状态
     * 
     * @param macros
     * @return
     * @throws MacroException
     * @throws AbstractIntegratedException
     * @throws SQLException
     */
    public List<MacroCheckResult> checkMacroStatus(List<Macro> macros) throws MacroException,
            AbstractIntegratedException, SQLException {
        // Empty input returns a new empty list without fetching any type domain.
        if (CollectionUtils.isEmpty(macros)) {
            return new ArrayList<MacroCheckResult>(1);
        }

        Map<MacroType, List<Macro>> macroGroupByType = new HashMap<MacroType, List<Macro>>(5);
        for (Macro macro : macros) {
            MacroType macroType = macro.getType();
            List<Macro> macroList = macroGroupByType.get(macroType);
            if (macroList == null) {
                macroList = new ArrayList<Macro>();
            }
            macroList.add(macro);
            macroGroupByType.put(macroType, macroList);
        }

        List<MacroCheckResult> checkResults = new ArrayList<MacroCheckResult>(macros.size());
        // Each group is first enriched with buildMacroInfo and only then checked. Results are
        // concatenated per type, so their order need not match the input.
        for (Map.Entry<MacroType, List<Macro>> macroEntry : macroGroupByType.entrySet()) {
            AbstractMacroDomain macroDomain = this.getMacroDomain(macroEntry.getKey());
            List<Macro> macrosInfo = macroDomain.buildMacroInfo(macroEntry.getValue());
            List<MacroCheckResult> checkResultList = macroDomain.checkMacro(macrosInfo);
            checkResults.addAll(checkResultList);
        }
        return checkResults;
    }

    /**
     * 根据宏的唯一标识，获取宏数据预览
     * 
     * @param macroId
     * @param macroType
     * @return
     * @throws AbstractIntegratedException
     * @throws SQLException
     * @throws MacroException
     * @throws DBManageException
     */
    public PreviewData getPreviewDataByID(String macroId, MacroType macroType) throws AbstractIntegratedException,
            SQLException, MacroException, DBManageException {
        PreviewData previewData = this.getMacroDomain(macroType).getPreviewDataByID(macroId);
        return previewData;
    }

    /**
     * 挂接宏资源
     * 
     * @param macroUIds
     * @param resource
     * @throws AbstractIntegratedException
     * @throws MacroException
     */
    public void attachResources(List<String> macroUIds, Resources resource) throws AbstractIntegratedException,
            MacroException {
        // An empty uid list returns before any macro is loaded.
        if (CollectionUtils.isEmpty(macroUIds)) {
            return;
        }

        List<Macro> macros = loadMacrosByUids(macroUIds);
        // Caches one domain per type so the registry is asked once per type.
        Map<MacroType, AbstractMacroDomain> domainMap = new HashMap<MacroType, AbstractMacroDomain>(5);
        for (Macro macroItem : macros) {
            AbstractMacroDomain macroDomain = domainMap.get(macroItem.getType());
            if (macroDomain == null) {
                macroDomain = this.getMacroDomain(macroItem.getType());
                domainMap.put(macroItem.getType(), macroDomain);
            }
            macroDomain.attachResources(macroItem, resource);
        }
    }

    /**
     * 根据uid 批量获取宏信息
     * 
     * @param macroUIds
     * @return
     * @throws AbstractIntegratedException
     * @throws MacroException
     */
    public List<Macro> loadMacrosByUids(List<String> macroUIds) throws AbstractIntegratedException, MacroException {
        try {
            List<MacroPO> macroPOs = this.getMacroManageDao().loadMacrosWithRefByUIds(macroUIds);
            return this.loadMacros(macroPOs);
        } catch (AbstractIntegratedException e) {
            throw e;
        } catch (Exception e) {
            throw new MacroException(e);
        }
    }

    /**
     * 根据uid 获取宏信息
     * 
     * @param macroUid
     * @return
     * @throws AbstractIntegratedException
     * @throws MacroException
     */
    public Macro loadMacrosByUid(String macroUid) throws AbstractIntegratedException, MacroException {
        // Wraps the single uid in a list and returns the first loaded macro, or null when none
        // matches.
        List<String> macroUids = new ArrayList<String>(1);
        macroUids.add(macroUid);
        List<Macro> macros = this.loadMacrosByUids(macroUids);

        Macro macro = CollectionUtils.isEmpty(macros) ? null : macros.get(0);
        return macro;
    }
}
