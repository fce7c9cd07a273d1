/*
 * Holds one model field's metadata: its names, type, display and sort settings, and, for a
 * calculated field, the formula text together with its parsed expression and aggregation status.
 * The full name is not stored but worked out on each call from the owning MetaTable's name, so a
 * field reports a qualified name only once a table has been attached to it. toXml and fromXml
 * mirror each other attribute by attribute and node by node. expr, metaTable, formulaAggStatus,
 * invalid and lost are never written or read there; expr changes only through setExpr, so
 * isValidCalculation stays false after loading until a caller sets it.
 */
package com.dornemex.abi.core.model.meta;

import com.dornemex.abi.common.grammar.expr.IExpr;
import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 模型字段。全名由表名与字段名组成（表名.字段名），没有表名时全名即字段名。
 */
public class MetaField {

	/**
	 * 公式的聚合状态：Ref 取数据行的值，Agg 聚合运算，WithTotal 含合计值的计算，Interline 跨行（视图）计算。
	 */
	public static enum FormulaAggStatus {
		/**
		 * Only Ref reads plain row data; the other three make isRelativeAggregation true.
		 */
		Ref, Agg, WithTotal, Interline;

		/**
		 * 是否依赖聚合结果（聚合、含合计、跨行计算），这类字段的值要在聚合之后才能取到。
		 */
		public static boolean isRelativeAggregation(FormulaAggStatus status) {
			// A null status counts like Ref, so a field whose status has not been worked out is
			// treated as row-level.
			return status != null && status != Ref;
		}
	}

	private String name;
	private String displayName;
	private String group;
	private DataType dataType;
	private String formatString;
	private boolean hide;
	private boolean preAggregation;
	private boolean userCreated;
	private String formula;
	private Set<String> dependence;
	private List<String> customOrder;
	private CustomPeriod customPeriod;
	private Integer fiscalYearStart;
	private String sortAccordingField;

	/**
	 * These three flags are kept out of the XML and are set through their setters after loading.
	 */
	private FormulaAggStatus formulaAggStatus;
	private boolean invalid;
	private boolean lost;

	/**
	 * expr is the parsed form of formula; metaTable is the owner that supplies the table name and
	 * display name for the full names.
	 */
	private transient IExpr expr;
	private transient MetaTable metaTable;

	/**
	 * 表名为空时全名即字段名，否则为“表名.字段名”。
	 */
	public static String encodeFullName(String tableName, String pureName) {
		// Example: ("Sales", "Amount") gives "Sales.Amount", and (null, "Amount") gives "Amount";
		// only null counts as no table.
		return tableName == null ? pureName : tableName + "." + pureName;
	}

	/**
	 * 返回 [表名, 字段名]，没有“.”时表名为null。
	 */
	public static String[] decodeFullName(String fullName) {
		// Splits at the first dot only, so "A.B.C" gives table "A" and name "B.C"; a null argument
		// throws NullPointerException.
		int idx = fullName.indexOf('.');
		if (idx < 0) {
			return new String[] { null, fullName };
		}
		return new String[] { fullName.substring(0, idx), fullName.substring(idx + 1) };
	}

	/**
	 * 找不到时返回一个标记为丢失的字段，展示名为空，全名仍是所找的名字。
	 */
	public static MetaField getNotNullInstance(Map<String, MetaField> metaFields, String fullName) {
		MetaField mf = metaFields.get(fullName);
		if (mf == null) {
			// The placeholder has STRING type and a fresh MetaTable that carries only the decoded
			// table name, so its getFullName equals fullName. It is not put into the map, so every
			// miss builds a new instance.
			String[] parts = decodeFullName(fullName);
			mf = new MetaField();
			mf.setPureName(parts[1]);
			mf.setPureDisplayName("");
			mf.setDataType(DataType.STRING);
			if (parts[0] != null) {
				MetaTable mt = new MetaTable();
				mt.setName(parts[0]);
				mf.setMetaTable(mt);
			}
			mf.setLost(true);
		}
		return mf;
	}

	public String getPureName() {
		return name;
	}

	public void setPureName(String name) {
		this.name = name;
	}

	public String getFullName() {
		// Recomputed on each call, so it follows later renames of the owner table or a later
		// setMetaTable.
		return encodeFullName(metaTable == null ? null : metaTable.getName(), name);
	}

	public String getPureDisplayName() {
		return displayName;
	}

