/*
 * Caches, for one Excel source, what has been learned about each sheet: merged ranges, row count,
 * column names and types by index, and a filter MD5, plus the list of sheet names. Per-sheet data
 * lives in SheetMeta entries that getSheetMeta creates on first use. The per-sheet setters mark
 * contentChanged; setSheetNames and setOriginalExcelFileName do not. As a session cacheable it is
 * keyed by the original file name, encoded with JsonUtil, and given a timeout of 60 * 60 * 48 =
 * 172800 seconds.
 */
package com.dornemex.abi.table.domain.source.file.excel07;

import com.dornemex.abi.common.cache.ISessionCacheable;
import com.dornemex.abi.data.domain.source.file.excel07.cell.MergeCellRange;
import com.dornemex.abi.util.JsonUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <pre>
 * 缓存excel数据源各sheet表的相关信息
 * </pre>
 */
public class ExcelFastMeta implements ISessionCacheable {
	// 每个sheet表的所有信息
	private Map<String, SheetMeta> metaMap = new HashMap<>();
	// sheet页的名字数组
	private List<String> sheetNames;
	/**
	 * Also serves as the cache key.
	 */
	private String originalExcelFileName;

	// 相关信息是否有变化，有则应该save；仅运行时
	private transient boolean contentChanged = false;

	/**
	 * 设置指定sheet的合并单元格列表
	 */
	public void setMergeCellRanges(String sheetName, List<MergeCellRange> ranges) {
		// Creates the sheet entry when missing; the list reference is stored as given.
		SheetMeta sheetMeta = getSheetMeta(sheetName);
		sheetMeta.setMergeCellRanges(ranges);
		this.contentChanged = true;
	}

	public String getOriginalExcelFileName() {
		return originalExcelFileName;
	}

	public void setOriginalExcelFileName(String originalExcelFileName) {
		this.originalExcelFileName = originalExcelFileName;
	}

	public boolean isContentChanged() {
		return contentChanged;
	}

	/**
	 * 保存指定sheet表读出的数据总行数
	 */
	public void setTotalCount(String sheetName, int totalCount) {
		SheetMeta sheetMeta = getSheetMeta(sheetName);
		sheetMeta.setTotalCount(totalCount);
		this.contentChanged = true;
	}

	/**
	 * 获取指定sheet表总共N行数据
	 */
	public int getTotalCount(String sheetName) {
		// Reads without creating an entry, so an unknown sheet gives -1, while a known sheet whose
		// count was never set gives 0.
		SheetMeta sheetMeta = this.metaMap.get(sheetName);
		if (null == sheetMeta) {
			// 没有该sheet的信息时返回-1
			return -1;
		}
		return sheetMeta.getTotalCount();
	}

	/**
	 * 获取指定sheet表的列索引map，map中index从0开始
	 */
	public Map<Integer, String> getColIndexMap(String sheetName) {
		// Creates an empty entry for an unknown sheet without marking contentChanged, and gives
		// null until setColIndexMap has run for that sheet.
		SheetMeta sheetMeta = getSheetMeta(sheetName);
		return sheetMeta.getColIndexMap();
	}

	/**
	 * 和getColIndexMap对应，map中index从0开始
	 */
	public void setColIndexMap(String sheetName, Map<Integer, String> colIndexMap) {
		SheetMeta sheetMeta = getSheetMeta(sheetName);
		sheetMeta.setColIndexMap(colIndexMap);
		this.contentChanged = true;
	}

	/**
	 * 	设置指定sheet表各列的类型信息
	 * @param types 键是列索引，值是类型
	 */
	public void setColTypes(String sheetName, Map<Integer, String> types) {
		SheetMeta sheetMeta = getSheetMeta(sheetName);
		sheetMeta.setColTypes(types);
		this.contentChanged = true;
	}
	/**
	 * 获取指定sheet表各列的类型。键是列索引，值是类型
	 */
	public Map<Integer, String> getColTypes(String sheetName) {
		SheetMeta sheetMeta = getSheetMeta(sheetName);
		return sheetMeta.getColTypes();
	}

	private SheetMeta getSheetMeta(String sheetName) {
		SheetMeta sheetMeta = this.metaMap.get(sheetName);
		if (null == sheetMeta) {
			sheetMeta = new SheetMeta();
			this.metaMap.put(sheetName, sheetMeta);
		}
		return sheetMeta;
	}

	/**
	 * 返回指定sheet表中合并单元格
	 */
	public List<MergeCellRange> getMergeCellRanges(String sheetName) {
		// Like getTotalCount this does not create an entry; an unknown sheet gives null.
		SheetMeta sheetMeta = this.metaMap.get(sheetName);
		if (null == sheetMeta) {
			return null;
		}
		return sheetMeta.getMergeCellRanges();
	}

	/**
	 * 获取指定sheet表的筛选条件Md5
	 */
	public String getFilterMd5(String sheetName) {
		SheetMeta sheetMeta = getSheetMeta(sheetName);
		return sheetMeta.getFilterMd5();
	}

	/**
	 * 设置指定sheet表的筛选条件Md5
	 */
	public void setFilterMd5(String sheetName, String md5) {
		getSheetMeta(sheetName).setFilterMd5(md5);
		this.contentChanged = true;
	}

	@Override
	public String getCacheKey() {
		// Null until setOriginalExcelFileName is called.
		return originalExcelFileName;
	}

	@Override
	public String toJson() {
		return JsonUtil.encodeToString(this);
	}

	@Override
	public ISessionCacheable fromJson(String json) {
		// Returns a newly decoded instance; this object is left unchanged.
		return (ISessionCacheable) JsonUtil.decodeFromString(json, ExcelFastMeta.class);
	}

	@Override
	public int getTimeoutSeconds() {
		// 172800 seconds, which is 48 hours.
		return 60 * 60 * 48;
	}

	/**
	 * Plain holder for one sheet; its fields stay null or 0 until set through ExcelFastMeta.
	 */
	private static class SheetMeta {
		// 指定sheet表的合并单元格列表
		private List<MergeCellRange> mergeCellRanges;
		// 总数据量
		private int totalCount;
		// 键是列索引，值是对应的列类型
		private Map<Integer, String> colTypes;
		// 键是从0开始的列索引
		private Map<Integer, String> colIndexMap;
		// 筛选条件的md5
		private String filterMd5;

		public String getFilterMd5() {
			return filterMd5;
		}

		public void setFilterMd5(String filterMd5) {
			this.filterMd5 = filterMd5;
		}
		
		public Map<Integer, String> getColIndexMap() {
			return colIndexMap;
		}

		public void setColIndexMap(Map<Integer, String> colIndexMap) {
			this.colIndexMap = colIndexMap;
		}

		public List<MergeCellRange> getMergeCellRanges() {
			return mergeCellRanges;
		}

		public void setMergeCellRanges(List<MergeCellRange> mergeCellRanges) {
			this.mergeCellRanges = mergeCellRanges;
		}

		public int getTotalCount() {
			return totalCount;
		}

		public void setTotalCount(int totalCount) {
			this.totalCount = totalCount;
		}

		public Map<Integer, String> getColTypes() {
			return colTypes;
		}

		public void setColTypes(Map<Integer, String> colTypes) {
			this.colTypes = colTypes;
		}
	}

	public List<String> getSheetNames() {
		return sheetNames;
	}

	public void setSheetNames(List<String> sheetNames) {
		this.sheetNames = sheetNames;
	}
}
