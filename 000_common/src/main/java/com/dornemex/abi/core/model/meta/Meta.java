/*
 * Describes the data model behind an analysis: its tables and their fields, the source mode and
 * elimination settings, all persisted under a Meta child node. Most work runs over a full-name map
 * that createSearchingMap builds from an iterator walking every table's fields in order.
 * checkEditingFormula parses each calculated field against that map, then runs a whole-formula
 * check that sets the aggregation status and dependencies, and reports failures to a handler.
 * fixExprAndDependents is the variant that marks failing fields invalid and carries on.
 * checkNecessaryDimension uses the tables' parent-child dimensions to vet the fields a query uses.
 */
package com.dornemex.abi.core.model.meta;

import com.dornemex.abi.common.grammar.FormulaChecker;
import com.dornemex.abi.common.grammar.IContextRelativedExprConfirmer;
import com.dornemex.abi.common.grammar.IFormulaField;
import com.dornemex.abi.common.grammar.exception.FormulaCheckException;
import com.dornemex.abi.common.grammar.exception.ParserException;
import com.dornemex.abi.common.grammar.expr.IExpr;
import com.dornemex.abi.common.grammar.expr.RefExpr;
import com.dornemex.abi.common.grammar.expr.VariantExpr;
import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.core.exception.FormulaException;
import com.dornemex.abi.core.exception.NecesaryDimensionMissingException;
import com.dornemex.abi.core.exception.PersistentModelParseException;
import com.dornemex.abi.core.model.parser.MetaFieldFormulaParser;
import com.dornemex.abi.util.LogUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * 分析用的模型定义：若干模型表，数据来源模式，以及消除重复计算的设置。
 */
public class Meta {

	/**
	 * 数据来源模式：MD 多维数据库，PRE_AGG 指标模型（预聚合）；普通数据源为null。
	 */
	public static enum Src {
		MD, PRE_AGG;

		public String toPersistance() {
			return name();
		}

		public static Src fromPersistance(String name) {
			return valueOf(name);
		}
	}

	private List<MetaTable> tables = new ArrayList<MetaTable>();
	private Src srcMode;
	/**
	 * Null means no Eliminations node is written; an empty list writes an empty node, and reading
	 * keeps that difference.
	 */
	private List<Elimination> eliminations;
	private boolean eliminationsImportant;

	public List<MetaTable> getTables() {
		return tables;
	}

	public void setTables(List<MetaTable> tables) {
		this.tables = tables;
	}

	public Src getSrcMode() {
		return srcMode;
	}

	public void setSrcMode(Src srcMode) {
		this.srcMode = srcMode;
	}

	public boolean isNormalSrcMode() {
		return srcMode == null;
	}

	public boolean isMdOfSrcMode() {
		return srcMode == Src.MD;
	}

	public boolean isPreAggOfSrcMode() {
		return srcMode == Src.PRE_AGG;
	}

	public List<Elimination> getEliminations() {
		return eliminations;
	}

	public void setEliminations(List<Elimination> eliminations) {
		this.eliminations = eliminations;
	}

	/**
	 * 为true时以模型中的消除设置为准交给识别器。
	 */
	public boolean isEliminationsImportant() {
		return eliminationsImportant;
	}

	public void fixMetaFieldOwner() {
		for (MetaTable table : tables) {
			table.fixMetaFieldOwner();
		}
	}

	/**
	 * 全名 -> 字段。
	 */
	public Map<String, MetaField> createSearchingMap() {
		// Keyed by full name in table order; when two fields share a full name, the later field
		// wins but the key keeps its first position.
		Map<String, MetaField> map = new LinkedHashMap<String, MetaField>();
		Iterator<MetaField> it = createAllFieldsIterator();
		while (it.hasNext()) {
			MetaField mf = it.next();
			map.put(mf.getFullName(), mf);
		}
		return map;
	}

	public Iterator<MetaField> createAllFieldsIterator() {
		return new Iterator<MetaField>() {
			private int tableIdx = 0;
			private Iterator<MetaField> current = null;

			@Override
			public boolean hasNext() {
				// Skips past tables with no fields, so hasNext is true only when a field is really
				// waiting; calling it repeatedly is harmless.
				while (current == null || !current.hasNext()) {
					if (tableIdx >= tables.size()) {
						return false;
					}
					current = tables.get(tableIdx++).getFields().iterator();
				}
				return true;
			}

			@Override
			public MetaField next() {
				// Calling hasNext here moves on to the next non-empty table once the current one
				// is exhausted.
				if (!hasNext()) {
					throw new NoSuchElementException();
				}
				return current.next();
			}
		};
	}

