/*
 * Builds extra filter conditions for a table from a JSON description of a business sub-table,
 * keyed by qualified column names. The entity comes from a caller-supplied TableEntityProvider,
 * and the result is empty when the provider has no entity. For a union entity the filter picks the
 * matching child's alias, and falls back to a placeholder value when no child matches. A non-union
 * entity gets the placeholder only when UnionFormName is given and FormName differs from the table
 * name.
 */
package com.dornemex.abi.data.util;

import com.dornemex.abi.data.model.designtime.AbstractEntity;
import com.dornemex.abi.data.model.designtime.DesigningDataType;
import com.dornemex.abi.data.model.designtime.Entity;
import com.dornemex.abi.data.model.designtime.Property;
import com.dornemex.abi.data.model.designtime.UnionEntity;
import com.dornemex.abi.util.JsonUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <pre>
 *   有Union表的提供Union表子表对应的条件，无Union表的提供伪条件。
 *      　如果这里是Union类型：
 *          通过业务子表名或FormId获取对应业务实体动态对象名称字段对应值，否则按该Union
 *          表第一个子表的第一个字符串类型property提供伪条件。
 * 　　  如果这里非Union类型：
 *          有UnionFormName且表名与FormName不同时，通过第一个字符串类型property提供伪条件。
 * </pre>
 */
public class UnionTableFilterUtil
{
    private static final String CUSTOM_BIZ_ENTITY_NAME_FIELD = ".custom_biz_entity_name";
    private static final String FORM_ID = "FormId";
    private static final String FORM_NAME = "FormName";
    private static final String UNION_FORM_NAME = "UnionFormName";

    private static final String PSEUDO_ADDITION_FILTER = "pseudo_addition_filter";

    public static Map<String, String> getUnionTableAdditionFilter(final String tableName,
            final String subTableBizName,
            final TableEntityProvider entityProvider)
    {
        // Only the text before the first dot is used as the table name, e.g. "orders.detail" gives
        // "orders".
        String[] parts = decodeFullName(tableName);
        String actualTableName = parts[0];

        // An empty map means no extra filter, which is what an unknown table returns.
        Map<String, String> result = new HashMap<>(4);
        AbstractEntity abstractEntity = entityProvider.getEntity(actualTableName);
        if (abstractEntity == null)
            return result;

        // The JSON is read as a flat string map; only FormId, FormName and UnionFormName are used,
        // and any of them may be absent, giving null.
        Map<String, String> bizParam = (Map<String, String>) JsonUtil.decodeFromString(subTableBizName, HashMap.class);
        String formId = bizParam.get(FORM_ID);
        String formName = bizParam.get(FORM_NAME);
        String unionFormName = bizParam.get(UNION_FORM_NAME);
        String key = actualTableName + CUSTOM_BIZ_ENTITY_NAME_FIELD;

        if (abstractEntity instanceof UnionEntity)
        {
            UnionEntity unionEntity = (UnionEntity) abstractEntity;
            List<Entity> children = unionEntity.getChildren();
            for (Entity child : children)
            {
                // When FormName is present, it alone is matched against child names and FormId is
                // ignored; every match writes the same key, so the last matching child's alias
                // wins.
                if (formName != null)
                {
                    if (formName.equals(child.getName()))
                        result.put(key, child.getAlias());
                }
                else
                {
                    if (formId != null && formId.equals(child.getName()))
                        result.put(key, child.getAlias());
                }
            }
            // No child matched: the first child stands in, with the placeholder on the name column
            // and on its first string property if it has one, e.g.
            // {orders.custom_biz_entity_name=pseudo_addition_filter,
            // orders.title=pseudo_addition_filter}; with no children the map stays empty.
            if (result.isEmpty() && !children.isEmpty())
            {
                result.put(key, PSEUDO_ADDITION_FILTER);
                String fieldName = getFieldNameOfStringType(children.get(0));
                if (fieldName != null)
                {
                    result.put(actualTableName + "." + fieldName, PSEUDO_ADDITION_FILTER);
                }
            }
        }
        else
        {
            // A missing FormName never equals the table name, so a UnionFormName without a
            // FormName always takes this branch.
            if (unionFormName != null && !actualTableName.equals(formName))
            {
                result.put(key, PSEUDO_ADDITION_FILTER);
                String fieldName = getFieldNameOfStringType(abstractEntity);
                if (fieldName != null)
                {
                    result.put(actualTableName + "." + fieldName, PSEUDO_ADDITION_FILTER);
                }
            }
        }

        return result;
    }

    private static String[] decodeFullName(String fullName)
    {
        int dotIdx = fullName.indexOf(".");
        if (dotIdx == -1)
            return new String[] { null, fullName };
        else
            return new String[] { fullName.substring(0, dotIdx), fullName.substring(dotIdx + 1) };
    }

    /**
     * Returns the name of the first STRING property in list order, or null when there is none.
     */
    private static String getFieldNameOfStringType(AbstractEntity entity)
    {
        List<Property> props = entity.getProperties();
        for (Property prop : props)
        {
            if (prop.getDataType() == DesigningDataType.STRING)
                return prop.getName();
        }
        return null;
    }

    /**
     * Lets callers supply the entity lookup as a lambda or method reference.
     */
    @FunctionalInterface
    public static interface TableEntityProvider
    {
        AbstractEntity getEntity(String entityName);
    }
}
