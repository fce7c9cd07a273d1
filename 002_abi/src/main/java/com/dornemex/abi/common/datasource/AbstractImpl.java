/*
 * Provides the shared base for data source creators: it can open a cached data source by tag, and
 * it supplies a paired writer and reader that store a rendered table view in a temporary file and
 * read it back from a chosen row. The writer runs on a background thread and reports progress
 * through user-session entries keyed by the temp file name. The status goes to EXPORTING, then to
 * FINISH, or to EXCEPTION with an error code and message. The reader polls that status until it
 * leaves EXPORTING, then opens the file named by the same key and filters on the stored row
 * number.
 */
package com.dornemex.abi.common.datasource;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.exception.AbstractException;
import com.dornemex.abi.common.session.SessionUtil;
import com.dornemex.abi.core.exception.ExhibitionCacheException;
import com.dornemex.abi.core.model.exhibition.longer.TableView;
import com.dornemex.abi.datasource.cache.DataSourceCache;
import com.dornemex.abi.datasource.exception.AbstractDataSourceException;
import com.dornemex.abi.datasource.exception.DataSourcePersistenceException;
import com.dornemex.abi.datasource.meta.DSFieldKey;
import com.dornemex.abi.datasource.meta.DataType;
import com.dornemex.abi.datasource.meta.MetaInfo;
import com.dornemex.abi.datasource.model.filter.IPushdownFilter;
import com.dornemex.abi.datasource.model.filter.UnderDSContinuousFilter;
import com.dornemex.abi.datasource.spec.IDataIterator;
import com.dornemex.abi.datasource.spec.IDataSourceVisitor;
import com.dornemex.abi.datasource.spec.qs.QSDataSourceVisitor;
import com.dornemex.abi.datasource.spec.qs.QSDataSourceWriter;
import com.dornemex.abi.domain.AbstractDomain;
import com.dornemex.abi.domain.PostExecuteDomain;
import com.dornemex.abi.filesystem.manager.FileFactory;
import com.dornemex.abi.filesystem.manager.api.IFile;
import com.dornemex.abi.filesystem.manager.api.IFileVisitor;
import com.dornemex.abi.filesystem.manager.model.ExportStatus;
import com.dornemex.abi.filesystem.manager.model.TempFileType;
import com.dornemex.abi.util.LogUtil;
import com.dornemex.abi.util.ThreadPoolManage;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

abstract class AbstractImpl implements AbstractDomain.IDataSourceCreator {

	/**
	 * Creates a fresh cache handle for the tag and fails with an unchecked
	 * IllegalArgumentException, not a data source exception, when nothing is cached under it.
	 */
	public IDataSourceVisitor createCachedDataSourceVisitor(String tag)
			throws AbstractDataSourceException {

		DataSourceCache dataSourceCache = new DataSourceCache(tag);
		if (!dataSourceCache.exists()) {
			throw new IllegalArgumentException("dataSourceCache not found:"
					+ tag);
		}
		return dataSourceCache.createVisitor();
	}

	@Override
	public final PostExecuteDomain.AbstractExhibitionCacheWriter createExhibitionCacheWriter(
			UserContext _ctx) {
		return new QSExhibitionCacheWriter(_ctx);
	}

	@Override
	public final PostExecuteDomain.AbstractExhibitionCacheReader createExhibitionCacheReader() {
		return new QSExhibitionCacheReader();
	}

