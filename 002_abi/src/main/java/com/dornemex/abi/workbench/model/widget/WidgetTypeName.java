/*
 * Ties each widget type to its model class and to the names used for it in XML node names and JSON
 * type fields. Both names are the constant's own name, so renaming a constant changes the
 * serialized form.
 */
package com.dornemex.abi.workbench.model.widget;

import com.dornemex.abi.workbench.exception.WorkbenchParseException;

public enum WidgetTypeName {

    // 此枚举以 Xml 格式协议为基准

    Page(Page.class),
    Square(Square.class),
    LongPainting(LongPainting.class),
    QingReport(QingReport.class),
    ExtReport(ExtReport.class),
    Metrics(Metrics.class),
    Dashboard(Dashboard.class);

    /**
     * Each class listed here must extend AbstractWidget and be instantiable, since containers
     * build children from it.
     */
    private Class<? extends AbstractWidget> _class;

    private WidgetTypeName(Class<? extends AbstractWidget> clazz) {
        _class = clazz;
    }

    public Class<? extends AbstractWidget> getWidgetClass() {
        return _class;
    }

    public String toXmlNodeName() {
        return name();
    }

    public String toJsonTypeName() {
        return name();
    }

    /**
     * The lookup is exact and case-sensitive, so "Page" gives Page and "page" throws
     * WorkbenchParseException; a null name throws NullPointerException, which is not wrapped.
     */
    public static WidgetTypeName fromXmlNodeName(String xmlNodeName) throws WorkbenchParseException {

        try {

            // 如果不属于以上定义的节点类型，则会抛出异常
            return valueOf(xmlNodeName);

        } catch (IllegalArgumentException ex) {
            throw new WorkbenchParseException(ex);
        }
    }

    /**
     * Unlike fromXmlNodeName, an unknown name escapes here as an unwrapped
     * IllegalArgumentException.
     */
    public static WidgetTypeName fromJsonTypeName(String typeName) {

        // 如果不属于以上定义的节点类型，则会抛出异常
        return valueOf(typeName);
    }

    public AbstractWidget createWidget() throws InstantiationException, IllegalAccessException {
        // Class.newInstance needs an accessible no-argument constructor, which each listed class
        // gets implicitly.
        AbstractWidget widget = _class.newInstance();
        return widget;
    }

}
