/*
 * Lets another single-source visitor serve an entity. The superclass supplies structure from the
 * entity and its meta entity, while data, value scopes and hasData come from the delegate. When
 * the delegate's field names do not match the entity's full field names, iterator wraps its rows
 * in EntityDataIterator. That iterator asks the delegate for its own property names, renames every
 * key to the meta entity's full name, and checks filters in memory. collectDistinctValue reads
 * through that same wrapped iterator.
 */
package com.dornemex.abi.data.domain.visitor;

import com.dornemex.abi.data.model.designtime.AbstractEntity;
import com.dornemex.abi.datasource.exception.AbstractDataSourceException;
import com.dornemex.abi.datasource.meta.DSFieldKey;
import com.dornemex.abi.datasource.meta.DSMetaEntity;
import com.dornemex.abi.datasource.meta.MetaInfo;
import com.dornemex.abi.datasource.model.filter.AbstractUnderDSFilter;
import com.dornemex.abi.datasource.model.filter.IPushdownFilter;
import com.dornemex.abi.datasource.spec.AbstractSingleDataSourceVisitor;
import com.dornemex.abi.datasource.spec.IDataIterator;
import com.dornemex.abi.datasource.spec.IDistinctValueCollecter;
import com.dornemex.abi.datasource.util.FilterUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 以实体及其数据源元实体给出结构，数据的读取交给被包装的访问器。
 * 被包装的访问器以自己的字段名（不带实体名，如抽取的数据文件）给出数据时，字段按实体的字段名（实体名.字段名）取数。
 */
public class EntitySingleDataSourceVisitorDelegate extends AbstractEntityDataSourceVisitor {

	private final AbstractSingleDataSourceVisitor delegate;

	public EntitySingleDataSourceVisitorDelegate(AbstractEntity dmEntity, DSMetaEntity dsMetaEntity,
			AbstractSingleDataSourceVisitor delegate) {
		super(dmEntity, dsMetaEntity);
		this.delegate = delegate;
		// The delegate's special source type is copied so this wrapper reports the same source
		// type.
		setSepcialSourceType(delegate.getSepcialSourceType());
	}

	/**
	 * 被包装的访问器是否已按实体的字段名给出数据
	 */
	private boolean isNamedByEntity() {
		MetaInfo own = delegate.getMetaInfo();
		// Only the entity's first field is looked up; if the delegate knows it, all fields are
		// assumed to match. A null delegate meta or an empty entity meta also counts as matched,
		// so rows pass through unwrapped.
		return own == null || metaInfo.getSize() == 0 || own.getFieldNameIndex(metaInfo.getFieldName(0)) >= 0;
	}

	@Override
	public boolean hasData() {
		return delegate.hasData();
	}

	@Override
	public IDataIterator iterator() throws AbstractDataSourceException {
		IDataIterator rows = delegate.iterator();
		// The naming check runs on every call, so a change in the delegate's meta info takes
		// effect on the next iterator.
		return isNamedByEntity() ? rows : new EntityDataIterator(rows);
	}

	@Override
	public Calendar[] getDateScope(DSFieldKey field) throws AbstractDataSourceException, InterruptedException {
		return delegate.getDateScope(field);
	}

	@Override
	public BigDecimal[] getNumberScope(DSFieldKey field) throws AbstractDataSourceException, InterruptedException {
		return delegate.getNumberScope(field);
	}

