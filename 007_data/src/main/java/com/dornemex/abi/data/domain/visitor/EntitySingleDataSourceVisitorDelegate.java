package com.dornemex.abi.data.domain.visitor;

import com.dornemex.abi.data.model.designtime.AbstractEntity;
import com.dornemex.abi.datasource.exception.AbstractDataSourceException;
import com.dornemex.abi.datasource.meta.DSFieldKey;
import com.dornemex.abi.datasource.meta.DSMetaEntity;
import com.dornemex.abi.datasource.model.filter.IPushdownFilter;
import com.dornemex.abi.datasource.spec.AbstractSingleDataSourceVisitor;
import com.dornemex.abi.datasource.spec.IDataIterator;
import com.dornemex.abi.datasource.spec.IDistinctValueCollecter;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.List;
import java.util.Set;

/**
 * 以实体及其数据源元实体给出结构，数据的读取交给被包装的访问器。
 */
public class EntitySingleDataSourceVisitorDelegate extends AbstractEntityDataSourceVisitor {

	private final AbstractSingleDataSourceVisitor delegate;

	public EntitySingleDataSourceVisitorDelegate(AbstractEntity dmEntity, DSMetaEntity dsMetaEntity,
			AbstractSingleDataSourceVisitor delegate) {
		super(dmEntity, dsMetaEntity);
		this.delegate = delegate;
		setSepcialSourceType(delegate.getSepcialSourceType());
	}

	@Override
	public boolean hasData() {
		return delegate.hasData();
	}

	@Override
	public IDataIterator iterator() throws AbstractDataSourceException {
		return delegate.iterator();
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
		delegate.collectDistinctValue(valueCollecter, fields, filters);
	}
}
