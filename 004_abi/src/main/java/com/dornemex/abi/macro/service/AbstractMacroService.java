/*
 * Serves macro operations as request handlers: each takes a map of string parameters and returns a
 * serialized byte[] response. Each handler reads its parameters, decodes any JSON values, and
 * passes the work to a domain object. The result is wrapped in ResponseSuccessWrap and written
 * through ResponseUtil.output. An exception raised inside the try block is instead written as an
 * error response through ResponseUtil.output(e). The executor, transaction manager and user
 * context arrive through the setters and are shared by all handlers. The manage, export, common,
 * connection and system-variable domains are built lazily from these fields on first use and then
 * cached, so the setters must run before any handler is called. Type-specific domains are fetched
 * anew on every call from MacroDomainRegister.
 */
package com.dornemex.abi.macro.service;

import com.alibaba.fastjson.JSONObject;
import com.dornemex.abi.common.context.IUserContextable;
import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBAccessable;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.framework.server.annotation.iotask.IOTaskServiceMethodAnnotation;
import com.dornemex.abi.common.framework.server.annotation.longtime.LongTimeServiceMethodAnnotation;
import com.dornemex.abi.common.permission.CheckMethodMenuPermission;
import com.dornemex.abi.common.permission.MenuTypeEnum;
import com.dornemex.abi.dbmanage.domain.DBConnectionDomain;
import com.dornemex.abi.dbmanage.model.DBConnection;
import com.dornemex.abi.macro.domain.AbstractMacroDomain;
import com.dornemex.abi.macro.domain.MacroCommonDomain;
import com.dornemex.abi.macro.domain.MacroDomainRegister;
import com.dornemex.abi.macro.domain.MacroExportDomain;
import com.dornemex.abi.macro.domain.MacroManageDomain;
import com.dornemex.abi.macro.domain.SystemVarDomain;
import com.dornemex.abi.macro.exception.MacroException;
import com.dornemex.abi.macro.model.MacroType;
import com.dornemex.abi.macro.model.vo.Macro;
import com.dornemex.abi.macro.model.vo.PreviewData;
import com.dornemex.abi.macro.util.MacroJsonUtil;
import com.dornemex.abi.response.ResponseSuccessWrap;
import com.dornemex.abi.response.ResponseUtil;
import com.dornemex.abi.util.CollectionUtils;
import com.dornemex.abi.util.JsonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 各个宏定义模块接口继承本类
 */