	public void setPureDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getFullDisplayName() {
		String tableDisplayName = metaTable == null ? null : metaTable.getDisplayName();
		// Example: table display name "Orders" with field display name "Qty" gives "Orders.Qty";
		// with no table, or a table whose display name is null, only "Qty" is returned.
		return tableDisplayName == null ? displayName : tableDisplayName + "." + displayName;
	}

	public String getGroupName() {
		return group;
	}

	public void setGaoupName(String group) {
		this.group = group;
	}

	public DataType getDataType() {
		return dataType;
	}

	public void setDataType(DataType dataType) {
		this.dataType = dataType;
	}

	public String getFormatString() {
		return formatString;
	}

	public void setFormatString(String formatString) {
		this.formatString = formatString;
	}

	public boolean isHide() {
		return hide;
	}

	public void setHide(boolean hide) {
		this.hide = hide;
	}

	public boolean isPreAggregation() {
		return preAggregation;
	}

	public void setPreAggregation(boolean preAggregation) {
		this.preAggregation = preAggregation;
	}

	public boolean isUserCreated() {
		return userCreated;
	}

	public void setUserCreated(boolean userCreated) {
		this.userCreated = userCreated;
	}

	public String getFormula() {
		return formula;
	}

	public void setFormula(String formula) {
		this.formula = formula;
	}

	public boolean isCalculation() {
		// Any non-null formula marks a calculation, whatever its content.
		return formula != null;
	}

	public boolean isValidCalculation() {
		// Needs all three: a formula, the invalid flag cleared, and a parsed expr. Because invalid
		// is a separate flag, the formula text can be kept while the field is marked unusable.
		return isCalculation() && !invalid && expr != null;
	}

	/**
	 * 数据集级的跨行计算（上期、同期等视图计算）。
	 */
	public boolean isCubeInterlineCalculation() {
		// Interline is the only status that makes this true, and only for a valid calculation.
		return isValidCalculation() && formulaAggStatus == FormulaAggStatus.Interline;
	}

	public IExpr getExpr() {
		return expr;
	}

	public void setExpr(IExpr expr) {
		this.expr = expr;
	}

	public FormulaAggStatus getFormulaAggStatus() {
		return formulaAggStatus;
	}

	public void setFormulaAggStatus(FormulaAggStatus formulaAggStatus) {
		this.formulaAggStatus = formulaAggStatus;
	}

	/**
	 * 计算字段直接与间接引用的全部字段全名。
	 */
	public Set<String> getAllDependence() {
		return dependence;
	}

	public void setAllDependence(Set<String> dependence) {
		this.dependence = dependence;
	}

	public boolean isInvalid() {
		return invalid;
	}

	public void setInvalid(boolean invalid) {
		this.invalid = invalid;
	}

	public boolean isLost() {
		return lost;
	}

	public void setLost(boolean lost) {
		this.lost = lost;
	}

	public boolean isOrderCustomized() {
		// A list that is present but empty counts as not customized.
		return customOrder != null && !customOrder.isEmpty();
	}

	/**
	 * 成员在自定义顺序中的位置，不在其中的成员排在最后。
	 */
	public Object getCustomOrderIndex(Object member) {
		// Members are matched by their toString against the stored names, and a null member looks
		// for a null entry. Example with order [East, West]: West gives 1, and North gives 2, the
		// list size, so unlisted members sort last. The index comes back boxed as an Integer.
		int idx = customOrder.indexOf(member == null ? null : member.toString());
		return idx < 0 ? customOrder.size() : idx;
	}

	public CustomPeriod getCustomPeriod() {
		return customPeriod;
	}

	/**
	 * 财年起始月（1-12），未设置时为1月。
	 */
	public int getFiscalYearStart() {
		// Falls back to 1 when fromXml found no fiscalYearStart attribute.
		return fiscalYearStart == null ? 1 : fiscalYearStart;
	}

	public String getSortAccordingFieldFullName() {
		return sortAccordingField;
	}

	public MetaTable getMetaTable() {
		return metaTable;
	}

	public void setMetaTable(MetaTable metaTable) {
		this.metaTable = metaTable;
	}

