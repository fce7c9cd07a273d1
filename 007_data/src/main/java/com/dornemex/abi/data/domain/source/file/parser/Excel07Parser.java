/*
 * Reads .xlsx workbooks with Apache POI's streaming SAX reader and keeps per-workbook metadata in
 * an ExcelFastMeta. That metadata covers sheet names, row counts, merge ranges, column names,
 * column types and a filter digest, and it is loaded and saved by ExcelMetaInfoReadAndWriter under
 * the file's base name. When no stored meta exists, the constructor lists the sheets and then
 * scans the tail of each sheet's raw XML inside the zip to get row counts and merge ranges
 * cheaply. Public getters return cached values first; otherwise they run a SAX pass through
 * doParseSheet with a row handler, write the result back and adopt the returned meta. A caller
 * that opens an OPCPackage puts it in a sheetAttributeCache map so several passes share one
 * package, shared-strings table and styles table, and closeSheetAttributeCache releases it.
 */
package com.dornemex.abi.data.domain.source.file.parser;

import com.dornemex.abi.data.domain.source.file.domain.AbstractFileSourceDomain;
import com.dornemex.abi.data.domain.source.file.excel07.Excel07SaxReader;
import com.dornemex.abi.data.domain.source.file.excel07.ExcelFastMeta;
import com.dornemex.abi.data.domain.source.file.excel07.ExcelMetaInfoReadAndWriter;
import com.dornemex.abi.data.domain.source.file.excel07.cell.MergeCellRange;
import com.dornemex.abi.data.domain.source.file.excel07.rowhandler.ColumnNameRowHandler;
import com.dornemex.abi.data.domain.source.file.excel07.rowhandler.ColumnTypeHandler;
import com.dornemex.abi.data.domain.source.file.excel07.rowhandler.FullExtractRowContentHandler;
import com.dornemex.abi.data.domain.source.file.excel07.rowhandler.PreviewRowContentHandler;
import com.dornemex.abi.data.domain.source.file.excel07.rowhandler.RowContentHandler;
import com.dornemex.abi.data.domain.source.file.excel07.rowhandler.TotalRowCountHandler;
import com.dornemex.abi.data.domain.source.file.excel07.rowhandler.TotalRowCountHandlerWithNoFilter;
import com.dornemex.abi.data.domain.source.file.model.ResultContent;
import com.dornemex.abi.data.domain.source.file.model.RunningTimeParams;
import com.dornemex.abi.data.domain.unionsource.EntityExtractContext;
import com.dornemex.abi.data.exception.AbstractFileSourceException;
import com.dornemex.abi.data.exception.file.FileSourceFileParseException;
import com.dornemex.abi.data.exception.file.sax.DataSourceExceptionSAXException;
import com.dornemex.abi.data.exception.file.sax.InterruptedSAXException;
import com.dornemex.abi.data.model.designtime.ColumnToRowProperty;
import com.dornemex.abi.data.model.designtime.FilterItem;
import com.dornemex.abi.data.model.runtime.ProgressProcessor;
import com.dornemex.abi.datasource.exception.DataSourcePersistenceException;
import com.dornemex.abi.util.CloseUtil;
import com.dornemex.abi.util.CollectionUtils;
import com.dornemex.abi.util.FileUtil;
import com.dornemex.abi.util.LogUtil;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.XMLConstants;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackageAccess;
import org.apache.poi.util.XMLHelper;
import org.apache.poi.xssf.eventusermodel.XSSFReader;
import org.apache.poi.xssf.model.SharedStringsTable;
import org.apache.poi.xssf.model.StylesTable;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class Excel07Parser {

	/**
	 * Keys into the sheetAttributeCache map that doParseSheet and closeSheetAttributeCache read
	 * and write.
	 */
	private static final String STYLES_TABLE = "stylesTable";

	private static final String SHARED_STRINGS_TABLE = "sharedStringsTable";

	private static final String OPC_PACKAGE_KEY = "opcPackage";

	private static final String XSSF_READER_KEY = "xssfReader";
	
	/**
	 * Marker searched for in raw sheet XML; its 7 characters plus the opening quote give the
	 * offset of 8 used when the row number is cut out.
	 */
	private static final String ROW_ELEMENT_FLAG = "<row r=";
	
	private static final String SHEET_DATA_END_FLAG = "</sheetData>";
	

	private String filePath;

	private ExcelFastMeta fastMeta;

	/**
	 * Maps a sheet name to its zip entry name without the leading slash. Only readTableNames fills
	 * it, so findSheetName, and with it the raw tail scan, finds sheets only after readTableNames
	 * has run.
	 */
	private Map<String/* sheetName */, String/* sheetFileName */> sheetToSheetFileNameMap = new HashMap<>();


	/**
	 * 按文件路径初始化
	 * 
	 * @param filePath
	 */
	public Excel07Parser(String filePath) throws AbstractFileSourceException {
		this.filePath = filePath;
		
		ExcelMetaInfoReadAndWriter metaReader = new ExcelMetaInfoReadAndWriter();
		// The base name after the last separator is the key for reading and writing the stored
		// meta.
		String fileName = this.filePath.substring(this.filePath.lastIndexOf(File.separator) + 1);
		fastMeta = metaReader.readExcelMeta(fileName);
		
		//不存在这种情况，则新建一个，并解析一遍所有的表信息
		if(fastMeta == null) {
			fastMeta = new ExcelFastMeta();
			fastMeta.setOriginalExcelFileName(fileName);
			initExceBaseMetas();
		}
	}
	
	
	/**
	 * Lists sheets first because the tail scan matches zip entries through
	 * sheetToSheetFileNameMap. The loop repeats while any sheet still needs a larger tail. It ends
	 * because a tail covering the whole entry either succeeds or drops the sheet, and any
	 * exception clears the map.
	 */
	private void initExceBaseMetas() throws AbstractFileSourceException {
		readTableNames();
		Map<String,Long> unSucceedSheetMap = new HashMap<>();
		do {
			readTotalRowCountAndMergeCellInfo(unSucceedSheetMap);
		}while(unSucceedSheetMap.size() > 0);
		
		// Writes only if the meta reports changed content.
		saveExcelFastMeta();
	}
	
	
	/**
	 * Opens the .xlsx as a plain zip and, for each sheet entry, reads only the last reservedSize
	 * bytes of its XML to find the last row number and the merge ranges. Sheets that need more
	 * bytes are recorded in unSucceedSheetMap with a doubled size for the next pass.
	 */
	private void readTotalRowCountAndMergeCellInfo(Map<String,Long> unSucceedSheetMap) {
		long start = System.currentTimeMillis();
		File zipFile = FileUtil.newFile(filePath);
		ZipFile zip = null;
		try {
			zip = new ZipFile(zipFile);
			Enumeration entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = (ZipEntry) entries.nextElement();
				String zipEntryName = entry.getName();
				String currentSheet = findSheetName(zipEntryName);
				// Non-sheet entries are skipped and dropped from the retry map.
				if (null == currentSheet) {
					unSucceedSheetMap.remove(zipEntryName);
					continue;
				}
				
				InputStream in = zip.getInputStream(entry);
				// The first pass reserves 2 MiB (2097152 bytes); a retry uses the size stored for
				// that entry.
				long reservedSize = unSucceedSheetMap.containsKey(zipEntryName) ? unSucceedSheetMap.get(zipEntryName) : 1024 * 1024 * 2;
				long availableSize = in.available();
				
				// Example: 5 MiB available with 2 MiB reserved skips 3 MiB and reads the last 2
				// MiB; an entry smaller than the reserve is read whole, with skipLength 0.
				long skipLength = availableSize > reservedSize ? (availableSize - reservedSize) : 0;
				in.skip(skipLength);
				
				int totalRow = -1;
				List<MergeCellRange> mergeCellRanges = new ArrayList<>();
				int sheetDataEndIndex = -1;
				StringBuilder stringBuilder = new StringBuilder();
				byte[] buffer = new byte[1024];
				int len = -1;
				while ((len = in.read(buffer)) != -1) {
					stringBuilder.append(new String(buffer, 0, len, "UTF-8"));
				}
				sheetDataEndIndex = stringBuilder.lastIndexOf(SHEET_DATA_END_FLAG);
				// The whole entry was read and has no sheetData end, so the sheet gets no stored
				// count and is not retried.
				if(sheetDataEndIndex == -1 && skipLength == 0) {
					unSucceedSheetMap.remove(zipEntryName);
					continue;
				}
				// Only a tail was read and it lacks the end marker, so the reserve doubles (2 MiB
				// to 4 MiB) for the next pass.
				if(sheetDataEndIndex <= 0 && skipLength > 0) {
					unSucceedSheetMap.put(zipEntryName, reservedSize*2);
					continue;
				}
				
				// With the whole XML in memory, row elements between sheetData start and end are
				// counted. Three rows give totalRow 3.
				if(skipLength == 0) {
					int rowElementCount = 0;
					int sheetDataStartIndex = stringBuilder.indexOf("<sheetData");
					int countSearchFrom = sheetDataStartIndex >= 0 ? sheetDataStartIndex : 0;
					while(true) {
						int rowIndex=stringBuilder.indexOf(ROW_ELEMENT_FLAG, countSearchFrom);
						if(rowIndex < 0 || rowIndex >= sheetDataEndIndex) {
							break;
						}
						rowElementCount ++;
						countSearchFrom = rowIndex + ROW_ELEMENT_FLAG.length();
					}
					
					if(rowElementCount > 0) {
						totalRow = rowElementCount;
					}
				}else {
					int lastRowBeginIndex = stringBuilder.lastIndexOf(ROW_ELEMENT_FLAG, sheetDataEndIndex);
					if(lastRowBeginIndex < 0) {
						// The tail holds no row start, so the sheet is retried with double the
						// reserve.
						unSucceedSheetMap.put(zipEntryName, reservedSize*2);
						continue;
					}
					// Searches for the closing quote after the opening one. For `<row r="150" ...`
					// the substring from index+8 to that quote is "150".
					int endRowNumberIndex = stringBuilder.indexOf("\"", lastRowBeginIndex+ROW_ELEMENT_FLAG.length() + 1);
					if(endRowNumberIndex > lastRowBeginIndex) {
						totalRow = Integer.parseInt(stringBuilder.substring(lastRowBeginIndex + 8, endRowNumberIndex));
					}
				}
				
				
				// Merge elements follow sheetData, so the search starts at its end. The value 15
				// is the length of "<mergeCell ref=", and +1 skips the quote, so `<mergeCell
				// ref="A1:B2"/>` yields "A1:B2".
				int tempMergeSearchIndex = sheetDataEndIndex;
				int nextMergeSearchIndex = tempMergeSearchIndex;
				while((tempMergeSearchIndex = stringBuilder.indexOf("<mergeCell ref=",nextMergeSearchIndex)) != -1 ) {
					nextMergeSearchIndex = tempMergeSearchIndex + 15;
					if (-1 != tempMergeSearchIndex) {
						int endIndex = stringBuilder.indexOf("\"", tempMergeSearchIndex + 15 + 1);
						if (endIndex > tempMergeSearchIndex) {
							String mergeCellInfo = stringBuilder.substring(tempMergeSearchIndex + 15 + 1, endIndex);
							mergeCellRanges.add(MergeCellRange.parse(mergeCellInfo));
						}
					} 
				}
				// Count and merges are stored only when a row count was found, one less than the
				// row value (150 is stored as 149). Otherwise getMergeCell and getTotalRowCount
				// compute them later by SAX.
				if(totalRow != -1) {
					fastMeta.setTotalCount(currentSheet, totalRow-1);
					fastMeta.setMergeCellRanges(currentSheet, mergeCellRanges);
				}
				in.close();
				unSucceedSheetMap.remove(zipEntryName);
			}
		} catch (Exception e) {
			// Any failure clears the retry map so the loop in initExceBaseMetas ends. Sheets
			// without stored values then fall back to full SAX passes in the getters.
			unSucceedSheetMap.clear();
			LogUtil.error("init excel total row and merge cell info error,this will not inflect bussiness,but will read whole excel ", e);
		} finally {
			CloseUtil.close(new Closeable[]{zip});
		}
		long endTime = System.currentTimeMillis();
		LogUtil.info("init total row and merge cel info time:"+(endTime - start));
	}
	
	
	/**
	 * Linear search over sheet names for the one whose zip entry equals the given name; returns
	 * null for entries that are not sheets.
	 */
	private String findSheetName(String zipEntryName) {
		String currentSheet = null;
		for(String sheetName : fastMeta.getSheetNames()) {
			String sheetRawFileName = sheetToSheetFileNameMap.get(sheetName);
			if(zipEntryName.equals(sheetRawFileName)) {
				currentSheet = sheetName;
				break;
			}
		}
		return currentSheet;
	}
	
	
	/**
	 * 保存Excel元数据
	 */
	public void saveExcelFastMeta() {
		ExcelMetaInfoReadAndWriter writer = new ExcelMetaInfoReadAndWriter();
		if(fastMeta.isContentChanged()) {
			String fileName = filePath.substring(filePath.lastIndexOf(File.separator) + 1);
			writer.writeExcelFastMeta(fileName, fastMeta);
		}
	}
	

	public String getFilePath() {
		return filePath;
	}

	/**
	 * 读取 Excel 的表名
	 * 
	 * @return
	 */
	public List<String> getTableNames() throws AbstractFileSourceException {
		// Cached names are returned as-is; only when absent is the package opened, which also
		// fills sheetToSheetFileNameMap.
		if(fastMeta.getSheetNames() != null) {
			return fastMeta.getSheetNames();
		}
		
		readTableNames();
		return fastMeta.getSheetNames();
	}
	
	
	/**
	 * Walks the workbook's sheets in order, collecting names and each sheet's part name. Any
	 * failure is wrapped in FileSourceFileParseException and the package is always closed.
	 */
	private void readTableNames() throws AbstractFileSourceException {
		OPCPackage xlsxPackage = null;
		try {
			xlsxPackage = OPCPackage.open(filePath, PackageAccess.READ);
			XSSFReader xssfReader = new XSSFReader(xlsxPackage);
			XSSFReader.SheetIterator iter = (XSSFReader.SheetIterator) xssfReader.getSheetsData();
			List<String> sheetNames = new ArrayList<String>(10);
			while (iter.hasNext()) {
				iter.next();
				sheetNames.add(iter.getSheetName());
				
				String sheetOriginalFileName = iter.getSheetPart().getPartName().getName();
				// OPC part names begin with "/" while zip entry names do not, so the slash is
				// dropped to let findSheetName compare them.
				sheetToSheetFileNameMap.put(iter.getSheetName(), sheetOriginalFileName.substring(1));

			}
			fastMeta.setSheetNames(sheetNames);
		} catch (Exception e) {
			throw new FileSourceFileParseException(e);
		} finally {
			CloseUtil.close(new Closeable[]{xlsxPackage});
		}
	}

	/**
	 * 读取 Excel 的列名
	 * 
	 * @return
	 */
	public Map<Integer, String> getColumnIndexMap(String sheetName, Map<String, Object> sheetAttributeCache)
			throws AbstractFileSourceException, DataSourcePersistenceException {
		return getColumnIndexMap(sheetName, sheetAttributeCache, 1);
	}

	/**
	 * 读取 Excel 的列名
	 * 
	 * @return
	 */
	public Map<Integer, String> getColumnIndexMap(String sheetName, Map<String, Object> sheetAttributeCache, int titleLine)
			throws AbstractFileSourceException, DataSourcePersistenceException {
		if(titleLine <=1 && fastMeta.getColIndexMap(sheetName) != null) {
			return fastMeta.getColIndexMap(sheetName);
		}
		ColumnNameRowHandler columnNameRowHandler = new ColumnNameRowHandler(titleLine);
		// Merge ranges are fetched first, which may itself cost a SAX pass, so the name row sees
		// merged values.
		Excel07SaxReader contentSaxHandler = Excel07SaxReader.newRowDatasReader(getMergeCell(sheetName, sheetAttributeCache), columnNameRowHandler);
		doParseSheet(sheetName, contentSaxHandler, sheetAttributeCache);
		
		if(titleLine <=1 ) {
			ExcelMetaInfoReadAndWriter writer = new ExcelMetaInfoReadAndWriter();
			String fileName = filePath.substring(filePath.lastIndexOf(File.separator) + 1);
			// A null result leaves the current meta in place; otherwise the updated copy replaces
			// it.
			ExcelFastMeta updatedMeta = writer.updateColIndex(fileName, sheetName, columnNameRowHandler.getHandleResult());
			if(null != updatedMeta) {
				fastMeta = updatedMeta;
			}
		}
		
		return columnNameRowHandler.getHandleResult();

	}

	/**
	 * 读取 Excel 的合并单元格
	 * 
	 * @return
	 */
	public List<MergeCellRange> getMergeCell(String sheetName, Map<String, Object> sheetAttributeCache)
			throws AbstractFileSourceException, DataSourcePersistenceException {
		
		// Returns stored ranges when present. Otherwise one SAX pass collects the merge ranges and
		// an unfiltered row count, and both are stored together.
		List<MergeCellRange> mergeCellRanges = fastMeta.getMergeCellRanges(sheetName);
		if(mergeCellRanges != null) {
			return mergeCellRanges;
		}
		
		TotalRowCountHandlerWithNoFilter rowCountHandler = new TotalRowCountHandlerWithNoFilter();
		Excel07SaxReader handler = Excel07SaxReader.newMergeCellReader(rowCountHandler);
		doParseSheet(sheetName, handler, sheetAttributeCache);
		
		ExcelMetaInfoReadAndWriter writer = new ExcelMetaInfoReadAndWriter();
		String fileName = filePath.substring(filePath.lastIndexOf(File.separator) + 1);
		int totalCount = rowCountHandler.getHandleResult().getTotalRowCount();
		List<MergeCellRange> mergeCellRangeList = handler.getContext().getUnrepeatedMergeCells();
		ExcelFastMeta updatedMeta = writer.updateMergeRangeAndTotalCounts(fileName, sheetName, totalCount, mergeCellRangeList);
		if(null != updatedMeta) {
			fastMeta = updatedMeta;
		}
		
		return mergeCellRangeList;
	}

	/**
	 * 
	 * 读取 Excel 表前N行
	 * 
	 */
	public ResultContent topNRow(String sheetName, RunningTimeParams params, ProgressProcessor progressProcessor)
			throws AbstractFileSourceException, DataSourcePersistenceException {
		// Builds a preview or full-extract handler from the column names for the requested title
		// line, then streams the sheet through it. One package is opened here and shared by all
		// passes, then closed in finally.
		boolean isPreview = params.isPreview();
		RowContentHandler rowDataHandler = null;
		Map<String, Object> sheetAttributeCache = new HashMap<>();
		int titleLine = params.getTitleLine();
		try {
			OPCPackage xlsxPackage = OPCPackage.open(filePath, PackageAccess.READ);
			XSSFReader xssfReader = new XSSFReader(xlsxPackage);
			sheetAttributeCache.put(OPC_PACKAGE_KEY, xlsxPackage);
			sheetAttributeCache.put(XSSF_READER_KEY, xssfReader);

			if (isPreview) {
				rowDataHandler = new PreviewRowContentHandler(params, getColumnIndexMap(sheetName, sheetAttributeCache, titleLine));
			} else {
				rowDataHandler = new FullExtractRowContentHandler(params, progressProcessor, getColumnIndexMap(sheetName, sheetAttributeCache, titleLine));
			}

			Excel07SaxReader contentSaxHandler = Excel07SaxReader.newRowDatasReader(getMergeCell(sheetName, sheetAttributeCache), rowDataHandler);
			doParseSheet(sheetName, contentSaxHandler, sheetAttributeCache);
			return rowDataHandler.getHandleResult();
		} catch (Exception e) {
			// handleException returns normally only for an interruption; whatever the handler
			// gathered so far is then returned, or null if the handler was never built.
			handleException(e);
			return rowDataHandler != null ? rowDataHandler.getHandleResult() : null;
		}finally {
			closeSheetAttributeCache(sheetAttributeCache);
		}
	}

	/**
	 * 读取 Excel 列类型
	 * 
	 * @param sheetName
	 * @param limitRowCount
	 * @return
	 */
	public Map<Integer, String> getColumeTypeMap(String sheetName, int limitRowCount) throws AbstractFileSourceException, DataSourcePersistenceException {
		
		// Column types are cached per sheet; a cached map is returned without reading the file.
		if(fastMeta.getColTypes(sheetName) != null) {
			return fastMeta.getColTypes(sheetName);
		}
		
		Map<String, Object> sheetAttributeCache = new HashMap<>();
		try {
			OPCPackage xlsxPackage = OPCPackage.open(filePath, PackageAccess.READ);
			XSSFReader xssfReader = new XSSFReader(xlsxPackage);
			sheetAttributeCache.put(OPC_PACKAGE_KEY, xlsxPackage);
			sheetAttributeCache.put(XSSF_READER_KEY, xssfReader);
			Map<Integer, String> colIndexMap = getColumnIndexMap(sheetName, sheetAttributeCache);
			// Samples up to limitRowCount rows and collects the types seen per column name.
			ColumnTypeHandler columnTypeHandler = new ColumnTypeHandler(colIndexMap, limitRowCount);
			Excel07SaxReader contentSaxHandler = Excel07SaxReader.newRowDatasReader(getMergeCell(sheetName, sheetAttributeCache), columnTypeHandler);
			doParseSheet(sheetName, contentSaxHandler, sheetAttributeCache);

			Map<Integer, String> colTypes = new HashMap<>(colIndexMap.size());
			// Each column index gets one type reduced from the set of types seen under its name by
			// caculateColumnType.
			for (Map.Entry<Integer, String> entry : colIndexMap.entrySet()) {
				Set<String> types = columnTypeHandler.getHandleResult().get(entry.getValue());
				String finalType = AbstractFileSourceDomain.caculateColumnType(types);
				colTypes.put(entry.getKey(), finalType);
			}
			ExcelMetaInfoReadAndWriter writer = new ExcelMetaInfoReadAndWriter();
			String fileName = filePath.substring(filePath.lastIndexOf(File.separator) + 1);
			ExcelFastMeta updatedMeta = writer.updateColTypes(fileName, sheetName, colTypes);
			if(null != updatedMeta) {
				fastMeta = updatedMeta;
			}
			return colTypes;
		} catch (Exception e) {
			handleException(e);
			// Reached only after an interruption; an empty map is returned and nothing is stored.
			return new HashMap<>();
		}finally {
			closeSheetAttributeCache(sheetAttributeCache);
		}
		
	}

	/**
	 * 读取 Excel 表总行数
	 * 
	 * @param sheetName
	 * @param params
	 * @return
	 */
	public int getTotalRowCount(String sheetName, RunningTimeParams params) throws AbstractFileSourceException, DataSourcePersistenceException {
		// Builds an MD5 over the string forms of the runtime filters, the entity's column-to-row
		// properties and any union context properties. A stored count is reused only when this
		// digest matches the one stored with it.
		String originalFilterMd5 = fastMeta.getFilterMd5(sheetName);
		List<FilterItem> filterItems = params.getRuntimeEntity().getFilters();
		StringBuilder sb = new StringBuilder();
		for(FilterItem filter : filterItems) {
			sb.append(filter);
		}
		
		List<ColumnToRowProperty> columnToRowProperties = params.getRuntimeEntity().getOrinalEntity().getColumnToRowProperties();
		if(CollectionUtils.isNotEmpty(columnToRowProperties)) {
			for(ColumnToRowProperty columnToRowProperty : columnToRowProperties) {
				sb.append(columnToRowProperty);
			}
		}
		
		List<ColumnToRowProperty> unionColumnToRowProperties = null;
		EntityExtractContext entityExtractContext = params.getRuntimeEntity().getEntityExtractContext();
		if(entityExtractContext != null) {
			unionColumnToRowProperties = entityExtractContext.getColumnToRowProperties();
			if(unionColumnToRowProperties != null) {
				for(ColumnToRowProperty columnToRowProperty : unionColumnToRowProperties) {
					sb.append(columnToRowProperty);
				}
			}
		}
		
		String md5 = DigestUtils.md5Hex(sb.toString());
		
		if(originalFilterMd5 != null && md5.equals(originalFilterMd5)) {
			return fastMeta.getTotalCount(sheetName);
		}
		
		// With no digest stored yet and nothing that could change the count, the count from the
		// raw tail scan is used if it is above zero. A stored count of 0 still forces a full pass.
		if(null == originalFilterMd5 && filterItems.isEmpty() && CollectionUtils.isEmpty(columnToRowProperties)
				&& CollectionUtils.isEmpty(unionColumnToRowProperties)&& fastMeta.getTotalCount(sheetName) > 0) {
			return fastMeta.getTotalCount(sheetName);
		}
		Map<String, Object> sheetAttributeCache = new HashMap<>();
		int titleLine = params.getTitleLine();
		try {
			OPCPackage xlsxPackage = OPCPackage.open(filePath, PackageAccess.READ);
			XSSFReader xssfReader = new XSSFReader(xlsxPackage);
			sheetAttributeCache.put(OPC_PACKAGE_KEY, xlsxPackage);
			sheetAttributeCache.put(XSSF_READER_KEY, xssfReader);
			// Counts rows through a handler built from params and the column map, then stores the
			// count together with the digest.
			TotalRowCountHandler rowCountHandler = new TotalRowCountHandler(params, getColumnIndexMap(sheetName, sheetAttributeCache, titleLine));
			Excel07SaxReader contentSaxHandler = Excel07SaxReader.newRowDatasReader(getMergeCell(sheetName, sheetAttributeCache), rowCountHandler);
			doParseSheet(sheetName, contentSaxHandler, sheetAttributeCache);
			int totalCount = rowCountHandler.getHandleResult().getTotalRowCount();
			
			ExcelMetaInfoReadAndWriter writer = new ExcelMetaInfoReadAndWriter();
			String fileName = filePath.substring(filePath.lastIndexOf(File.separator) + 1);
			ExcelFastMeta updatedMeta = writer.updateTotalRowCountAndMd5(fileName, sheetName, totalCount, md5);
			if(null != updatedMeta) {
				fastMeta = updatedMeta;
			}
			
			return totalCount;
		} catch (Exception e) {
			handleException(e);
			// Reached only after an interruption; 0 is returned and nothing is stored.
			return 0;
		}finally {
			closeSheetAttributeCache(sheetAttributeCache);
		}
	}
	
	

	/**
	 * Runs one SAX pass over the named sheet. It reuses the package, reader, shared-strings table
	 * and styles table from the cache map, loading any that are missing. A package opened here is
	 * closed afterwards and its keys are removed, while one supplied by the caller stays open for
	 * the caller to close.
	 */
	private void doParseSheet(String sheetName, Excel07SaxReader contentSaxHandler, Map<String, Object> sheetAttributeCache)
			throws AbstractFileSourceException, DataSourcePersistenceException {
		InputStream sheetInputStream = null;
		boolean ownPackage = false;
		OPCPackage xlsxPackage = null;
		try {
			// A null map is replaced by a local one so the lookups below need no null checks.
			if (sheetAttributeCache == null) {
				sheetAttributeCache = new HashMap<>();
			}
			xlsxPackage = (OPCPackage) sheetAttributeCache.get(OPC_PACKAGE_KEY);
			XSSFReader xssfReader = (XSSFReader) sheetAttributeCache.get(XSSF_READER_KEY);
			if(null == xlsxPackage) {
				xlsxPackage = OPCPackage.open(filePath, PackageAccess.READ);
				xssfReader = new XSSFReader(xlsxPackage);
				sheetAttributeCache.put(OPC_PACKAGE_KEY, xlsxPackage);
				sheetAttributeCache.put(XSSF_READER_KEY, xssfReader);
				ownPackage = true;
			}
			SharedStringsTable sharedStringsTable;
			// Shared strings and styles are loaded once per map and reused by every later pass
			// that shares it.
			if (sheetAttributeCache.get(SHARED_STRINGS_TABLE) != null) {
				sharedStringsTable = (SharedStringsTable) sheetAttributeCache.get(SHARED_STRINGS_TABLE);
			} else {
				sharedStringsTable = (SharedStringsTable) xssfReader.getSharedStringsTable();
				sheetAttributeCache.put(SHARED_STRINGS_TABLE, sharedStringsTable);
			}
			StylesTable stylesTable;
			if (sheetAttributeCache.get(STYLES_TABLE) != null) {
				stylesTable = (StylesTable) sheetAttributeCache.get(STYLES_TABLE);
			} else {
				stylesTable = xssfReader.getStylesTable();
				sheetAttributeCache.put(STYLES_TABLE, stylesTable);
			}

			contentSaxHandler.getContext().setSharedStringsTable(sharedStringsTable);
			contentSaxHandler.getContext().setStylesTable(stylesTable);
			sheetInputStream = getSheetInputStream(sheetName, xssfReader);
			InputSource sheetSource = new InputSource(sheetInputStream);
			XMLReader sheetParser = XMLHelper.newXMLReader();
			// Secure processing limits what the XML parser may resolve while reading sheet
			// content.
			sheetParser.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			sheetParser.setContentHandler(contentSaxHandler);
			sheetParser.parse(sheetSource);
		} catch (Exception e) {
			// An interruption raised by a handler ends the parse silently, leaving the handler
			// with the rows it has seen.
			handleException(e);
		} finally {
			CloseUtil.close(new Closeable[]{sheetInputStream});
			if(ownPackage) {
				CloseUtil.close(new Closeable[]{xlsxPackage});
				if (sheetAttributeCache != null) {
					sheetAttributeCache.remove(OPC_PACKAGE_KEY);
					sheetAttributeCache.remove(XSSF_READER_KEY);
				}
			}
		}
	}
	
	/**
	 * Closes only the package kept under its key; the cached shared-strings and styles entries
	 * stay in the map.
	 */
	private static void closeSheetAttributeCache(Map<String, Object> sheetAttributeCache) {
		if (sheetAttributeCache == null) {
			return;
		}
		OPCPackage pkg = (OPCPackage) sheetAttributeCache.remove(OPC_PACKAGE_KEY);
		sheetAttributeCache.remove(XSSF_READER_KEY);
		CloseUtil.close(new Closeable[]{pkg});
	}

	/**
	 * Walks the sheets in workbook order and returns the stream of the first sheet whose name
	 * matches, or null if none does.
	 */
	private InputStream getSheetInputStream(String sheetName, XSSFReader xssfReader) throws IOException, InvalidFormatException {
		XSSFReader.SheetIterator iter = (XSSFReader.SheetIterator) xssfReader.getSheetsData();
		InputStream inputream = null;
		while (iter.hasNext()) {
			inputream = iter.next();
			if (iter.getSheetName().equals(sheetName)) {
				return inputream;
			}
		}
		return null;
	}

	/**
	 * Rethrows file-source exceptions unchanged and unwraps the cause of
	 * DataSourceExceptionSAXException. Any other exception is wrapped in
	 * FileSourceFileParseException. An InterruptedSAXException is the one case that returns,
	 * logged only at debug level, so the code after each call site runs only after an
	 * interruption.
	 */
	private void handleException(Exception ex) throws AbstractFileSourceException, DataSourcePersistenceException {
		if (ex instanceof AbstractFileSourceException) {
			throw (AbstractFileSourceException) ex;
		}
		if (ex instanceof InterruptedSAXException) {
			// 读取被中断，不作为错误抛出，仅在调试时记录
			if (LogUtil.isDebugEnabled()) {
				LogUtil.error(ex.getMessage(), ex);
			}
			return;
		}
		if (ex instanceof DataSourceExceptionSAXException) {
			throw ((DataSourceExceptionSAXException) ex).getCause();
		}
		throw new FileSourceFileParseException(ex);
	}

}
