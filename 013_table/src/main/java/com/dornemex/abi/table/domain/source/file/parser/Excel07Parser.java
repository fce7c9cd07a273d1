/*
 * Reads xlsx workbooks for a file data source and keeps per-sheet metadata in an ExcelFastMeta.
 * That metadata covers sheet names, row totals, merged-cell ranges, column names and types, and a
 * filter MD5; it is loaded by bare file name or, when absent, built in the constructor by scanning
 * the tail of each sheet's XML. The lookup methods answer from fastMeta when they can. On a miss
 * they stream the sheet through a SAX row handler in doParseSheet, write the result back through
 * ExcelMetaInfoReadAndWriter, and adopt the returned meta when it is non-null. Within one public
 * call, a local sheetAttributeCache map shares one open OPCPackage, XSSFReader, shared strings
 * table and styles table among the nested parses, and the method that opened the package closes
 * it. Parse failures pass through handleException, which lets an interrupted parse end quietly
 * with partial results.
 */
package com.dornemex.abi.table.domain.source.file.parser;

import com.dornemex.abi.data.domain.unionsource.EntityExtractContext;
import com.dornemex.abi.data.exception.AbstractFileSourceException;
import com.dornemex.abi.data.exception.file.FileSourceFileParseException;
import com.dornemex.abi.data.exception.file.sax.DataSourceExceptionSAXException;
import com.dornemex.abi.data.exception.file.sax.InterruptedSAXException;
import com.dornemex.abi.data.model.designtime.ColumnToRowProperty;
import com.dornemex.abi.data.model.designtime.FilterItem;
import com.dornemex.abi.data.model.runtime.ProgressProcessor;
import com.dornemex.abi.datasource.exception.DataSourcePersistenceException;
import com.dornemex.abi.table.domain.source.file.domain.AbstractFileSourceDomain;
import com.dornemex.abi.table.domain.source.file.excel07.Excel07SaxReader;
import com.dornemex.abi.table.domain.source.file.excel07.ExcelFastMeta;
import com.dornemex.abi.table.domain.source.file.excel07.ExcelMetaInfoReadAndWriter;
import com.dornemex.abi.data.domain.source.file.excel07.cell.MergeCellRange;
import com.dornemex.abi.table.domain.source.file.excel07.rowhandler.ColumnNameRowHandler;
import com.dornemex.abi.table.domain.source.file.excel07.rowhandler.ColumnTypeHandler;
import com.dornemex.abi.table.domain.source.file.excel07.rowhandler.FullExtractRowContentHandler;
import com.dornemex.abi.table.domain.source.file.excel07.rowhandler.PreviewRowContentHandler;
import com.dornemex.abi.table.domain.source.file.excel07.rowhandler.RowContentHandler;
import com.dornemex.abi.table.domain.source.file.excel07.rowhandler.TotalRowCountHandler;
import com.dornemex.abi.table.domain.source.file.excel07.rowhandler.TotalRowCountHandlerWithNoFilter;
import com.dornemex.abi.table.domain.source.file.model.ResultContent;
import com.dornemex.abi.table.domain.source.file.model.RunningTimeParams;
import com.dornemex.abi.util.CloseUtil;
import com.dornemex.abi.util.CollectionUtils;
import com.dornemex.abi.util.FileUtil;
import com.dornemex.abi.util.LogUtil;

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
	 * Keys of the per-call sheetAttributeCache; the package and reader entries mark an open
	 * package that doParseSheet reuses instead of opening its own.
	 */
	private static final String STYLES_TABLE = "stylesTable";

	private static final String SHARED_STRINGS_TABLE = "sharedStringsTable";

	private static final String OPC_PACKAGE_KEY = "opcPackage";

	private static final String XSSF_READER_KEY = "xssfReader";

	/**
	 * Raw-text markers searched in the sheet XML; the row marker is followed by an opening quote,
	 * which is why offsets below add length() + 1 to reach the row number.
	 */
	private static final String ROW_ELEMENT_FLAG = "<row r=";

	private static final String SHEET_DATA_END_FLAG = "</sheetData>";

	private String filePath;

	/**
	 * Cached workbook metadata; replaced by the copy each writer update returns, so later lookups
	 * see the new values.
	 */
	private ExcelFastMeta fastMeta;

	/**
	 * Sheet name to zip entry name without the leading slash, e.g. "/xl/worksheets/sheet1.xml"
	 * becomes "xl/worksheets/sheet1.xml"; filled only by readTableNames, so it stays empty when
	 * fastMeta comes from storage.
	 */
	private Map<String, String> sheetToSheetFileNameMap = new HashMap<String, String>();

	public Excel07Parser(String filePath) throws AbstractFileSourceException {
		this.filePath = filePath;
		ExcelMetaInfoReadAndWriter metaReader = new ExcelMetaInfoReadAndWriter();
		// Bare file name after the last separator; with no separator lastIndexOf gives -1, so the
		// whole path is used.
		String fileName = this.filePath.substring(this.filePath.lastIndexOf(File.separator) + 1);
		fastMeta = metaReader.readExcelMeta(fileName);
		if (fastMeta == null) {
			//没有就new一个
			fastMeta = new ExcelFastMeta();
			fastMeta.setOriginalExcelFileName(fileName);
			// With no stored metadata the full tail scan runs here, so construction can be slow
			// and can throw for an unreadable workbook.
			initExceBaseMetas();
		}
	}

	/**
	 * Sheet names and entry paths must be read first, because the scan maps zip entries to sheets
	 * through sheetToSheetFileNameMap.
	 */
	private void initExceBaseMetas() throws AbstractFileSourceException {
		// 1.先取得所有的sheet名称以及它们和实际的内容xml的文件路径的对应关系
		readTableNames();
		// 2.第2个循环则是读取每个sheet对应的xml文件的字节流中最后2M内容，来查找最后一个"</sheetData>"和它的代码意义下的“所在行数r"属性的数值和
		// 合并单元格信息，进而得到表的总行数
		Map<String/* 当前未成功读取总行数与合并单元格信息的sheet xml文件名称 */, Long/* 尝试读取的字节数 */> unSucceedSheetMap = new HashMap<String, Long>();
		// Each round retries only sheets whose tail lacked the data end tag, doubling their window
		// (2M, 4M, 8M...); a sheet leaves the map once the whole entry has been read, and an
		// exception clears the map and ends the loop.
		do {
			readTotalRowCountAndMergeCellInfo(unSucceedSheetMap);
		} while (unSucceedSheetMap.size() > 0);// 当所有的sheet都成功读取了“总行数与合并单元格信息”后，结束第2个循环

		// 3.保存fastmeta
		saveExcelFastMeta();
	}

	/**
	 * 初始化每个sheet对应xml文件最后2M字节流的情况下，批量读取出最后一个"</sheetData>"和它的代码意义下的“所在行数r"属性的数值和各个"<mergeCell
	 * ref"的值,然后得到表的总行数(“所在行数r"属性的数值)
	 */
	private void readTotalRowCountAndMergeCellInfo(Map<String, Long>/* 当前未成功读取总行数与合并单元格信息的sheet xml文件名称 */unSucceedSheetMap) {
		long start = System.currentTimeMillis();
		File zipFile = FileUtil.newFile(filePath);
		ZipFile zip = null;
		try {
			// The zip is reopened every round and every entry is walked; sheets resolved in
			// earlier rounds are not in the map, so they are read again with the 2M default.
			zip = new ZipFile(zipFile);
			@SuppressWarnings("unchecked")
			Enumeration<ZipEntry> entries = (Enumeration<ZipEntry>) zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				String zipEntryName = entry.getName();
				String currentSheet = findSheetName(zipEntryName);
				if (null == currentSheet) {
					// 如果没有找到该字节流的条目对应的sheet,说明可能是shareStrings.xml, hyperlink.xml,
					// 或是其它附属的xml文件,它不需要读取行数和合并单元格
					unSucceedSheetMap.remove(zipEntryName);
					continue;
				}
				InputStream in = zip.getInputStream(entry);
				// Window size for this entry: the doubled value from a failed earlier round, else
				// 2M.
				long reservedSize = unSucceedSheetMap.containsKey(zipEntryName) ? unSucceedSheetMap.get(zipEntryName)
						: 1024 * 1024 * 2;// 当为第1轮循环时，还没有加到unSucceedSheetMap中来，给2M的默认值
				long availableSize = in.available();
				// Keeps only the last reservedSize bytes, e.g. 5M available with a 2M window skips
				// 3M.
				long skipLength = (availableSize > reservedSize) ? (availableSize - reservedSize) : 0;
				in.skip(skipLength);
				int totalRow = -1;
				List<MergeCellRange> mergeCellRanges = new ArrayList<MergeCellRange>();
				int sheetDataEndIndex = -1;
				StringBuilder stringBuilder = new StringBuilder();
				byte[] buffer = new byte[1024];
				int len = -1;// 循环读取该字节流条目剩余的字节，转为字符串，append到stringBuilder
				while ((len = in.read(buffer)) != -1) {
					stringBuilder.append(new String(buffer, 0, len, "UTF-8"));
				}
				sheetDataEndIndex = stringBuilder.lastIndexOf(SHEET_DATA_END_FLAG);

				// 下面处理当找不到"</sheetData>"且没有跳过字节时，从未成功读取集合中移除，不再重试
				if (sheetDataEndIndex == -1 && skipLength == 0) {
					unSucceedSheetMap.remove(zipEntryName);
					continue;
				}
				// 当没有找到"</sheetData>"但跳过了字节时，会放入未成功读取集合，且读取大小为原来的2倍
				else if (sheetDataEndIndex <= 0 && skipLength > 0) {
					unSucceedSheetMap.put(zipEntryName, reservedSize * 2);
					continue;
				}

				// Whole entry is in the buffer: count row start markers between "<sheetData" and
				// the end tag, e.g. three rows give count 3.
				if (skipLength == 0L) { // 已经读取整个sheetXML的内容
					// 从<sheetData>开始，每遇到一个"<row r="计数增1
					int count = 0;
					int sheetDataStartIndex = stringBuilder.indexOf("<sheetData");
					int countSearchFrom = (sheetDataStartIndex >= 0) ? sheetDataStartIndex : 0;
					int rowIndex;
					while ((rowIndex = stringBuilder.indexOf(ROW_ELEMENT_FLAG, countSearchFrom)) >= 0
							&& rowIndex < sheetDataEndIndex) {
						count++;
						countSearchFrom = rowIndex + ROW_ELEMENT_FLAG.length();
					}
					if (count > 0) {
						totalRow = count;
					}
				} else { // 部分读取xml内容
					// Partial read: the last row start before the end tag carries the highest row
					// number in its r attribute.
					int lastRowBeginIndex = stringBuilder.lastIndexOf(ROW_ELEMENT_FLAG, sheetDataEndIndex);
					if (lastRowBeginIndex < 0) {
						// 当找不到"<row r="时也会放入未成功读取集合,且读取缓冲区大小为原来的2倍
						unSucceedSheetMap.put(zipEntryName, reservedSize * 2);
						continue;
					}
					// The closing quote is searched after the opening quote, so for "<row
					// r=\"1500\"" the text between them parses to 1500.
					int endRowNumberIndex = stringBuilder.indexOf("\"",
							lastRowBeginIndex + ROW_ELEMENT_FLAG.length() + 1);
					if (endRowNumberIndex > lastRowBeginIndex) {
						/* 如果找到"<row r=\""的最后一个"\"的索引在"<row r="后面，则截取的字符串就是当前sheet的总行数 */
						totalRow = Integer
								.parseInt(stringBuilder.substring(lastRowBeginIndex + ROW_ELEMENT_FLAG.length() + 1,
										endRowNumberIndex));
					}
				}
				// 下面是读取合并单元格
				int tempMergeSearchIndex = sheetDataEndIndex;
				// Merge ranges follow sheetData in the sheet XML, so the search starts at the end
				// tag; each ref such as "A1:B2" goes to MergeCellRange.parse.
				int nextMergeSearchIndex = tempMergeSearchIndex;
				while ((tempMergeSearchIndex = stringBuilder.indexOf("<mergeCell ref=", nextMergeSearchIndex)) != -1) {
					nextMergeSearchIndex = tempMergeSearchIndex + "<mergeCell ref=".length();
					if (-1 != tempMergeSearchIndex) {
						int endIndex = stringBuilder.indexOf("\"", tempMergeSearchIndex + "<mergeCell ref=\"".length());
						if (endIndex > tempMergeSearchIndex) {
							String mergeCellInfo = stringBuilder.substring(
									tempMergeSearchIndex + "<mergeCell ref=\"".length(), endIndex);
							mergeCellRanges.add(MergeCellRange.parse(mergeCellInfo));
						}
					}
				}
				// totalRow stays -1 when no rows were counted or no row number was found, and then
				// neither count nor merges are stored; the stored count is one less, e.g. 1500
				// becomes 1499.
				if (totalRow != -1) {
					fastMeta.setTotalCount(currentSheet, totalRow - 1);
					fastMeta.setMergeCellRanges(currentSheet, mergeCellRanges);
				}
				in.close();
				// Removing the entry marks this sheet as done so the retry loop can end.
				unSucceedSheetMap.remove(zipEntryName);
			}
		} catch (Exception e) {
			// Clearing the map stops the retry loop; sheets without stored values are later
			// computed by parsing, as getMergeCell does when no ranges are cached.
			unSucceedSheetMap.clear(); // 轮询结束
			LogUtil.error("init excel total row and merge cell info error,this will not inflect bussiness,but will read whole excel ",
					e);
		} finally {
			CloseUtil.close(zip);
		}

		long endTime = System.currentTimeMillis();
		LogUtil.info("init total row and merge cel info time:" + (endTime - start));
	}

	/**
	 * Linear search over cached sheet names; returns null for non-sheet entries such as
	 * sharedStrings.xml, and whenever the name map is empty.
	 */
	private String findSheetName(String zipEntryName) {
		String currentSheet = null;
		for (String sheetName : fastMeta.getSheetNames()) {
			String sheetRawFileName = this.sheetToSheetFileNameMap.get(sheetName);
			if (zipEntryName.equals(sheetRawFileName)) {
				currentSheet = sheetName;
				break;
			}
		}
		return currentSheet;
	}

	/**
	 * Writes to storage only when the meta reports a change, so an unchanged meta costs no write.
	 */
	public void saveExcelFastMeta() {
		ExcelMetaInfoReadAndWriter writer = new ExcelMetaInfoReadAndWriter();
		if (fastMeta.isContentChanged()) {
			String fileName = this.filePath.substring(this.filePath.lastIndexOf(File.separator) + 1);
			writer.writeExcelFastMeta(fileName, fastMeta);
		}
	}

	public String getFilePath() {
		return filePath;
	}

	/**
	 * Reads names from the package only when the cached meta has none; that read also fills
	 * sheetToSheetFileNameMap.
	 */
	public List<String> getTableNames() throws AbstractFileSourceException {
		if (fastMeta.getSheetNames() != null) {
			return fastMeta.getSheetNames();
		} else {
			readTableNames();
		}
		return fastMeta.getSheetNames();
	}

	/**
	 * Opens the package read-only and walks sheets in workbook order; any failure is wrapped in
	 * FileSourceFileParseException, and the package is closed in finally.
	 */
	private void readTableNames() throws AbstractFileSourceException {
		OPCPackage xlsxPackage = null;
		try {
			//通过apache的poi相关api获取excel当前版本中的所有sheet和对应的xml中的对应关系
			xlsxPackage = OPCPackage.open(filePath, PackageAccess.READ);
			XSSFReader xssfReader = new XSSFReader(xlsxPackage);
			XSSFReader.SheetIterator iter = (XSSFReader.SheetIterator) xssfReader.getSheetsData();
			List<String> sheetNames = new ArrayList<String>(10);
			while (iter.hasNext()) {
				iter.next();
				sheetNames.add(iter.getSheetName());
				//这是最终xml文件
				String sheetOriginalFileName = iter.getSheetPart().getPartName().getName();
				// substring(1) drops the leading slash of the OPC part name so it equals the
				// ZipEntry name compared in findSheetName.
				sheetToSheetFileNameMap.put(iter.getSheetName(), sheetOriginalFileName.substring(1));
			}
			fastMeta.setSheetNames(sheetNames);
		} catch (Exception e) {
			throw new FileSourceFileParseException(e);
		} finally {
			CloseUtil.close(xlsxPackage);
		}
	}

	/**
	 * 取得sheet第一行的列名，拼装成 1:colName1 形式返回
	 */
	public Map<Integer, String> getColumnIndexMap(String sheetName, Map<String, Object> sheetAttributeCache)
			throws AbstractFileSourceException, DataSourcePersistenceException {
		return getColumnIndexMap(sheetName, sheetAttributeCache, 1);
	}

	public Map<Integer, String> getColumnIndexMap(String sheetName, Map<String, Object> sheetAttributeCache,
			int titleLine) throws AbstractFileSourceException, DataSourcePersistenceException {
		// The cache is used and updated only for titleLine up to 1; e.g. titleLine 3 always parses
		// and leaves the stored column map unchanged.
		if (titleLine <= 1 && fastMeta.getColIndexMap(sheetName) != null) {
			return fastMeta.getColIndexMap(sheetName);
		}
		ColumnNameRowHandler columnNameRowHandler = new ColumnNameRowHandler(titleLine);
		// getMergeCell may itself parse the sheet when no ranges are cached, so a cold call parses
		// twice; both parses share sheetAttributeCache.
		Excel07SaxReader contentSaxHandler = Excel07SaxReader.newRowDatasReader(getMergeCell(sheetName, sheetAttributeCache),
				columnNameRowHandler);
		doParseSheet(sheetName, contentSaxHandler, sheetAttributeCache);
		if (titleLine <= 1) {
			ExcelMetaInfoReadAndWriter writer = new ExcelMetaInfoReadAndWriter();
			String fileName = this.filePath.substring(this.filePath.lastIndexOf(File.separator) + 1);
			ExcelFastMeta updatedMeta = writer.updateColIndex(fileName, sheetName, columnNameRowHandler.getHandleResult());
			if (null != updatedMeta) {
				fastMeta = updatedMeta;
			}
		}
		return columnNameRowHandler.getHandleResult();
	}

	/**
	 * 取得合并单元格的的范围
	 */
	public List<MergeCellRange> getMergeCell(String sheetName, Map<String, Object> sheetAttributeCache)
			throws AbstractFileSourceException, DataSourcePersistenceException {
		// On a cache miss, one parse collects merge ranges and an unfiltered row count, and both
		// are stored together.
		List<MergeCellRange> mergeCellRanges = fastMeta.getMergeCellRanges(sheetName);
		if (mergeCellRanges != null) {
			return mergeCellRanges;
		}
		TotalRowCountHandlerWithNoFilter rowCountHandler = new TotalRowCountHandlerWithNoFilter();
		Excel07SaxReader handler = Excel07SaxReader.newMergeCellReader(rowCountHandler);
		doParseSheet(sheetName, handler, sheetAttributeCache);
		ExcelMetaInfoReadAndWriter writer = new ExcelMetaInfoReadAndWriter();
		String fileName = this.filePath.substring(this.filePath.lastIndexOf(File.separator) + 1);

		int totalCount = rowCountHandler.getHandleResult().getTotalRowCount();
		List<MergeCellRange> mergeCellRangeList = handler.getContext().getUnrepeatedMergeCells();
		ExcelFastMeta updatedMeta = writer.updateMergeRangeAndTotalCounts(fileName, sheetName, totalCount,
				mergeCellRangeList);
		if (null != updatedMeta) {
			fastMeta = updatedMeta;
		}
		return mergeCellRangeList;
	}

	/**
	 * The package is placed in the cache so the nested getColumnIndexMap, getMergeCell and
	 * doParseSheet reuse it; it is closed in finally.
	 */
	public ResultContent topNRow(String sheetName, RunningTimeParams params, ProgressProcessor progressProcessor)
			throws AbstractFileSourceException, DataSourcePersistenceException {
		boolean isPreview = params.isPreview();
		RowContentHandler rowDataHandler = null;
		Map<String, Object> sheetAttributeCache = new HashMap<String, Object>();
		int titleLine = params.getTitleLine();
		try {
			OPCPackage xlsxPackage = OPCPackage.open(filePath, PackageAccess.READ);
			XSSFReader xssfReader = new XSSFReader(xlsxPackage);
			sheetAttributeCache.put(OPC_PACKAGE_KEY, xlsxPackage);
			sheetAttributeCache.put(XSSF_READER_KEY, xssfReader);
			if (isPreview) {
				rowDataHandler = new PreviewRowContentHandler(params,
						getColumnIndexMap(sheetName, sheetAttributeCache, titleLine));
			} else {
				rowDataHandler = new FullExtractRowContentHandler(params, progressProcessor,
						getColumnIndexMap(sheetName, sheetAttributeCache, titleLine));
			}
			Excel07SaxReader contentSaxHandler = Excel07SaxReader.newRowDatasReader(
					this.getMergeCell(sheetName, sheetAttributeCache), rowDataHandler);
			doParseSheet(sheetName, contentSaxHandler, sheetAttributeCache);
			return rowDataHandler.getHandleResult();
		} catch (Exception e) {
			handleException(e);
			// When handleException returns normally (an interrupted parse), the rows gathered so
			// far are returned; the result is null if the failure came before the handler was
			// built.
			return rowDataHandler != null ? rowDataHandler.getHandleResult() : null;
		} finally {
			closeSheetAttributeCache(sheetAttributeCache);
		}
	}

	/**
	 * 根据列名列表，判断每列的类型，拼装成 列索引:类型 形式返回
	 */
	public Map<Integer, String> getColumeTypeMap(String sheetName, int limitRowCount)
			throws AbstractFileSourceException, DataSourcePersistenceException {
		// titleLine 0 takes the same cached path as 1.
		return getColumeTypeMap(sheetName, limitRowCount, 0);
	}

	/**
	 * 标题行大于1时，既不使用也不更新缓存中的列类型
	 */
	public Map<Integer, String> getColumeTypeMap(String sheetName, int limitRowCount, int titleLine)
			throws AbstractFileSourceException, DataSourcePersistenceException {
		// Titles below the first row bypass the type cache in both directions, since types depend
		// on which row is the header.
		if (titleLine <= 1 && fastMeta.getColTypes(sheetName) != null) {
			return fastMeta.getColTypes(sheetName);
		}
		Map<String, Object> sheetAttributeCache = new HashMap<String, Object>();
		try {
			OPCPackage xlsxPackage = OPCPackage.open(filePath, PackageAccess.READ);
			XSSFReader xssfReader = new XSSFReader(xlsxPackage);
			sheetAttributeCache.put(OPC_PACKAGE_KEY, xlsxPackage);
			sheetAttributeCache.put(XSSF_READER_KEY, xssfReader);

			Map<Integer, String> colIndexMap;
			if (titleLine > 1) {
				colIndexMap = getColumnIndexMap(sheetName, sheetAttributeCache, titleLine);
			} else {
				// The one-argument form reads column names from row 1.
				colIndexMap = getColumnIndexMap(sheetName, sheetAttributeCache);
			}
			ColumnTypeHandler columnTypeHandler = null;
			if (titleLine > 1) {
				columnTypeHandler = new ColumnTypeHandler(colIndexMap, limitRowCount, titleLine);
			} else {
				columnTypeHandler = new ColumnTypeHandler(colIndexMap, limitRowCount);
			}
			Excel07SaxReader contentSaxHandler = Excel07SaxReader.newRowDatasReader(
					this.getMergeCell(sheetName, sheetAttributeCache), columnTypeHandler);
			doParseSheet(sheetName, contentSaxHandler, sheetAttributeCache);
			// Types are looked up by column name, and caculateColumnType reduces the set of
			// observed types to a single type.
			Map<Integer, String> colTypes = new HashMap<Integer, String>(colIndexMap.size());
			for (Map.Entry<Integer, String> entry : colIndexMap.entrySet()) {
				@SuppressWarnings("unchecked")
				Set<String> types = columnTypeHandler.getHandleResult().get(entry.getValue());
				String finalType = AbstractFileSourceDomain.caculateColumnType(types);
				colTypes.put(entry.getKey(), finalType);
			}
			if (titleLine <= 1) {
				ExcelMetaInfoReadAndWriter writer = new ExcelMetaInfoReadAndWriter();
				String fileName = this.filePath.substring(this.filePath.lastIndexOf(File.separator) + 1);
				// 把类型更新到索引中
				ExcelFastMeta updatedMeta = writer.updateColTypes(fileName, sheetName, colTypes);
				if (null != updatedMeta) {
					fastMeta = updatedMeta;
				}
			}
			return colTypes;
		} catch (Exception e) {
			handleException(e);
			// An interrupted parse yields an empty map rather than partial types.
			return new HashMap<Integer, String>();
		} finally {
			closeSheetAttributeCache(sheetAttributeCache);
		}
	}

	/**
	 * 出于性能考虑，当filter等数据过滤规则没有变化时，就使用缓存总数<br/>
	 * 规则:若之前保存的md5和现在计算所得的md5一致，使用缓存总数。<br/>
	 * 若之前未保存过md5,且没有filter，没有行转列规则，则说明之前保存的是原始数据，可以使用。
	 *
	 * @param sheetName
	 * @param params
	 * @return
	 * @throws AbstractFileSourceException
	 * @throws DataSourcePersistenceException
	 */
	public int getTotalRowCount(String sheetName, RunningTimeParams params)
			throws AbstractFileSourceException, DataSourcePersistenceException {
		// Builds a signature from the toString of every filter and every column-to-row rule of the
		// entity and of the union context; its MD5 decides whether the cached total still applies.
		String originalFilterMd5 = fastMeta.getFilterMd5(sheetName);
		List<FilterItem> filterItems = params.getRuntimeEntity().getFilters();
		StringBuilder sb = new StringBuilder();
		for (FilterItem filter : filterItems) {
			sb.append(filter);
		}

		List<ColumnToRowProperty> columnToRowProperties = params.getRuntimeEntity().getOrinalEntity()
				.getColumnToRowProperties();
		if (CollectionUtils.isNotEmpty(columnToRowProperties)) {
			for (ColumnToRowProperty columnToRowProperty : columnToRowProperties) {
				sb.append(columnToRowProperty);
			}
		}

		List<ColumnToRowProperty> unionColumnToRowProperties = null;
		EntityExtractContext entityExtractContext = params.getRuntimeEntity().getEntityExtractContext();
		if (entityExtractContext != null) {
			unionColumnToRowProperties = entityExtractContext.getColumnToRowProperties();
			if (unionColumnToRowProperties != null) {
				for (ColumnToRowProperty columnToRowProperty : unionColumnToRowProperties) {
					sb.append(columnToRowProperty);
				}
			}
		}

		String md5 = DigestUtils.md5Hex(sb.toString());
		int titleLine = params.getTitleLine();
		// Same rules as when the total was stored: reuse it, minus extra title rows, e.g. 100 with
		// titleLine 3 gives 98, clamped at 0.
		if (null != originalFilterMd5 && md5.equals(originalFilterMd5)) {
			int cachedCount = fastMeta.getTotalCount(sheetName);
			if (titleLine > 1) {
				cachedCount = cachedCount - (titleLine - 1);
				if (cachedCount < 0) {
					cachedCount = 0;
				}
			}
			return cachedCount;
		} else if (null != originalFilterMd5 || !(filterItems.isEmpty() && CollectionUtils.isEmpty(columnToRowProperties)
				&& CollectionUtils.isEmpty(unionColumnToRowProperties))) {
			// 否则原表肯定发生过筛选和行列转换的设置
		} else if (fastMeta.getTotalCount(sheetName) > 0) {
			// 暂未被设置过行列转换，筛选等，且总数不为0
			int cachedCount = fastMeta.getTotalCount(sheetName);
			if (titleLine > 1) {
				cachedCount = cachedCount - (titleLine - 1);
				if (cachedCount < 0) {
					cachedCount = 0;
				}
			}
			return cachedCount;
		}
		Map<String, Object> sheetAttributeCache = new HashMap<String, Object>();
		try {
			OPCPackage xlsxPackage = OPCPackage.open(filePath, PackageAccess.READ);
			XSSFReader xssfReader = new XSSFReader(xlsxPackage);
			sheetAttributeCache.put(OPC_PACKAGE_KEY, xlsxPackage);
			sheetAttributeCache.put(XSSF_READER_KEY, xssfReader);
			// TotalRowCountHandler applies the runtime filters while counting.
			TotalRowCountHandler rowCountHandler = new TotalRowCountHandler(params,
					getColumnIndexMap(sheetName, sheetAttributeCache, titleLine));
			Excel07SaxReader contentSaxHandler = Excel07SaxReader.newRowDatasReader(
					this.getMergeCell(sheetName, sheetAttributeCache), rowCountHandler);
			doParseSheet(sheetName, contentSaxHandler, sheetAttributeCache);
			int totalCount = rowCountHandler.getHandleResult().getTotalRowCount();
			ExcelMetaInfoReadAndWriter writer = new ExcelMetaInfoReadAndWriter();
			String fileName = this.filePath.substring(this.filePath.lastIndexOf(File.separator) + 1);
			// Stores the count with this MD5 so the next call with the same rules is answered from
			// cache.
			ExcelFastMeta updatedMeta = writer.updateTotalRowCountAndMd5(fileName, sheetName, totalCount, md5);
			if (null != updatedMeta) {
				fastMeta = updatedMeta;
			}
			return totalCount;
		} catch (Exception e) {
			handleException(e);
			// An interrupted parse returns 0.
			return 0;
		} finally {
			closeSheetAttributeCache(sheetAttributeCache);
		}
	}

	/**
	 * Uses the package from the cache when present, otherwise opens one and closes it again in
	 * finally; shared strings and styles are cached so repeated parses in one call load them once.
	 */
	private void doParseSheet(String sheetName, Excel07SaxReader contentSaxHandler,
			Map<String, Object> sheetAttributeCache)
			throws AbstractFileSourceException, DataSourcePersistenceException {
		InputStream sheetInputStream = null;
		boolean ownPackage = false;
		OPCPackage xlsxPackage = null;
		try {
			if (sheetAttributeCache == null) {
				sheetAttributeCache = new HashMap<String, Object>();
			}
			xlsxPackage = (OPCPackage) sheetAttributeCache.get(OPC_PACKAGE_KEY);
			XSSFReader xssfReader = (XSSFReader) sheetAttributeCache.get(XSSF_READER_KEY);
			if (xlsxPackage == null) {
				xlsxPackage = OPCPackage.open(filePath, PackageAccess.READ);
				xssfReader = new XSSFReader(xlsxPackage);
				sheetAttributeCache.put(OPC_PACKAGE_KEY, xlsxPackage);
				sheetAttributeCache.put(XSSF_READER_KEY, xssfReader);
				ownPackage = true;
			}

			SharedStringsTable sharedStringsTable;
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
			// Returns null when no sheet has this exact name.
			sheetInputStream = getSheetInputStream(sheetName, xssfReader);

			// sheetXmlParse
			InputSource sheetSource = new InputSource(sheetInputStream);
			XMLReader sheetParser = XMLHelper.newXMLReader();
			// Enables secure XML processing on the parser before reading the sheet part.
			sheetParser.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			sheetParser.setContentHandler(contentSaxHandler);
			// Row handlers may stop early by throwing; handleException treats
			// InterruptedSAXException as a normal end.
			sheetParser.parse(sheetSource);
		} catch (Exception ex) {
			handleException(ex);
		} finally {
			CloseUtil.close(sheetInputStream);
			// Only a package opened here is closed, and its keys are removed so later parses in
			// the same call do not reuse a closed package.
			if (ownPackage) {
				CloseUtil.close(xlsxPackage);
				if (sheetAttributeCache != null) {
					sheetAttributeCache.remove(OPC_PACKAGE_KEY);
					sheetAttributeCache.remove(XSSF_READER_KEY);
				}
			}
		}
	}

	/**
	 * Closes the package a caller placed in the map; the shared strings and styles entries are
	 * left in the map.
	 */
	private static void closeSheetAttributeCache(Map<String, Object> sheetAttributeCache) {
		if (sheetAttributeCache == null) {
			return;
		}
		OPCPackage pkg = (OPCPackage) sheetAttributeCache.remove(OPC_PACKAGE_KEY);
		sheetAttributeCache.remove(XSSF_READER_KEY);
		CloseUtil.close(pkg);
	}

	/**
	 * Starts a fresh sheet iteration on each call and matches the name exactly with equals.
	 */
	private InputStream getSheetInputStream(String sheetName, XSSFReader xssfReader)
			throws IOException, InvalidFormatException {
		InputStream inputream;
		XSSFReader.SheetIterator iter = (XSSFReader.SheetIterator) xssfReader.getSheetsData();
		while (iter.hasNext()) {
			inputream = iter.next();
			if (iter.getSheetName().equals(sheetName)) {
				return inputream;
			}
		}
		return null;
	}

	/**
	 * File source errors are rethrown as-is, interruption is only logged in debug mode, wrapped
	 * persistence errors are unwrapped to their cause, and anything else becomes
	 * FileSourceFileParseException.
	 */
	private void handleException(Exception ex) throws AbstractFileSourceException, DataSourcePersistenceException {
		if (ex instanceof AbstractFileSourceException) {
			throw (AbstractFileSourceException) ex;
		} else if (ex instanceof InterruptedSAXException) {
			// this indicate that interrupted is happened.
			if (LogUtil.isDebugEnabled()) {
				LogUtil.error(ex.getMessage(), ex);
			}
		} else if (ex instanceof DataSourceExceptionSAXException) {
			throw (((DataSourceExceptionSAXException) ex).getCause());
		} else {
			throw new FileSourceFileParseException(ex);
		}
	}
}