	public void toXml(IXmlElement node) {
		XmlUtil.writeAttrNotNull(node, "name", name);
		XmlUtil.writeAttrWhenExist(node, "displayName", displayName);
		XmlUtil.writeAttrWhenExist(node, "group", group);
		XmlUtil.writeAttrWhenExist(node, "dataType", dataType == null ? null : dataType.toPersistance());
		XmlUtil.writeAttrWhenExist(node, "formatString", formatString);
		XmlUtil.writeAttrDefaultFalse(node, "hide", hide);
		XmlUtil.writeAttrDefaultFalse(node, "preAggregation", preAggregation);
		XmlUtil.writeAttrDefaultFalse(node, "userCreated", userCreated);
		XmlUtil.writeAttrIntWhenExist(node, "fiscalYearStart", fiscalYearStart);
		XmlUtil.writeAttrWhenExist(node, "sortAccordingField", sortAccordingField);
		// The formula goes into a child Formula node as CDATA, not into an attribute.
		if (formula != null) {
			IXmlElement nodeFormula = XmlUtil.createNode("Formula");
			XmlUtil.addCdata(nodeFormula, formula);
			node.addChild(nodeFormula);
		}
		// Dependence and CustomOrder nodes are written only when their collections are non-null.
		if (dependence != null) {
			node.addChild(namesToXml("Dependence", dependence));
		}
		if (customOrder != null) {
			node.addChild(namesToXml("CustomOrder", customOrder));
		}
		// An invalid custom period is skipped, so it does not come back after a toXml and fromXml
		// round trip.
		if (customPeriod != null && customPeriod.isValid()) {
			IXmlElement nodeCustomPeriod = customPeriod.toXml();
			nodeCustomPeriod.setName("CustomPeriod");
			node.addChild(nodeCustomPeriod);
		}
	}

	public void fromXml(IXmlElement node) {
		// Every persisted field is overwritten, and formula, dependence and customOrder become
		// null when their nodes are absent.
		name = XmlUtil.readAttrWhenExist(node, "name");
		displayName = XmlUtil.readAttrWhenExist(node, "displayName");
		group = XmlUtil.readAttrWhenExist(node, "group");
		String type = XmlUtil.readAttrWhenExist(node, "dataType");
		dataType = type == null ? null : DataType.fromPersistance(type);
		formatString = XmlUtil.readAttrWhenExist(node, "formatString");
		hide = XmlUtil.readAttrDefaultFalse(node, "hide");
		preAggregation = XmlUtil.readAttrDefaultFalse(node, "preAggregation");
		userCreated = XmlUtil.readAttrDefaultFalse(node, "userCreated");
		fiscalYearStart = XmlUtil.readAttrIntWhenExist(node, "fiscalYearStart");
		sortAccordingField = XmlUtil.readAttrWhenExist(node, "sortAccordingField");
		IXmlElement nodeFormula = XmlUtil.getChild(node, "Formula");
		formula = nodeFormula == null ? null : XmlUtil.getCdata(nodeFormula);
		List<String> names = namesFromXml(node, "Dependence");
		// Dependence is read as a list and then copied into a HashSet, which drops duplicates and
		// order.
		dependence = names == null ? null : new HashSet<String>(names);
		customOrder = namesFromXml(node, "CustomOrder");
		IXmlElement nodeCustomPeriod = XmlUtil.getChild(node, "CustomPeriod");
		// customPeriod is replaced only when a CustomPeriod node exists; otherwise any earlier
		// value on this instance is kept.
		if (nodeCustomPeriod != null) {
			customPeriod = new CustomPeriod();
			customPeriod.fromXml(nodeCustomPeriod);
		}
	}

	/**
	 * Each name becomes an Item child with a name attribute, in iteration order; for the
	 * dependence set that order is whatever the HashSet yields.
	 */
	private static IXmlElement namesToXml(String nodeName, Iterable<String> names) {
		IXmlElement node = XmlUtil.createNode(nodeName);
		for (String name : names) {
			IXmlElement nodeItem = XmlUtil.createNode("Item");
			XmlUtil.writeAttrWhenExist(nodeItem, "name", name);
			node.addChild(nodeItem);
		}
		return node;
	}

	/**
	 * Returns null when the node is absent, but an empty list when the node has no Item children,
	 * so toXml's null checks round-trip both cases.
	 */
	private static List<String> namesFromXml(IXmlElement parent, String nodeName) {
		IXmlElement node = XmlUtil.getChild(parent, nodeName);
		if (node == null) {
			return null;
		}
		List<String> names = new ArrayList<String>();
		for (IXmlElement nodeItem : XmlUtil.getChildren(node, "Item")) {
			names.add(XmlUtil.readAttrWhenExist(nodeItem, "name"));
		}
		return names;
	}
}
