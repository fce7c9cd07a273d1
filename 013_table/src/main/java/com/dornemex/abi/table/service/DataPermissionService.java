/*
 * Handles data table permission configuration and system variable queries through string-map
 * handlers that return serialized responses. Permission calls build a fresh PermissionDomain from
 * the executor, transaction and user context each time, and system variable calls build a fresh
 * SystemVarDomain from the user context. Setters therefore take effect on the next call, and no
 * domain state is shared between calls. Required parameters are checked before the try, and a
 * failed check returns an IntegratedRuntimeException through ResponseUtil.output instead of
 * throwing.
 */
package com.dornemex.abi.table.service;

import com.dornemex.abi.common.context.IUserContextable;
import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBAccessable;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.exception.IntegratedRuntimeException;
import com.dornemex.abi.macro.domain.SystemVarDomain;
import com.dornemex.abi.response.ResponseSuccessWrap;
import com.dornemex.abi.response.ResponseUtil;
import com.dornemex.abi.table.domain.PermissionDomain;
import com.dornemex.abi.table.model.PermissionConfigDTO;
import com.dornemex.abi.util.JsonUtil;

import java.util.Map;

/**
 * 数据表权限控制 Service
 *
 * <p>提供以下 public 方法（返回 byte[]）：</p>
 * <ul>
 *     <li>{@link #getPermissionConfig(Map)} — 读取权限配置</li>
 *     <li>{@link #savePermissionConfig(Map)} — 保存（覆盖）权限配置</li>
 *     <li>{@link #deletePermissionConfig(Map)} — 删除权限配置</li>
 *     <li>{@link #getSupportedSystemVarType(Map)} — 获取当前支持的系统变量类型列表</li>
 *     <li>{@link #getDataSysVarValues(Map)} — 获取普通数据权限可选的系统变量枚举值</li>
 *     <li>{@link #previewDataSysVar} — 按名称预览系统变量取值</li>
 * </ul>
 *
 * <p>所有方法签名统一：{@code public byte[] xxx(Map<String, String> params)}，
 * 参数从 params 中取，返回值用 {@link ResponseUtil} 包装。</p>
 */
public class DataPermissionService implements IUserContextable, IDBAccessable {

    protected UserContext userContext;

    protected IDBExecutor dbExecutor;

    protected ITransactionManagement tx;

    @Override
    public void setUserContext(UserContext userContext) {
        this.userContext = userContext;
    }

    @Override
    public void setDBExecutor(IDBExecutor dbExecutor) {
        this.dbExecutor = dbExecutor;
    }

    @Override
    public void setTx(ITransactionManagement tx) {
        this.tx = tx;
    }

    /**
     * A new instance on every call, so it always uses the executor, transaction and context that
     * are currently set.
     */
    private PermissionDomain getPermissionDomain() {
        return new PermissionDomain(this.dbExecutor, this.tx, this.userContext);
    }

    /**
     * 构造 SystemVarDomain（每次调用创建新实例）。
     */
    private SystemVarDomain getSystemVarDomain() {
        return new SystemVarDomain(this.userContext);
    }

    /**
     * 获取数据表权限配置
     *
     * @param params
     *      tableId - 目标数据表 ID（必填）
     */
    public byte[] getPermissionConfig(Map<String, String> params) {
        String tableId = params.get("tableId");
        // Null and the empty string are both rejected, so the domain is never called without a
        // tableId.
        if (tableId == null || tableId.isEmpty()) {
            // The error is returned as serialized bytes rather than thrown, the same way caught
            // exceptions are reported below.
            return ResponseUtil.output(new IntegratedRuntimeException("参数 tableId 不能为空"));
        }
        try {
            PermissionConfigDTO dto = this.getPermissionDomain().getPermissionConfig(tableId);
            return ResponseUtil.output(new ResponseSuccessWrap(dto));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /**
     * 保存数据表权限配置（全量覆盖）
     *
     * <p>参数：</p>
     * <ul>
     *     <li>tableId    - 目标数据表 ID（必填）</li>
     *     <li>configJson - {@link PermissionConfigDTO} 序列化的 JSON 字符串（必填）</li>
     * </ul>
     */
    public byte[] savePermissionConfig(Map<String, String> params) {
        String tableId = params.get("tableId");
        String configJson = params.get("configJson");

        // Both parameters are required, and tableId is checked first, so a request missing both
        // reports only the tableId error.
        if (tableId == null || tableId.isEmpty()) {
            return ResponseUtil.output(new IntegratedRuntimeException("参数 tableId 不能为空"));
        }
        if (configJson == null || configJson.isEmpty()) {
            return ResponseUtil.output(new IntegratedRuntimeException("参数 configJson 不能为空"));
        }

        // 直接用 JsonUtil 反序列化为 PermissionConfigDTO
        PermissionConfigDTO config = JsonUtil.decodeFromString(configJson, PermissionConfigDTO.class);
        // A null decode result is reported as a format error before anything is saved.
        if (config == null) {
            return ResponseUtil.output(new IntegratedRuntimeException("configJson 解析失败，请检查 JSON 格式"));
        }

        // configJson 中的 tableId 若非空，须与请求参数一致；最终以请求参数为准
        if (config.getTableId() != null && !config.getTableId().isEmpty()
                && !tableId.equals(config.getTableId())) {
            return ResponseUtil.output(new IntegratedRuntimeException("configJson 中的 tableId 与请求参数 tableId 不一致"));
        }
        // Overwriting unconditionally fills a missing or empty tableId in the JSON: a config with
        // tableId "" and request tableId "T1" is saved as "T1", while "T2" against "T1" was
        // already rejected above.
        config.setTableId(tableId);

        try {
            // On success the wrap carries null, and a domain failure becomes the error response
            // instead.
            this.getPermissionDomain().savePermissionConfig(config);
            return ResponseUtil.output(new ResponseSuccessWrap(null));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /**
     * 删除数据表权限配置
     *
     * @param params
     *      tableId - 目标数据表 ID（必填）
     */
    public byte[] deletePermissionConfig(Map<String, String> params) {
        String tableId = params.get("tableId");
        if (tableId == null || tableId.isEmpty()) {
            return ResponseUtil.output(new IntegratedRuntimeException("参数 tableId 不能为空"));
        }
        try {
            this.getPermissionDomain().deletePermissionConfig(tableId);
            return ResponseUtil.output(new ResponseSuccessWrap(null));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /**
     * 获取当前支持的系统变量类型列表
     *
     * <p>无参数。</p>
     */
    public byte[] getSupportedSystemVarType(Map<String, String> params) {
        try {
            ResponseSuccessWrap wrap = new ResponseSuccessWrap(this.getSystemVarDomain().getSupportSystemVar());
            return ResponseUtil.output(wrap);
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /**
     * 获取普通数据权限可选的系统变量枚举
     *
     * <p>无参数。</p>
     */
    public byte[] getDataSysVarValues(Map<String, String> params) {
        try {
            return ResponseUtil.output(new ResponseSuccessWrap(this.getSystemVarDomain().getDataSysVarValues()));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /**
     * 按名称预览系统变量的取值结果
     *
     * @param params
     *      name - 系统变量名称
     */
    public byte[] previewDataSysVar(Map<String, String> params) {
        try {
            // The name is passed on without a null or empty check, so a missing name reaches
            // previewDataSysVar as null.
            String name = params.get("name");
            ResponseSuccessWrap wrap = new ResponseSuccessWrap(this.getSystemVarDomain().previewDataSysVar(name));
            return ResponseUtil.output(wrap);
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }
}
