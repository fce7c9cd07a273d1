/*
 * Maps each widget type name to the widget class it stands for, and the same constant name serves
 * as both the XML node name and the JSON type name. Parsing uses valueOf on the exact constant
 * name. The XML path turns an unknown name into a PersistentModelParseException, while the JSON
 * path lets the IllegalArgumentException escape. createWidget builds a fresh instance of the
 * mapped class by reflection.
 */
package com.dornemex.abi.dashboard.model.widget;

import com.dornemex.abi.dashboard.exception.PersistentModelParseException;

/**
 * Widget类型标识串，用于标识出Widget的实际类型。
 * 由于需要支持JSON和XML这2种序列化方式，因此这里同时提供了一些方法
 * 满足自定义从XML和Json解析出本枚举的需要。
 * 
 * 注意，本枚举的各个值名字，是面向XML格式的典型命名方案，这一点需要注意。
 * 
 *
 */
public enum WidgetTypeName {
	
	Page(Page.class),
	PageTitleBar(PageTitleBar.class),
	Square(Square.class),
	LongPainting(LongPainting.class),
	QingReport(QingReport.class),
	ExtReport(ExtReport.class),
	ProgramableCard(ProgramableCard.class),
	CosmicCustomCard(CosmicCustomCard.class),
	 CloudhubSubscribes(CloudhubSubscribes.class),
	Iframe(Iframe.class),
	Label(Label.class),
	/**
	 * The constant name Rich is what gets written and read, not the class name RichText, so
	 * renaming the constant changes the serialized form.
	 */
	Rich(RichText.class),
	Picture(Picture.class),
	Clock(Clock.class),
	Panel(Panel.class),
	TabbedContainer(TabbedContainer.class),
	/**
	 * OneTabbed maps to the class nested inside TabbedContainer, not to a top-level widget class.
	 */
	OneTabbed(TabbedContainer.OneTabbed.class),
	Combobox(Combobox.class), 
	ButtonGroup(ButtonGroup.class),
	F7(F7.class),
	Calendar(Calendar.class),
	CalendarYear(CalendarYear.class),
	CalendarQuarter(CalendarQuarter.class),
	CalendarMonth(CalendarMonth.class),
	CalendarDay(CalendarDay.class),
	;
	
	private Class<? extends AbstractWidget> _class;
	
	private WidgetTypeName(Class<? extends AbstractWidget> clazz) {
		_class = clazz;
	}
	
	/**
	 * 获取当前Widget对应的widget类型
	 * @return
	 */
	public Class<? extends AbstractWidget> getWidgetClass() {
		return _class;
	}
	
	/** 如果不想直接提供XML序列化互转的话，也可提供专属方法。 */
	public String toXmlNodeName() {
		// Both names come from name(), so renaming a constant breaks reading of documents that
		// were saved earlier in either format.
		return name();
	}
	
	public String toJsonTypeName() {
		return name();
	}
	
	/** 如果不想直接提供XML序列化互转的话，也可提供专属方法。 */
	public static WidgetTypeName fromXmlNodeName(String xmlNodeName)
			throws PersistentModelParseException {
		try {
			return valueOf(xmlNodeName);
		} catch (IllegalArgumentException ex) {
			throw PersistentModelParseException.createParseError(ex);
		}
	}
	
	/**
	 * Unlike fromXmlNodeName, an unknown or differently cased name throws
	 * IllegalArgumentException, and a null name throws NullPointerException.
	 */
	public static WidgetTypeName fromJsonTypeName(String typeName) {
		return valueOf(typeName);
	}
	
	public AbstractWidget createWidget() 
			throws InstantiationException, IllegalAccessException {
		// Class.newInstance needs an accessible no-argument constructor on the mapped class, and
		// each call returns a new widget.
		AbstractWidget widget = _class.newInstance();
		return widget;
	}
}
