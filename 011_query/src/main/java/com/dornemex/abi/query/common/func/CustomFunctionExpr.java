/*
 * Provides a generic function node for the query formula grammar that carries a name and a return
 * type but computes nothing. The return type is looked up by the lowercased name, arguments are
 * not type-checked, and execute yields null. The static unsupported check lets the SQL context
 * reject a fixed set of function names.
 */
package com.dornemex.abi.query.common.func;

import com.dornemex.abi.common.grammar.IExecuteContext;
import com.dornemex.abi.common.grammar.exception.ExecuteException;
import com.dornemex.abi.common.grammar.exception.ParserException;
import com.dornemex.abi.common.grammar.expr.AbstractFunctionExpr;
import com.dornemex.abi.common.grammar.expr.IExpr;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class CustomFunctionExpr extends AbstractFunctionExpr {
    /**
     * Stored in lowercase, since unsupported lowercases its input before the lookup.
     */
    public static final List<String> UNSUPPORTED_FUNCTIONS = Arrays.asList(
            "lastperiod", "sameperiodlastyear", "runningsum", "total"
    );

    /**
     * Keys are lowercase function names, and any name not listed gets 0 from getReturnDataType.
     */
    private static final Map<String, Integer> FUNCTION_RETURN_TYPES = new HashMap<>();

    static {
        FUNCTION_RETURN_TYPES.put("isnull", 6);
        FUNCTION_RETURN_TYPES.put("notnull", 6);
        FUNCTION_RETURN_TYPES.put("in", 6);
    }

    public CustomFunctionExpr() {
        super("custom");
    }

    public CustomFunctionExpr(String name) {
        super(name);
    }

    public static boolean unsupported(String functionName) {
        return UNSUPPORTED_FUNCTIONS.contains(functionName.toLowerCase(Locale.ENGLISH));
    }

    /**
     * Left empty, so any argument types pass without a ParserException.
     */
    protected void checkSubExprsDataType(IExpr[] subExprs) throws ParserException {
    }

    @Override
    public int getReturnDataType() {
        // Uses the default locale, unlike unsupported, which fixes the English locale.
        String lowerCase = this.getName().toLowerCase();
        if (FUNCTION_RETURN_TYPES.containsKey(lowerCase)) {
            return FUNCTION_RETURN_TYPES.get(lowerCase);
        }
        return 0;
    }

    @Override
    public Object execute(IExecuteContext context) throws ExecuteException {
        return null;
    }
}
