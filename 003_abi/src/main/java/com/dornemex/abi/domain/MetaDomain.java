/*
 * Converts data-source metadata into the analysis model and reads a table's rows as display text.
 * getMeta and getMetaWithFieldsOriginalOrder get a meta visitor and pass it to parser. parser
 * fills two shared format-string fields from the locale, then builds each MetaTable through
 * parseTable, parseField, the parent-child dimension parsers and the recursive sub-view and
 * view-item parsers. Static helpers resolve one physical field by full name and flag model fields
 * that no longer exist in the data source. getMetaTableDetailRowData streams rows from a data
 * iterator and formats each cell with CellCreator into a TableRowsSegment.
 */
package com.dornemex.abi.domain;

import com.dornemex.abi.common.format.NumberFormater;
import com.dornemex.abi.common.i18n.NationalFormatInfo;
import com.dornemex.abi.common.i18n.util.QingDateFormatTool;
import com.dornemex.abi.common.i18n.util.SimpleDateFormatTool;
import com.dornemex.abi.core.exception.DataParseException;
import com.dornemex.abi.core.exception.MetaParseException;
import com.dornemex.abi.core.model.meta.DataType;
import com.dornemex.abi.core.model.meta.DimensionNecessity;
import com.dornemex.abi.core.model.meta.Meta;
import com.dornemex.abi.core.model.meta.MetaField;
import com.dornemex.abi.core.model.meta.MetaTable;
import com.dornemex.abi.core.model.meta.ParentChildDimension;
import com.dornemex.abi.core.model.meta.view.AbstractViewItem;
import com.dornemex.abi.core.model.meta.view.MetaFieldGroup;
import com.dornemex.abi.core.model.meta.view.MetaFieldItem;
import com.dornemex.abi.core.model.meta.view.MetaTableSubView;
import com.dornemex.abi.datasource.exception.AbstractDataSourceException;
import com.dornemex.abi.datasource.exception.DataSourceNoDataException;
import com.dornemex.abi.datasource.meta.DSFieldKey;
import com.dornemex.abi.datasource.meta.DSMeta;
import com.dornemex.abi.datasource.meta.DSMetaCalcProperty;
import com.dornemex.abi.datasource.meta.DSMetaEntity;
import com.dornemex.abi.datasource.meta.DSMetaProperty;
import com.dornemex.abi.datasource.meta.DSParentChildDimension;
import com.dornemex.abi.datasource.meta.view.AbstractDSViewItem;
import com.dornemex.abi.datasource.meta.view.DSMetaEntitySubView;
import com.dornemex.abi.datasource.meta.view.DSMetaFieldGroup;
import com.dornemex.abi.datasource.meta.view.DSMetaFieldItem;
import com.dornemex.abi.datasource.spec.IDataIterator;
import com.dornemex.abi.datasource.spec.IDataSourceVisitor;
import com.dornemex.abi.datasource.spec.IMetaVisitor;
import com.dornemex.abi.util.NameUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 有关模型的业务操作都在此类
 * 
 */
public class MetaDomain extends AbstractDomain {
	public MetaDomain(IDataSourceCreator dataSourceCreator) {
		super(dataSourceCreator);
	}

	/**
	 * 返回模型定义
	 * 
	 * @throws MetaParseException
	 */
	public Meta getMeta() throws MetaParseException {
		IMetaVisitor metaVisitor = createMetaVisitor();

		Meta meta = parser(metaVisitor, false);

		return meta;
	}

	/**
	 * 模型字段保持原始顺序
	 * 
	 * @throws MetaParseException
	 */
	public Meta getMetaWithFieldsOriginalOrder() throws MetaParseException {
		IMetaVisitor metaVisitor = createMetaVisitor();

		Meta meta = parser(metaVisitor, true);

		return meta;
	}

	/**
	 * Maps the visitor's special source type to a source mode: the two handled types give MD and
	 * PRE_AGG, while no special type or any other type gives null.
	 */
	public static Meta.Src parseSrcMode(IMetaVisitor metaVisitor) {
		Meta.Src srcMode = null;
		if (metaVisitor.getSepcialSourceType() != null) {
			switch (metaVisitor.getSepcialSourceType()) {
			case MultiDimensionalDatabase:
				srcMode = Meta.Src.MD;
				break;
			case QingModelerMetric:
				srcMode = Meta.Src.PRE_AGG;
				break;
			default:
				srcMode = null;
			}
		}
		return srcMode;
	}