public abstract class AbstractMacroService implements IDBAccessable,
        IUserContextable {

    /**
     * Hook that subclasses implement. Only checkMacroPermission calls it, passing the raw request
     * map unchanged. Any exception it throws is turned into an error response there.
     */
    protected abstract boolean checkMacroPermImpl(Map<String, String> params);
    private IDBExecutor dbExecutor;
    private ITransactionManagement tx;
    /**
     * Protected, unlike the other injected fields, so subclass code such as checkMacroPermImpl can
     * read the current user directly.
     */
    protected UserContext userContext;

    private MacroCommonDomain commonDomain;

    private MacroManageDomain macroManageDomain;
    private MacroExportDomain macroExportDomain;
    private DBConnectionDomain dbConnectionDomain;

    private SystemVarDomain systemVarDomain;

    @Override
    public void setDBExecutor(IDBExecutor dbExecutor) {
        this.dbExecutor = dbExecutor;
    }

    @Override
    public void setTx(ITransactionManagement tx) {
        this.tx = tx;
    }

    @Override
    public void setUserContext(UserContext userContext) {
        this.userContext = userContext;
    }

    /**
     * Builds the domain from whatever dbExecutor, userContext and tx hold at first call, then
     * caches it. A setter called after that point does not reach the cached instance.
     */
    private MacroManageDomain getMacroManageDomain() {
        if (macroManageDomain == null) {
            macroManageDomain = new MacroManageDomain(dbExecutor, userContext,
                    tx);
        }
        return macroManageDomain;
    }

    private MacroExportDomain getMacroExportDomain() {
        if (macroExportDomain == null) {
            macroExportDomain = new MacroExportDomain(dbExecutor, userContext,
                    tx);
        }
        return macroExportDomain;
    }

    /**
     * Not cached: every call asks MacroDomainRegister for a domain matching macroType, built with
     * the current injected fields. A handler that calls this twice therefore performs two lookups.
     */
    private AbstractMacroDomain getMacroDomain(MacroType macroType)
            throws MacroException {
        AbstractMacroDomain manageDomain = MacroDomainRegister
                .getMacroDomain(macroType, dbExecutor, tx, userContext);
        return manageDomain;
    }

    private MacroCommonDomain getCommonDomain() {
        if (commonDomain == null) {
            // Built without the transaction manager, unlike the manage and export domains.
            commonDomain = new MacroCommonDomain(dbExecutor, userContext);
        }
        return commonDomain;
    }

    private DBConnectionDomain getDBConnectionDomain() {
        if (dbConnectionDomain == null) {
            dbConnectionDomain = new DBConnectionDomain(dbExecutor, tx, userContext);
        }
        return dbConnectionDomain;
    }

    private SystemVarDomain getSystemVarDomain() {
        if (systemVarDomain == null) {
            // Needs only the user context, so system-variable handlers do not depend on the
            // executor or transaction manager being set.
            systemVarDomain = new SystemVarDomain(userContext);
        }
        return systemVarDomain;
    }

    /**
     * 保存宏定义
     * 
     * @param params
     *            json包含以下维度 model:传入的JSON格式宏定义信息 macroType:宏定义类型 appID:应用ID
     * @return 返回ResponseSuccessWrap包装的 保存后的宏定义
     */
    @CheckMethodMenuPermission(type = MenuTypeEnum.MACRO, checkLicence = true)
    public byte[] saveMacro(Map<String, String> params) {
        // model, macroType and appID may each be null if the caller omitted them; no check happens
        // before they are used below.
        String jsonMacro = params.get("model");
        String macroType = params.get("macroType");
        String appID = params.get("appID");
        try {
            // MacroType.valueOf requires macroType to be the exact enum constant name. A null or
            // unknown name throws inside the try block and becomes an error response. The same
            // string picks both the JSON decoding shape and the domain that saves it.
            Macro macro = MacroJsonUtil.decodeFromJson(jsonMacro,
                    MacroType.valueOf(macroType));
            // The response returns the macro the domain hands back, not the decoded input, so any
            // values the save step filled in reach the client.
            macro = getMacroDomain(MacroType.valueOf(macroType)).saveMacro(
                    macro, true, appID);
            return ResponseUtil.output(new ResponseSuccessWrap(macro));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /**
     * 获取所有宏定义的id：用于处理是否选中全部
     * 
     * @param params
     *            json包含以下维度 searchText: 搜索
     * @return 返回ResponseSuccessWrap包装的 宏定义id列表
     */
    @CheckMethodMenuPermission(type = MenuTypeEnum.MACRO, checkLicence = true)
    public byte[] loadAllMacroIds(Map<String, String> params) {
        String searchText = params.get("searchText");
        try {
            List<String> macroIds = getMacroManageDomain().loadMacroIds(
                    searchText);
            return ResponseUtil.output(new ResponseSuccessWrap(macroIds));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }
    
    /**
     * 根据宏定义id获取宏在末尾节点中的引用数量总和
     * 
     * @param params
     *            json包含以下维度 macroIds: 宏定义id
     * @return 返回ResponseSuccessWrap包装的 引用数量
     */
    @CheckMethodMenuPermission(type = MenuTypeEnum.MACRO, checkLicence = true)
    public byte[] loadMacrosRefTimeByFIds(Map<String, String> params) {
        String macroIdJson = params.get("macroIds");
        // Decoded before the try block, so malformed macroIds JSON throws out of the handler
        // instead of producing an error response. The cast is unchecked and element types are not
        // verified.
        List<String> macroIds =  (List<String>) JsonUtil.decodeFromString(macroIdJson, List.class);
        try {
            Integer refTime = getMacroManageDomain().getRefTimeOfDeleteMacros(macroIds);
            return ResponseUtil.output(new ResponseSuccessWrap(refTime));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /**
     * 根据宏的编辑权限来进行编辑宏的可编辑性操作
     * 
     * @param params
     *            json包含以下维度 macroType: 宏定义类型
     * @return 返回ResponseSuccessWrap包装的 是否有权限
     */
    public byte[] checkDataCenterPermission(Map<String, String> params) {
        // This handler carries no CheckMethodMenuPermission annotation, unlike most others here.
        // The answer comes entirely from the type-specific domain's checkDataCenterPermission.
        String macroType = params.get("macroType");
        try {
            return ResponseUtil.output(new ResponseSuccessWrap(
                    getMacroDomain(MacroType.valueOf(macroType))
                            .checkDataCenterPermission()));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /**
     * 加载宏定义
     * 
     * @param params
     *            json包含以下维度 macroId: 宏定义ID macroType: 宏定义类型
     * @return 返回ResponseSuccessWrap包装的 宏定义
     */
    @CheckMethodMenuPermission(type = MenuTypeEnum.MACRO, checkLicence = true)
    public byte[] loadMacro(Map<String, String> params) {
        String macroId = params.get("macroId");
        String macroType = params.get("macroType");
        try {
            // Uses MacroType.fromPersistent rather than valueOf, so macroType here is expected in
            // its persisted form, not as the enum constant name required by saveMacro.
            Macro macro = getMacroDomain(MacroType.fromPersistent(macroType))
                    .loadMacro(macroId);
            return ResponseUtil.output(new ResponseSuccessWrap(macro));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /**
     * 预览前校验宏的权限
     * 
     * @param params
     *            json包含以下维度 macroUid: 宏定义uid macroType: 宏定义类型
     */
    @CheckMethodMenuPermission(type = MenuTypeEnum.MACRO, checkLicence = true)
    public byte[] checkMacroPermissionBeforePreview(Map<String, String> params) {
        String macroUid = params.get("macroUid");
        String macroType = params.get("macroType");
        try {
            boolean hasPermission = getMacroDomain(MacroType.valueOf(macroType))
                    .checkMacroPermissionByUid(macroUid);
            // The result is a one-entry map, so the client reads the boolean under the key
            // macroHasPermission rather than as a bare value.
            Map<String, Object> map = new HashMap<>(1);
            map.put("macroHasPermission", hasPermission);
            return ResponseUtil.output(new ResponseSuccessWrap(map));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /**
     * 打开宏之前校验一下操作权限是否还有效，如果宏编辑权控制了（在别处被控制了），或者宏对应的数据源被控制了，都需要进行响应
     * 
     * @param params
     *            json包含以下维度 model:传入的JSON格式宏定义信息 macroType: 宏定义类型
     */
    @CheckMethodMenuPermission(type = MenuTypeEnum.MACRO, checkLicence = true)
    public byte[] checkPermissionBeforeEdit(Map<String, String> params) {
        String jsonMacro = params.get("model");
        String macroType = params.get("macroType");
        try {
            Macro macro = MacroJsonUtil.decodeFromJson(jsonMacro,
                    MacroType.valueOf(macroType));
            // Replies with the macro the domain returns after checking it against current
            // permissions, not the one the client sent.
            Macro newMacro = getMacroDomain(MacroType.valueOf(macroType))
                    .checkPermissionBeforeEdit(macro);
            return ResponseUtil.output(new ResponseSuccessWrap(newMacro));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /**
     * 根据描述查询宏定义（分页）
     * 
     * @param params
     *            json包含以下维度 searchText: 查询字符串 pageSize: 分页大小 targetPage:
     *            指定页 mulValueMacro: 多值宏 timeStamp: 时间戳
     * @return 返回ResponseSuccessWrap包装的 客户端MacroPage解析结果
     */
    @CheckMethodMenuPermission(type = MenuTypeEnum.MACRO, checkLicence = true)
    public byte[] loadMacros(Map<String, String> params) {
        String searchText = params.get("searchText");
        // Both numbers are parsed outside the try block. A missing or non-numeric pageSize or
        // targetPage throws NumberFormatException out of the handler, with no error response.
        Integer pageSize = Integer.parseInt(params.get("pageSize"));
        Integer targetPage = Integer.parseInt(params.get("targetPage"));
        String mulValueMacro = params.get("mulValueMacro");
        String timeStamp = params.get("timeStamp");
        try {
            Map<String, Object> map = getMacroManageDomain().loadMacros(targetPage, pageSize, searchText, mulValueMacro);
            //回传客户端的时间戳
            map.put("timeStamp",timeStamp);
            return ResponseUtil.output(new ResponseSuccessWrap(map));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }
    
    /**
     * 加载所有的宏
     * @param params
     *            json包含以下维度 
     * @return 返回ResponseSuccessWrap包装的 所有宏列表
     */
    @CheckMethodMenuPermission(type = MenuTypeEnum.MACRO, checkLicence = true)
    public byte[] loadAllMacros(Map<String, String> params) {
        try {
            List<Macro> macros = getMacroManageDomain().loadAllMacros();
            return ResponseUtil.output(new ResponseSuccessWrap(macros));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /**
     * 根据宏定义uid定位到所属页码
     *
     * @param params json包含以下维度 macroUid: 查询宏定义uid  pageSize:分页大小
     * @return 返回ResponseSuccessWrap包装的 客户端需要在第几页, 在页面中的索引是多少
     */
    public byte[] loadPageIndexByUid(Map<String, String> params) {
        String macroUid = params.get("macroUid");
        // Parsed outside the try block. A missing or non-numeric pageSize escapes the handler as
        // NumberFormatException.
        int pageSize = Integer.parseInt(params.get("pageSize"));
        try {
            // The domain returns the page number and the position within that page for the given
            // uid and page size.
            HashMap<String, Integer> resultMap = getMacroManageDomain().loadPageIndexByUid(macroUid, pageSize);
            return ResponseUtil.output(new ResponseSuccessWrap(resultMap));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /**
     * 根据宏定义uid定位到总索引位置
     * @param params  json包含以下维度 macroUid: 查询宏定义uid
     * @return 返回ResponseSuccessWrap包装的 总索引位置
     */
    public byte[] loadIndexByUid(Map<String, String> params) {
        String macroUid = params.get("macroUid");
        try {
            return ResponseUtil.output(new ResponseSuccessWrap(getMacroManageDomain().loadIndexByUid(macroUid)));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /**
     * 根据选中的宏定义Uid列表获取对应的宏定义
     * @param params   json包含以下维度 arrMacroUid:  宏定义Uid列表
     * @return 返回ResponseSuccessWrap包装的 宏定义
     */
    @CheckMethodMenuPermission(type = MenuTypeEnum.MACRO, checkLicence = true)
    public byte[] loadSelectMacros(Map<String, String> params) {
        // Decoded outside the try block, so bad arrMacroUid JSON is not converted into an error
        // response.
        List<String> arrDataSet = JsonUtil.decodeFromStringToList(params.get("arrMacroUid"), String.class);
        try {
            List<Macro> macros = getMacroManageDomain().loadSelectMacrosByUids(arrDataSet);
            return ResponseUtil.output(new ResponseSuccessWrap(macros));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /**
     * 删除宏定义
     * @param params json包含以下维度 macroIds: 宏定义id列表 appID: 应用ID
     * @return 返回ResponseSuccessWrap包装的 boolean true 处理成功
     */
    @CheckMethodMenuPermission(type = MenuTypeEnum.MACRO, checkLicence = true)
    public byte[] deleteMacros(Map<String, String> params) {
        String jsonIds = params.get("macroIds");
        String appID = params.get("appID");
        // Decoded outside the try block. The unchecked cast means a list of non-string ids only
        // fails later, inside the domain.
        List<String> ids = (List<String>) JsonUtil.decodeFromString(jsonIds, List.class);
        try {
            // Any failure from the domain skips the success response, so true is returned only
            // when deleteMacros completes without throwing.
            getMacroManageDomain().deleteMacros(ids,appID);
            return ResponseUtil.output(new ResponseSuccessWrap(true));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /**
     * 编辑/修改宏定义
     * 
     * @param params
     *            json包含以下维度 model:传入的JSON格式宏定义信息 macroType:宏定义类型 appID:应用ID
     * @return 返回ResponseSuccessWrap包装的 修改后的宏定义
     */
    @CheckMethodMenuPermission(type = MenuTypeEnum.MACRO, checkLicence = true)
    public byte[] updateMacro(Map<String, String> params) {
        String jsonMacro = params.get("model");
        String macroType = params.get("macroType");
        String appID = params.get("appID");
        try {
            Macro macro = MacroJsonUtil.decodeFromJson(jsonMacro,
                    MacroType.valueOf(macroType));
            // As in saveMacro, the macroType name is parsed twice with valueOf: once to choose the
            // JSON shape and once to choose the domain, so both always agree.
            macro = getMacroDomain(MacroType.valueOf(macroType)).updateMacro(
                    macro, appID);
            return ResponseUtil.output(new ResponseSuccessWrap(macro));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /**
     * 宏预览
     * 
     * @param params
     *            model:客户端传入的model（AbstractMacro的子类依赖于macroType）
     *            macroType:宏定义类型 bEditMacro:"true",代表是编辑宏之后的实时预览;
     *            "false",代表的是节点选中过程中的预览
     */
    @IOTaskServiceMethodAnnotation
    @CheckMethodMenuPermission(type = MenuTypeEnum.MACRO, checkLicence = true)
    public byte[] preview(Map<String, String> params) {
        try {
            String jsonMacro = params.get("model");
            // Everything here sits inside the try block, so a bad macroType or bEditMacro value
            // becomes an error response. Boolean.parseBoolean yields false for null or any text
            // other than "true".
            MacroType macroType = MacroType.valueOf(params.get("macroType"));
            boolean isEditMacro = Boolean.parseBoolean(params.get("bEditMacro"));
            AbstractMacroDomain manageDomain = getMacroDomain(macroType);
            Macro macro = MacroJsonUtil.decodeFromJson(jsonMacro, macroType);
            // For selection previews, the client model supplies only the fid. The stored macro is
            // reloaded and previewed, so unsaved edits in the model are ignored.
            if (!isEditMacro) {
                macro = manageDomain.loadMacro(macro.getFid());
            }
            PreviewData rs = manageDomain.getPreviewData(macro, isEditMacro);
            return ResponseUtil.output(new ResponseSuccessWrap(rs));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /**
     * 根据macroId加载宏并预览
     * 
     * @param params
     *            macroId:宏定义ID macroType:宏定义类型
     */
    @LongTimeServiceMethodAnnotation
    @CheckMethodMenuPermission(type = MenuTypeEnum.MACRO, checkLicence = true)
    public byte[] previewMacroById(Map<String, String> params) {
        String macroId = params.get("macroId");
        String macroType = params.get("macroType");
        try {
            // The same macroType string is read with fromPersistent to load the macro and with
            // valueOf to get the preview domain, so it must be valid for both conversions or the
            // call fails with an error response.
            Macro macro = getMacroDomain(MacroType.fromPersistent(macroType))
                    .loadMacro(macroId);
            AbstractMacroDomain manageDomain = getMacroDomain(MacroType
                    .valueOf(macroType));
            // The flag is always false, matching the selection-preview path of preview, since the
            // macro was just loaded from storage.
            PreviewData rs = manageDomain.getPreviewData(macro, false);
            return ResponseUtil.output(new ResponseSuccessWrap(rs));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /**
     * 根据宏定义加载宏的可用参数
     * 
     * @param params
     *            macroUid:宏定义Uid
     */
    @CheckMethodMenuPermission(type = MenuTypeEnum.MACRO, checkLicence = true)
    public byte[] loadMacroFieldsByUid(Map<String, String> params) {
        String macroUid = params.get("macroUid");
        try {
            // Three steps: the common lookup by uid gives the macro's type and fid; the domain for
            // that type loads the full macro; the fields come from the domain for the loaded
            // macro's own type.
            Macro commonMacro = getCommonDomain().loadCommonMacroByUid(
                    macroUid);
            Macro macro = getMacroDomain(commonMacro.getType()).loadMacro(
                    commonMacro.getFid());
            List<String> macroFields = getMacroDomain(macro.getType())
                    .getMacroFieldsByUid(macro);
            return ResponseUtil.output(new ResponseSuccessWrap(macroFields));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /**
     * 获取节点所支持的系统变量类型
     */
    public byte[] getSupportedSystemVarType(Map<String, String> params) {
        // There is no try block here, so an exception from getSupportSystemVar leaves the handler
        // instead of being written as an error response.
        ResponseSuccessWrap wrap = new ResponseSuccessWrap(
                getSystemVarDomain().getSupportSystemVar());
        return ResponseUtil.output(wrap);
    }

    /**
     * 根据宏显示名称取得相关信息
     * 
     * @param params
     *            displayNames: 宏显示名称列表
     */
    @CheckMethodMenuPermission(type = MenuTypeEnum.MACRO, checkLicence = true)
    public byte[] loadMacroByDisplayNames(Map<String, String> params) {
        String displayNames = params.get("displayNames");
        try {
            // Unlike deleteMacros, decoding happens inside the try block, so malformed
            // displayNames JSON gives an error response.
            List<String> names = (List<String>) JsonUtil.decodeFromString(
                    displayNames, List.class);
            return ResponseUtil.output(new ResponseSuccessWrap(getCommonDomain()
                    .loadMacroInfoForUserSQLByDisplayName(names)));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /**
     * 导出宏
     * 
     * @param params
     *            macroIds: 宏定义id列表
     * @return 返回ResponseSuccessWrap包装的 导出文件名
     */
    @CheckMethodMenuPermission(type = MenuTypeEnum.MACRO, checkLicence = true)
    public byte[] exportMacros(Map<String, String> params) {
        String macroIds = params.get("macroIds");
        try {
            List<String> ids = (List<String>) JsonUtil.decodeFromString(
                    macroIds, List.class);
            // Only the export file name is returned; the client must use it separately to fetch
            // the exported content.
            String fileName = getMacroExportDomain().doExport(ids);
            ResponseSuccessWrap wrap = new ResponseSuccessWrap(fileName);
            return ResponseUtil.output(wrap);
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /**
     * 加载可供选择的进行导入的宏
     * 
     * @param params
     *            包含一个参数： filePath: 上传后的文件的路径
     */
    @CheckMethodMenuPermission(type = MenuTypeEnum.MACRO, checkLicence = true)
    public byte[] getOptionalImportMacro(Map<String, String> params) {
        String uploadedFilePath = params.get("filePath");
        try {
            // filePath is passed straight to the export domain, which reads the uploaded file and
            // lists the macros that can be imported from it.
            return ResponseUtil
                    .output(new ResponseSuccessWrap(getMacroExportDomain()
                            .getOptionalImportMacro(uploadedFilePath)));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /**
     * 导入宏
     * 
     * @param params
     *            包含2个参数，models(客户端导入的宏的集合)，strategy(冲突处理策略)
     */
    @CheckMethodMenuPermission(type = MenuTypeEnum.MACRO, checkLicence = true)
    public byte[] importMacros(Map<String, String> params) {
        String importMacroModels = params.get("models");
        // Decoded outside the try block, so bad models JSON throws out of the handler. A null list
        // would make jsonMacros.size() fail inside the try block instead.
        List<String> jsonMacros = (List<String>) JsonUtil.decodeFromString(
                importMacroModels, List.class);
        try {
            List<Macro> macros = new ArrayList<>(jsonMacros.size());
            for (String jsonMacro : jsonMacros) {
                // Each entry is parsed once just to read its own "type", then decoded again with
                // the type from fromPersistent. A single import can therefore mix macro types, but
                // each entry's type must be in persisted form.
                String type = JSONObject.parseObject(jsonMacro).getString(
                        "type");
                Macro macro = MacroJsonUtil.decodeFromJson(jsonMacro,
                        MacroType.fromPersistent(type));
                macros.add(macro);
            }
            // strategy is passed on as raw text; how it handles conflicts is left to the export
            // domain.
            return ResponseUtil
                    .output(new ResponseSuccessWrap(getMacroExportDomain()
                            .importMacros(macros, params.get("strategy"))));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /**
     * 加载数据连接信息
     * 
     * @param params
     *            空map
     * @return DBConnection列表
     */
    public byte[] loadDBConnections(Map<String, String> params) {
        try {
            // Reads the user id from userContext, so this fails with an error response if the
            // context was never set.
            List<DBConnection> dbConnections = getDBConnectionDomain()
                    .loadDBConnections(userContext.getUserId());
            // Uses the DBConnection-specific JSON parser for output instead of the default one
            // used by the other handlers.
            return ResponseUtil.output(DBConnection.getCustomJsonParser(),
                    new ResponseSuccessWrap(dbConnections));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /**
     * 检查宏权限
     * 
     * @param params
     *            取值依赖于子类
     * @return 返回ResponseSuccessWrap包装的 是否有权限
     */
    public byte[] checkMacroPermission(Map<String, String> params) {
        try {
            // All permission logic lives in the subclass. This method only wraps its boolean, or
            // its exception, into the response.
            boolean flag = checkMacroPermImpl(params);
            ResponseSuccessWrap wrap = new ResponseSuccessWrap(flag);
            return ResponseUtil.output(wrap);
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /**
     * 加载列表中uid的宏定义
     * 
     * @param params
     *            macroUids: 宏定义uid列表
     */
    @CheckMethodMenuPermission(type = MenuTypeEnum.MACRO, checkLicence = true)
    public byte[] loadMacroByUids(Map<String, String> params) {
        String macroUids = params.get("macroUids");
        try {
            List<String> macroUidList = (List<String>) JsonUtil
                    .decodeFromString(macroUids, List.class);
            List<Macro> macros;
            // An empty decoded list gives an empty result without querying the manage domain.
            if (CollectionUtils.isNotEmpty(macroUidList)) {
                macros = getMacroManageDomain()
                        .loadMacrosByUids(macroUidList);
            } else {
                macros = new ArrayList<Macro>(1);
            }
            return ResponseUtil.output(new ResponseSuccessWrap(macros));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /**
     * 预览数据系统变量
     * @param params
     *          name: 系统变量名称
     */
    public byte[] previewDataSysVar(Map<String, String> params) {
        try {
            // name may be null when absent. It is passed unchecked to the system-variable domain,
            // and any exception becomes an error response.
            String name = params.get("name");
            ResponseSuccessWrap wrap = new ResponseSuccessWrap(
                    getSystemVarDomain().previewDataSysVar(name));
            return ResponseUtil.output(wrap);
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /**
     * 获取数据系统变量的值
     */
    public byte[] getDataSysVarValues(Map<String, String> params){
        try {
            // Takes no parameters from the map; the values come entirely from the system-variable
            // domain for the current user context.
            return ResponseUtil.output(new ResponseSuccessWrap(getSystemVarDomain().getDataSysVarValues()));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }
}
