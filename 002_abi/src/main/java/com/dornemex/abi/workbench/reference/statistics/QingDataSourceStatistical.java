/*
 * Builds field statistics for a data source named by a tag, for use with field-level references.
 * The ReferenceMap overload reads the "tag" entry and calls the String overload, rethrowing its
 * checked failures as ReferenceDataSourceException. The String overload walks each entity of a
 * multi-dataset source and asks the entity's QS visitor for statistics on visible fields. String
 * fields get a set of distinct values, and date or datetime fields get a start/end range. Both
 * maps are keyed "entity.property", and null is returned when the tag is empty or the source is
 * not multi-dataset.
 */
package com.dornemex.abi.workbench.reference.statistics;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.datasource.DataSourceCreatorFactory;
import com.dornemex.abi.common.exception.AbstractException;
import com.dornemex.abi.datasource.exception.AbstractDataSourceException;
import com.dornemex.abi.datasource.meta.DSFieldKey;
import com.dornemex.abi.datasource.meta.DSMetaEntity;
import com.dornemex.abi.datasource.meta.DSMetaProperty;
import com.dornemex.abi.datasource.meta.DataType;
import com.dornemex.abi.datasource.model.MultiDataSourceWrap;
import com.dornemex.abi.datasource.spec.AbstractSingleDataSourceVisitor;
import com.dornemex.abi.datasource.spec.IDataSourceVisitor;
import com.dornemex.abi.datasource.spec.mult.MultiDataSourceVisitor;
import com.dornemex.abi.datasource.spec.qs.QSDataSourceVisitor;
import com.dornemex.abi.domain.AbstractDomain;
import com.dornemex.abi.util.StringUtils;
import com.dornemex.abi.workbench.exception.ReferenceDataSourceException;
import com.dornemex.abi.workbench.model.ReferenceMap;
import com.dornemex.abi.workbench.model.StatisticsInfo;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class QingDataSourceStatistical {
	protected UserContext userContext;
	protected IDBExecutor dbExecutor;
	protected ITransactionManagement tx;

	/**
	 * Limit passed to collectPushDownDistinctValue for every visible string field.
	 */
	private static final int DISTINCT_VALUES_LIMIT_SIZE = 10;

	public QingDataSourceStatistical(UserContext userContext, IDBExecutor dbExecutor, ITransactionManagement tx) {
		this.userContext = userContext;
		this.dbExecutor = dbExecutor;
		this.tx = tx;
	}

	/**
	 * Callers must handle a null result: an empty or missing tag returns null instead of raising
	 * an error.
	 */
	public StatisticsInfo getStatisticsInfo(ReferenceMap referenceMap) throws AbstractException {
		String tag = referenceMap.get("tag");
		if (StringUtils.isEmpty(tag)) {
			return null;
		}
		try {
			return getStatisticsInfo(tag);
		} catch (InterruptedException e) {
			throw new ReferenceDataSourceException(e);
		} catch (AbstractDataSourceException e) {
			throw new ReferenceDataSourceException(e);
		}
	}

	/**
	 * Statistics come only from per-entity visitors that are QSDataSourceVisitor instances, so a
	 * multi-dataset source with no such entity still yields a StatisticsInfo, just with both maps
	 * empty.
	 */
	public StatisticsInfo getStatisticsInfo(String tag) throws InterruptedException, AbstractDataSourceException {
		AbstractDomain.IDataSourceCreator dataSourceCreator = DataSourceCreatorFactory.getDataSourceCreator(userContext, tag);

		IDataSourceVisitor dataSourceVisitor = dataSourceCreator.createDataSourceVisitor();
		if (!(dataSourceVisitor instanceof MultiDataSourceVisitor)) {
			return null;// 字段级关联目前不支持非多数据集数据源
		}
		MultiDataSourceWrap multiDataSource = ((MultiDataSourceVisitor) dataSourceVisitor).getMultiDataSourceWrap();

		// Keys are qualified by entity name, so the same property name in two entities gets two
		// separate entries.
		Map<String, Set<Object>> distinctValueMap = new HashMap<String, Set<Object>>(16);
		Map<String, StatisticsInfo.DateRange> dateRangeMap = new HashMap<String, StatisticsInfo.DateRange>(16);
		List<DSMetaEntity> entities = dataSourceVisitor.getMeta().getEntities();
		for (DSMetaEntity entity : entities) {
			// The multi-source lookup key is a one-element set holding the entity name; entities
			// with no visitor, or with a non-QS visitor, are skipped without error.
			Set<String> key = new HashSet<String>();
			key.add(entity.getName());
			AbstractSingleDataSourceVisitor singleDataSourceVisitor = multiDataSource.get(key);
			if (singleDataSourceVisitor == null || !(singleDataSourceVisitor instanceof QSDataSourceVisitor)) {
				continue;
			}
			QSDataSourceVisitor qsVisitor = (QSDataSourceVisitor) singleDataSourceVisitor;
			for (DSMetaProperty property : entity.getProperties()) {
				// Hidden properties never appear in either map.
				if (property.isHide()) {
					continue;
				}
				// For example, entity "orders" with property "city" gives the key "orders.city".
				String fieldName = entity.getName() + "." + property.getName();
				if (DataType.STRING == property.getDataType()) {
					// A null result leaves the field out of the map instead of mapping it to an
					// empty set.
					Set<Object> distinctValues = qsVisitor.collectPushDownDistinctValue(property.getName(), DISTINCT_VALUES_LIMIT_SIZE);
					if (distinctValues != null) {
						distinctValueMap.put(fieldName, distinctValues);
					}
				} else if (DataType.DATETIME == property.getDataType() || DataType.DATE == property.getDataType()) {
					DSFieldKey fieldKey = new DSFieldKey(entity.getName(), property.getName());
					// Element 0 is taken as the start and element 1 as the end; a null scope
					// leaves the field out. Data types other than string, date and datetime get no
					// statistics.
					Calendar[] dateScope = qsVisitor.getDateScope(fieldKey);
					if (dateScope != null) {
						Date startDate = dateScope[0].getTime();
						Date endDate = dateScope[1].getTime();
						dateRangeMap.put(fieldName, new StatisticsInfo.DateRange(startDate, endDate));
					}
				}
			}
		}
		return new StatisticsInfo(distinctValueMap, dateRangeMap);
	}
}
