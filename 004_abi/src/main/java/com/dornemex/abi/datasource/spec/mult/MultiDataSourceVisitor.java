/*
 * Presents a list of entities and their relations as one data source. Iterators are new
 * MultiDataIterator instances that join on demand. Date and number scope queries go to the
 * single-entity source of the field's entity. Distinct values are gathered by iterating joined
 * rows. hasData always reports true, isFieldsExisted always throws, and the metadata object is
 * built once on first request.
 */
package com.dornemex.abi.datasource.spec.mult;

import com.dornemex.abi.datasource.exception.AbstractDataSourceException;
import com.dornemex.abi.datasource.meta.DSFieldKey;
import com.dornemex.abi.datasource.meta.DSMeta;
import com.dornemex.abi.datasource.meta.DSMetaEntity;
import com.dornemex.abi.datasource.meta.DSMetaProperty;
import com.dornemex.abi.datasource.meta.DSMetaRelation;
import com.dornemex.abi.datasource.model.MultiDataSourceWrap;
import com.dornemex.abi.datasource.model.filter.IPushdownFilter;
import com.dornemex.abi.datasource.spec.AbstractDataSourceVisitor;
import com.dornemex.abi.datasource.spec.AbstractSingleDataSourceVisitor;
import com.dornemex.abi.datasource.spec.IDataIterator;
import com.dornemex.abi.datasource.spec.IDataSourceExtend;
import com.dornemex.abi.datasource.spec.IDataSourceVisitor;
import com.dornemex.abi.datasource.spec.IDistinctValueCollecter;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MultiDataSourceVisitor extends AbstractDataSourceVisitor implements IDataSourceExtend{
	
	private MultiDataSourceWrap multiDataSourceWrap;
	
	private List<DSMetaEntity> entities;
	
	private List<DSMetaRelation> relations;

	private DSMeta dSMeta;

	public MultiDataSourceVisitor(MultiDataSourceWrap multiDataSourceWrap, List<DSMetaEntity> entities,
			List<DSMetaRelation> relations) {
		this.multiDataSourceWrap = multiDataSourceWrap;
		this.entities = entities;
		this.relations = relations;
	}
	
	@Override
	public boolean hasData() {
		// Reports data without checking; emptiness only shows once an iterator is initialised.
		return true;	
	}

	@Override
	public IDataIterator iterator() {
		// Each call returns a fresh, uninitialised iterator with no join option or dimensions set,
		// so the caller must call init.
		return new MultiDataIterator(this.multiDataSourceWrap, this.entities, this.relations);
	}
	
	public MultiDataSourceWrap getMultiDataSourceWrap() {
		return this.multiDataSourceWrap;
	}

	@Override
	public Calendar[] getDateScope(DSFieldKey field) throws AbstractDataSourceException, InterruptedException {
		// Returns null when the wrap yields no visitor for the field's entity.
		IDataSourceVisitor dataSourceVisitor = getDataSourceVisitor(field);
        if (dataSourceVisitor == null) {
            return null;
        }
        return dataSourceVisitor.getDateScope(field);
	}

	@Override
	public BigDecimal[] getNumberScope(DSFieldKey field) throws AbstractDataSourceException, InterruptedException {
		IDataSourceVisitor dataSourceVisitor = getDataSourceVisitor(field);
        if (dataSourceVisitor == null) {
            return null;
        }
        return dataSourceVisitor.getNumberScope(field);
	}

	/**
	 * Looks up the source by a one-element set holding just the field's entity name.
	 */
	private IDataSourceVisitor getDataSourceVisitor(DSFieldKey field) throws AbstractDataSourceException {
		Set<String> key = new HashSet<>();
        key.add(field.getEntityName());
        return multiDataSourceWrap.get(key);
	}

	/**
	 * Does nothing for a null collector or a null or empty field list.
	 */
	public void collectDistinctValue(IDistinctValueCollecter valueCollecter, List<DSFieldKey> fields,
			Set<IPushdownFilter> filters) throws AbstractDataSourceException, InterruptedException {
		if (valueCollecter == null) {
			return;
		}

		if (fields != null && !fields.isEmpty()) {
			List<DSFieldKey> exsitField = new ArrayList<>();
			boolean hasFieldExsit = false;
			// Fields with no matching entity and property name are set to null in the caller's
			// list, so positions are kept. For example, [A.x, B.q] where B lacks q becomes [A.x,
			// null], and exsitField holds [A.x].
			for (int i = 0; i < fields.size(); i++) {
				DSFieldKey field = fields.get(i);
				boolean isFoundField = false;
				for (DSMetaEntity dsMetaEntity : this.entities) {
					if (dsMetaEntity.getName().equals(field.getEntityName())) {
						for (DSMetaProperty metaProperty : dsMetaEntity.getProperties()) {
							if (metaProperty.getName().equals(field.getPropertyName())) {
								isFoundField = true;
								break;
							}
						}
						if (isFoundField) {
							break;
						}
					}
				}

				if (isFoundField) {
					hasFieldExsit = true;
					exsitField.add(field);
				} else {
					fields.set(i, null);
				}
			}

			// 未找到待查询的字段,则直接返回
			if (!hasFieldExsit) {
				return;
			}

			// Both the null-padded list and the found-only list are passed on, so the collector
			// can map values back to original positions.
			AbstractSingleDataSourceVisitor.collectDistinctValueWithIterator(this.iterator(), valueCollecter, fields, exsitField, filters);
		}
	}

	@Override
	public boolean isFieldsExisted(Collection<String> searchFields) {
		// Always throws, whatever fields are given.
		throw new UnsupportedOperationException("not supported");
	}

	@Override
	public DSMeta getMeta() {
		// Built on first call and reused, so later calls return the same object.
		if (this.dSMeta == null) {
			this.dSMeta = new DSMeta();
			this.dSMeta.setEntities(this.entities);
			this.dSMeta.setRelations(this.relations);
		}
		
		return this.dSMeta;
	}

	/**
	 * 合并表额外过滤条件
	 * @param unionTableName 合并表名称
	 * @param subTableBizName 子表名称
	 */
	public Map<String, String> getUnionTableAdditionFilter(String unionTableName, String subTableBizName){
		return this.multiDataSourceWrap.getUnionTableAdditionFilter(unionTableName, subTableBizName);
	}
}