	/**
	 * Both are set by parser before any table is parsed, and parseTable reads them as default
	 * formats, so parseTable must not run before parser has filled them.
	 */
	private String _formatStringForInt;
	private String _fromatStringForDecimal;

	private Meta parser(IMetaVisitor metaVisitor, boolean keepOriginalOrder) {
		NationalFormatInfo formatInfo = getI18nContext().getFormatInfo();

		// With a grouping separator of "," this gives "#,##0". The decimal pattern then appends
		// the decimal separator and the decimal zero string, so "." and "00" would give
		// "#,##0.00".
		_formatStringForInt = "#" + formatInfo.getGroupingSeparator() + "##0";
		_fromatStringForDecimal = _formatStringForInt
				+ formatInfo.getDecimalSeparator()
				+ formatInfo.getDecimalZeroStr();

		DSMeta dsMeta = metaVisitor.getMeta();

		List<DSMetaEntity> dsmes = dsMeta.getEntities();
		List<MetaTable> mts = new ArrayList<MetaTable>(dsmes.size());
		int c = dsmes.size();
		for (int i = 0; i < c; i++) {
			DSMetaEntity dsme = dsmes.get(i);

			MetaTable mt = parseTable(dsme, keepOriginalOrder);

			mts.add(mt);
		}

		Meta meta = new Meta();
		// 根据metaVisitor的特殊数据源类型设置数据来源模式
		meta.setSrcMode(parseSrcMode(metaVisitor));
		meta.setTables(mts);
		meta.fixMetaFieldOwner();

		return meta;
	}

	/**
	 * Numeric fields without a format get the integer pattern when the source type is INT and the
	 * decimal pattern otherwise. Other fields without a format get the integer pattern. Unless
	 * keepOriginalOrder is set, fields are regrouped as dates, then strings, then numbers, each
	 * group keeping source order, so [amount, name, day] becomes [day, name, amount]. allFields
	 * indexes fields by pure name for the parent-child dimension parser, and a repeated name keeps
	 * the last field.
	 */
	private MetaTable parseTable(DSMetaEntity dsme, boolean keepOriginalOrder) {
		List<DSMetaProperty> dsmps = dsme.getProperties();

		Map<String, MetaField> allFields = new HashMap<String, MetaField>(
				dsmps.size());

		List<MetaField> dateFields = new ArrayList<MetaField>();
		List<MetaField> stringFields = new ArrayList<MetaField>();
		List<MetaField> numberFields = new ArrayList<MetaField>();
		List<MetaField> mfs = new ArrayList<MetaField>();

		int c = dsmps.size();
		for (int i = 0; i < c; i++) {
			DSMetaProperty dsmp = dsmps.get(i);

			MetaField mf = parseField(dsmp);
			DataType dataType = mf.getDataType();
			if (dataType == DataType.NUMBER) {
				if (mf.getFormatString() == null) {
					if (dsmp.getDataType().equals(
							com.dornemex.abi.datasource.meta.DataType.INT))
						mf.setFormatString(_formatStringForInt);
					else
						mf.setFormatString(_fromatStringForDecimal);
				}
				if (keepOriginalOrder)
					mfs.add(mf);
				else
					numberFields.add(mf);
			} else {
				if (mf.getFormatString() == null)
					mf.setFormatString(_formatStringForInt);
				// parseField only yields DATE, NUMBER or STRING, so the exception below is reached
				// only if a new model data type is added there.
				if (keepOriginalOrder)
					mfs.add(mf);
				else if (dataType == DataType.DATE)
					dateFields.add(mf);
				else if (dataType == DataType.STRING)
					stringFields.add(mf);
				else
					throw new RuntimeException("New data-type, modify here.");
			}
			allFields.put(mf.getPureName(), mf);
		}

		// In original-order mode mfs is already complete; otherwise appending the three lists here
		// produces the date, string, number order.
		if (!keepOriginalOrder) {
			mfs.addAll(dateFields);
			mfs.addAll(stringFields);
			mfs.addAll(numberFields);
		}

		MetaTable mt = new MetaTable();
		mt.setFields(mfs);

		// 表结构相关
		mt.setName(dsme.getName());
		mt.setDisplayName(dsme.getDisplayName());
		mt.setParentName(dsme.getParentName());

		// 父子维度相关
		mt.setParentChildDimensions(parseParentChildDimensions(
				dsme.getParentChildDimensions(), allFields));
		mt.setSubViews(parseSubViews(dsme.getSubViews()));
		mt.setViewItems(parseViewItems(dsme.getViewItems()));

		return mt;
	}