	/**
	 * Writes one table view as rows of a temp file. The hooks depend on each other's state:
	 * cacheMeta must run first because it builds _metaInfo and starts the writer. Each row is then
	 * cacheOneRowStart, any number of cacheValue calls, and cacheOneRowEnd. cacheAllEnd finishes
	 * and closes the file.
	 */
	public static class QSExhibitionCacheWriter extends
			PostExecuteDomain.AbstractExhibitionCacheWriter implements Callable<Object> {

		private UserContext _ctx;
		private TableView _tableView;
		private boolean _isWithTree;
		private IFile _cacheFile;
		private QSDataSourceWriter _writer;

		private MetaInfo _metaInfo;
		private Object[] _data;
		/**
		 * Starts at -1 so the first cacheOneRowStart numbers that row 0.
		 */
		private long _rowIndex = -1;

		@Override
		public final Object call() {
			try {
				// EXPORTING is set again here because call() may also be invoked directly, without
				// going through asyncCache.
				SessionUtil.set(
						ExportStatus.getExportStatusKey(createCacheKey()),
						ExportStatus.EXPORTING.name());
				cache(_tableView);
				SessionUtil.set(
						ExportStatus.getExportStatusKey(createCacheKey()),
						ExportStatus.FINISH.name());
			} catch (ExhibitionCacheException e) {
				setExportExcetion(createCacheKey(), e);
			}catch (Throwable e){
				ExhibitionCacheException ex = ExhibitionCacheException
						.forWrite(e);
				setExportExcetion(createCacheKey(), ex);
			}
			return null;
		}

		public QSExhibitionCacheWriter(UserContext _ctx) {
			super();
			this._ctx = _ctx;

			// The temp file is created in the constructor, so createCacheKey already has a name to
			// return before any caching starts.
			_cacheFile = FileFactory.newTempFile(TempFileType.EXHIBITION);
			_writer = new QSDataSourceWriter(_cacheFile);
		}

		public final void asyncCache(TableView tv, boolean isWithTree) {
			_tableView = tv;
			_isWithTree = isWithTree;
			// The status is set before the task is queued, so a reader polling right away waits
			// instead of finding no status and opening a file that is still being written.
			SessionUtil.set(
					ExportStatus.getExportStatusKey(createCacheKey()),
					ExportStatus.EXPORTING.name());
			ThreadPoolManage
					.executeThreadWithContext(
							ThreadPoolManage.ABIThreadPoolName.ABI_RUN_IN_BACKGROUND_HANDLER, this, _ctx);
		}

		@Override
		public String createCacheKey() {
			return _cacheFile.getName();
		}

		@Override
		protected void cacheMeta(int leftHeadColumns, int cellColumns)
				throws ExhibitionCacheException {

			// Column layout is SE (row number), H0..Hn-1, then L0..Ln-1 only with a tree, then
			// C0..Cm-1. For example, 2 head columns, 3 cells and a tree give
			// SE,H0,H1,L0,L1,C0,C1,C2, which is 8 fields.
			_metaInfo = new MetaInfo();
			_metaInfo.addField("SE", "SE", DataType.INT);
			for (int headIndex = 0; headIndex < leftHeadColumns; headIndex++) {
				String fieldName = "H" + headIndex;
				_metaInfo.addField(fieldName, fieldName, DataType.STRING);
			}
			if (_isWithTree) {
				for (int headIndex = 0; headIndex < leftHeadColumns; headIndex++) {
					String fieldName = "L" + headIndex;
					_metaInfo.addField(fieldName, fieldName, DataType.INT);
				}
			}
			for (int cellIndex = 0; cellIndex < cellColumns; cellIndex++) {
				String fieldName = "C" + cellIndex;
				_metaInfo.addField(fieldName, fieldName, DataType.STRING);
			}
			// The writer must be started with the metadata before any writeData call.
			_writer.start(_metaInfo);
		}

		@Override
		protected void cacheOneRowStart() throws ExhibitionCacheException {

			_rowIndex++;
			// A new array per row means any field not filled by cacheValue is written as null.
			_data = new Object[_metaInfo.getSize()];
			// Slot 0 is SE; the reader filters on this number to seek to a row.
			_data[0] = _rowIndex;
		}

		@Override
		protected void cacheValue(String fieldName, Object value)
				throws ExhibitionCacheException {

			int fieldNameIndex = _metaInfo.getFieldNameIndex(fieldName);
			_data[fieldNameIndex] = value;
		}

		@Override
		protected void cacheOneRowEnd() throws ExhibitionCacheException {

			try {
				_writer.writeData(_data);
			} catch (AbstractDataSourceException e) {
				throw ExhibitionCacheException.forWrite(e);
			} catch (InterruptedException e) {
				throw ExhibitionCacheException.forWrite(e);
			}
		}

		@Override
		protected void cacheAllEnd(Exception e) throws ExhibitionCacheException {

			try {
				_writer.finishWriteData();
			} catch (DataSourcePersistenceException e1) {
				throw ExhibitionCacheException.forWrite(e1);
			}
			// Close runs only after finishWriteData returns, and it receives the exception passed
			// in by the caller.
			_writer.close(e);
		}

		/**
		 * Stores the EXCEPTION status, error code and message under keys derived from the cache
		 * key, where seekCachedRow reads them.
		 */
		private void setExportExcetion(String key, AbstractException e) {
			LogUtil.error(e.getMessage(), e);
			SessionUtil.set(ExportStatus.getExportStatusKey(key),
					ExportStatus.EXCEPTION.name());
			SessionUtil.set(ExportStatus.getExportErrorCodeKey(key),
					e.getErrorCode() + "");
			SessionUtil.set(ExportStatus.getExportErrorMessageKey(key),
					e.getMessage());
		}
	}

