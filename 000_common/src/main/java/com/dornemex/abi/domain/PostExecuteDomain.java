/*
 * Runs after a crosstab has been computed. The cache methods hand the table to an exhibition cache
 * writer and may trim the answer to a first part, and the read methods wrap rows read back from
 * the cache with the request's position. AbstractExhibitionCacheWriter turns a table into the row
 * and field calls of its storage hooks. AbstractExhibitionCacheReader walks those stored rows
 * through its seek and next hooks and builds the JSON. The H, L and C field names and the column
 * counts written by the one must match what the other reads.
 */
package com.dornemex.abi.domain;

import com.dornemex.abi.core.exception.AnalysisException;
import com.dornemex.abi.core.exception.ExhibitionCacheException;
import com.dornemex.abi.core.model.analysis.longer.preferences.ExhibitionStatus.TreeExpandState;
import com.dornemex.abi.core.model.exhibition.longer.ICell;
import com.dornemex.abi.core.model.exhibition.longer.TableView;
import com.dornemex.abi.core.model.exhibition.longer.headcell.TreeNodeCell;
import com.dornemex.abi.util.JsonUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 分析结果（交叉表）执行之后的处理：把展现数据写入缓存，以及从缓存中分段读回。
 * <p>
 * 缓存的每行依次为左表头各列 H0..Hn-1（树形时另有层次 L0..Ln-1）和数据各列 C0..Cm-1，
 * 表头与单元格以 json 文本保存，读回时拼成 {"leftHead":[...],"cells":[...]}。
 * </p>
 */
public class PostExecuteDomain {

	/**
	 * 普通表格：行数超过首段行数时，后续的行由前端按缓存键分段读取，整表异步写入缓存。
	 */
	public void cacheNormalExhibition(AbstractDomain.IExhibitionCacheWriter cacheWriter, TableView tv,
			int firstPartRows, int everyPartRows) {
		// A table no longer than the first part stays whole in the answer and nothing is cached;
		// for example, 80 rows with firstPartRows 100 return at once.
		if (cacheWriter == null || tv.getLeftHead().size() <= firstPartRows) {
			return;
		}
		// A null key leaves tv whole and uncached, because later parts can only be read by key.
		if (cacheWriter.createCacheKey() == null) {
			return;
		}
		tv.setCacheKey(cacheWriter.createCacheKey());
		// The whole table goes to the cache, the answer keeps its first part.
		TableView whole = new TableView();
		whole.setTopHead(tv.getTopHead());
		whole.setLeftHead(tv.getLeftHead());
		whole.setCells(tv.getCells());
		cacheWriter.asyncCache(whole, false);
		// New lists, so the first part shares no subList view with the list being cached. cells
		// may have fewer rows than heads, hence the min. For example, 250 rows with firstPartRows
		// 100 keep rows 0 to 99.
		tv.setLeftHead(new ArrayList<Object[]>(tv.getLeftHead().subList(0, firstPartRows)));
		tv.setCells(new ArrayList<ICell[]>(tv.getCells().subList(0, Math.min(firstPartRows, tv.getCells().size()))));
	}

	/**
	 * 树形表格：展开节点时从缓存中读取子树，整表（带层次）异步写入缓存。
	 */
	public void cacheTreeExhibition(AbstractDomain.IExhibitionCacheWriter cacheWriter, TableView tv,
			List<TreeExpandState> treeExpandStates, int leftColumnCount) {
		// With no left columns there are no tree nodes to expand.
		if (cacheWriter == null || leftColumnCount <= 0) {
			return;
		}
		if (cacheWriter.createCacheKey() == null) {
			return;
		}
		tv.setCacheKey(cacheWriter.createCacheKey());
		// Unlike the normal table, the whole tv is cached and also returned complete.
		cacheWriter.asyncCache(tv, true);
	}

	/**
	 * 读取普通表格缓存中从 fromRow 起的 rows 行
	 */
	public String getNormalCachedExhibition(AbstractDomain.IExhibitionCacheReader cacheReader, String cacheKey,
			int fromRow, int rows, long timestamp) throws AnalysisException {
		// Reads rows [fromRow, fromRow + rows), and the wrapper repeats timestamp and fromRow so
		// the reply says which request and position it answers.
		String json = cacheReader.getCachedJson(cacheKey, fromRow, fromRow + rows);
		return "{\"timestamp\":" + timestamp + ",\"fromRow\":" + fromRow + ",\"view\":" + json + "}";
	}