	/**
	 * A missing or empty input gives null rather than an empty list. Items that are neither a
	 * field item nor a field group are dropped without error.
	 */
	private static List<AbstractViewItem> parseViewItems(
			List<AbstractDSViewItem> dsViewItems) {
		if (dsViewItems == null || dsViewItems.isEmpty())
			return null;

		List<AbstractViewItem> viewItems = new ArrayList<AbstractViewItem>();
		for (AbstractDSViewItem dsViewItem : dsViewItems) {
			if (dsViewItem instanceof DSMetaFieldItem) {
				DSMetaFieldItem dsMetaFieldItem = (DSMetaFieldItem) dsViewItem;
				viewItems.add(parseMetaFieldItem(dsMetaFieldItem));
			} else if (dsViewItem instanceof DSMetaFieldGroup) {
				DSMetaFieldGroup dsMetaFieldGroup = (DSMetaFieldGroup) dsViewItem;
				viewItems.add(parseMetaFieldGroup(dsMetaFieldGroup));
			}
		}

		return viewItems;
	}

	private static MetaFieldItem parseMetaFieldItem(
			DSMetaFieldItem dsMetaFieldItem) {
		return new MetaFieldItem(dsMetaFieldItem.getName());
	}

	private static MetaFieldGroup parseMetaFieldGroup(
			DSMetaFieldGroup dsMetaFieldGroup) {
		MetaFieldGroup metaFieldGroup = new MetaFieldGroup(
				dsMetaFieldGroup.getName(), dsMetaFieldGroup.getDisplayName());

		for (DSMetaFieldItem dsMetaFieldItem : dsMetaFieldGroup.getFields()) {
			metaFieldGroup.getFieldItems().add(
					parseMetaFieldItem(dsMetaFieldItem));
		}

		return metaFieldGroup;
	}

	/**
	 * Recurses into nested sub-views, and each level parses its own view items. A sub-view type of
	 * 0 displays as Table and any other value as ElasticField. Null or empty input gives null.
	 */
	private static List<MetaTableSubView> parseSubViews(
			List<DSMetaEntitySubView> dsSubViews) {
		if (dsSubViews == null || dsSubViews.isEmpty())
			return null;

		List<MetaTableSubView> subViews = new ArrayList<MetaTableSubView>(
				dsSubViews.size());
		for (DSMetaEntitySubView dsSubView : dsSubViews) {
			MetaTableSubView metaTableSubView = new MetaTableSubView(
					dsSubView.getName(), dsSubView.getDisplayName());
			metaTableSubView.setSubViews(parseSubViews(dsSubView.getSubViews()));
			metaTableSubView.setViewItems(parseViewItems(dsSubView
					.getViewItems()));
			metaTableSubView
					.setDisplayAs(dsSubView.getSubViewType() == 0 ? MetaTableSubView.DisplayAs.Table
							: MetaTableSubView.DisplayAs.ElasticField);
			subViews.add(metaTableSubView);
		}

		return subViews;
	}

	/**
	 * Source types fold into three: DATE and DATETIME become DATE, INT and NUMBER become NUMBER,
	 * and every other type becomes STRING. Calculated properties also carry their formula,
	 * dependencies and user-created flag. The format string may still be null here; parseTable
	 * fills in defaults.
	 */
	public static MetaField parseField(DSMetaProperty dsmp) {
		MetaField mf = new MetaField();

		mf.setGaoupName(dsmp.getGroup());

		mf.setHide(dsmp.isHide());
		mf.setFormatString(dsmp.getFormatString());
		mf.setPureName(dsmp.getName());
		mf.setPureDisplayName(dsmp.getDisplayName());

		DataType dataType;
		switch (dsmp.getDataType()) {
		case DATE:
		case DATETIME:
			dataType = DataType.DATE;
			break;
		case INT:
		case NUMBER:
			dataType = DataType.NUMBER;
			break;
		default:
			dataType = DataType.STRING;
			break;
		}
		mf.setDataType(dataType);

		mf.setPreAggregation(dsmp.isPreAggregation());

		if (dsmp instanceof DSMetaCalcProperty) {
			DSMetaCalcProperty calcProp = (DSMetaCalcProperty) dsmp;
			mf.setFormula(calcProp.getFormula());
			mf.setAllDependence(calcProp.getDependence());
			mf.setUserCreated(calcProp.isUserCreated());
		}

		return mf;
	}