	/**
	 * Reads a cached table view back, starting at a given row and moving forward one row at a
	 * time.
	 */
	public static class QSExhibitionCacheReader extends
			PostExecuteDomain.AbstractExhibitionCacheReader {

		/**
		 * Derived in seekCachedRow from field-name prefixes; both stay 0 until a seek succeeds.
		 */
		private int _headCount = 0;
		private int _cellCount = 0;

		private IDataIterator _iterator;

		private Map<String, Object> _rowData;
		private int _rowIdx;
		private long _rowSize;

		@Override
		protected void seekCachedRow(String cacheKey, int rowIdx)
				throws ExhibitionCacheException {

			_rowIdx = rowIdx;
			String sExportStatus = null;
			// Polls once a second with no time limit. A missing status (null) also ends the wait,
			// as do FINISH and EXCEPTION.
			while (true) {
				sExportStatus = SessionUtil.get(ExportStatus
						.getExportStatusKey(cacheKey));
				if (ExportStatus.EXPORTING.name().equals(sExportStatus)) {
					try {
						// An interrupt is only logged; the loop keeps waiting.
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						LogUtil.error(e.getMessage(), e);
					}
				} else {
					break;
				}
			}
			if (ExportStatus.EXCEPTION.name().equals(sExportStatus)) {
				Integer.parseInt(SessionUtil.get(ExportStatus
						.getExportErrorCodeKey(cacheKey)));
				String sErrorMessage = SessionUtil.get(ExportStatus
						.getExportErrorMessageKey(cacheKey));
				throw ExhibitionCacheException.forWrite(sErrorMessage);
			}

			// The status entry is consumed, so a later seek with the same key finds no status and
			// goes straight to the file.
			SessionUtil.remove(ExportStatus.getExportStatusKey(cacheKey));
			IFileVisitor qingFileVisitor = FileFactory.newFileVisitor(
					TempFileType.EXHIBITION, cacheKey);
			try {

				QSDataSourceVisitor sourceVisitor = new QSDataSourceVisitor(
						qingFileVisitor);
				_rowSize = sourceVisitor.getRowCount();
				_iterator = sourceVisitor.iterator();
				MetaInfo metaInfo = sourceVisitor.getMetaInfo();
				_headCount = 0;
				_cellCount = 0;
				Set<DSFieldKey> fields = new HashSet<DSFieldKey>(metaInfo
						.getFieldNames().size());
				// Only H and C prefixes are counted; SE and L fields are read but not counted. For
				// SE,H0,H1,L0,L1,C0,C1,C2 this gives 2 head and 3 cell columns.
				for (String fieldName : metaInfo.getFieldNames()) {
					if (fieldName.startsWith("H")) {
						_headCount++;
					} else if (fieldName.startsWith("C")) {
						_cellCount++;
					}
					fields.add(new DSFieldKey(fieldName));
				}

				Set<IPushdownFilter> filters = new HashSet<IPushdownFilter>();
				// A floor on SE set to rowIdx makes the iterator skip rows numbered below the
				// requested one.
				UnderDSContinuousFilter filter = new UnderDSContinuousFilter(
						new DSFieldKey("SE"));
				filter.setFloor(new BigDecimal(rowIdx));
				filters.add(filter);

				_iterator.init(fields, filters, null);
				// Preloads the first matching row. If none matches, _rowData keeps its previous
				// value.
				if (_iterator.hasNextRow()) {
					_rowData = _iterator.nextRow();
				}

			} catch (AbstractDataSourceException e) {
				throw ExhibitionCacheException.forRead(e);
			} catch (InterruptedException e) {
				throw ExhibitionCacheException.forRead(e);
			}
		}

		@Override
		protected int getLeftHeadColumns() {

			return _headCount;
		}

		@Override
		protected int getCellColumns() {

			return _cellCount;
		}

		@Override
		protected boolean hasNextCachedRow() throws ExhibitionCacheException {

			try {

				// This is true only when _rowIdx + 1 < _rowSize and the iterator has another row.
				// For example, with 5 rows and _rowIdx 4 it returns false without touching the
				// iterator.
				return !((_rowIdx + 1 < _rowSize) == Boolean.FALSE)
						&& _iterator.hasNextRow();
			} catch (AbstractDataSourceException e) {
				throw ExhibitionCacheException.forRead(e);
			} catch (InterruptedException e) {
				throw ExhibitionCacheException.forRead(e);
			}
		}

		@Override
		protected void nextCachedRow() throws ExhibitionCacheException {

			// Keeps _rowIdx in step with the iterator so hasNextCachedRow can bound reads by
			// _rowSize.
			_rowIdx++;
			try {
				_rowData = _iterator.nextRow();
			} catch (AbstractDataSourceException e) {
				throw ExhibitionCacheException.forRead(e);
			} catch (InterruptedException e) {
				throw ExhibitionCacheException.forRead(e);
			}
		}

		@Override
		protected Object getCachedValue(String fieldName) {

			// Keys are the stored field names, such as "SE", "H0" or "C2".
			return _rowData.get(fieldName);
		}

	}
}