	/**
	 * 解析全部计算字段的公式，校验引用关系，确定聚合状态与依赖字段；出错的字段标记为无效。
	 */
	public void fixExprAndDependents() {
		checkEditingFormula(new IFormulaParsingExceptionHandler() {
			@Override
			public boolean forParsing(MetaField mf, ParserException ex) {
				// Returning false after marking the field invalid lets the check continue with the
				// remaining fields.
				mf.setInvalid(true);
				LogUtil.debug("Parser formula error: " + mf.getFormula(), ex);
				return false;
			}

			@Override
			public boolean forChecking(MetaField mf, FormulaException ex) {
				mf.setInvalid(true);
				LogUtil.debug("Check formula error: " + mf.getFormula(), ex);
				return false;
			}
		});
	}

	/**
	 * 同 fixExprAndDependents，错误交给处理器；处理器返回true时立即结束。
	 */
	public void checkEditingFormula(IFormulaParsingExceptionHandler exHandler) {
		// The map is built once up front, so fields added to tables during the check are not seen.
		final Map<String, MetaField> metaFields = createSearchingMap();
		IContextRelativedExprConfirmer refConfirmer = new IContextRelativedExprConfirmer() {
			@Override
			public void checkRefExpr(RefExpr expr) throws ParserException {
				// References resolve by full name in the same map; a field that is missing, or
				// already marked invalid, makes the formula fail to parse.
				MetaField mf = metaFields.get(expr.getName());
				if (mf == null) {
					throw new ParserException(ParserException.REF_NOT_FOUND, expr.getCharIndexAtFormula());
				}
				if (mf.isInvalid()) {
					throw new ParserException(ParserException.REF_INVALID, expr.getCharIndexAtFormula());
				}
				// Passes the referenced field's type code to the reference, so the parser can
				// derive the formula's return type.
				expr.setReturnDataType(toExprDataType(mf.getDataType()));
			}

			@Override
			public void checkVariantExpr(VariantExpr expr) throws ParserException {
				// 变量（参数）在执行时取值
			}
		};

		// Only calculations that parsed are collected for the second pass; a parse failure clears
		// the expression first, so no stale expression remains.
		List<MetaField> calculations = new ArrayList<MetaField>();
		for (MetaField mf : metaFields.values()) {
			if (!mf.isCalculation()) {
				continue;
			}
			IExpr expr;
			try {
				expr = MetaFieldFormulaParser.parse(mf.getFormula(), refConfirmer);
			} catch (ParserException ex) {
				mf.setExpr(null);
				if (exHandler.forParsing(mf, ex)) {
					return;
				}
				continue;
			}
			mf.setExpr(expr);
			// The field's data type follows the parsed return type; for example, a formula
			// returning code 2 becomes NUMBER.
			mf.setDataType(toDataType(expr.getReturnDataType()));
			calculations.add(mf);
		}

		// Every field, plain or calculated, is wrapped so the checker can look up references by
		// full name and write its results back to the MetaField.
		Map<String, FormulaField> formulaFields = new HashMap<String, FormulaField>(metaFields.size());
		for (Map.Entry<String, MetaField> entry : metaFields.entrySet()) {
			formulaFields.put(entry.getKey(), new FormulaField(entry.getKey(), entry.getValue()));
		}
		for (MetaField mf : calculations) {
			// Checked again per field, because the checker can mark fields invalid through
			// FormulaField while it handles earlier ones.
			if (!mf.isValidCalculation()) {
				continue;
			}
			String fullName = mf.getFullName();
			Set<String> dependence = new HashSet<String>();
			// Seeded with the field's own full name before the check walks its references.
			List<String> refQueue = new ArrayList<String>();
			refQueue.add(fullName);
			try {
				com.dornemex.abi.common.grammar.FormulaAggStatus status = FormulaChecker.checkAll(mf.getExpr(),
						formulaFields, dependence, refQueue);
				mf.setFormulaAggStatus(toAggStatus(status));
				mf.setAllDependence(dependence);
			} catch (FormulaCheckException ex) {
				// On a check error, the aggregation status and dependencies are left as they were.
				if (exHandler.forChecking(mf, toFormulaException(ex))) {
					return;
				}
			}
		}
	}

