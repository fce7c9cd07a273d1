/*
 * Builds a parameterised IN condition for a given number of values, splitting them into groups of
 * at most MAX_IN_PARAM_NUM placeholders joined by OR. build works out the group count, asks
 * getParamSize for each group's size, and asks buildInConditionString for each group's text.
 */
package com.dornemex.abi.util.sqlcondition;

public class InSqlConditionBuilder extends SqlConditionBuilder {
    private int paramNum;
    public static final int MAX_IN_PARAM_NUM = 256;

    /**
     * @param paramNum 参数的总个数
     */
    public InSqlConditionBuilder(int paramNum) {
        this.paramNum = paramNum;
    }

    @Override
    public String build(String fieldName) {
        int inCount;
        // Rounds the group count up: 600 values give 600/256 = 2 remainder 88, so 3 groups, while
        // 512 gives exactly 2. A count of 0 gives no groups, which leaves only the parentheses
        // added below.
        if (this.paramNum % MAX_IN_PARAM_NUM == 0) {
            inCount = this.paramNum / MAX_IN_PARAM_NUM;
        } else {
            inCount = this.paramNum / MAX_IN_PARAM_NUM + 1;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < inCount; i++) {
            int paramSize = getParamSize(inCount, i);
            String inConditionString = buildInConditionString(fieldName, paramSize);
            if (i == (inCount - 1)) {
                sb.append(inConditionString);
            } else {
                sb.append(inConditionString).append(' ').append("OR").append(' ');
            }
        }
        // Wraps multi-group output in parentheses so the OR chain stays one term when it is ANDed
        // with other conditions.
        if(inCount !=1) {
            sb.insert(0, " ( ");
            sb.append(" ) ");
        }

        return sb.toString();
    }

    private int getParamSize(int inCount, int i) {
        if (i == (inCount - 1)) {
            // The last group takes the remainder: for 600 values it gets 600 - 2*256 = 88
            // placeholders.
            return this.paramNum - ((inCount - 1) * MAX_IN_PARAM_NUM);
        }
        return MAX_IN_PARAM_NUM;
    }

    /**
     *
     * @param fieldName 字段名称
     * @param paramSize in值的个数
     */
    private String buildInConditionString(String fieldName, int paramSize) {
        StringBuilder sb = new StringBuilder();
        sb.append(fieldName).append(" in (");
        for (int i = 0; i < paramSize; i++) {
            if (i < (paramSize - 1)) {
                sb.append(" ? ").append(',');
            } else {
                sb.append(" ? ");
            }
        }
        sb.append(" ) ");
        return sb.toString();
    }
}
