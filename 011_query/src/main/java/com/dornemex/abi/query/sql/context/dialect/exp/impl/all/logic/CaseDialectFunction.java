/*
 * Builds case by nesting the three-argument toSql of IfDialectFunction, with each condition and
 * result pair wrapped around the one after it.
 */
package com.dornemex.abi.query.sql.context.dialect.exp.impl.all.logic;

import com.dornemex.abi.query.sql.context.dialect.exp.annotation.SqlFunctionBinding;

/**
 * case..when 函数
 *
 */
@SqlFunctionBinding(name = "case", dialects = "*")
public class CaseDialectFunction extends IfDialectFunction {
    @Override
    public String toSql(String... args) {
        // 参数按 条件、结果 成对排列，参数个数为奇数时最后一个为默认值；从后向前嵌套组装
        boolean hasDefaultValue = args.length % 2 == 1;
        int conditionLength = hasDefaultValue ? args.length - 1 : args.length;
        String resultExp = hasDefaultValue ? args[args.length - 1] : null;
        // For c1,r1,c2,r2,d: length 5 and conditionLength 4, with d as the start. i=3 wraps
        // c2,r2,d, then i=1 wraps c1,r1 around that. With an even count, the innermost default is
        // null.
        for (int i = conditionLength - 1; i > 0; i = i - 2) {
            String condition = args[i - 1];
            resultExp = super.toSql(condition, args[i], resultExp);
        }
        return resultExp;
    }

}
