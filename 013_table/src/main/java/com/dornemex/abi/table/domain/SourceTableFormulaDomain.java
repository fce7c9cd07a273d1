/*
 * Checks the formulas of calculated fields on a source table, inferring each field's result type,
 * its dependencies and its aggregation status. Both public methods build a name-keyed map of
 * FormulaField entries and parse every calculated formula with a shared static FunctionProvider
 * and a FieldRefConfirmer bound to that map. They then run FormulaChecker.checkAll over the parsed
 * expression trees. checkFormula reports on one field as a CheckingInfo that holds either a
 * success or a single error. checkAllFormula returns validity and a derived type for every
 * calculated field. All formulas are parsed before any check because checkAll is handed the whole
 * map of parsed fields.
 */
package com.dornemex.abi.table.domain;

import com.dornemex.abi.common.grammar.FormulaAggStatus;
import com.dornemex.abi.common.grammar.FormulaChecker;
import com.dornemex.abi.common.grammar.FunctionProvider;
import com.dornemex.abi.common.grammar.IContextRelativedExprConfirmer;
import com.dornemex.abi.common.grammar.IFormulaField;
import com.dornemex.abi.common.grammar.Parser;
import com.dornemex.abi.common.grammar.exception.FormulaCheckException;
import com.dornemex.abi.common.grammar.exception.ParserException;
import com.dornemex.abi.common.grammar.expr.IExpr;
import com.dornemex.abi.common.grammar.expr.RefExpr;
import com.dornemex.abi.common.grammar.expr.VariantExpr;
import com.dornemex.abi.common.grammar.func.AggFunctionRegister;
import com.dornemex.abi.common.grammar.funcimpl.AbstractFunctionRegister;
import com.dornemex.abi.common.grammar.i18n.ErrorMessage;
import com.dornemex.abi.common.i18n.DefaultI18nContext;
import com.dornemex.abi.common.i18n.II18nContext;
import com.dornemex.abi.data.model.designtime.CalcField;
import com.dornemex.abi.data.model.designtime.DesigningDataType;
import com.dornemex.abi.data.model.designtime.Property;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SourceTableFormulaDomain {

    /**
     * Resource path passed with every message key when localized error prompts are looked up.
     */
    private static final String RESOURCES_PATH = "resources/qing-core";

    /**
     * Built once when the class loads and shared by every parse call; it holds the general
     * functions and the aggregate functions.
     */
    private static final FunctionProvider functionProvider = createFunctionProvider();

    private II18nContext i18nContext;

    public void setI18nContext(II18nContext i18nContext) {
        this.i18nContext = i18nContext;
    }

    /**
     * Falls back to a DefaultI18nContext when none was injected, and keeps it for later calls.
     */
    private II18nContext getI18nContext() {
        if (i18nContext == null) {
            i18nContext = new DefaultI18nContext();
        }
        return i18nContext;
    }

    // 计算字段公式检查
    public CheckingInfo checkFormula(CalcFieldCheckingRequest request) {
        Map<String, FormulaField> fieldsMap = buildFieldsMap(request.getProperties(), request.getCalcFields());
        String selfName = request.getName();
        // A name missing from the map gets a new entry with an empty display name and type code 0,
        // so a formula can be checked for a field that does not exist yet.
        FormulaField self = fieldsMap.get(selfName);
        if (self == null) {
            // 创建计算字段
            self = new FormulaField(selfName, "", 0);
            fieldsMap.put(selfName, self);
        }
        // Clears any parse or check state copied from the stored field so the request's formula is
        // judged afresh; a null request formula makes the field a non-calculation, so it is
        // skipped below and ends in the empty-formula result.
        self.setFormula(request.getFormula());
        self.setExpr(null);
        self.setInvalid(false);
        self.setFormulaAggStatus(null);
        self.setAllDependence(null);

        IContextRelativedExprConfirmer refConfirmer = new FieldRefConfirmer(fieldsMap);
        // 先解析一遍所有字段的公式
        for (FormulaField ff : fieldsMap.values()) {
            if (!ff.isCalculation()) {
                continue;
            }

            String formula = ff.getFormula();
            if (formula != null && !formula.trim().isEmpty()) {
                try {
                    IExpr expr = parse(formula.trim(), refConfirmer);
                    ff.setExpr(expr);
                } catch (ParserException ex) {
                    // A syntax error in the field under check returns at once with the parser's
                    // character index; a syntax error in any other field only sets its invalid
                    // flag, which the confirmer rejects when that field is referenced.
                    if (ff == self) {
                        // 自己的公式有语法错误，直接返回
                        return new CheckingInfo(ex, getI18nContext());
                    } else {
                        // 其他字段的公式标记为无效
                        ff.setInvalid(true);
                    }
                }
            }
        }
        // A null expression means the formula was null or blank, for example "   ", which trims to
        // empty and is never parsed.
        if (self.getExpr() == null) {
            return new CheckingInfo("公式为空");
        }
        // 再检查自己的公式及其引用
        try {
            // The reference chain given to the checker starts with this field's own name, and the
            // dependency set is filled with the names the checker collects.
            Set<String> dependence = new HashSet<String>();
            List<String> refQueue = new ArrayList<String>();
            refQueue.add(selfName);
            FormulaAggStatus aggStatus = FormulaChecker.checkAll(self.getExpr(), fieldsMap, dependence, refQueue);
            // Return type code 2 gives "NUMBER", codes 3 to 5 give "DATE", and any other code
            // gives "STRING".
            String dataType = toDataTypeName(self.getExpr().getReturnDataType());
            return new CheckingInfo(dataType, dependence, aggStatus);
        } catch (FormulaCheckException ex) {
            return new CheckingInfo(ex, fieldsMap, getI18nContext());
        }
    }

    // 对全部计算字段进行公式检查，来推导、改变字段的类型以及是否聚合计算
    public CalcFieldCheckingAllResponse checkAllFormula(CalcFieldCheckingRequest request) {
        // Same parse pass as checkFormula, except that no field is special, so every syntax error
        // only marks its field invalid.
        Map<String, FormulaField> fieldsMap = buildFieldsMap(request.getProperties(), request.getCalcFields());
        IContextRelativedExprConfirmer refConfirmer = new FieldRefConfirmer(fieldsMap);

        // 先解析一遍所有字段的公式
        for (FormulaField ff : fieldsMap.values()) {
            if (!ff.isCalculation()) {
                continue;
            }

            String formula = ff.getFormula();
            if (formula != null && !formula.trim().isEmpty()) {
                try {
                    IExpr expr = parse(formula.trim(), refConfirmer);
                    ff.setExpr(expr);
                } catch (ParserException ex) {
                    // 语法错误的直接认为无效
                    ff.setInvalid(true);
                }
            }
        }

        CalcFieldCheckingAllResponse result = new CalcFieldCheckingAllResponse();
        // 再逐一检查全部字段的公式
        for (FormulaField ff : fieldsMap.values()) {
            if (!ff.isCalculation()) {
                continue;
            }

            boolean valid = false;
            DesigningDataType dataType = null;
            String aggStatusName = null;
            // Fields with a blank formula or a parse error skip checking and are reported with
            // valid false and a null type and aggregation status.
            if (!ff.isInvalid() && ff.getExpr() != null) {
                // 需要解析的并且没有解析失败的才会进行类型推断
                try {
                    Set<String> dependence = new HashSet<String>();
                    List<String> refQueue = new ArrayList<String>();
                    refQueue.add(ff.getName());
                    FormulaAggStatus aggStatus = FormulaChecker.checkAll(ff.getExpr(), fieldsMap, dependence, refQueue);
                    // Stored on the shared entry in fieldsMap, and that map is passed to checkAll
                    // for every later field.
                    ff.setAllDependence(dependence);
                    valid = true;
                    dataType = toDesigningDataType(ff.getExpr().getReturnDataType());
                    aggStatusName = aggStatus == null? null: aggStatus.name();
                } catch (FormulaCheckException ex) {
                    // Sets the invalid flag on the shared map entry, the same flag the confirmer
                    // tests.
                    ff.setInvalid(true);
                }
            }
            // Exactly one entry is added per calculated field, keyed by its name; source fields
            // add none.
            result.add(ff.getName(), new CalcFieldCheckingAllResponse.Each(valid, dataType, aggStatusName));
        }
        return result;
    }


    /**
     * Insertion order is kept: properties come first and request calc fields after them, so both
     * passes of each public method visit fields in that order.
     */
    private Map<String, FormulaField> buildFieldsMap(List<Property> properties, List<CalcField> calcFields) {
        Map<String, FormulaField> map = new LinkedHashMap<String, FormulaField>();

        // 初始字段：源表字段 + 计算字段
        if (properties != null) {
            for (Property prop : properties) {
                if (!prop.isCalculation()) {
                    // 源表字段
                    FormulaField ff = new FormulaField(prop.getName(),
                            prop.getAlias() != null? prop.getAlias(): prop.getName(),
                            toExprDataType(prop.getOutputDataType()));
                    ff.setPreAggregation(prop.isPreAgg());
                    map.put(ff.getName(), ff);

                    // 源表字段的显示名称（alias）也作为引用
                    String alias = prop.getAlias();
                    // The alias becomes a second key for the same FormulaField, but only if it
                    // differs from the name and is not already a key; for example, name "amt" with
                    // alias "Amount" gives two keys that lead to one entry.
                    if (alias != null && !alias.equals(ff.getName()) && !map.containsKey(alias)) {
                        map.put(alias, ff);
                    }
                } else {
                    // 计算字段
                    FormulaField ff = new FormulaField(prop.getName(),
                            prop.getAlias() != null? prop.getAlias(): prop.getName(),
                            toExprDataType(prop.getOutputDataType()));
                    // A calculated property whose formula is null still counts as a
                    // non-calculation, because isCalculation only tests for a non-null formula.
                    ff.setFormula(prop.getFormula());
                    map.put(ff.getName(), ff);
                }
            }
        }

        // 额外字段：请求中附带的计算字段
        if (calcFields != null) {
            for (CalcField cf : calcFields) {
                FormulaField ff = new FormulaField(cf.getName(),
                        cf.getBizDesc() != null? cf.getBizDesc(): cf.getName(),
                        toExprDataType(cf.getType()));
                ff.setFormula(cf.getFormula());
                // Request calc fields are added last, so one that shares a name with a property
                // replaces that property's entry.
                map.put(ff.getName(), ff);
            }
        }

        return map;
    }


    /**
     * A new Parser is made for each formula; the confirmer resolves each field reference against
     * the map while parsing runs.
     */
    private static IExpr parse(String formula, IContextRelativedExprConfirmer refConfirmer) throws ParserException {
        Parser parser = new Parser();
        parser.setFunctionProvider(functionProvider);
        parser.setContextRelativedExprConfirmer(refConfirmer);
        return parser.parse(formula);
    }

    // 创建公式函数提供器
    private static FunctionProvider createFunctionProvider() {
        FunctionProvider fp = new FunctionProvider();

        // 设置各种函数也注册
        FullFunctionRegister.regist(fp);

        // 设置聚合函数的注册
        AggFunctionRegister.regist(fp);

        return fp;
    }

    // 注册各个函数
    private static class FullFunctionRegister extends AbstractFunctionRegister {
        /**
         * Registers the string, date, logic, math and type-conversion function groups through the
         * helpers inherited from AbstractFunctionRegister.
         */
        static void regist(FunctionProvider functionProvider) {
            registAboutString(functionProvider);
            registAboutDate(functionProvider);
            registAboutLogic(functionProvider);
            registAboutMath(functionProvider);
            registAboutConvertType(functionProvider);
        }
    }

    private static String toDataTypeName(int exprDataType) {
        switch (exprDataType) {
            case 2: {
                return "NUMBER";
            }
            case 3:
            case 4:
            case 5: {
                return "DATE";
            }
            default:
                return "STRING";
        }
    }

    /**
     * Uses the same code mapping as toDataTypeName but returns the enum: 2 gives NUMBER, 3 to 5
     * give DATETIME, and anything else gives STRING.
     */
    static DesigningDataType toDesigningDataType(int exprDataType) {
        switch (exprDataType) {
            case 2: {
                return DesigningDataType.NUMBER;
            }
            case 3:
            case 4:
            case 5: {
                return DesigningDataType.DATETIME;
            }
            default:
                return DesigningDataType.STRING;
        }
    }

    /**
     * A null type gives 0, NUMBER gives 2, DATETIME gives 3 and any other type gives 1, so NUMBER
     * and DATETIME come back unchanged through toDesigningDataType.
     */
    private static int toExprDataType(DesigningDataType dt) {
        if (dt == null) {
            return 0;
        }
        switch (dt) {
            case NUMBER: {
                return 2;
            }
            case DATETIME: {
                return 3;
            }
            default:
                return 1;
        }
    }

    // 字段引用的确认器
    private static class FieldRefConfirmer implements IContextRelativedExprConfirmer {
        private final Map<String, FormulaField> _fieldsMap;

        FieldRefConfirmer(Map<String, FormulaField> fieldsMap) {
            _fieldsMap = fieldsMap;
        }

        @Override
        public void checkRefExpr(RefExpr expr) throws ParserException {
            // Matches either a field name or a source-field alias, because buildFieldsMap
            // registers both as keys.
            FormulaField ff = _fieldsMap.get(expr.getName());
            if (ff == null) {
                throw new ParserException(ParserException.REF_NOT_FOUND, expr.getCharIndexAtFormula());
            }
            // Only fields already flagged invalid when this formula is parsed are rejected here.
            if (ff.isInvalid()) {
                throw new ParserException(ParserException.REF_INVALID, expr.getCharIndexAtFormula());
            }
            // 确认引用后置表达式类型
            expr.setReturnDataType(ff.getExprDataType());
        }

        @Override
        public void checkVariantExpr(VariantExpr expr) throws ParserException {
            // Variables are never allowed in these formulas; each one fails parsing with its
            // character index.
            throw new ParserException(ParserException.VARIANT_UNSUPPORTED, expr.getCharIndexAtFormula());
        }
    }


    // 用于计算字段 IFormulaField 的实现类
    static class FormulaField implements IFormulaField {
        /**
         * The name is the primary map key; the display name only appears in error prompts.
         */
        private final String name;
        private final String displayName;
        /**
         * Type code from toExprDataType; the confirmer copies it onto each reference expression as
         * that reference's return type.
         */
        private final int exprDataType;
        private String formula;
        private boolean invalid;
        private IExpr expr;
        private FormulaAggStatus formulaAggStatus;
        private boolean preAggregation;
        private Set<String> allDependence;

        FormulaField(String name, String displayName, int exprDataType) {
            this.name = name;
            this.displayName = displayName;
            this.exprDataType = exprDataType;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public boolean isCalculation() {
            // An empty-string formula still counts as a calculation, but it is never parsed, so
            // its expression stays null.
            return formula != null;
        }

        @Override
        public boolean isInvalid() {
            return invalid;
        }

        @Override
        public void setInvalid(boolean invalid) {
            this.invalid = invalid;
        }

        @Override
        public IExpr getExpr() {
            return expr;
        }

        @Override
        public FormulaAggStatus getFormulaAggStatus() {
            return formulaAggStatus;
        }

        @Override
        public void setFormulaAggStatus(FormulaAggStatus status) {
            formulaAggStatus = status;
        }

        @Override
        public boolean isPreAggregation() {
            return preAggregation;
        }

        @Override
        public Set<String> getAllDependence() {
            return allDependence;
        }

        @Override
        public void setAllDependence(Set<String> deps) {
            allDependence = deps;
        }

        void setFormula(String formula) {
            this.formula = formula;
        }

        void setExpr(IExpr expr) {
            this.expr = expr;
        }

        void setPreAggregation(boolean preAggregation) {
            this.preAggregation = preAggregation;
        }

        String getDisplayName() {
            return displayName;
        }

        int getExprDataType() {
            return exprDataType;
        }

        String getFormula() {
            return formula;
        }
    }


    // 公式的检查的结果
    // 注：此处的 CheckingInfo 只存储了一个错误
    public static class CheckingInfo {
        private boolean ok;
        private String dataType;
        private Set<String> dependence;
        private String formulaAggStaus;
        private Integer errorPosition;
        private String errorPrompt;


        /**
         * The success result carries the type name, the dependencies and the aggregation status
         * name; no position or prompt is set.
         */
        CheckingInfo(String dataType, Set<String> dependence, FormulaAggStatus formulaAggStatus) {
            this.ok = true;
            this.dataType = dataType;
            this.dependence = dependence;
            this.formulaAggStaus = formulaAggStatus == null? null: formulaAggStatus.name();
        }

        /**
         * The prompt is chosen by exception subclass and localized with a default text; an
         * exception subclass or MixedException type not listed here throws a RuntimeException
         * instead.
         */
        CheckingInfo(FormulaCheckException ex, Map<String, ? extends IFormulaField> fieldsMap, II18nContext i18nCtx) {
            this.ok = false;
            this.errorPosition = ex.getPosition();

            String prompt;
            if (ex instanceof FormulaCheckException.CycleReferenceException) {
                prompt = i18nCtx.getLanManager().getLangMessage("formulaLoopReference", RESOURCES_PATH, "循环引用");
            } else if (ex instanceof FormulaCheckException.FieldNotFoundException) {
                prompt = i18nCtx.getLanManager().getLangMessage("formulaFieldNotExists", RESOURCES_PATH, "字段不存在");
            } else if (ex instanceof FormulaCheckException.InvalidReferenceException) {
                prompt = i18nCtx.getLanManager().getLangMessage("formulaFieldIncorrect", RESOURCES_PATH, "字段不正确");
            } else if (ex instanceof FormulaCheckException.MixedException) {
                switch (((FormulaCheckException.MixedException) ex).getType()) {
                    case AggMixRef: {
                        prompt = i18nCtx.getLanManager().getLangMessage("formulaAggMixRef", RESOURCES_PATH, "不允许混合聚合运算与数据行取值");
                        break;
                    }
                    case NestedAgg: {
                        prompt = i18nCtx.getLanManager().getLangMessage("formulaAggNested", RESOURCES_PATH, "不允许聚合运算嵌套");
                        break;
                    }
                    case NestedInterline: {
                        prompt = i18nCtx.getLanManager().getLangMessage("formulaInterlineNested", RESOURCES_PATH, "不允许视图计算嵌套");
                        break;
                    }
                    case AggBeforeInterline: {
                        prompt = i18nCtx.getLanManager().getLangMessage("formulaAggBeforeInterline", RESOURCES_PATH, "聚合函数的参数不允许出现视图计算");
                        break;
                    }
                    case InterlineWithoutAgg: {
                        prompt = i18nCtx.getLanManager().getLangMessage("formulaInterlineWithoutAgg", RESOURCES_PATH, "视图计算必须以聚合函数作为参数");
                        break;
                    }
                    default: {
                        throw new RuntimeException("Unknown MixedException type");
                    }
                }
            } else if (ex instanceof FormulaCheckException.PreAggregationUnsupportedException) {
                prompt = i18nCtx.getLanManager().getLangMessage("formulaUnsupportedPreAgg", RESOURCES_PATH, "计算字段中不能出现指标模型预聚合的度量");
            } else {
                throw new RuntimeException("Unknown FormulaCheckException type");
            }

            // Appends ": [display name]" when the failing field resolves to a FormulaField with a
            // non-empty display name; a field created new in checkFormula has an empty display
            // name, so it gets no suffix.
            String fieldName = ex.getFieldName();
            IFormulaField ff = fieldName != null? fieldsMap.get(fieldName): null;
            String alias = null;
            if (ff instanceof FormulaField) {
                alias = ((FormulaField) ff).getDisplayName();
            }
            errorPrompt = prompt + ((alias == null || "".equals(alias))? "": (": ["+ alias + "]"));
        }

        /**
         * Parser errors take their position from the character index and their text from
         * ErrorMessage.
         */
        CheckingInfo(ParserException ex, II18nContext i18nCtx) {
            this.ok = false;
            this.errorPosition = ex.getCharacterIndex();
            this.errorPrompt = ErrorMessage.encodeParserException(ex, i18nCtx);
        }

        /**
         * A result with an error message and no position, used for an empty formula.
         */
        CheckingInfo(String errorPrompt) {
            this.ok = false;
            this.errorPrompt = errorPrompt;
        }
    }

    /**
     * Both public methods read this request; properties and calcFields may be null, and
     * buildFieldsMap skips either list when it is null.
     */
    public static class CalcFieldCheckingRequest {
        private String name;
        private String formula;

        private List<com.dornemex.abi.data.model.designtime.Property> properties;
        private List<CalcField> calcFields;

        public String getName() {
            return name;
        }

        public String getFormula() {
            return formula;
        }

        public List<com.dornemex.abi.data.model.designtime.Property> getProperties() {
            return properties;
        }

        public List<CalcField> getCalcFields() {
            return calcFields;
        }
    }

    public static class CalcFieldCheckingAllResponse {
        public static class Each {
            private boolean valid;
            private DesigningDataType dataType;
            private String aggStatus;

            public Each(boolean valid, DesigningDataType dataType, String aggStatus) {
                this.valid = valid;
                this.dataType = dataType;
                this.aggStatus = aggStatus;
            }
        }

        /**
         * Keyed by field name; adding the same name again replaces the earlier entry.
         */
        private Map<String, Each> map = new HashMap<String, Each>();

        public void add(String name, Each each) {
            map.put(name, each);
        }
    }

}
