/*
 * Builds an SQL IN condition with '?' placeholders for a given parameter count, splitting it into
 * OR-joined IN lists of at most 256 placeholders each.
 */
package com.dornemex.abi.common.sqlcondition;

/**
 * 工具类，用于构造in语句的sql片段，并支持一个in超过256个的限制
 */
public class InSqlConditionBuilder {

    private int paramNum;
    public static final int MAX_IN_PARAM_NUM = 256;

    public InSqlConditionBuilder(int paramNum) {
        this.paramNum = paramNum;
    }

    /**
     * build fragment of in(or/and in) sql
     *
     * @param fieldName column name
     * @return fragment of in(or/and in) sql
     */
    public String build(String fieldName) {
        // Ceiling division: 600 parameters give 600/256 = 2 with a remainder, so 3 IN lists; zero
        // parameters give no lists and an empty string.
        int inCount = paramNum % MAX_IN_PARAM_NUM == 0 ? paramNum / MAX_IN_PARAM_NUM : paramNum / MAX_IN_PARAM_NUM + 1;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < inCount; i++) {
            int paramSize = getParamSize(inCount, i);
            String inConditionString = buildInConditionString(fieldName, paramSize);
            if (i == inCount - 1) {
                sb.append(inConditionString);
            } else {
                sb.append(inConditionString).append(' ').append("OR").append(' ');
            }
        }
        // Several lists are wrapped in parentheses so the OR stays grouped when the fragment sits
        // beside other conditions; a single list stays bare.
        if (inCount != 1) {
            sb.insert(0, " ( ");
            sb.append(" ) ");
        }
        return sb.toString();
    }

    private int getParamSize(int inCount, int i) {
        if (i == inCount - 1) {
            // The last list takes the remainder: for 600 parameters, 600 - 2*256 = 88
            // placeholders.
            return paramNum - (inCount - 1) * MAX_IN_PARAM_NUM;
        } else {
            return MAX_IN_PARAM_NUM;
        }
    }

    private String buildInConditionString(String fieldName, int paramSize) {
        StringBuilder sb = new StringBuilder();
        sb.append(fieldName).append(" in (");
        for (int i = 0; i < paramSize; i++) {
            if (i < paramSize - 1) {
                sb.append(" ").append("?").append(" ").append(',');
            } else {
                sb.append(" ").append("?").append(" ");
            }
        }
        sb.append(" ) ");
        return sb.toString();
    }
}
