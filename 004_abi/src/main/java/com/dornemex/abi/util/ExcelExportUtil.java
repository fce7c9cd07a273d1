/*
 * Streams tabular string data into an xlsx temp file through POI's SXSSF workbook, which keeps
 * only a window of recent rows in memory. Calls run in order: buildExcelFile, then buildExcelSheet
 * per sheet, insertExportData for each batch of rows, finish to write, and close at the end.
 * Styles and the serial counter persist across sheets, while the row cursor and column widths are
 * per sheet. filterExcelInjection is a separate static helper.
 */
package com.dornemex.abi.util;

import com.dornemex.abi.filesystem.manager.FileFactory;
import com.dornemex.abi.filesystem.manager.api.IFile;
import com.dornemex.abi.filesystem.manager.api.IFileWriter;
import com.dornemex.abi.filesystem.manager.model.TempFileType;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public class ExcelExportUtil {

	public final static int NUM_PER_SHEET = 300000;
	public final static int NUM_BY_PAGES = 50000;
	// 驻留内存的记录数
	private int writeDisk = 50000;
	// excel中最大列宽（windows中excel 最大列宽 255字符）
	private int MaxExcelColWidth = 255 * 256;
	// 表头
	private List<String> tableHeads;
	// 表头和字段的映射关系
	private Map<String, String> headAndFieldMapping;
	private IFile exportFile;
	// 文件输出流
	private OutputStream fos;
	private IFileWriter fileWriter;
	// 工作簿 同一时间内只有在内存中的数量跟writeDisk条数据
	private SXSSFWorkbook wb;
	// 表头样式
	private CellStyle headCellStyle;
	// 内容样式
	private CellStyle contentCellStyle;
	// sheet页名称
	private int sheetName;
	// 表格行编号
	private int tableRowNum;
	// 序号从1开始
	private Long rowNum = 1L;
	// 各列最大的宽度
	private Map<Integer, Integer> maxWidth;

	/**
	 * Accepts an optional minus, digits and an optional fraction, so exponents, plus signs and
	 * thousands separators stay text.
	 */
	private Pattern numPattern = Pattern.compile("^(-?\\d+)(\\.\\d+)?$");

	public ExcelExportUtil(List<String> tableHeads, Map<String, String> headAndFieldMapping) {
		this.tableHeads = tableHeads;
		this.headAndFieldMapping = headAndFieldMapping;
	}

	/**
	 * 构建文件与表格工作簿
	 * 
	 * @throws IOException
	 */
	public void buildExcelFile() throws IOException {
		// excel输出临时文件
		exportFile = FileFactory.newTempFile(TempFileType.EXPORT);
		// 数据文件输出流
		fileWriter = exportFile.createWriter();
		fos = fileWriter.getOutputStream();
		// Rows older than the newest writeDisk rows are flushed to temporary files, which close
		// later removes through dispose.
		wb = new SXSSFWorkbook(writeDisk);
	}

	/**
	 * 构建sheet页
	 */
	public Sheet buildExcelSheet() {
		// 创建sheet
		Sheet sheet = wb.createSheet("Sheet" + (++sheetName));
		// >> begin 构建表头
		maxWidth = new HashMap<Integer, Integer>(tableHeads.size());
		insertHead(sheet);
		return sheet;
	}

	/**
	 * 构建表头
	 */
	private void insertHead(Sheet sheet) {
		// Created once per workbook and shared by every sheet's header rather than one style per
		// sheet.
		if (headCellStyle == null) {
			headCellStyle = wb.createCellStyle();
			headCellStyle.setAlignment(HorizontalAlignment.CENTER);
			headCellStyle.setVerticalAlignment(VerticalAlignment.CENTER);
			headCellStyle.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
			headCellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		}

		// The header always takes row 0, so data on each sheet starts at row 1.
		tableRowNum = 0;
		Row row = sheet.createRow(tableRowNum++);
		for (int i = 0; i < tableHeads.size(); i++) {
			Cell cell = row.createCell(i);
			cell.setCellStyle(headCellStyle);
			// 设置列单元格的值
			String cellValue = tableHeads.get(i);
			cell.setCellValue(cellValue);
			// Width is in 1/256ths of a character, counted from bytes in the default charset: a
			// 4-byte header like "Name" gives 4*256+200 = 1224.
			maxWidth.put(i, cellValue.getBytes().length * 256 + 200);
		}

	}

	/**
	 * 向excel导入数据
	 * 
	 * @param objectMaps 数据
	 * @param sheet sheet页
	 */
	public void insertExportData(List<Map<String, String>> objectMaps, Sheet sheet) {

		// 数据的样式设置 只有第一次进入方法时安全定义cellStyle
		if (contentCellStyle == null) {
			contentCellStyle = wb.createCellStyle();
			contentCellStyle.setAlignment(HorizontalAlignment.CENTER);
			contentCellStyle.setVerticalAlignment(VerticalAlignment.CENTER);
		}
		Map<String, String> objectMap;
		for (int i = 0; i < objectMaps.size(); i++) {
			objectMap = objectMaps.get(i);
			Row row = sheet.createRow(tableRowNum++);
			row.setHeightInPoints(20);
			for (int j = 0; j < tableHeads.size(); j++) {
				String key = headAndFieldMapping.get(tableHeads.get(j));
				String value = null;
				// 序号列无值时自动编号
				if (tableHeads.get(j).equals("#") && objectMap.get(key) == null) {
					// rowNum is never reset, so serials continue across sheets and batches.
					value = String.valueOf(rowNum++);
				} else {
					value = objectMap.get(key) == null ? "" : objectMap.get(key);
				}

				Cell cell = row.createCell(j);
				cell.setCellStyle(contentCellStyle);
				// 如果是数值 设置类型为数值类型
				boolean isNum = numPattern.matcher(value).matches() && isExactNumber(value);

				// Only values that match the pattern and survive a double round trip become
				// numeric cells; "0.1" does, while "007" and "12345678901234567890" stay text.
				if (isNum) {
					cell.setCellValue(Double.parseDouble(value));
				} else {
					cell.setCellValue(value);
				}

				// 按字节长度估算列宽
				int maxColWidth = Math.max(value.getBytes().length * 256 + 200, maxWidth.get(j));
				// 最大值不能超过excel最大展示的宽度
				maxWidth.put(j, Math.min(maxColWidth, MaxExcelColWidth));
			}

		}
		// 设置列宽度
		for (int i = 0; i < tableHeads.size(); i++) {
			// Widths are reapplied after every batch, so a column only grows as later batches
			// bring longer values, capped at 255*256 = 65280.
			sheet.setColumnWidth(i, maxWidth.get(i));
		}

	}

	// 数值以double存储后不丢失前导零和精度时才按数值写入
	private static boolean isExactNumber(String value) {
		String digits = value.startsWith("-") ? value.substring(1) : value;
		// A leading zero followed by another digit, as in "007" or "-01", would be lost as a
		// number; "0.5" passes.
		if (digits.length() > 1 && digits.charAt(0) == '0' && digits.charAt(1) != '.') {
			return false;
		}
		// BigDecimal.valueOf uses the double's shortest string form, so the check fails when the
		// double drops digits, as a 20-digit integer does.
		return new BigDecimal(value).compareTo(BigDecimal.valueOf(Double.parseDouble(value))) == 0;
	}

	/**
	 * 写入文件
	 * 
	 * @return 导出文件名称
	 * @throws IOException
	 */
	public String finish() throws IOException {
		// 最终写入文件
		wb.write(fos);
		// wb.write leaves the stream open; close must still follow.
		return exportFile.getName();
	}

	// >> 关闭资源
	public void close(Exception e) {
		// 最后 释放所有的临时文件
		wb.dispose();
		// dispose runs first to delete the SXSSF temp files, then wb and fos go to CloseUtil.
		CloseUtil.close(new Closeable[] { wb, fos });
		if (null != fileWriter) {
			// 关闭fileWriter
			fileWriter.close(e);
		}
	}

	// >> 过滤注入数据，如果首部存在 =,+,-,@ 等字符无意义的字符直接过滤掉
	private static final Set<Character> FILTER_CHARS = new HashSet<Character>(8);

	static {
		FILTER_CHARS.add('=');
		FILTER_CHARS.add('+');
		FILTER_CHARS.add('-');
		FILTER_CHARS.add('@');
	}

	/**
	 * 过滤EXCEL导出，注入漏洞
	 */
	public static String filterExcelInjection(String value) {
		// Blank input comes back as is, untrimmed.
		if (StringUtils.isBlank(value)) {
			return value;
		}
		String strValue = value.trim();
		int startIndex = 0;
		int length = strValue.length();
		// Strips every leading =, +, - or @ after trimming: " =+A1" becomes "A1" and "@@" becomes
		// an empty string.
		while (startIndex < length && FILTER_CHARS.contains(strValue.charAt(startIndex))) {
			startIndex++;
		}
		return startIndex == 0 ? strValue : strValue.substring(startIndex);
	}
}