	/**
	 * 检查父子维度的必要性：用到某表的字段而没用到其“不可缺少”的父子维度时报错；
	 * 没用到“以根代表”的父子维度时返回其父ID字段全名，由调用方只取顶层节点。没有时返回null。
	 */
	public Collection<String> checkNecessaryDimension(Set<MetaField> usedMetaFields)
			throws NecesaryDimensionMissingException {
		List<String> rootRepresentedParentIdFieldNames = null;
		for (MetaTable table : tables) {
			List<ParentChildDimension> pcds = table.getParentChildDimensions();
			if (pcds == null || pcds.isEmpty()) {
				continue;
			}
			// Tables with none of their fields in use are skipped, so their dimensions never raise
			// errors.
			boolean isTableUsed = false;
			Set<String> usedGroups = new HashSet<String>();
			for (MetaField mf : usedMetaFields) {
				if (mf != null && mf.getMetaTable() == table) {
					isTableUsed = true;
					// A dimension counts as used when some used field of the table has a group
					// name equal to the dimension's name.
					if (mf.getGroupName() != null) {
						usedGroups.add(mf.getGroupName());
					}
				}
			}
			if (!isTableUsed) {
				continue;
			}
			for (ParentChildDimension pcd : pcds) {
				// Dimensions with no necessity setting are never checked.
				if (pcd.getDimensionNecessity() == null || usedGroups.contains(pcd.getName())) {
					continue;
				}
				if (pcd.getDimensionNecessity() == DimensionNecessity.Indispensable) {
					String alias = pcd.getAlias();
					// The first missing indispensable dimension aborts the whole check; it is
					// reported by alias, or by name when there is no alias.
					throw new NecesaryDimensionMissingException(alias == null ? pcd.getName() : alias);
				}
				if (rootRepresentedParentIdFieldNames == null) {
					rootRepresentedParentIdFieldNames = new ArrayList<String>();
				}
				// For example, table T with parent id field P adds the full name encoded from T
				// and P.
				rootRepresentedParentIdFieldNames.add(MetaField.encodeFullName(table.getName(), pcd.getParentIdFieldName()));
			}
		}
		return rootRepresentedParentIdFieldNames;
	}

	public void writeXmlToParent(IXmlElement parent) {
		IXmlElement node = XmlUtil.createNode("Meta");
		// srcMode is written only for MD or PRE_AGG; normal mode leaves the attribute out and
		// reads back as null.
		XmlUtil.writeAttrWhenExist(node, "srcMode", srcMode == null ? null : srcMode.toPersistance());
		XmlUtil.writeAttrDefaultFalse(node, "eliminationsImportant", eliminationsImportant);
		IXmlElement nodeTables = XmlUtil.createNode("Tables");
		for (MetaTable table : tables) {
			IXmlElement nodeTable = XmlUtil.createNode("Table");
			table.toXml(nodeTable);
			nodeTables.addChild(nodeTable);
		}
		node.addChild(nodeTables);
		if (eliminations != null) {
			IXmlElement nodeEliminations = XmlUtil.createNode("Eliminations");
			for (Elimination elimination : eliminations) {
				nodeEliminations.addChild(elimination.toXml());
			}
			node.addChild(nodeEliminations);
		}
		parent.addChild(node);
	}

	public void readXmlFromParent(IXmlElement parent) throws PersistentModelParseException {
		IXmlElement node;
		try {
			// A missing Meta child is a parse error; missing Tables or Eliminations children are
			// not.
			node = XmlUtil.getChildNotNull(parent, "Meta");
		} catch (XmlUtil.NullException ex) {
			throw new PersistentModelParseException(ex);
		}
		String src = XmlUtil.readAttrWhenExist(node, "srcMode");
		srcMode = src == null ? null : Src.fromPersistance(src);
		eliminationsImportant = XmlUtil.readAttrDefaultFalse(node, "eliminationsImportant");
		tables = new ArrayList<MetaTable>();
		IXmlElement nodeTables = XmlUtil.getChild(node, "Tables");
		if (nodeTables != null) {
			for (IXmlElement nodeTable : XmlUtil.getChildren(nodeTables, "Table")) {
				MetaTable table = new MetaTable();
				table.fromXml(nodeTable);
				tables.add(table);
			}
		}
		// Reset first, so a model read without Eliminations does not keep the previous list.
		eliminations = null;
		IXmlElement nodeEliminations = XmlUtil.getChild(node, "Eliminations");
		if (nodeEliminations != null) {
			eliminations = new ArrayList<Elimination>();
			for (IXmlElement nodeElimination : XmlUtil.getChildren(nodeEliminations, Elimination.getPersistentNodeName())) {
				Elimination elimination = new Elimination();
				elimination.fromXml(nodeElimination);
				eliminations.add(elimination);
			}
		}
	}