	/**
	 * 从数据源元数据中找到原始字段
	 * 
	 * @param fullName
	 * @param dsMeta
	 */
	public static MetaField resolvePhysicalFieldFromDataSource(String fullName,
			DSMeta dsMeta) {
		// Null, blank or unmatched input gives null rather than an exception.
		if (fullName == null || dsMeta == null)
			return null;

		fullName = fullName.trim();
		if (fullName.isEmpty())
			return null;

		// An empty table part means the field is looked up across all entities.
		String[] parts = MetaField.decodeFullName(fullName);
		String tableName = parts[0];
		String fieldName = parts[1];

		List<DSMetaEntity> entities = dsMeta.getEntities();
		if (entities == null || entities.isEmpty())
			return null;

		// Without a table name, the first entity in list order that has the field wins.
		if (tableName == null || tableName.isEmpty()) {
			if (entities.size() == 1) {
				return resolvePhysicalFieldInEntity(entities.get(0), fieldName);
			} else {
				int c = entities.size();
				for (int i = 0; i < c; i++) {
					MetaField found = resolvePhysicalFieldInEntity(
							entities.get(i), fieldName);
					if (found != null)
						return found;
				}
				return null;
			}
		}

		// With a table name, only the first entity with that exact name is searched. If the field
		// is not in it, the result is null and later entities are not tried.
		int c = entities.size();
		for (int i = 0; i < c; i++) {
			DSMetaEntity e = entities.get(i);
			if (e == null)
				continue;
			if (tableName.equals(e.getName()))
				return resolvePhysicalFieldInEntity(e, fieldName);
		}

		return null;
	}

	private static MetaField resolvePhysicalFieldInEntity(
			DSMetaEntity entity, String fieldPureName) {
		if (entity == null || fieldPureName == null)
			return null;

		List<DSMetaProperty> props = entity.getProperties();
		if (props == null)
			return null;

		MetaField found = null;

		List<MetaField> mfs = new ArrayList<MetaField>(
				props.size());
		int c = props.size();
		for (int i = 0; i < c; i++) {
			DSMetaProperty p = props.get(i);
			if (p == null)
				continue;
			MetaField mf = parseField(p);
			mfs.add(mf);

			if (fieldPureName.equals(p.getName()))
				found = mf;
		}

		if (found == null || mfs.isEmpty())
			return null;

		MetaTable mt = new MetaTable();
		mt.setName(entity.getName());
		mt.setDisplayName(entity.getDisplayName());
		mt.setFields(mfs);
		mt.fixMetaFieldOwner();

		return found;
	}

	private static List<ParentChildDimension> parseParentChildDimensions(
			List<DSParentChildDimension> dspcds,
			Map<String, MetaField> allFields) {
		if (dspcds == null)
			return null;

		List<ParentChildDimension> pcds = new ArrayList<ParentChildDimension>(
				dspcds.size());
		for (DSParentChildDimension dspcd : dspcds) {
			pcds.add(parseParentChildDimension(dspcd, allFields));
		}

		return pcds;
	}

