package com.dornemex.abi.core.model.analysis.common;

import com.dornemex.abi.common.grammar.IContextRelativedExprConfirmer;
import com.dornemex.abi.common.grammar.exception.ParserException;
import com.dornemex.abi.common.grammar.expr.RefExpr;
import com.dornemex.abi.common.grammar.expr.VariantExpr;
import com.dornemex.abi.common.i18n.II18nContext;
import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.core.exception.PersistentModelParseException;
import com.dornemex.abi.core.i18n.Messages;
import com.dornemex.abi.core.model.meta.DataType;
import com.dornemex.abi.core.model.meta.MetaField;
import com.dornemex.abi.core.model.meta.MetaTable;
import com.dornemex.abi.core.model.meta.ParentChildDimension;
import com.dornemex.abi.core.model.parser.MetaFieldFormulaParser;
import com.dornemex.abi.util.NameUtil;

import java.security.SecureRandom;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AnalyticalField {

	/**
	 * These are the only two role values recognised; toXml throws and fromXml rejects any other
	 * role.
	 */
	public static final String ROLE_DIMENSION = "dimension";
	public static final String ROLE_MEASURE = "measure";

	private String id;

	private String name;
	private String displayName;

	private String role;
	private boolean isContinuous;

	private Aggregation aggregation;
	private Aggregation totalUsing;
	/**
	 * Starts true; only the measure branches of toXml and fromXml write or read this flag.
	 */
	private boolean isTotalDisplay = true;

	private boolean isShowSubtotal;

	private String numberFormat;
	private String dateFormat;

	private ContinuousColor continuousColor;
	private DiscreteColor discreteColor;

	private PartValue partValue;

	/**
	 * 旧版本的维度排序方向；sortConfig为空时，反序列化后会将其转换到sortConfig上
	 */
	private Order sort;

	/**
	 * 度量的快速计算设置
	 */
	private QuickSetup quickSetup;

	/**
	 * 对于维度有效，支持按值排序、按度量排序
	 */
	private SortConfig sortConfig;

	private transient MetaField _metaField;

	private transient MetaField _pcdIdMetaField;
	private transient MetaField _pcdParentIdMetaField;

	private transient MetaField _sortAccordingMetaField;

	/**
	 * Copies field by field, so the copy shares the same color, sort config, quick setup and
	 * MetaField objects as the source; changing one of those objects in place affects both.
	 */
	public AnalyticalField copy() {
		AnalyticalField target = new AnalyticalField();
		target.id = id;
		target.name = name;
		target.displayName = displayName;
		target.role = role;
		target.isContinuous = isContinuous;
		target.aggregation = aggregation;
		target.totalUsing = totalUsing;
		target.isTotalDisplay = isTotalDisplay;
		target.isShowSubtotal = isShowSubtotal;
		target.numberFormat = numberFormat;
		target.dateFormat = dateFormat;
		target.continuousColor = continuousColor;
		target.discreteColor = discreteColor;
		target.partValue = partValue;
		target.sort = sort;
		target.quickSetup = quickSetup;
		target.sortConfig = sortConfig;

		target._metaField = _metaField;
		target._pcdIdMetaField = _pcdIdMetaField;
		target._pcdParentIdMetaField = _pcdParentIdMetaField;
		target._sortAccordingMetaField = _sortAccordingMetaField;

		return target;
	}

	/**
	 * dealQuickSetup runs right after the assignment and may replace the field just bound with a
	 * derived one, so getMetaField can return a different object than mf.
	 */
	public void bindMetaField(MetaField mf) {
		_metaField = mf;

		dealQuickSetup();
	}
	
	public MetaField getMetaField() {
		return _metaField;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	/**
	 * Falls back to the bound field's display name when displayName is null or blank, and to an
	 * empty string if that is also null; needs _metaField bound.
	 */
	private String getUsableDisplayName() {
		String text = displayName;

		if (text == null || text.trim().length() == 0) {
			text = _metaField.getPureDisplayName();
			if (text == null)
				text = "";
		}

		return text;
	}

	public String getRole() {
		return role;
	}

	public void setRole(String role) {
		this.role = role;
	}

	public boolean isDimension() {
		return AnalyticalField.ROLE_DIMENSION.equals(role);
	}

	public boolean isMeasure() {
		return AnalyticalField.ROLE_MEASURE.equals(role);
	}

	public boolean isProperty() {
		return isMeasure() && aggregation == Aggregation.PROPERTIES;
	}

	public boolean isContinuous() {
		return isContinuous;
	}

	public void setContinuous(boolean isContinuous) {
		this.isContinuous = isContinuous;
	}

	public Aggregation getAggregation() {
		return aggregation;
	}

	public void setAggregation(Aggregation aggregation) {
		this.aggregation = aggregation;
	}

	public Aggregation getTotalUsing() {
		return totalUsing;
	}

	public void setTotalUsing(Aggregation totalUsing) {
		this.totalUsing = totalUsing;
	}

	public boolean isTotalDisplay() {
		return isTotalDisplay;
	}

	public void setTotalDisplay(boolean isTotalDisplay) {
		this.isTotalDisplay = isTotalDisplay;
	}

	public boolean isShowSubtotal() {
		return isShowSubtotal;
	}

	public void setShowSubtotal(boolean isShowSubtotal) {
		this.isShowSubtotal = isShowSubtotal;
	}

	public String getNumberFormat() {
		return numberFormat;
	}

	public void setNumberFormat(String formatString) {
		this.numberFormat = formatString;
	}

	public String getDateFormat() {
		return dateFormat;
	}

	public void setDateFormat(String formatString) {
		this.dateFormat = formatString;
	}

	/**
	 * An explicit numberFormat wins; otherwise the bound field's format string is used.
	 */
	public String getUsableNumberFormat() {
		return numberFormat == null ? _metaField.getFormatString()
				: numberFormat;
	}

	/**
	 * With no explicit dateFormat, the pattern follows the date part, and a null part counts as
	 * DATE_EXACT. Continuous dimensions get plain numeric patterns, for example yyyy-M for
	 * DATE_MONTH, while other fields get localized ones such as the formatMonth message.
	 */
	public String getUsableDateFormat(II18nContext i18nCtx) {
		String format = dateFormat;
		if (format == null) {
			PartValue pv = partValue == null ? PartValue.DATE_EXACT : partValue;
			if (isDimension() && isContinuous) {
				switch (pv) {
				case DATE_YEAR:
					format = "yyyy";
					break;
				case DATE_QUARTER:
				case DATE_YQ:
					format = "yyyy'Q'q";
					break;
				case DATE_MONTH:
				case DATE_YM:
					format = "yyyy-M";
					break;
				// DATE_EXACT and every part not listed above, such as DATE_DAY or DATE_YMD, use
				// the unpadded full-date pattern on a continuous axis.
				default:
					format = "yyyy-M-d";
					break;
				}
			} else {
				switch (pv) {
				case DATE_YEAR:
					format = "yyyy";
					// When the bound field's fiscal year starts after month 1, for example 4, the
					// pattern becomes 'FY' yyyy; a start of 1 or less keeps plain yyyy.
					if (getFiscalYearStart() > 1)
						format = "'FY' " + format;
					break;
				case DATE_QUARTER:
					format = Messages.getLangMessage(i18nCtx, "formatQuarter",
							"第q季度");
					break;
				case DATE_YQ:
					format = "yyyy'Q'q";
					break;
				case DATE_MONTH:
					format = Messages.getLangMessage(i18nCtx, "formatMonth",
							"M月");
					break;
				case DATE_YM:
					format = Messages.getLangMessage(i18nCtx, "formatYM",
							"yyyy年M月");
					break;
				case DATE_DAY:
					format = "d";
					break;
				case DATE_YMD:
					format = Messages.getLangMessage(i18nCtx, "formatYMD",
							"yyyy年M月d日");
					break;
				default:
					format = "yyyy-MM-dd";
					break;
				}
			}
		}
		return format;
	}

	public String getUsableFormat(II18nContext i18nCtx) {
		if (isFormatingAsDate())
			return getUsableDateFormat(i18nCtx);
		return getUsableNumberFormat();
	}

	/**
	 * Dimensions and measures such as MAX or MIN format dates as dates, but CNT and CNTD turn a
	 * date into a count, so they use the number format; any other role gives false.
	 */
	public boolean isFormatingAsDate() {
		return getDataType() == DataType.DATE
				&& (isDimension()
						|| (isMeasure()
								&& getAggregation() != Aggregation.CNT && getAggregation() != Aggregation.CNTD));
	}

	public ContinuousColor getContinuousColor() {
		return continuousColor;
	}

	public void setContinuousColor(ContinuousColor continuousColor) {
		this.continuousColor = continuousColor;
	}

	public DiscreteColor getDiscreteColor() {
		return discreteColor;
	}

	public void setDiscreteColor(DiscreteColor discreteColor) {
		this.discreteColor = discreteColor;
	}

	public PartValue getPartValue() {
		return partValue;
	}

	public void setPartValue(PartValue partValue) {
		this.partValue = partValue;
	}

	/**
	 * Delegates to the bound MetaField, so calling this before bindMetaField throws
	 * NullPointerException.
	 */
	public DataType getDataType() {
		return _metaField.getDataType();
	}

	public int getFiscalYearStart() {
		return _metaField.getFiscalYearStart();
	}

	/**
	 * Compares only the settings that identify the field; display name, formats, colors, sort and
	 * totalDisplay are ignored. name and role must be non-null on this object, and quickSetup and
	 * totalUsing are compared by reference.
	 */
	public boolean isSame(AnalyticalField another) {
		return another == null ? false : (name.equals(another.name)
				&& role.equals(another.role)
				&& isContinuous == another.isContinuous
				&& ((aggregation == null && another.aggregation == null) || (aggregation != null && aggregation == another.aggregation))
				&& partValue == another.partValue
				&& quickSetup == another.quickSetup && totalUsing == another.totalUsing);
	}

	/**
	 * The aggregation label is added only for measures whose aggregation is set and is not SUM, so
	 * a SUM measure keeps its bare name while an AVG measure gets the avg text appended.
	 */
	public String getTitle(II18nContext i18nCtx) {
		boolean isWithAgg = aggregation != null && aggregation != Aggregation.SUM;

		return getTitle(i18nCtx, isMeasure() && isWithAgg);
	}

	/**
	 * A non-blank displayName is returned as is, without any suffixes. Otherwise the base name
	 * gets either the aggregation text or a parenthesised date part, never both, and then the
	 * quick setup text joined by the "of" message.
	 */
	private String getTitle(II18nContext i18nCtx, boolean isWithAggregation) {
		if (displayName != null && displayName.trim().length() > 0)
			return displayName;

		StringBuilder text = new StringBuilder(getUsableDisplayName());

		if (isWithAggregation) {
			String aggText = aggregation.getText(i18nCtx);
			if (aggText != null)
				text.append(aggText);
		} else {
			if (partValue != null) {
				String pv = partValue.getText(i18nCtx);
				if (pv != null && !"".equals(pv)) {
					text.append("(");
					text.append(pv);
					text.append(")");
				}
			}
		}

		if (quickSetup != null) {
			text.append(Messages.getLangMessage(i18nCtx, "of", "的"));
			text.append(quickSetup.getText(i18nCtx));
		}

		return text.toString();
	}

	public Order getSort() {
		return sort;
	}

	public void setSort(Order sort) {
		this.sort = sort;
	}

	/**
	 * 将旧版本维度上的排序方向转换为按值排序的sortConfig，并清除旧属性
	 */
	public void normalizeLegacyDimensionSortToSortConfigAfterDeserialize() {
		// Only a dimension that has a legacy sort and no sortConfig is converted; a second call
		// does nothing, because sort is cleared and sortConfig is set.
		if (!isDimension()) {
			return;
		} else if (sortConfig != null) {// 已转换过或已使用新格式
			return;
		} else if (sort == null) {// 未定义旧的排序方向
			return;
		} else {
			SortConfig normalized = new SortConfig();
			normalized.setSortBy(SortBy.VALUE);
			normalized.setDirection(sort);

			setSortConfig(normalized);
			setSort(null);
		}
	}

	public SortConfig getSortConfig() {
		return sortConfig;
	}

	public void setSortConfig(SortConfig sortConfig) {
		this.sortConfig = sortConfig;
	}

	public boolean isSortedByMeasure() {
		return sortConfig != null && sortConfig.isMeasureSort();
	}

	public QuickSetup getQuickSetup() {
		return quickSetup;
	}

	public void setQuickSetup(QuickSetup quickSetup) {
		this.quickSetup = quickSetup;
	}

	/**
	 * Runs only for measures with a quick setup. Builds a numeric MetaField whose formula wraps
	 * the original field's full name with the current aggregation and which keeps the original's
	 * table, format and dependencies; a parse failure marks the field invalid instead of throwing.
	 */
	private void dealQuickSetup() {
		if (quickSetup == null || !isMeasure()) {
			return;
		}

		MetaField mf = new MetaField();
		// The name joins the current time in milliseconds with a random integer from 0 to 10000,
		// so each bind produces a new name.
		mf.setPureName("qing_sys_" + System.currentTimeMillis() + "_"
				+ Math.round(new SecureRandom().nextDouble() * 10000));
		// Uses this field's displayName even when it is blank, and falls back to the original's
		// display name only when it is null.
		mf.setPureDisplayName(displayName == null ? _metaField
				.getPureDisplayName() : displayName);
		mf.setDataType(DataType.NUMBER);
		mf.setFormatString(_metaField.getFormatString());
		mf.setFormula(quickSetup.createFormula(_metaField.getFullName(),
				aggregation));
		mf.setFormulaAggStatus(quickSetup.getFormulaAggStatus());
		try {
			mf.setExpr(MetaFieldFormulaParser.parse(mf.getFormula(),
					new ContextRelativedExprConfirmer()));
		} catch (ParserException ex) {
			mf.setInvalid(true);
		}
		mf.setMetaTable(_metaField.getMetaTable());
		// When the original reports no dependencies, the dependency set falls back to one holding
		// just the original field's full name.
		Set<String> dependence = _metaField.getAllDependence();
		if (dependence == null) {
			dependence = new HashSet<String>();
			dependence.add(_metaField.getFullName());
		}
		mf.setAllDependence(dependence);
		// From here on, getDataType, formats and getMetaField all read the derived field, so a
		// quick-calculated measure reports NUMBER even over a date field.
		_metaField = mf;
	}

	/**
	 * Used only when parsing quick setup formulas in dealQuickSetup; it sets the return type of
	 * every field reference and leaves variants unchanged.
	 */
	private static class ContextRelativedExprConfirmer implements
			IContextRelativedExprConfirmer {

		@Override
		public void checkRefExpr(RefExpr expr) throws ParserException {
			// 快速计算公式中的引用按数值类型返回
			expr.setReturnDataType(2);
		}

		@Override
		public void checkVariantExpr(VariantExpr expr) throws ParserException {
		}

	}

	/**
	 * Writes the attributes both roles share, then the role-specific ones: subtotal flag and
	 * legacy sort for dimensions; aggregation, totals and quick setup for measures. Any other role
	 * throws a RuntimeException, and a measure needs a non-null aggregation.
	 */
	public void toXml(IXmlElement node) {
		XmlUtil.writeAttrWhenExist(node, "id", id);

		XmlUtil.writeAttrNotNull(node, "name", name);
		XmlUtil.writeAttrWhenExist(node, "displayName", displayName);

		XmlUtil.writeAttrNotNull(node, "role", role);
		if (isDimension()) {
			XmlUtil.writeAttrDefaultFalse(node, "showSubtotal", isShowSubtotal);

			if (sort != null)
				XmlUtil.writeAttrNotNull(node, "sort", sort.toPersistance());
		} else if (isMeasure()) {
			XmlUtil.writeAttrNotNull(node, "aggregation",
					aggregation.toPersistance());
			XmlUtil.writeAttrDefaultTrue(node, "totalDisplay", isTotalDisplay);
			if (totalUsing != null)
				XmlUtil.writeAttrNotNull(node, "totalUsing",
						totalUsing.toPersistance());
			if (quickSetup != null)
				XmlUtil.writeAttrNotNull(node, "quickSetup",
						quickSetup.toPersistance());
		} else {
			throw new RuntimeException("Modify here");
		}
		XmlUtil.writeAttrDefaultFalse(node, "continue", isContinuous);

		XmlUtil.writeAttrWhenExist(node, "numberFormat", numberFormat);
		XmlUtil.writeAttrWhenExist(node, "dateFormat", dateFormat);

		if (continuousColor != null) {
			IXmlElement nodeContinuousColor = XmlUtil
					.createNode("ContinuousColor");
			continuousColor.toXml(nodeContinuousColor);
			node.addChild(nodeContinuousColor);
		}

		if (discreteColor != null) {
			IXmlElement nodeDiscreteColor = XmlUtil.createNode("DiscreteColor");
			discreteColor.toXml(nodeDiscreteColor);
			node.addChild(nodeDiscreteColor);
		}

		if (partValue != null)
			XmlUtil.writeAttrNotNull(node, "partValue",
					partValue.toPersistance());

		// 对于维度有效，指示按值或度量排序
		if (isDimension() && sortConfig != null) {
			IXmlElement nodeSortConfig = XmlUtil.createNode("SortConfig");
			sortConfig.toXml(nodeSortConfig);
			node.addChild(nodeSortConfig);
		}
	}

	/**
	 * Colors, partValue and sortConfig are cleared before reading so that stale values do not
	 * survive a reload; a missing name or role, or a missing aggregation on a measure, surfaces as
	 * PersistentModelParseException.
	 */
	public void fromXml(IXmlElement node) throws PersistentModelParseException {
		id = XmlUtil.readAttrWhenExist(node, "id");

		try {
			name = XmlUtil.readAttrNotNull(node, "name");
			displayName = XmlUtil.readAttrWhenExist(node, "displayName");

			role = XmlUtil.readAttrNotNull(node, "role");
			if (isDimension()) {
				isShowSubtotal = XmlUtil
						.readAttrDefaultFalse(node, "showSubtotal");

				String sort = XmlUtil.readAttrWhenExist(node, "sort");
				try {
					// An unparseable legacy sort value falls back to ascending order rather than
					// failing the load.
					this.sort = sort == null ? null : Order
							.fromPersistance(sort);
				} catch (PersistentModelParseException ex) {
					this.sort = Order.ASC;
				}
			} else if (isMeasure()) {
				String aggr = XmlUtil.readAttrNotNull(node, "aggregation");
				try {
					aggregation = Aggregation.fromPersistance(aggr);
				} catch (PersistentModelParseException ex) {
					aggregation = Aggregation.CNT;
				}
				isTotalDisplay = XmlUtil.readAttrDefaultTrue(node,
						"totalDisplay");
				aggr = XmlUtil.readAttrWhenExist(node, "totalUsing");
				try {
					totalUsing = aggr == null ? null : Aggregation
							.fromPersistance(aggr);
				} catch (PersistentModelParseException ex) {
					totalUsing = null;
				}

				String qs = XmlUtil.readAttrWhenExist(node, "quickSetup");
				quickSetup = qs == null ? null : QuickSetup
						.fromPersistance(qs);
			} else {
				throw new PersistentModelParseException(
						"Invalid attribute 'role': " + role);
			}
		} catch (XmlUtil.NullException ex) {
			throw new PersistentModelParseException(ex);
		}

		isContinuous = XmlUtil.readAttrDefaultFalse(node, "continue");

		numberFormat = XmlUtil.readAttrWhenExist(node, "numberFormat");
		dateFormat = XmlUtil.readAttrWhenExist(node, "dateFormat");

		continuousColor = null;
		IXmlElement nodeContinuousColor = XmlUtil.getChild(node,
				"ContinuousColor");
		if (nodeContinuousColor != null) {
			continuousColor = new ContinuousColor();
			continuousColor.fromXml(nodeContinuousColor);
		}

		discreteColor = null;
		IXmlElement nodeDiscreteColor = XmlUtil.getChild(node, "DiscreteColor");
		if (nodeDiscreteColor != null) {
			discreteColor = new DiscreteColor();
			discreteColor.fromXml(nodeDiscreteColor);
		}

		this.partValue = null;
		String partValue = XmlUtil.readAttrWhenExist(node, "partValue");
		// Without a partValue, the older format attribute is used as the number format if
		// numberFormat was absent; with one, an unrecognised value falls back to DATE_YEAR.
		if (partValue == null) {
			if (numberFormat == null)
				numberFormat = XmlUtil.readAttrWhenExist(node, "format");
		} else {
			try {
				this.partValue = PartValue.fromPersistance(partValue);
			} catch (PersistentModelParseException ex) {
				this.partValue = PartValue.DATE_YEAR;
			}
		}

		sortConfig = null;
		// SortConfig is read only for dimensions, matching toXml, which writes it only for
		// dimensions.
		if (isDimension()) {
			IXmlElement nodeSortConfig = node.getChild("SortConfig");
			if (nodeSortConfig != null) {
				sortConfig = new SortConfig();
				sortConfig.fromXml(nodeSortConfig);
			}
		}
	}

	private void bindParentChildDimensionMetaField(MetaField idMf,
			MetaField parentIdMf, MetaField sortAccordingMf) {
		_pcdIdMetaField = idMf;
		_pcdParentIdMetaField = parentIdMf;

		_sortAccordingMetaField = sortAccordingMf;
	}

	public MetaField getParentChildDimensionIdField() {
		return _pcdIdMetaField;
	}

	public MetaField getParentChildDimensionParentIdField() {
		return _pcdParentIdMetaField;
	}

	private void bindSortAccordingField(MetaField sortAccordingMetafield) {
		_sortAccordingMetaField = sortAccordingMetafield;
	}

	public MetaField getSortAccordingField() {
		return _sortAccordingMetaField;
	}

	/**
	 * 判断数据排序是否已定义：字段自定义了排序，或绑定了排序依据字段
	 * 
	 * @return 是否进行过排序配置定义
	 */
	public boolean isOrderDefined() {
		// Requires a bound MetaField; either a custom order on the field or a bound sort-according
		// field counts as defined.
		return getMetaField().isOrderCustomized() || _sortAccordingMetaField != null;
	}

	/**
	 * 是否已绑定父子维度的ID字段和父ID字段
	 * @return 是否树状结构字段
	 */
	public boolean isParentChildDimension() {
		return _pcdIdMetaField != null && _pcdParentIdMetaField != null;
	}

	/**
	 * Binds by name through getNotNullInstance, then, for dimensions, resolves the related fields.
	 * The first parent-child dimension whose name equals the field's group name supplies the id,
	 * parent id and sort-according fields from the same table, and a field with its own custom
	 * order skips the sort-according lookup. A sort-according full name on the field itself is
	 * applied afterwards and overwrites the group's.
	 */
	public void fixMetaFieldBinding(Map<String, MetaField> metaFields) {
		MetaField mf = MetaField.getNotNullInstance(metaFields, getName());
		bindMetaField(mf);

		if (isDimension()) {
			if (mf.getGroupName() != null) {
				MetaTable mt = mf.getMetaTable();
				List<ParentChildDimension> pcds = mt.getParentChildDimensions();
				if (pcds != null) {
					String tableName = mt.getName();
					for (ParentChildDimension pcd : pcds) {
						if (mf.getGroupName().equals(pcd.getName())) {
							// Map.get returns null for names missing from the map, and then
							// isParentChildDimension reports false.
							MetaField idMf = metaFields.get(NameUtil
									.encodeFullName(tableName,
											pcd.getIdFieldName()));
							MetaField parentIdMf = metaFields
									.get(NameUtil.encodeFullName(tableName,
											pcd.getParentIdFieldName()));
							MetaField sortAccordingMf = null;
							if (pcd.getSortAccordingFieldName() != null && !mf.isOrderCustomized()) {
								sortAccordingMf = metaFields
										.get(NameUtil.encodeFullName(tableName,
												pcd.getSortAccordingFieldName()));
							}
							bindParentChildDimensionMetaField(idMf, parentIdMf,
									sortAccordingMf);
							break;
						}
					}
				}
			}

			String sortAccordingFieldFullName = mf
					.getSortAccordingFieldFullName();
			if (sortAccordingFieldFullName != null && !mf.isOrderCustomized()) {
				MetaField sortAccordingMetaField = MetaField.getNotNullInstance(metaFields,
						sortAccordingFieldFullName);
				bindSortAccordingField(sortAccordingMetaField);
			}
		}
	}

	/**
	 * 是否可以集合下探
	 */
	public boolean isCanPullDown() {
		// True only for dimensions where neither the bound field nor its sort-according field,
		// when present, is a calculation; requires a bound MetaField.
		return isDimension()
				&& !getMetaField().isCalculation()
				&& (_sortAccordingMetaField == null || !_sortAccordingMetaField
						.isCalculation());
	}

}
