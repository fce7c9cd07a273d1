/*
 * Turns formula text into expression trees, using the SQL function definitions and resolving field
 * references against a query context. One shared instance and one function provider are reused
 * across calls. Each parse builds a fresh Parser, so no parser settings carry over from one call
 * to the next. The nested confirmer sets each reference's return type from the matching query
 * field.
 */
package com.dornemex.abi.query.common.func;

import com.dornemex.abi.common.grammar.IContextRelativedExprConfirmer;
import com.dornemex.abi.common.grammar.Parser;
import com.dornemex.abi.common.grammar.exception.ParserException;
import com.dornemex.abi.common.grammar.expr.IExpr;
import com.dornemex.abi.common.grammar.expr.RefExpr;
import com.dornemex.abi.common.grammar.expr.VariantExpr;
import com.dornemex.abi.query.api.common.query.AbstractQueryField;
import com.dornemex.abi.query.api.context.QueryContext;
import com.dornemex.abi.query.common.func.registry.SqlFunctionProvider;

public class QueryFormulaParser {

    private static final QueryFormulaParser instance = new QueryFormulaParser();

    /**
     * Static and shared by every parse, so it is created once for all calls.
     */
    private static final SqlFunctionProvider functionProvider = new SqlFunctionProvider();

    private QueryFormulaParser() {
    }

    public static QueryFormulaParser getInstance() {
        return instance;
    }

    public IExpr parse(String formula, IContextRelativedExprConfirmer refConfirmer) throws ParserException {
        // A new Parser per call keeps the function provider and confirmer settings from leaking
        // between concurrent or successive parses.
        Parser parser = new Parser();
        parser.setFunctionProvider(functionProvider);
        parser.setContextRelativedExprConfirmer(refConfirmer);
        return parser.parse(formula);
    }

    public IExpr parse(String formula, QueryContext context) throws ParserException {
        // Wraps the context so the parser can look up field types during parsing.
        return parse(formula, new SqlContextRelativeExprConfirmer(context));
    }

    public static class SqlContextRelativeExprConfirmer implements IContextRelativedExprConfirmer {

        private final QueryContext context;

        public SqlContextRelativeExprConfirmer(QueryContext context) {
            this.context = context;
        }

        public void checkRefExpr(RefExpr expr) throws ParserException {
            String name = expr.getName();
            AbstractQueryField queryField = context.getQueryField(name);
            // An unknown field does not fail the parse. The reference's return type is set to 0
            // instead.
            if (queryField == null) {
                //can't find your field, the DataType is unknown
                expr.setReturnDataType(0);

            } else {
                expr.setReturnDataType(queryField.getDataType());
            }
        }

        /**
         * Variant expressions are accepted as they are, with no type set.
         */
        public void checkVariantExpr(VariantExpr expr) throws ParserException {

        }
    }
}