	/**
	 * Looks up the id, parent id, display and sort fields by pure name in allFields and sets each
	 * one's group name to the dimension name. Each of these names must be present in allFields.
	 * Necessity is copied only for Indispensable and RootRepresented; any other value, or null,
	 * leaves it unset.
	 */
	private static ParentChildDimension parseParentChildDimension(
			DSParentChildDimension dspcd, Map<String, MetaField> allFields) {
		/**
		 * 设置父子关系自身的描述性字段。
		 */
		String groupName = dspcd.getName();
		ParentChildDimension pcd = new ParentChildDimension();
		pcd.setName(groupName);
		pcd.setAlias(dspcd.getAlias());

		/**
		 * 设置父子关系的属性字段。
		 */
		String idFieldName = dspcd.getIdFieldName();
		MetaField idField = allFields.get(idFieldName);
		idField.setGaoupName(groupName);
		pcd.setIdFieldName(idFieldName);

		String parentIdFieldName = dspcd.getParentIdFieldName();
		MetaField parentIdField = allFields.get(parentIdFieldName);
		parentIdField.setGaoupName(groupName);
		pcd.setParentIdFieldName(parentIdFieldName);

		String displayFieldName = dspcd.getDisplayFieldName();
		MetaField displayField = allFields.get(displayFieldName);
		displayField.setGaoupName(groupName);
		pcd.setDisplayFieldName(displayFieldName);

		String sortAccordingFieldName = dspcd.getSortAccordingFieldName();
		MetaField sortAccordingField = allFields.get(sortAccordingFieldName);
		sortAccordingField.setGaoupName(groupName);
		pcd.setSortAccordingFieldName(sortAccordingFieldName);

		// Necessary - Indispensable/RootRepresented
		if (dspcd.getNecessary() != null) {
			switch (dspcd.getNecessary()) {
			case Indispensable:
				pcd.setDimensionNecessity(DimensionNecessity.Indispensable);
				break;
			case RootRepresented:
				pcd.setDimensionNecessity(DimensionNecessity.RootRepresented);
				break;
			default:
				break;
			}
		}

		return pcd;
	}

	/**
	 * 从数据源验证metaFields是否确实存在（没变）
	 * 
	 * @param meta
	 * @param dsMeta
	 */
	public static void verifyMetaFieldsExist(Meta meta, DSMeta dsMeta) {
		// Collects the encoded full name of every data-source property, then marks as lost each
		// non-calculated model field whose full name is absent. This method only sets the flag and
		// never clears it.
		Set<String> existDsFields = new HashSet<String>();
		for (DSMetaEntity entity : dsMeta.getEntities()) {
			String entityName = entity.getName();

			for (DSMetaProperty property : entity.getProperties()) {
				String propertyName = property.getName();

				String fullName = NameUtil.encodeFullName(entityName,
						propertyName);
				existDsFields.add(fullName);
			}
		}

		Iterator<MetaField> it = meta.createAllFieldsIterator();
		while (it.hasNext()) {
			MetaField mf = it.next();
			if (mf.isCalculation())
				continue;
			if (!existDsFields.contains(mf.getFullName()))
				mf.setLost(true);
		}
	}

	/**
	 * 获取表模型数据行列表。
	 * 
	 * @param metaTable
	 *            表模型信息。
	 * @param startRowNum
	 *            读取数据的起始行。
	 * @param endRowNum
	 *            读取数据的结束行。
	 * @return 表模型数据行。
	 * @throws DataParseException
	 *             数据解析异常。
	 */
	public TableRowsSegment getMetaTableDetailRowData(MetaTable metaTable,
			long startRowNum, long endRowNum) throws DataParseException,
			InterruptedException {
		String metaTableName = metaTable.getName();
		List<MetaField> fields = metaTable.getFields();

		DSMetaEntity dsMetaEntity = null;

		IDataSourceVisitor dataSourceVisitor = createDataSourceVisitor();
		DSMeta dsMeta = dataSourceVisitor.getMeta();

		// An unnamed table maps to the first data-source entity; otherwise the first entity with
		// the same name is used.
		if (metaTableName == null) {
			dsMetaEntity = dsMeta.getEntities().get(0);
		} else {
			for (DSMetaEntity each : dsMeta.getEntities()) {
				if (metaTableName.equals(each.getName())) {
					dsMetaEntity = each;
					break;
				}
			}
		}

		// Source types are kept by full name so that cells are formatted by the original type,
		// such as INT or DATETIME, rather than the folded model type.
		Set<DSFieldKey> allField = new HashSet<DSFieldKey>();
		Map<String, com.dornemex.abi.datasource.meta.DataType> dataTypes = new HashMap<String, com.dornemex.abi.datasource.meta.DataType>();
		for (DSMetaProperty each : dsMetaEntity.getProperties()) {
			DSFieldKey key = new DSFieldKey(dsMetaEntity.getName(),
					each.getName());
			allField.add(key);
			dataTypes.put(key.toFullName(), each.getDataType());
		}

		TableRowsSegment rows = new TableRowsSegment();
		CellCreator tool = new CellCreator();

		try {
			IDataIterator it = dataSourceVisitor.iterator();

			it.init(allField, null, null);
			// Rows are numbered from 1 and the range is inclusive. A start of 1 reads every row so
			// the total can be counted: with 120 rows and a range of 1 to 50, 50 rows are kept and
			// totalRows is 120. Any later start stops once row endRowNum is passed and leaves
			// totalRows null; for example, 51 to 100 stops after row 100.
			long rowNum = 1;
			while (it.hasNextRow()) {
				Map<String, Object> rowDataMap = it.nextRow();
				if (rowNum >= startRowNum && rowNum <= endRowNum) {
					List<String> row = rows.addOneRow();
					for (int i = 0; i < fields.size(); i++) {
						MetaField metaField = fields.get(i);
						String fullName = metaField.getFullName();
						com.dornemex.abi.datasource.meta.DataType oriDataType = dataTypes
								.get(fullName);

						Object value = rowDataMap.get(fullName);
						tool.makeCell(row, value, metaField, oriDataType);
					}
				}
				rowNum++;

				if (startRowNum > 1 && rowNum > endRowNum)
					break;
			}

			if (startRowNum == 1)
				rows.setTotalRows(rowNum - 1);
		} catch (DataSourceNoDataException ex) {
			// 数据为空
			rows.setTotalRows(0);
		} catch (AbstractDataSourceException ex) {
			// Other data-source failures are wrapped, while an empty source is reported as zero
			// total rows.
			throw new DataParseException(ex);
		}

		return rows;
	}

