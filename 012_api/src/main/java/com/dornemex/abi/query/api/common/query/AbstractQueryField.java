/*
 * Holds one output column of a query: an id, display name, data-type code, sort order, calculated
 * flag and free-form string properties, on top of the formula inherited from CompiledFormula.
 * buildExpr hands compilation to the inherited compile. Cloning copies the property map, while the
 * inherited clone drops compiled state, so a clone must be compiled again.
 */
package com.dornemex.abi.query.api.common.query;

import com.dornemex.abi.query.api.context.QueryContext;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

public abstract class AbstractQueryField extends CompiledFormula implements QueryField {

    protected Map<String, String> extensionProperties;
    /**
     * Transient, so Java serialization leaves it out; clone copies only the reference, so clones
     * share the same function.
     */
    private transient Function<Object, Object> resultValueTransformer;
    private String id;
    private String name;
    private int dataType;
    private SortOrderType sortOrder = SortOrderType.NONE;
    private boolean calculatedField;

    public AbstractQueryField() {
    }

    public AbstractQueryField(String id, String name, String formula, int dataType) {
        super(formula);
        // A null id falls back to the name, so a field built with id null and name "amount" has id
        // "amount".
        this.id = (id == null) ? name : id;
        this.name = name;
        this.dataType = dataType;
    }

    /**
     * 编译公式
     *
     * @param context 编译上下文
     */
    public void buildExpr(QueryContext context) {
        // Has no effect on a field already compiled, since compile returns early once an
        // expression exists.
        compile(context);
    }

    @Override
    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public int getDataType() {
        return this.dataType;
    }

    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

    @Override
    public SortOrderType getSortOrder() {
        return this.sortOrder;
    }

    public void setSortOrder(SortOrderType sortOrder) {
        this.sortOrder = sortOrder;
    }

    @Override
    public String getProperty(String key) {
        if (extensionProperties == null) {
            return null;
        }
        return extensionProperties.get(key);
    }

    public void setProperty(String key, String value) {
        // The map is created on the first write, so getProperty on a field with no properties
        // returns null rather than failing.
        if (extensionProperties == null) {
            extensionProperties = new HashMap<>();
        }
        extensionProperties.put(key, value);
    }

    public boolean isCalculatedField() {
        return calculatedField;
    }

    public void setCalculatedField(boolean calculatedField) {
        this.calculatedField = calculatedField;
    }

    public Function<Object, Object> getResultValueTransformer() {
        return resultValueTransformer;
    }

    public void setResultValueTransformer(Function<Object, Object> resultValueTransformer) {
        this.resultValueTransformer = resultValueTransformer;
    }

    @Override
    public AbstractQueryField clone() {
        AbstractQueryField field = (AbstractQueryField) super.clone();
        field.extensionProperties = (this.extensionProperties == null) ? null : new HashMap<>(extensionProperties);
        return field;
    }
}
