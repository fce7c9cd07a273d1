/*
 * Keeps one ExcelFastMeta per original Excel file in the global session cache and changes it one
 * sheet at a time. Each update method reads the cached meta, creates it when missing, sets one
 * sheet's values, writes it back and returns it; readExcelMeta only reads. Returned values can be
 * null even for an update, so callers must check them. writeExcelFastMeta is the only method that
 * stores a caller-built meta whole.
 */
package com.dornemex.abi.table.domain.source.file.excel07;

import com.dornemex.abi.common.lock.ILock;
import com.dornemex.abi.common.lock.LockFactory;
import com.dornemex.abi.common.session.SessionUtil;
import com.dornemex.abi.data.domain.source.file.excel07.cell.MergeCellRange;
import com.dornemex.abi.util.LogUtil;

import java.util.List;
import java.util.Map;

/**
 * Every method takes a lock keyed by the original file name around its read-modify-write of that
 * file's ExcelFastMeta in the global session cache. Errors are logged and not rethrown.
 */
public class ExcelMetaInfoReadAndWriter {

    public void writeExcelFastMeta(String originalExcelFileName, ExcelFastMeta excelFastMeta) {
        // The lock is created from the file name on each call. The unlock in finally runs on both
        // return and exception.
        ILock fileLock = LockFactory.createLock(originalExcelFileName);
        try {
            fileLock.lock();
            // Unlike the update methods, this does not read the cached meta first, so nothing from
            // an earlier entry is carried into the meta passed in. setCache is given only the
            // meta, so the file name parameter chooses just the lock.
            SessionUtil.getGlobalSessionImpl().setCache(excelFastMeta);
        } catch (Exception e) {
            LogUtil.error("", e);
        } finally {
            fileLock.unlock();
        }
    }

    /**
     * This changes only the given sheet's total count and filter md5. Other sheets already in the
     * cached meta are kept.
     */
    public ExcelFastMeta updateTotalRowCountAndMd5(String originalExcelFileName, String sheetName, int rowCount, String md5) {
        ILock fileLock = LockFactory.createLock(originalExcelFileName);
        try {
            fileLock.lock();
            ExcelFastMeta excelFastMeta = SessionUtil.getGlobalSessionImpl()
                    .getCache(originalExcelFileName, ExcelFastMeta.class);

            // The first update for a file creates the entry, with the file name set before
            // caching. Later calls for other sheets add to that entry.
            if (null == excelFastMeta) {
                excelFastMeta = new ExcelFastMeta();
                excelFastMeta.setOriginalExcelFileName(originalExcelFileName);
            }

            // Both values are set under the sheet name, so a second call for the same sheet
            // overwrites them.
            excelFastMeta.setTotalCount(sheetName, rowCount);
            excelFastMeta.setFilterMd5(sheetName, md5);

            // The write-back happens while the same lock is held as the read above, so the whole
            // update is made under one lock hold.
            SessionUtil.getGlobalSessionImpl().setCache(excelFastMeta);

            return excelFastMeta;

        } catch (Exception e) {
            LogUtil.error("", e);
        } finally {
            fileLock.unlock();
        }

        // This is reached only after a caught exception, so callers must accept null.
        return null;
    }

    /**
     * This replaces the column type map for one sheet only.
     */
    public ExcelFastMeta updateColTypes(String originalExcelFileName, String sheetName, Map<Integer, String> colTypes) {
        ILock fileLock = LockFactory.createLock(originalExcelFileName);
        try {
            fileLock.lock();
            ExcelFastMeta excelFastMeta = SessionUtil.getGlobalSessionImpl()
                    .getCache(originalExcelFileName, ExcelFastMeta.class);

            // This is the same create-if-missing step as in updateTotalRowCountAndMd5, so
            // whichever update runs first for a file starts its entry.
            if (null == excelFastMeta) {
                excelFastMeta = new ExcelFastMeta();
                excelFastMeta.setOriginalExcelFileName(originalExcelFileName);
            }

            excelFastMeta.setColTypes(sheetName, colTypes);

            SessionUtil.getGlobalSessionImpl().setCache(excelFastMeta);

            return excelFastMeta;

        } catch (Exception e) {
            LogUtil.error("", e);
        } finally {
            fileLock.unlock();
        }

        return null;
    }

    /**
     * This replaces the column index map for one sheet only.
     */
    public ExcelFastMeta updateColIndex(String originalExcelFileName, String sheetName, Map<Integer, String> colIndexMap) {
        ILock fileLock = LockFactory.createLock(originalExcelFileName);
        try {
            fileLock.lock();
            ExcelFastMeta excelFastMeta = SessionUtil.getGlobalSessionImpl()
                    .getCache(originalExcelFileName, ExcelFastMeta.class);

            if (null == excelFastMeta) {
                excelFastMeta = new ExcelFastMeta();
                excelFastMeta.setOriginalExcelFileName(originalExcelFileName);
            }

            // Column indexes for other sheets are left as they were.
            excelFastMeta.setColIndexMap(sheetName, colIndexMap);

            SessionUtil.getGlobalSessionImpl().setCache(excelFastMeta);

            return excelFastMeta;

        } catch (Exception e) {
            LogUtil.error("", e);
        } finally {
            fileLock.unlock();
        }

        return null;
    }

    /**
     * This also sets the per-sheet total count, as updateTotalRowCountAndMd5 does. Whichever of
     * the two runs last wins.
     */
    public ExcelFastMeta updateMergeRangeAndTotalCounts(String originalExcelFileName, String sheetName, int totalCount,
                                                        List<MergeCellRange> mergeCellRangeList) {
        ILock fileLock = LockFactory.createLock(originalExcelFileName);
        try {
            fileLock.lock();
            ExcelFastMeta excelFastMeta = SessionUtil.getGlobalSessionImpl()
                    .getCache(originalExcelFileName, ExcelFastMeta.class);

            if (null == excelFastMeta) {
                excelFastMeta = new ExcelFastMeta();
                excelFastMeta.setOriginalExcelFileName(originalExcelFileName);
            }

            excelFastMeta.setTotalCount(sheetName, totalCount);
            // Merge ranges are set per sheet, like the other fields, and ranges of other sheets
            // stay as cached.
            excelFastMeta.setMergeCellRanges(sheetName, mergeCellRangeList);

            SessionUtil.getGlobalSessionImpl().setCache(excelFastMeta);

            return excelFastMeta;

        } catch (Exception e) {
            LogUtil.error("", e);
        } finally {
            fileLock.unlock();
        }

        return null;
    }

    /**
     * This returns null both when nothing is cached for the file and when reading fails.
     */
    public ExcelFastMeta readExcelMeta(String originalExcelFileName) {
        ILock fileLock = LockFactory.createLock(originalExcelFileName);
        try {
            // Taking the per-file lock even for a plain read lets it wait out an update that holds
            // the lock for the same file.
            fileLock.lock();
            ExcelFastMeta excelFastMeta = SessionUtil.getGlobalSessionImpl()
                    .getCache(originalExcelFileName, ExcelFastMeta.class);

            return excelFastMeta;
        } catch (Exception e) {
            LogUtil.error("", e);
        } finally {
            fileLock.unlock();
        }

        return null;
    }

}
