/*
 * Builds a DslQueryBuilder from a list of fields, each an expression tagged as a group, select,
 * where or having part. Every expression is visited with one shared DslFieldExprVisitor, which
 * calls back into this converter for the SQL templates and for column references. Resolving a
 * reference also registers its table with the builder. convert must run before getFieldExpression
 * or addTable, because it creates the builder they use, and each call replaces that builder with a
 * new one.
 */
package com.dornemex.abi.query.dsl.converter.field;

import com.dornemex.abi.common.grammar.exception.ExecuteException;
import com.dornemex.abi.common.grammar.expr.IExpr;
import com.dornemex.abi.common.grammar.expr.RefExpr;
import com.dornemex.abi.data.model.designtime.source.DBSource;
import com.dornemex.abi.query.dsl.context.SQLTemplatesFactory;
import com.dornemex.abi.query.dsl.context.converter.ExprVisitorUtil;
import com.dornemex.abi.query.dsl.converter.DslQueryBuilder;
import com.dornemex.abi.query.dsl.converter.exp.DslFieldExprVisitor;
import com.dornemex.abi.query.dsl.converter.exp.ExprConverter;
import com.querydsl.core.types.Expression;
import com.querydsl.core.types.Predicate;
import com.querydsl.core.types.dsl.DslExpression;
import com.querydsl.sql.SQLTemplates;

import java.util.List;

public class DslFieldQueryConverter implements ExprConverter {

    private final SQLTemplates sqlTemplates;
    private final DslFieldExprVisitor dslFieldExprVisitor;

    private DslQueryBuilder dslQueryBuilder;

    public DslFieldQueryConverter(SQLTemplates sqlTemplates) {
        this.sqlTemplates = sqlTemplates;
        this.dslFieldExprVisitor = new DslFieldExprVisitor();
    }

    /**
     * Picks the dialect templates for the database type and converts with a fresh converter
     * instance.
     */
    public static DslQueryBuilder convert(List<Field> fields, DBSource.DBType dbType) throws ExecuteException {
        // 获取SQL数据库方言
        SQLTemplates sqlTemplates = SQLTemplatesFactory.getTemplatesFromConnection(dbType);
        DslFieldQueryConverter dslFieldConverter = new DslFieldQueryConverter(sqlTemplates);
        return dslFieldConverter.convert(fields);
    }

    public DslQueryBuilder convert(List<Field> fields) throws ExecuteException {
        // A new builder on each call, so the instance keeps only the latest result and tables from
        // earlier calls are not carried over.
        this.dslQueryBuilder = new DslQueryBuilder(null, sqlTemplates);
        for (Field field : fields) {
            Expression<?> expression = field.getExpr().accept(dslFieldExprVisitor, this);
            switch (field.getType()) {
                case GROUP:
                    // GROUP and SELECT results are cast to DslExpression to attach the alias,
                    // while WHERE and HAVING results must be Predicates. An expression of another
                    // kind makes the cast throw ClassCastException.
                    dslQueryBuilder.addDimension(((DslExpression<?>) expression).as(field.getAlias()));
                    break;
                case SELECT:
                    dslQueryBuilder.addMeasure(((DslExpression<?>) expression).as(field.getAlias()));
                    break;
                case WHERE:
                    dslQueryBuilder.addPreFilter((Predicate) expression);
                    break;
                case HAVING:
                    dslQueryBuilder.addPostFilter((Predicate) expression);
                    break;
            }
        }
        return this.dslQueryBuilder;
    }

    @Override
    public DslFieldExprVisitor getDslFieldExprVisitor() {
        return this.dslFieldExprVisitor;
    }

    @Override
    public SQLTemplates getSqlTemplates() {
        return sqlTemplates;
    }

    @Override
    public Expression<?> getFieldExpression(RefExpr expr) {
        String fieldName = expr.getName();
        // 字段名：表.字段
        String[] split = fieldName.split("\\.");
        if (split.length == 2) {
            // 表名：split[0]
            DslQueryBuilder.SqlTable sqlTable = addTable(split[0]);
            // 数据类型
            int returnDataType = expr.getReturnDataType();
            return ExprVisitorUtil.createExpression(sqlTable.getTable(), split[1], returnDataType);
        }
        return null;
    }

    /**
     * Delegates to the current builder, so it throws NullPointerException if convert has not run
     * yet.
     */
    public DslQueryBuilder.SqlTable addTable(String tableName) {
        return dslQueryBuilder.addTable(tableName);
    }

    /**
     * Chooses the builder list a field goes to: GROUP to dimensions, SELECT to measures, WHERE to
     * pre-filters and HAVING to post-filters.
     */
    public enum FieldType {
        SELECT,
        GROUP,
        WHERE,
        HAVING
    }

    public static class Field {
        IExpr expr;
        String alias;
        FieldType type;

        public Field(IExpr expr, String alias, FieldType type) {
            this.expr = expr;
            this.alias = alias;
            this.type = type;
        }

        public IExpr getExpr() {
            return expr;
        }

        public String getAlias() {
            return alias;
        }

        public FieldType getType() {
            return type;
        }
    }
}
