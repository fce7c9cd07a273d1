/*
 * Persists and reloads chart content as a serialized ModelBook and keeps the related reference
 * rows and table calculated fields in step with each save. Saving writes the content bytes, then
 * replaces every reference of source type "0" for the chart with one TABLE reference plus one
 * IMAGE reference per distinct indicator-card icon, then diffs the model's formula fields against
 * the stored calculated fields of the table resource. The public save methods wrap this in a
 * transaction, while the WithoutTx variants rely on the caller's. Loading only works when the
 * chart has a TABLE reference, so both loading and field extraction depend on an earlier save.
 */
package com.dornemex.abi.chart.domain;

import com.dornemex.abi.chart.dao.CalcFieldDaoImpl;
import com.dornemex.abi.chart.dao.ChartContentDao;
import com.dornemex.abi.chart.dao.ICalcFieldDao;
import com.dornemex.abi.chart.model.ChartModelUtil;
import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.core.exception.PersistentModelParseException;
import com.dornemex.abi.core.exception.PersistentModelTooModernException;
import com.dornemex.abi.core.model.analysis.ModelBook;
import com.dornemex.abi.core.model.analysis.square.AbstractChart;
import com.dornemex.abi.core.model.analysis.square.SquareChartType;
import com.dornemex.abi.core.model.analysis.square.SquareModel;
import com.dornemex.abi.core.model.analysis.square.chart.property.IndicatorCardChartProperty;
import com.dornemex.abi.core.model.meta.DataType;
import com.dornemex.abi.core.model.meta.Meta;
import com.dornemex.abi.core.model.meta.MetaField;
import com.dornemex.abi.core.model.meta.MetaTable;
import com.dornemex.abi.data.model.designtime.CalcField;
import com.dornemex.abi.data.model.designtime.DesigningDataType;
import com.dornemex.abi.newdashboard.model.ReferenceTypeEnum;
import com.dornemex.abi.reference.domain.ReferenceDomain;
import com.dornemex.abi.reference.model.ReferencePO;
import com.dornemex.abi.reference.model.ReferenceVO;
import com.dornemex.abi.resource.domain.ResourceDomain;
import com.dornemex.abi.resource.exception.SubjectResourceDuplicateNameException;
import com.dornemex.abi.resource.exception.SubjectResourceManagementException;
import com.dornemex.abi.resource.exception.SubjectResourceNotFoundException;
import com.dornemex.abi.resource.model.ResourcePO;
import com.dornemex.abi.resource.model.ResourceType;
import com.dornemex.abi.resource.model.ResourceVO;
import com.dornemex.abi.util.CollectionUtils;
import com.dornemex.abi.util.StringUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChartDomain {

	private IDBExecutor dbExecutor;
	private ITransactionManagement tx;
	private UserContext userContext;
	private ChartContentDao dao;
	/**
	 * The resource domain, reference domain, content DAO and calc-field DAO are created on first
	 * use by their getters and reused afterwards, all sharing this instance's dbExecutor.
	 */
	private ResourceDomain resourceDomain;
	private ReferenceDomain referenceDomain;
	private ChartContentDao chartContentDao;
	private ICalcFieldDao calcFieldDao;

	/**
	 * 获取计算字段 DAO 实例（延迟初始化）。
	 */
	private ICalcFieldDao getCalcFieldDao() {
		if (calcFieldDao == null) {
			// Created on first call and kept, so every sync in this instance goes through the same
			// DAO.
			calcFieldDao = new CalcFieldDaoImpl(dbExecutor);
		}
		return calcFieldDao;
	}

	public ChartDomain(ITransactionManagement tx, IDBExecutor dbExecutor, UserContext userContext){
		this.tx = tx;
		this.dbExecutor = dbExecutor;
		this.userContext = userContext;
	}

	private ResourceDomain getResourceDomain() {
		if(resourceDomain == null) {
			resourceDomain = new ResourceDomain(userContext, dbExecutor);
			// The resource domain gets this instance's transaction manager, so its WithoutTx calls
			// made from saveChartAs run in the transaction begun there.
			resourceDomain.setTx(tx);
		}
		return resourceDomain;
	}

	public ReferenceDomain getReferenceDomain() {
		if(referenceDomain == null) {
			referenceDomain = new ReferenceDomain(dbExecutor);
		}
		return referenceDomain;
	}
	private ChartContentDao getChartContentDao() {
		if(chartContentDao == null) {
			chartContentDao = new ChartContentDao(dbExecutor);
		}
		return chartContentDao;
	}

	/**
	 * Resolves the table in two steps: the first TABLE reference's target if it is non-empty,
	 * otherwise the first DATA_SOURCE resource in the chart's subject, otherwise null.
	 */
	public String getDefaultTableId(String resourceId) throws SQLException, AbstractIntegratedException, SubjectResourceNotFoundException {
		// 尝试查询引用关系
		List<ReferenceVO> referenceVOS = getReferenceDomain().queryBySourceIdAndRefType(resourceId,ReferenceTypeEnum.TABLE.name());
		if (CollectionUtils.isNotEmpty(referenceVOS)){
			String tableId = referenceVOS.get(0).getRefToId();
			if (StringUtils.isNotEmpty(tableId)){
				return tableId;
			}

		}
		// 兜底 直接取主题下第一个数据源
		ResourcePO resourcePO = getResourceDomain().getById(resourceId);
		String subjectId = resourcePO.getSubjectId();
		List<ResourceVO> resourceVOS = getResourceDomain().listBySubjectIdAndResourceType(subjectId,ResourceType.DATA_SOURCE);
		if (CollectionUtils.isNotEmpty(resourceVOS)){
			return resourceVOS.get(0).getId();
		}
		return null;

	}


	/**
	 * list 可以选择的表格数据  包括数据源和数据分析表
	 * @param resourceId
	 * @return
	 * @throws SQLException
	 * @throws AbstractIntegratedException
	 * @throws SubjectResourceNotFoundException
	 */
	public List<ResourceVO> listUsableTables(String resourceId) throws SQLException, AbstractIntegratedException, SubjectResourceNotFoundException {
		// The subject of the given resource decides which tables are offered; data sources come
		// before analysis tables in the result, and a null list from either query is skipped.
		ResourcePO resourcePO = getResourceDomain().getById(resourceId);
		String subjectId = resourcePO.getSubjectId();
		List<ResourceVO> result = new ArrayList<ResourceVO>();
		List<ResourceVO> sourceVos = getResourceDomain().listBySubjectIdAndResourceType(subjectId,ResourceType.DATA_SOURCE);
		List<ResourceVO> analysisVos = getResourceDomain().listBySubjectIdAndResourceType(subjectId,ResourceType.DATA_ANALYSIS);
		if (sourceVos != null){
			result.addAll(sourceVos);
		}
		if (analysisVos != null){
			result.addAll(analysisVos);
		}
		return result;
	}

	/**
	 * 保存/覆盖 图表资源
	 * @param chartResourceId
	 * @param modelBook
	 */
	public void saveChartContent(String chartResourceId,String tableResourceId,ModelBook modelBook) throws SQLException,AbstractIntegratedException {
		try{
			// The content, reference and calc-field writes all happen inside this one transaction;
			// on any exception it is marked for rollback before rethrowing, and end() runs whether
			// or not the save failed.
			tx.beginRequired();
			saveChartContentWithoutTx(chartResourceId,tableResourceId,modelBook);
		}catch (Exception e){
			tx.markRollback();
			throw e;
		}finally {
			tx.end();
		}
	}

	/**
	 * 事务内保存图表内容，不控制事务
	 */
	private void saveChartContentWithoutTx(String chartResourceId,String tableResourceId,ModelBook modelBook) throws SQLException,AbstractIntegratedException {
		// The steps run in this order: content bytes are saved first, the chart's old references
		// are removed and rewritten, and calculated fields are synced last against the table
		// resource passed in.
		getChartContentDao().save(chartResourceId, ChartModelUtil.schemaModelToXmlByte(modelBook),"0");
		// 存储引用关系 先删除  再新增
		getReferenceDomain().deleteBySourceIdAndSourceType(chartResourceId, "0");
		List<ReferencePO> referencePOList = getReferencePO(chartResourceId,tableResourceId);
		// 提取并合并图片引用
		List<ReferencePO> imageReferences = extractImageReferences(chartResourceId, modelBook);
		referencePOList.addAll(imageReferences);
		getReferenceDomain().batchInsert(referencePOList);
		// 同步计算字段到表格资源（新增、更新、删除差异同步）
		syncCalcFields(tableResourceId, modelBook);
	}

	/**
	 * 将当前图表另存为一个新的图表资源
	 * @param sourceResourceId：当前图表资源 ID
	 * @param newName：新图表名称
	 * @param tableId：图表关联的数据表 ID
	 * @param modelBook：当前图表模型（保存在内存中的）
	 * @return 新保存的资源 VO
	 * @throws SubjectResourceDuplicateNameException
	 * @throws SubjectResourceNotFoundException
	 * @throws SubjectResourceManagementException
	 * @throws SQLException
	 * @throws AbstractIntegratedException
	 */
	public ResourceVO saveChartAs(String sourceResourceId,String newName, String tableId, ModelBook modelBook) throws SubjectResourceDuplicateNameException, SubjectResourceNotFoundException, SubjectResourceManagementException, SQLException, AbstractIntegratedException {
		// Stays null only if an exception is thrown, in which case it is never returned.
		ResourceVO result = null;
		try{
			tx.beginRequired();
			// 拷贝一个新的资源下来，主要是数据库内容的拷贝，二就是使用新名称
			ResourcePO sourceResource = getResourceDomain().getById(sourceResourceId);
			// 保存新的资源
			ResourcePO newResource = new ResourcePO();
			// The copy takes subject, directory and type from the source resource; only the name
			// is new, and creator and modifier both get the current user and the same timestamp.
			newResource.setSubjectId(sourceResource.getSubjectId());
			newResource.setResourceDirectoryId(sourceResource.getResourceDirectoryId());
			newResource.setType(sourceResource.getType());
			newResource.setName(newName);
			String currentUserId = userContext.getUserId();
			Date now = new Date();
			newResource.setCreatorId(currentUserId);
			newResource.setCreateTime(now);
			newResource.setModifierId(currentUserId);
			newResource.setModifiedTime(now);
			String newResourceId = getResourceDomain().saveOrUpdateWithoutTx(newResource);
			// The id returned by the save is put back on the PO so toVO() carries it.
			newResource.setId(newResourceId);
			// The content comes from the in-memory modelBook, not from the source chart's stored
			// bytes, so unsaved edits go into the copy.
			saveChartContentWithoutTx(newResourceId,tableId,modelBook);
			result = newResource.toVO();

		}catch (Exception e){
			tx.markRollback();
			throw e;
		}finally {
			tx.end();
		}
		return result;
	}

	public ModelBook loadChartContent(String chartResourceId) throws SQLException, AbstractIntegratedException, PersistentModelParseException, PersistentModelTooModernException {
		// 存储引用关系 查找数据表 找表的话肯定会存引用关系的
		List<ReferenceVO> referenceVOS = getReferenceDomain().queryBySourceIdAndRefType(chartResourceId, ReferenceTypeEnum.TABLE.name());
		// A chart without a TABLE reference is treated as not saved and yields null instead of
		// reading content; saveChartContentWithoutTx always writes such a reference, so charts
		// saved through it can be loaded.
		if (CollectionUtils.isEmpty(referenceVOS)){
			return null;
		}
		byte [] byteContent = getChartContentDao().loadContent(chartResourceId);
		return ChartModelUtil.byteToSchemaModel(byteContent);
	}


	/**
	 * Builds the single TABLE reference for a chart; the list is mutable because image references
	 * are appended to it before the batch insert.
	 */
	private static List<ReferencePO> getReferencePO(String chartResourceId,String tableResourceId ){
		List<ReferencePO> referencePOList = new ArrayList<ReferencePO>(1);
		ReferencePO referencePO = new ReferencePO();
		referencePO.setRefToId(tableResourceId);
		referencePO.setFullPath(null);
		referencePO.setRefType(ReferenceTypeEnum.TABLE.toPersistence());
		referencePO.setSourceId(chartResourceId);
		referencePO.setSourceType("0");
		// A single space rather than null or empty, matching the subId used for image references.
		referencePO.setSubId(" ");
		referencePOList.add(referencePO);
		return referencePOList;
	}

	/**
	 * 从图表模型中提取图片资源引用
	 *
	 * 只处理指标卡图表类型（IndicatorCard），从CardIcons中提取带"imglib:"前缀的图片ID。
	 * 每个唯一的图片ID创建一个独立的引用记录，sub_id统一为空格。
	 */
	private static List<ReferencePO> extractImageReferences(String chartResourceId, ModelBook modelBook) {
		// Each guard below returns this empty list, so callers can always addAll the result.
		List<ReferencePO> result = new ArrayList<ReferencePO>(0);

		// 检查模型是否合法
		if (modelBook == null || modelBook.getSingleModelPage() == null) {
			return result;
		}

		Object model = modelBook.getSingleModelPage().getModel();
		if (!(model instanceof SquareModel)) {
			return result;
		}

		SquareModel squareModel = (SquareModel) model;
		AbstractChart chart = squareModel.getChartModel();
		
		// 只处理指标卡图表类型
		if (chart == null || chart.getChartType() != SquareChartType.IndicatorCard) {
			return result;
		}

		if (!(chart.getChartProperty() instanceof IndicatorCardChartProperty)) {
			return result;
		}

		IndicatorCardChartProperty property = (IndicatorCardChartProperty) chart.getChartProperty();
		Map<String, String> cardIcons = property.getCardIcons();
		
		if (cardIcons == null || cardIcons.isEmpty()) {
			return result;
		}

		// 从CardIcons中提取图片ID（去重）
		Set<String> imageFileNames = new HashSet<String>();
		// Only icon values with the "imglib:" prefix count, and the set removes repeats; for
		// example values "imglib:p1", "imglib:p1", "imglib:" and "x" yield a single reference to
		// "p1", since the empty suffix and the unprefixed value are skipped.
		for (String value : cardIcons.values()) {
			if (value != null && value.startsWith("imglib:")) {
				String imageFileName = value.substring("imglib:".length());
				if (!imageFileName.isEmpty()) {
					imageFileNames.add(imageFileName);
				}
			}
		}

		// 为每个唯一的图片ID创建一个引用记录
		for (String imageFileName : imageFileNames) {
			ReferencePO po = new ReferencePO();
			po.setRefToId(imageFileName);
			po.setFullPath(null);
			po.setRefType(ReferenceTypeEnum.IMAGE.toPersistence());
			po.setSourceId(chartResourceId);
			po.setSourceType("0");
			po.setSubId(" "); // 统一使用空格
			result.add(po);
		}

		return result;
	}

	/**
	 * 同步计算字段到表格资源。
	 * 以图表模型中的计算字段为基准，与数据库中已有的计算字段进行差异同步：
	 * - 数据库存在且字段名相同 → 更新公式（如有变化）
	 * - 数据库不存在 → 新增
	 * - 数据库存在但字段图表中不存在 → 删除
	 *
	 * @param tableResourceId 表格资源ID
	 * @param modelBook       图表模型
	 */
	private void syncCalcFields(String tableResourceId, ModelBook modelBook) throws SQLException, AbstractIntegratedException {
		// 1. 从图表模型中提取计算字段
		List<CalcField> chartCalcFields = extractCalcFieldsFromModel(tableResourceId, modelBook);

		// 2. 查询数据库中已有的计算字段
		List<CalcField> existingCalcFields = getCalcFieldDao().queryByResourceId(tableResourceId);

		// 3. 构建名称→ID映射，用于快速查找
		Map<String, String> nameToId = new HashMap<String, String>();
		// Keyed by stored id so the stored formula can be compared with the chart's; nameToId is
		// consumed during matching.
		Map<String, CalcField> idToCalcField = new HashMap<String, CalcField>();
		if (existingCalcFields != null) {
			for (CalcField cf : existingCalcFields) {
				nameToId.put(cf.getName(), cf.getId());
				idToCalcField.put(cf.getId(), cf);
			}
		}

		// 4. 逐一处理图表中的计算字段
		Date now = new Date();
		for (CalcField chartCf : chartCalcFields) {
			// Matching is by name only; for example stored {A, B} and chart {A, C} updates A if
			// its formula changed, adds C, and leaves B in the map to be deleted in step 5.
			String existingId = nameToId.remove(chartCf.getName()); // 匹配后移除，剩余的即为需要删除的
			if (existingId != null) {
				// 数据库已存在同名字段 → 检查公式是否变化，有变化才更新
				if (idToCalcField.get(existingId) == null ||
					!idToCalcField.get(existingId).getFormula().equals(chartCf.getFormula())) {
					chartCf.setId(existingId);
					chartCf.setModifiedTime(now);
					getCalcFieldDao().updateCalcField(chartCf);
				}
				// 公式没变，不写库
			} else {
				// 数据库不存在 → 新增
				chartCf.setCreateTime(now);
				chartCf.setModifiedTime(now);
				getCalcFieldDao().addCalcField(tableResourceId, chartCf);
			}
		}

		// 5. 剩余的 nameToId 中的记录 = 数据库中有但图表中没有的 → 删除
		for (String deletedId : nameToId.values()) {
			getCalcFieldDao().deleteCalcField(deletedId);
		}
	}

	/**
	 * 从图表 ModelBook 的 Meta 字段列表中提取计算字段，
	 * 并将公式中的限定字段值（[Table.field] → [field]）去除表名前缀。
	 * 
	 * @param tableResourceId 表格资源ID
	 * @param modelBook 图表模型
	 * @return 计算字段列表
	 */
	private static List<CalcField> extractCalcFieldsFromModel(String tableResourceId, ModelBook modelBook) {
		List<CalcField> result = new ArrayList<CalcField>();
		// A missing Meta or table list yields no fields, which makes the later sync delete all
		// stored calculated fields of the table.
		Meta meta = modelBook.getMeta();
		if (meta == null) {
			return result;
		}
		List<MetaTable> tables = meta.getTables();
		if (tables == null) {
			return result;
		}

		// 构建字段全名 → 子表名 映射，用于去除公式中的表名前缀
		Map<String, String> fieldNameTableNameMap = new HashMap<String, String>();
		for (MetaTable table : tables) {
			List<MetaField> tableFields = table.getFields();
			if (tableFields == null) {
				continue;
			}
			for (MetaField field : tableFields) {
				String fullName = table.getName() + "." + field.getPureName();
				fieldNameTableNameMap.put(fullName, table.getName());
			}
		}

		for (MetaTable table : tables) {
			List<MetaField> fields = table.getFields();
			if (fields == null) {
				continue;
			}
			for (MetaField field : fields) {
				// Only fields with a non-blank formula are treated as calculated fields; plain
				// fields are skipped.
				if (field.getFormula() != null && !field.getFormula().trim().isEmpty()) {
					// 处理公式：去除限定字段的表名前缀
					String formula = unqualifyFormulaFields(field.getFormula(), fieldNameTableNameMap);
					CalcField cf = new CalcField();
					cf.setTableId(tableResourceId);
					// The display name becomes the CalcField name, which is the key syncCalcFields
					// matches on.
					cf.setName(field.getPureDisplayName());
					cf.setType(mapMetaDataType(field.getDataType()));
					cf.setFormula(formula);
					cf.setNumFormat(field.getFormatString());
					// The sub-table name is recorded only for multi-table models; with one table
					// it stays unset.
					if (tables.size() > 1) {
						cf.setSubTableName(table.getName());
					}
					result.add(cf);
				}
			}
		}
		return result;
	}

	/**
	 * 去除公式中限定字段的表名前缀。
	 * 例如：[Table.field] → [field]
	 *
	 * 只有当限定字段的全名在字段-子表名映射中存在时，才去除前缀。
	 *
	 * @param formula 原始公式
	 * @param fieldNameTableNameMap 字段全名→子表名的映射
	 * @return 去除表名前缀后的公式
	 */
	private static final Pattern FORMULA_FIELD_PATTERN = Pattern.compile("\\[([^\\]]+)\\]");

	/**
	 * Each bracketed reference is rewritten; a reference with a dot loses its text up to the first
	 * dot only when the whole reference is a known table-qualified field. For example
	 * "[Sales.amount]*[rate]" becomes "[amount]*[rate]" when Sales has a field amount, while
	 * "[Other.x]" stays as it is.
	 */
	private static String unqualifyFormulaFields(String formula, Map<String, String> fieldNameTableNameMap) {
		// Null and empty formulas are returned unchanged without running the matcher.
		if (formula == null || formula.isEmpty()) {
			return formula;
		}
		Matcher matcher = FORMULA_FIELD_PATTERN.matcher(formula);
		StringBuffer sb = new StringBuffer();
		while (matcher.find()) {
			String fieldRef = matcher.group(1); // 如 Table.field 或 field
			int dotIdx = fieldRef.indexOf('.');
			String replacement;
			if (dotIdx >= 0) {
				if (fieldNameTableNameMap.containsKey(fieldRef)) {
					// 去除第一个点之前的表名前缀，如 Table.field → [field]
					replacement = "[" + fieldRef.substring(dotIdx + 1) + "]";
				} else {
					replacement = "[" + fieldRef + "]";
				}
			} else {
				replacement = "[" + fieldRef + "]";
			}
			// quoteReplacement keeps "$" or "\" inside field names from being read as group
			// references by appendReplacement.
			matcher.appendReplacement(sb, Matcher.quoteReplacement(replacement));
		}
		// Copies the text after the last bracketed reference, such as a trailing "*2".
		matcher.appendTail(sb);
		return sb.toString();
	}

	/**
	 * 将 ABI 数据类型转换为 CalcField 数据类型。
	 */
	private static DesigningDataType mapMetaDataType(DataType dataType) {
		// Null and any data type other than STRING, NUMBER or DATE fall back to STRING; DATE maps
		// to DATETIME.
		if (dataType == null) {
			return DesigningDataType.STRING;
		}
		switch (dataType) {
			case STRING:
				return DesigningDataType.STRING;
			case NUMBER:
				return DesigningDataType.NUMBER;
			case DATE:
				return DesigningDataType.DATETIME;
			default:
				return DesigningDataType.STRING;
		}
	}

	/**
	 * Controls no transaction, so the caller must begin and end one; it removes the stored content
	 * and the chart's source type "0" references, while calculated fields stored on the table
	 * resource are left in place.
	 */
	public void deleteContentWithoutTx(String chartResourceId) throws SQLException, AbstractIntegratedException {
		getChartContentDao().deleteContent(chartResourceId);
		// 删除引用关系
		getReferenceDomain().deleteBySourceIdAndSourceType(chartResourceId, "0");
	}

	/**
	 * 提取图表中所有可用字段信息
	 * 返回 List<Map<String, String>>，每个 Map 包含 name、text 和 dataType 字段
	 */
	public List<java.util.Map<String, String>> extractChartFields(String chartResourceId) throws Exception {
		// Reuses loadChartContent, so a chart with no TABLE reference yields null and is reported
		// as an IllegalArgumentException.
		ModelBook modelBook = loadChartContent(chartResourceId);
		if (modelBook == null) {
			throw new IllegalArgumentException("图表不存在或尚未保存");
		}

		Meta meta = modelBook.getMeta();
		List<java.util.Map<String, String>> fields = new ArrayList<java.util.Map<String, String>>();

		// Walks every field of the meta, calculated fields included, giving one map per field.
		Iterator<MetaField> iterator = meta.createAllFieldsIterator();
		while (iterator.hasNext()) {
			MetaField mf = iterator.next();
			java.util.Map<String, String> fieldMap = new java.util.HashMap<String, String>();
			fieldMap.put("name", mf.getPureName());
			fieldMap.put("text", mf.getPureDisplayName());
			// A field with no data type is reported with STRING's persisted form, so every map has
			// a dataType value.
			fieldMap.put("dataType", mf.getDataType() != null ? mf.getDataType().toPersistance() : DataType.STRING.toPersistance());
			fields.add(fieldMap);
		}

		return fields;
	}


}