	// 与表达式返回类型的编码一致：1 文本，2 数值，3 日期
	private static int toExprDataType(DataType dataType) {
		if (dataType == null) {
			// A null type maps to 0, which toDataType turns back into STRING.
			return 0;
		}
		switch (dataType) {
		case NUMBER:
			return 2;
		case DATE:
			return 3;
		default:
			return 1;
		}
	}

	private static DataType toDataType(int exprDataType) {
		switch (exprDataType) {
		case 2:
			return DataType.NUMBER;
		case 3:
		// Codes 3, 4 and 5 all become DATE; every other code, including 0 and 1, becomes STRING.
		case 4:
		case 5:
			return DataType.DATE;
		default:
			return DataType.STRING;
		}
	}

	private static MetaField.FormulaAggStatus toAggStatus(com.dornemex.abi.common.grammar.FormulaAggStatus status) {
		// The two aggregation status enums are matched by constant name, so they must keep
		// identical names or valueOf throws.
		return status == null ? null : MetaField.FormulaAggStatus.valueOf(status.name());
	}

	private static FormulaException toFormulaException(FormulaCheckException ex) {
		String name = ex.getFieldName();
		int position = ex.getPosition();
		if (ex instanceof FormulaCheckException.CycleReferenceException) {
			return new FormulaException.CycleReferenceException(name, position);
		} else if (ex instanceof FormulaCheckException.FieldNotFoundException) {
			return new FormulaException.FieldNotFoundException(name, position);
		} else if (ex instanceof FormulaCheckException.InvalidReferenceException) {
			return new FormulaException.InvalidReferenceException(name, position);
		} else if (ex instanceof FormulaCheckException.PreAggregationUnsupportedException) {
			return new FormulaException.PreAggregationUnsupportedException(name, position);
		} else {
			// Any other subtype is treated as MixedException, whose type is mapped by constant
			// name; this branch passes on only the position, not the field name.
			FormulaCheckException.MixedException.Type type = ((FormulaCheckException.MixedException) ex).getType();
			return new FormulaException.MixedException(FormulaException.MixedException.Type.valueOf(type.name()), position);
		}
	}

	/**
	 * 公式检查时的字段视图，名字为字段全名。
	 */
	private static class FormulaField implements IFormulaField {
		/**
		 * Stores the map key instead of asking mf, so the name the checker sees is exactly the key
		 * it looks up.
		 */
		private final String fullName;
		private final MetaField mf;

		FormulaField(String fullName, MetaField mf) {
			this.fullName = fullName;
			this.mf = mf;
		}

		@Override
		public String getName() {
			return fullName;
		}

		@Override
		public boolean isCalculation() {
			return mf.isCalculation();
		}

		@Override
		public boolean isInvalid() {
			return mf.isInvalid();
		}

		@Override
		public void setInvalid(boolean invalid) {
			// Setters write straight through to the MetaField, so changes made by the checker stay
			// on the model.
			mf.setInvalid(invalid);
		}

		@Override
		public IExpr getExpr() {
			return mf.getExpr();
		}

		@Override
		public com.dornemex.abi.common.grammar.FormulaAggStatus getFormulaAggStatus() {
			MetaField.FormulaAggStatus status = mf.getFormulaAggStatus();
			return status == null ? null : com.dornemex.abi.common.grammar.FormulaAggStatus.valueOf(status.name());
		}

		@Override
		public void setFormulaAggStatus(com.dornemex.abi.common.grammar.FormulaAggStatus status) {
			mf.setFormulaAggStatus(toAggStatus(status));
		}

		@Override
		public boolean isPreAggregation() {
			return mf.isPreAggregation();
		}

		@Override
		public Set<String> getAllDependence() {
			return mf.getAllDependence();
		}

		@Override
		public void setAllDependence(Set<String> dependence) {
			mf.setAllDependence(dependence);
		}
	}

	/**
	 * 公式编辑时的错误处理：返回false继续处理其余字段，返回true立即结束。
	 */
	public static interface IFormulaParsingExceptionHandler {
		boolean forParsing(MetaField mf, ParserException ex);

		boolean forChecking(MetaField mf, FormulaException ex);
	}
}
