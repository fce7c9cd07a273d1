/*
 * Exposes a QSDataSourceVisitor through the AbstractSingleDataSourceVisitor and
 * IDataSourceCountable interfaces. Row counts, metadata, distinct values, date and number ranges,
 * and field checks are passed straight to the wrapped visitor. Only iterator adds logic. It
 * refuses an empty source, and otherwise builds a new QSDataIterator over the visitor's data file
 * with a DefaultDataHandlerFactory made from the visitPrimitiveData value given at construction.
 */
package com.dornemex.abi.datasource.spec.qs;

import com.dornemex.abi.datasource.exception.AbstractDataSourceException;
import com.dornemex.abi.datasource.exception.DataSourceNoDataException;
import com.dornemex.abi.datasource.meta.DSFieldKey;
import com.dornemex.abi.datasource.meta.DSMeta;
import com.dornemex.abi.datasource.meta.MetaInfo;
import com.dornemex.abi.datasource.model.filter.IPushdownFilter;
import com.dornemex.abi.datasource.spec.AbstractSingleDataSourceVisitor;
import com.dornemex.abi.datasource.spec.IDataIterator;
import com.dornemex.abi.datasource.spec.IDataSourceCountable;
import com.dornemex.abi.datasource.spec.IDistinctValueCollecter;
import com.dornemex.abi.datasource.spec.qsdatahandler.DefaultDataHandlerFactory;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.Set;

public class QsDataSourceVisitorWrapper extends AbstractSingleDataSourceVisitor
							implements IDataSourceCountable {

	private QSDataSourceVisitor qsDataSourceVisitor;
	/**
	 * Passed unchanged to each DefaultDataHandlerFactory that iterator creates.
	 */
	private int visitPrimitiveData;
	
	public QsDataSourceVisitorWrapper(QSDataSourceVisitor qsDataSourceVisitor,
	                                  int visitPrimitiveData) {
		this.qsDataSourceVisitor = qsDataSourceVisitor;
		this.visitPrimitiveData = visitPrimitiveData;
	}

	@Override
	public long getRowCount() {
		return qsDataSourceVisitor.getRowCount();
	}

	@Override
	public boolean hasData() {
		return qsDataSourceVisitor.hasData();
	}

	@Override
	public IDataIterator iterator() throws AbstractDataSourceException {
		// An empty source raises DataSourceNoDataException instead of returning an empty iterator,
		// so callers should check hasData first.
		if(!hasData()){
		    throw new DataSourceNoDataException("no data in datasource");
		}
		// Each call creates a fresh iterator and handler factory, and neither is cached.
		return new QSDataIterator(
						this.qsDataSourceVisitor.getDataFile(), 
						new DefaultDataHandlerFactory(visitPrimitiveData)
		);
	}

	@Override
	public void collectDistinctValue(IDistinctValueCollecter valueCollecter, List<DSFieldKey> fields,
            Set<IPushdownFilter> filters) throws AbstractDataSourceException, InterruptedException{
		qsDataSourceVisitor.collectDistinctValue(valueCollecter, fields, filters);
		
	}

	@Override
	public Calendar[] getDateScope(DSFieldKey field) throws AbstractDataSourceException, InterruptedException {
		return qsDataSourceVisitor.getDateScope(field);
	}

	@Override
	public BigDecimal[] getNumberScope(DSFieldKey field) throws AbstractDataSourceException, InterruptedException {
		return qsDataSourceVisitor.getNumberScope(field);
	}

	@Override
	public boolean isFieldsExisted(Collection<String> searchFields) {
		return qsDataSourceVisitor.isFieldsExisted(searchFields);
	}

    @Override
    public DSMeta getMeta() {
        return qsDataSourceVisitor.getMeta();
    }

    @Override
    public MetaInfo getMetaInfo() {
        return qsDataSourceVisitor.getMetaInfo();
    }
}