	/**
	 * totalRows stays null until setTotalRows is called.
	 */
	public static class TableRowsSegment {
		private Long totalRows;
		private List<List<String>> rows = new LinkedList<List<String>>();

		public void setTotalRows(long totalRows) {
			this.totalRows = totalRows;
		}

		public List<String> addOneRow() {
			List<String> row = new ArrayList<String>();
			this.rows.add(row);

			return row;
		}
	}

	/**
	 * One instance serves a whole read, so its caches carry across rows: one NumberFormater per
	 * format string, and each date tool is created on first use.
	 */
	private static class CellCreator {
		/** 数字格式化工具类。 */
		private Map<String, NumberFormater> _numberFormater = new HashMap<String, NumberFormater>();
		private SimpleDateFormatTool _simpleDateFormater;
		private QingDateFormatTool _qingDateFormater;

		public void makeCell(List<String> row, Object value,
				MetaField metaField,
				com.dornemex.abi.datasource.meta.DataType oriDataType) {
			String text = format(oriDataType, metaField, value);
			row.add(text);
		}

		private SimpleDateFormatTool getSimpleDateFormatTool() {
			if (_simpleDateFormater == null) {
				_simpleDateFormater = new SimpleDateFormatTool();
			}
			return _simpleDateFormater;
		}

		private QingDateFormatTool getQingDateFormatTool() {
			if (_qingDateFormater == null) {
				_qingDateFormater = new QingDateFormatTool();
			}
			return _qingDateFormater;
		}

		/**
		 * Null gives an empty string. Numbers are formatted only when they are BigDecimal, using
		 * the field's format string if present and plain digits without an exponent otherwise.
		 * DATE and DATETIME accept a Long or a Calendar, producing date-only or date-and-time
		 * text. Anything else falls back to toString.
		 */
		private String format(
				com.dornemex.abi.datasource.meta.DataType dataType,
				MetaField metaField, Object value) {
			if (value == null)
				return "";

			switch (dataType) {
			case INT:
			case NUMBER:

				if (value instanceof BigDecimal) {
					String formatString = metaField.getFormatString();
					if (formatString != null) {
						NumberFormater formater = _numberFormater
								.get(formatString);
						if (formater == null) {
							formater = new NumberFormater();
							formater.setFormatString(formatString);
							_numberFormater.put(formatString, formater);
						}
						return formater.format((BigDecimal) value);
					} else {
						return ((BigDecimal) value).toPlainString();
					}
				}
				break;
			case DATE:
				if (value instanceof Long) {
					return getSimpleDateFormatTool().formatYmd((Long) value);
				} else if (value instanceof Calendar) {
					return getQingDateFormatTool().formatYmd((Calendar) value);
				}
				break;
			case DATETIME:
				if (value instanceof Long) {
					return getSimpleDateFormatTool().formatYmdHms((Long) value);
				} else if (value instanceof Calendar) {
					return getQingDateFormatTool().formatYmdHms((Calendar) value);
				}
			default:
				break;
			}

			return value.toString();
		}
	}

}
