/*
 * Reads system variable values from the user context for preview and listing. previewDataSysVar
 * turns the variable named by a code into one-column preview rows, getDataSysVarValues formats the
 * value of every supported variable for display, and getSupportSystemVar lists their names.
 */
package com.dornemex.abi.macro.domain;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.i18n.DefaultI18nContext;
import com.dornemex.abi.common.i18n.II18nContext;
import com.dornemex.abi.common.i18n.Messages;
import com.dornemex.abi.common.systemvar.SystemVarType;
import com.dornemex.abi.macro.model.vo.PreviewData;
import com.dornemex.abi.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SystemVarDomain {

    private UserContext userContext;

    /**
     * Caps the preview rows; the total row count still reports every value.
     */
    private static final int PREVIEW_ROW_LIMIT = 100;

    public SystemVarDomain(UserContext userContext) {
        this.userContext = userContext;
    }
    
    /**
     * Falls back to a default i18n context when there is no user context.
     */
    private II18nContext getI18nContext() {
        if (userContext == null) {
            return new DefaultI18nContext();
        } else {
            return userContext.getIi18nContext();
        }
    }

    public PreviewData previewDataSysVar(String sysCode) {
        PreviewData previewData = new PreviewData();
        List<String> allColumnValuesList = new ArrayList<String>(10);
        previewData.addField(sysCode);
        // Matches sysCode exactly against enum constant names. An unknown code leaves the preview
        // with the field header and no rows.
        for (SystemVarType systemVar : SystemVarType.values()) {
            if (systemVar.name().equals(sysCode)) {
                if (systemVar.isCollectionType()) {
                    // 取得数据
                    @SuppressWarnings("unchecked")
                    Collection<Object> values = (Collection<Object>) userContext.getSystemVar(systemVar);
                    // Null entries of a collection variable are skipped, and the rest are stored
                    // as their toString text.
                    for (Object value : values) {
                        if (value != null) {
                            allColumnValuesList.add(value.toString());
                        }
                    }
                } else {
                    allColumnValuesList.add(userContext.getSystemVarStringValue(systemVar));
                }
            }
        }
        // 展示拼好的数据
        int totalCount = allColumnValuesList.size();
        previewData.setTotalRowCount(totalCount);
        // 设定展示行数，默认是100,
        int previewCount = totalCount;
        if (previewCount > PREVIEW_ROW_LIMIT) {
            previewCount = PREVIEW_ROW_LIMIT;
        }
        if (totalCount > 0) {
            for (int j = 0; j < previewCount; j++) {
                previewData.createRow().createColumn().setValue(allColumnValuesList.get(j));
            }
        }
        return previewData;
    }

    public Map<String, String> getDataSysVarValues() {
        // LinkedHashMap keeps the iteration order of the supported set.
        Map<String, String> result = new LinkedHashMap<String, String>(16);
        Set<SystemVarType> systemVarTypes = userContext.getSupportedSystemVarTypes();
        String systemValue = null;
        for (SystemVarType systemVarType : systemVarTypes) {
            systemValue = userContext.getSystemVarStringValue(systemVarType);
            // Non-blank values are wrapped in single quotes; blank ones are replaced by the
            // localized emptyData message.
            if (StringUtils.isNotBlank(systemValue)) {
                systemValue = "'" + systemValue + "'";
            } else {
                systemValue = Messages.getMLS(userContext, "emptyData", "暂无数据",Messages.ProjectName.ABI_DATA);
            }
            result.put(systemVarType.name(), systemValue);
        }
        return result;
    }

    public List<String> getSupportSystemVar(){
        Set<SystemVarType> varTypes = userContext.getSupportedSystemVarTypes();
        // Returns enum constant names in the supported set's iteration order.
        List<String> nameSet = new ArrayList<String>(10);
        for (SystemVarType varType : varTypes) {
            nameSet.add(varType.name());
        }
        return nameSet;
    }
}
