/*
 * Builds a data source visitor over the data files of a multi-file data source. It combines the
 * box model and per-file visitors through a model builder into a wrapper that also carries the box
 * id, the original creator id and the tag. A cache listener is attached to the wrapper, and the
 * data source is stored in the user session on each visitor creation.
 */
package com.dornemex.abi.common.datasource;

import com.dornemex.abi.common.cache.MultiFileDataSource;
import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.session.IUserSession;
import com.dornemex.abi.common.session.SessionUtil;
import com.dornemex.abi.data.domain.visitor.BoxDataSourceWrap;
import com.dornemex.abi.data.domain.visitor.DSModelBuilder;
import com.dornemex.abi.data.model.designtime.AbstractEntity;
import com.dornemex.abi.data.model.designtime.AbstractSource;
import com.dornemex.abi.data.model.designtime.Box;
import com.dornemex.abi.datasource.exception.AbstractDataSourceException;
import com.dornemex.abi.datasource.meta.DSMetaEntity;
import com.dornemex.abi.datasource.spec.AbstractSingleDataSourceVisitor;
import com.dornemex.abi.datasource.spec.IDataSourceVisitor;
import com.dornemex.abi.datasource.spec.IMetaVisitor;
import com.dornemex.abi.subject.domain.MultiDataSourceWrapCacheListener;

import java.util.Map;
import java.util.Set;

/**
 * 多维数据集依赖文件的数据源实现
 */
public class MultiFileDataSourceCreator extends AbstractImpl {

	private  MultiFileDataSource multiFileDataSource;
	protected UserContext userContext;

	public MultiFileDataSourceCreator(UserContext userContext,
			MultiFileDataSource multiFileDataSource) {

		this.multiFileDataSource = multiFileDataSource;
		this.userContext = userContext;
	}
	@Override
	public IMetaVisitor createMetaVisitor() throws AbstractDataSourceException {
		// Meta and data visitors are the same object.
		return createDataSourceVisitor();
	}

	/**
	 * Does nothing here; a subclass can override it.
	 */
	protected void fixBox(Box box)
	{
		
	}

	@Override
	public IDataSourceVisitor createDataSourceVisitor()
			throws AbstractDataSourceException 
	{
		// The file visitor map and the box go into the same builder, which supplies the entity,
		// source and ER maps used below.
		Map<Set<String>, AbstractSingleDataSourceVisitor> dataFileVisitorMaps = multiFileDataSource
				.getDataFileVisitorMaps();
		Box box = multiFileDataSource.getBoxModel();

		DSModelBuilder dsModelBuilder = new DSModelBuilder(box,
				dataFileVisitorMaps);
		Map<String, DSMetaEntity> dsMetaEntityMap = dsModelBuilder
				.getErEntityMap();

		Map<String, AbstractEntity> entityMap = dsModelBuilder
				.getEntityMap();
		Map<String, AbstractSource> sourceMap = dsModelBuilder
				.getSourceMap();

		BoxDataSourceWrap multiDataSourceWrap = new BoxDataSourceWrap(
				userContext, multiFileDataSource.getBoxId(), sourceMap,
				entityMap, box.getRelations(),
				multiFileDataSource.getOriginalCreatorId(), dsMetaEntityMap,
				dataFileVisitorMaps, multiFileDataSource.getTag());
		// The listener is given the data source itself, tying the wrapper's cache events to it.
		multiDataSourceWrap
				.addCacheListener(new MultiDataSourceWrapCacheListener(
						multiFileDataSource));
		IUserSession qingSession = SessionUtil.getUserSessionImpl();
		// Each call stores the data source in the current user session cache.
		qingSession.setCache(multiFileDataSource);

		return dsModelBuilder.createDataSourceVistor(multiDataSourceWrap);
	}

}
