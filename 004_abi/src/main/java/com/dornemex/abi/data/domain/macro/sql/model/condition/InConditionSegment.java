/*
 * Represents "field [not] in (...)", whose item list handlers edit in place through getConditions.
 * toSQL writes the items comma-separated, each through StringBuilder.append of the object.
 */
package com.dornemex.abi.data.domain.macro.sql.model.condition;

import java.util.ArrayList;
import java.util.List;

/**
 * 列表条件：field in (v1, v2, ...)，列表可被处理器就地修改
 */
public class InConditionSegment extends AbstractConditionSegment {

    private String field;

    private String keyword;

    /**
     * The factory supplies an ArrayList of trimmed strings; handlers may put in other objects,
     * which toSQL writes as text.
     */
    private List<Object> conditions;

    public InConditionSegment(String rawText, String field, String keyword, List<Object> conditions) {
        super(rawText);
        this.field = field;
        this.keyword = keyword;
        this.conditions = conditions;
    }

    public String getField() {
        return field;
    }

    public List<Object> getConditions() {
        // Returns the live list, so changes made to it show up in toSQL.
        return conditions;
    }

    @Override
    public boolean isExpected() {
        // An empty list makes the segment incomplete; the list itself must not be null.
        return isNotBlank(field) && !conditions.isEmpty();
    }

    @Override
    public String toSQL() {
        StringBuilder sb = new StringBuilder(field).append(' ').append(keyword).append(" (");
        for (int i = 0; i < conditions.size(); i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(conditions.get(i));
        }
        return sb.append(')').toString();
    }

    @Override
    public InConditionSegment copy() {
        // The copy gets its own ArrayList, so editing one copy's list leaves the others alone,
        // while the items themselves are shared.
        return copyOrigin(new InConditionSegment(getRawText(), field, keyword, new ArrayList<>(conditions)));
    }
}