	@Override
	public void collectDistinctValue(IDistinctValueCollecter valueCollecter, List<DSFieldKey> fields,
			Set<IPushdownFilter> filters) throws AbstractDataSourceException, InterruptedException {
		if (isNamedByEntity()) {
			delegate.collectDistinctValue(valueCollecter, fields, filters);
			return;
		}
		// 只取实体有的字段
		List<DSFieldKey> existFields = new ArrayList<DSFieldKey>(fields.size());
		for (int index = 0; index < fields.size(); index++) {
			if (metaInfo.getFieldNameIndex(fields.get(index).toFullName()) < 0) {
				fields.set(index, null);
			} else {
				existFields.add(fields.get(index));
			}
		}
		// When none of the requested fields exist, the collector receives nothing.
		if (!existFields.isEmpty()) {
			// Filters here reach EntityDataIterator.init, which applies them in memory instead of
			// pushing them to the delegate.
			collectDistinctValueWithIterator(iterator(), valueCollecter, fields, existFields, filters);
		}
	}

	/**
	 * 字段以被包装访问器的名字读取，行以实体的字段名给出，过滤条件在内存中判断
	 */
	private class EntityDataIterator implements IDataIterator {

		private final IDataIterator rows;

		private final List<AbstractUnderDSFilter> filters = new ArrayList<AbstractUnderDSFilter>();

		private Map<String, Object> next;

		EntityDataIterator(IDataIterator rows) {
			this.rows = rows;
		}

		@Override
		public void init(Set<DSFieldKey> fields, Set<IPushdownFilter> filters, String cacheSessionKey)
				throws AbstractDataSourceException, InterruptedException {
			Set<DSFieldKey> ownFields = new HashSet<DSFieldKey>();
			for (DSFieldKey field : fields) {
				// The entity qualifier is dropped, keeping only the property name the delegate
				// understands.
				ownFields.add(new DSFieldKey(field.getPropertyName()));
			}
			this.filters.clear();
			if (filters != null) {
				for (IPushdownFilter filter : filters) {
					// Only AbstractUnderDSFilter filters are kept. Each filter's field is added to
					// the requested fields so isMatch can read its value.
					if (filter instanceof AbstractUnderDSFilter) {
						this.filters.add((AbstractUnderDSFilter) filter);
						ownFields.add(new DSFieldKey(((AbstractUnderDSFilter) filter).getField().getPropertyName()));
					}
				}
			}
			// The lookahead is reset so a re-init starts from the delegate's first row.
			next = null;
			// The delegate gets null filters, because all filtering happens in isMatch.
			rows.init(ownFields, null, cacheSessionKey);
		}

		@Override
		public boolean hasNextRow() throws AbstractDataSourceException, InterruptedException {
			// The loop skips rejected rows until one matches or the delegate runs out. A held row
			// is not replaced, so repeated calls do not advance.
			while (next == null && rows.hasNextRow()) {
				Map<String, Object> row = rows.nextRow();
				Map<String, Object> entityRow = new HashMap<String, Object>(row.size() * 2);
				for (Map.Entry<String, Object> value : row.entrySet()) {
					// Each key is rebuilt as DSFieldKey(meta entity name, key).toFullName(), so a
					// delegate key "amount" is stored under that entity-qualified name.
					entityRow.put(new DSFieldKey(dsMetaEntity.getName(), value.getKey()).toFullName(), value.getValue());
				}
				if (isMatch(entityRow)) {
					next = entityRow;
				}
			}
			return next != null;
		}

		private boolean isMatch(Map<String, Object> row) {
			for (AbstractUnderDSFilter filter : filters) {
				// A field missing from the row reaches FilterUtil as null. The first filter that
				// fails rejects the row.
				if (!FilterUtil.isMatchFilter(filter, row.get(filter.getField().toFullName()))) {
					return false;
				}
			}
			return true;
		}

		@Override
		public Map<String, Object> nextRow() throws AbstractDataSourceException, InterruptedException {
			// Returns null when no matching rows are left, rather than throwing.
			if (!hasNextRow()) {
				return null;
			}
			Map<String, Object> row = next;
			next = null;
			return row;
		}

		@Override
		public void setAllFieldsNeeded(boolean isAllFieldsNeeded) {
			rows.setAllFieldsNeeded(isAllFieldsNeeded);
		}

		@Override
		public void close() {
			rows.close();
		}
	}
}