	/**
	 * 读取树形表格中第 fromRow 行、第 fromCol 列节点之下的子树各行，appendRowAtView 为这些行在前端视图中插入的位置
	 */
	public String getTreeCachedExhibition(AbstractDomain.IExhibitionCacheReader cacheReader, String cacheKey,
			int fromRow, int fromCol, int appendRowAtView, long timestamp) throws AnalysisException {
		// An end index of -1 reads until the subtree ends or the cache has no more rows.
		String json = cacheReader.getCachedJsonForTree(cacheKey, fromRow, -1, fromCol);
		return "{\"timestamp\":" + timestamp + ",\"fromRow\":" + fromRow + ",\"fromCol\":" + fromCol
				+ ",\"appendRowAtView\":" + appendRowAtView + ",\"view\":" + json + "}";
	}

	/**
	 * 缓存写操作器的基类：按行把表格交给子类的存储钩子。
	 */
	public abstract static class AbstractExhibitionCacheWriter implements AbstractDomain.IExhibitionCacheWriter {

		/**
		 * Calls cacheMeta first, then cacheOneRowStart, the values and cacheOneRowEnd for each
		 * row, and always cacheAllEnd, which receives the failure if one occurred.
		 */
		protected final void cache(TableView tv) throws ExhibitionCacheException {
			List<Object[]> leftHead = tv.getLeftHead();
			int rows = leftHead.size();
			// The head column count comes from the first row, so shorter rows write null heads and
			// longer ones are cut.
			int leftHeadColumns = rows > 0 ? leftHead.get(0).length : 0;
			int cellColumns = tv.getTopHead().size();
			// Once any head is a tree node, levels are written for every head column of every row,
			// with 0 for heads that are not nodes.
			boolean isTree = isTree(leftHead);
			cacheMeta(leftHeadColumns, cellColumns);
			Exception failure = null;
			try {
				for (int r = 0; r < rows; r++) {
					cacheOneRowStart();
					Object[] heads = leftHead.get(r);
					for (int i = 0; i < leftHeadColumns; i++) {
						Object head = i < heads.length ? heads[i] : null;
						cacheValue("H" + i, JsonUtil.encodeToString(head));
						if (isTree) {
							cacheValue("L" + i, head instanceof TreeNodeCell ? ((TreeNodeCell) head).getLevel() : 0);
						}
					}
					// A missing cell row or a short cell array writes null for the missing
					// columns; the column count follows the top head.
					Object[] cells = r < tv.getCells().size() ? tv.getCells().get(r) : null;
					for (int j = 0; j < cellColumns; j++) {
						Object cell = cells != null && j < cells.length ? cells[j] : null;
						cacheValue("C" + j, JsonUtil.encodeToString(cell));
					}
					cacheOneRowEnd();
				}
			} catch (ExhibitionCacheException e) {
				// Recorded before the rethrow so the finally block passes it to cacheAllEnd;
				// runtime failures are rethrown wrapped through forWrite.
				failure = e;
				throw e;
			} catch (RuntimeException e) {
				failure = e;
				throw ExhibitionCacheException.forWrite(e);
			} finally {
				cacheAllEnd(failure);
			}
		}

		/**
		 * True at the first TreeNodeCell found anywhere in the left head; an empty head gives
		 * false.
		 */
		private static boolean isTree(List<Object[]> leftHead) {
			for (Object[] heads : leftHead) {
				for (Object head : heads) {
					if (head instanceof TreeNodeCell) {
						return true;
					}
				}
			}
			return false;
		}

		protected abstract void cacheMeta(int leftHeadColumns, int cellColumns) throws ExhibitionCacheException;

		protected abstract void cacheOneRowStart() throws ExhibitionCacheException;

		protected abstract void cacheValue(String fieldName, Object value) throws ExhibitionCacheException;

		protected abstract void cacheOneRowEnd() throws ExhibitionCacheException;

		/**
		 * @param e 写入中途的异常，正常结束时为null
		 */
		protected abstract void cacheAllEnd(Exception e) throws ExhibitionCacheException;
	}

	/**
	 * 缓存读操作器的基类：子类定位到某行并逐行读出，这里拼成结果json。
	 */
	public abstract static class AbstractExhibitionCacheReader implements AbstractDomain.IExhibitionCacheReader {

