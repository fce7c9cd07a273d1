/*
 * Caches metadata for one Excel file so that later reads of a sheet can skip work. Per sheet it
 * holds merge ranges, a row count, column names and types, and a filter digest; it also holds the
 * list of sheet names. It is stored as JSON through the session cache under the original file name
 * and expires after 172800 seconds, which is two days. Every setter of per-sheet data marks the
 * object as changed, so callers can tell whether it needs writing back.
 */
package com.dornemex.abi.data.domain.source.file.excel07;

import com.dornemex.abi.common.cache.ISessionCacheable;
import com.dornemex.abi.data.domain.source.file.excel07.cell.MergeCellRange;
import com.dornemex.abi.util.JsonUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * excel 快速读的元数据
 * 
 *
 */
public class ExcelFastMeta implements ISessionCacheable {

    /**
     * Maps a sheet name to its metadata. An entry appears on the first write, or on the first read
     * through getSheetMeta.
     */
    private Map<String, SheetMeta> metaMap = new HashMap<>();

    private List<String> sheetNames;

    /**
     * Also serves as the cache key, so it has to be set before the object is cached.
     */
    private String originalExcelFileName;

    /**
     * 以下属性不进行缓存
     */
    private transient boolean contentChanged = false;

    public void setMergeCellRanges(String sheetName, List<MergeCellRange> ranges) {
        SheetMeta sheetMeta = getSheetMeta(sheetName);
        sheetMeta.setMergeCellRanges(ranges);
        contentChanged = true;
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


    public void setTotalCount(String sheetName, int totalCount) {
        SheetMeta sheetMeta = getSheetMeta(sheetName);
        sheetMeta.setTotalCount(totalCount);
        this.contentChanged = true;
    }

    /**
     * An unknown sheet gives -1 without creating an entry; a known sheet whose count was never set
     * gives 0.
     */
    public int getTotalCount(String sheetName) {
        SheetMeta sheetMeta = metaMap.get(sheetName);
        if (null == sheetMeta) {
            return -1;
        }
        return sheetMeta.getTotalCount();
    }

    /**
     * For an unknown sheet this creates an empty entry and returns null, without marking the
     * content as changed.
     */
    public Map<Integer, String> getColIndexMap(String sheetName) {
        SheetMeta sheetMeta = getSheetMeta(sheetName);
        return sheetMeta.getColIndexMap();
    }

    public void setColIndexMap(String sheetName, Map<Integer, String> colIndexMap) {
        SheetMeta sheetMeta = getSheetMeta(sheetName);
        sheetMeta.setColIndexMap(colIndexMap);
        this.contentChanged = true;
    }

    public void setColTypes(String sheetName, Map<Integer, String> types) {
        SheetMeta sheetMeta = getSheetMeta(sheetName);
        sheetMeta.setColTypes(types);
        this.contentChanged = true;
    }

    public Map<Integer, String> getColTypes(String sheetName) {
        SheetMeta sheetMeta = getSheetMeta(sheetName);
        return sheetMeta.getColTypes();
    }

    /**
     * Creates and stores the entry on demand, so lookups through it never return null.
     */
    private SheetMeta getSheetMeta(String sheetName) {
        SheetMeta sheetMeta = metaMap.get(sheetName);
        if (null == sheetMeta) {
            sheetMeta = new SheetMeta();
            metaMap.put(sheetName, sheetMeta);
        }
        return sheetMeta;
    }

    /**
     * Unlike the getters above, this leaves metaMap untouched for an unknown sheet and returns
     * null.
     */
    public List<MergeCellRange> getMergeCellRanges(String sheetName) {
        SheetMeta sheetMeta = metaMap.get(sheetName);
        if (null == sheetMeta) {
            return null;
        }
        return sheetMeta.getMergeCellRanges();
    }



    /**
     * Like getColIndexMap, this creates an empty entry for an unknown sheet and then returns null.
     */
    public String getFilterMd5(String sheetName) {
        SheetMeta sheetMeta = getSheetMeta(sheetName);
        return sheetMeta.getFilterMd5();
    }

    public void setFilterMd5(String sheetName, String md5) {
        getSheetMeta(sheetName).setFilterMd5(md5);
        this.contentChanged = true;
    }

    @Override
    public String getCacheKey() {
        return originalExcelFileName;
    }

    @Override
    public String toJson() {
        return JsonUtil.encodeToString(this);
    }

    @Override
    public ISessionCacheable fromJson(String json) {
        // Returns a newly decoded instance; this object stays unchanged, so callers must use the
        // return value.
        return (ISessionCacheable) JsonUtil.decodeFromString(json, ExcelFastMeta.class);
    }

    @Override
    public int getTimeoutSeconds() {
        return 3600 * 24 * 2;
    }

    /**
     * 每个表(sheet)独立的一些元数据信息
     *
     */
    private static class SheetMeta {
        private List<MergeCellRange> mergeCellRanges;

        private int totalCount;

        private Map<Integer, String> colTypes;

        private Map<Integer, String> colIndexMap;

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