		/**
		 * 读取 [startIndex, endIndex) 的行
		 */
		@Override
		public String getCachedJson(String cacheKey, int startIndex, int endIndex) throws AnalysisException {
			StringBuilder heads = new StringBuilder();
			StringBuilder cells = new StringBuilder();
			int count = 0;
			// An empty or reversed range reads nothing and returns 0 rows with empty arrays.
			if (startIndex < endIndex) {
				// After the seek, the start row is current, so it is appended before any
				// nextCachedRow. For example, startIndex 100 and endIndex 150 append 50 rows
				// unless the cache ends first.
				seekCachedRow(cacheKey, startIndex);
				appendRow(heads, cells, null, count++);
				while (startIndex + count < endIndex && hasNextCachedRow()) {
					nextCachedRow();
					appendRow(heads, cells, null, count++);
				}
			}
			return "{\"rows\":" + count + ",\"leftHead\":[" + heads + "],\"cells\":[" + cells + "]}";
		}

		/**
		 * 读取第 startIndex 行在第 totalColumn 列的节点之下的子树（层次更深的后续行），
		 * endIndex 不小于0时最多读到该行（不含）。
		 */
		@Override
		public String getCachedJsonForTree(String cacheKey, int startIndex, int endIndex, int totalColumn)
				throws AnalysisException {
			StringBuilder heads = new StringBuilder();
			StringBuilder cells = new StringBuilder();
			StringBuilder levels = new StringBuilder();
			int count = 0;
			// The node's own row is current after the seek and is left out; the loop starts with
			// the row after it.
			seekCachedRow(cacheKey, startIndex);
			int nodeLevel = levelOf(totalColumn);
			int rowIdx = startIndex;
			// For example, with startIndex 2 and endIndex 5, at most rows 3 and 4 are read.
			while (hasNextCachedRow() && (endIndex < 0 || rowIdx + 1 < endIndex)) {
				nextCachedRow();
				rowIdx++;
				// The subtree ends at the first row whose level in that column is not deeper than
				// the node's. For example, a node of level 1 takes the following rows of level 2
				// or 3 and stops at the next level 1.
				if (levelOf(totalColumn) <= nodeLevel) {
					break;
				}
				appendRow(heads, cells, levels, count++);
			}
			return "{\"rows\":" + count + ",\"leftHead\":[" + heads + "],\"levels\":[" + levels + "],\"cells\":["
					+ cells + "]}";
		}

		private int levelOf(int column) {
			Object level = getCachedValue("L" + column);
			// A missing or non-numeric level counts as 0, the same value the writer stores for
			// heads that are not nodes.
			return level instanceof Number ? ((Number) level).intValue() : 0;
		}

		/**
		 * Adds one row to each builder, with a comma only from the second row on. A null levels
		 * builder means no level array, as for the normal table.
		 */
		private void appendRow(StringBuilder heads, StringBuilder cells, StringBuilder levels, int count) {
			if (count > 0) {
				heads.append(',');
				cells.append(',');
				if (levels != null) {
					levels.append(',');
				}
			}
			int headColumns = getLeftHeadColumns();
			heads.append('[');
			if (levels != null) {
				levels.append('[');
			}
			for (int i = 0; i < headColumns; i++) {
				if (i > 0) {
					heads.append(',');
					if (levels != null) {
						levels.append(',');
					}
				}
				// Heads and cells were stored as JSON text, so they are appended as they are, and
				// null becomes the JSON literal null.
				heads.append(jsonOf(getCachedValue("H" + i)));
				if (levels != null) {
					levels.append(levelOf(i));
				}
			}
			heads.append(']');
			if (levels != null) {
				levels.append(']');
			}
			int cellColumns = getCellColumns();
			cells.append('[');
			for (int j = 0; j < cellColumns; j++) {
				if (j > 0) {
					cells.append(',');
				}
				cells.append(jsonOf(getCachedValue("C" + j)));
			}
			cells.append(']');
		}

		private static String jsonOf(Object cached) {
			return cached == null ? "null" : cached.toString();
		}

		/**
		 * 定位到缓存中的第 rowIdx 行，之后它即为当前行
		 */
		protected abstract void seekCachedRow(String cacheKey, int rowIdx) throws ExhibitionCacheException;

		protected abstract boolean hasNextCachedRow() throws ExhibitionCacheException;

		protected abstract void nextCachedRow() throws ExhibitionCacheException;

		protected abstract Object getCachedValue(String fieldName);

		protected abstract int getLeftHeadColumns();

		protected abstract int getCellColumns();
	}
}
