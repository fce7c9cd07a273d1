/*
 * Tells, per measure, whether a data row or a parent cell repeats a key value already counted in a
 * cell, reporting true when that key has been seen for the cell key. prepare maps each measure to
 * a key field from the metadata's elimination rules, optionally asking a hooked lower-metadata
 * checker, and builds one checker per measure. isDuplicated then records the key values seen per
 * cell key, and release clears them while keeping the mappings.
 */
package com.dornemex.abi.core.engine;

import com.dornemex.abi.core.model.analysis.common.AnalyticalField;
import com.dornemex.abi.core.model.meta.Elimination;
import com.dornemex.abi.core.model.meta.Meta;
import com.dornemex.abi.core.model.meta.MetaField;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 消除重复计算处理器。
 * 
 */
public class EliminationProcessor {

	private EliminationChecker[] _checkers;
	/**
	 * Asked only in prepare, for calculated measures depending on more than one key field; without
	 * it such measures get no checker, so it must be hooked before prepare.
	 */
	private ILowerMetaChecker _lowerMetaChecker;

	/**
	 * 下级元数据检查器。
	 * 
	 */
	public static interface ILowerMetaChecker {

		/**
		 * 下级元数据中是否所有的都是一对一。
		 * 
		 * @param ids
		 *            键关联字段列表。非空。
		 * @return true是，false否。
		 */
		boolean isAllOneToOne(Set<String> ids);

	}

	/**
	 * 挂接下级元数据检查。
	 * 
	 * @param checker
	 *            检查器。
	 */
	public void hookLowerMetaChecker(ILowerMetaChecker checker) {
		_lowerMetaChecker = checker;
	}

	/**
	 * 准备消除重复计算检查器。
	 * 
	 * @param meta
	 *            元数据，非空。
	 * @param dimensionFields
	 *            作为参照的维度，为了找到主键字段，用于判断是否重复存在。
	 * @param measureFields
	 *            度量，非空。
	 */
	public void prepare(Meta meta, List<AnalyticalField> dimensionFields, List<AnalyticalField> measureFields) {
		List<Elimination> eliminations = meta.getEliminations();
		// Without rules this returns before any checker array is built, and isDuplicated and
		// release read that array.
		if (null == eliminations || eliminations.isEmpty()) {
			return;
		}
		Map<String, String> oppositeMap = new HashMap<String, String>();
		Map<String, String> tableIdMap = new HashMap<String, String>();
		for (Elimination elimination : eliminations) {
			List<String> associatedFields = elimination.getAssociatedFields();
			String idField = elimination.getIdField();
			if (null == idField || null == associatedFields || associatedFields.isEmpty()) {
				continue;
			}
			for (String associatedField : associatedFields) {
				// Maps each associated field to its key field; a field listed under several rules
				// keeps the last one.
				oppositeMap.put(associatedField, idField);
			}
			String[] twoParts = MetaField.decodeFullName(idField);
			if (null != twoParts[0]) {
				// Maps a table name, the first part from decodeFullName, to its key field; a later
				// rule for the same table overwrites an earlier one.
				tableIdMap.put(twoParts[0], idField);
			}
		}
		for (int i = 0; i < measureFields.size(); i++) {
			AnalyticalField field = measureFields.get(i);
			MetaField mf = field.getMetaField();
			// Relative aggregations, fields already holding a key field (associated fields or
			// calculated measures mapped earlier) and non-calculated fields are skipped.
			boolean isRelativeAgg = MetaField.FormulaAggStatus.isRelativeAggregation(mf.getFormulaAggStatus());
			if (isRelativeAgg) {
				continue;
			}
			boolean isAssociatedField = oppositeMap.containsKey(mf.getFullName());
			if (isAssociatedField) {
				continue;
			}
			boolean isCalculation = mf.isCalculation();
			if (!isCalculation) {
				continue;
			}
			Set<String> dependences = mf.getAllDependence();
			if (!dependences.isEmpty()) {
				Set<String> ids = new HashSet<String>();
				for (String dependence : dependences) {
					// A dependence with no key field contributes null to the set.
					String id = oppositeMap.get(dependence);
					ids.add(id);
				}
				String idField = null;
				// Example: dependences t.a and t.b both mapped to t.id give {t.id}, so the measure
				// maps to t.id; a set holding only null leaves idField null.
				if (ids.size() == 1) {
					String[] idArray = new String[1];
					ids.toArray(idArray);
					idField = idArray[0];
				} else {
					// Example: {t.id, null} shrinks to one entry and gets no key; {t.id, u.id}
					// needs the checker to confirm one-to-one, then takes the key of the measure's
					// own table.
					ids.remove(null);
					if (ids.size() > 1) {
						boolean isOneToOne = isOneToOne(ids);
						if (isOneToOne) {
							idField = tableIdMap.get(mf.getMetaTable().getName());
						}
					}
				}
				if (null != idField) {
					// Storing the measure here lets later calculated measures that depend on it
					// resolve through it, so the order of measureFields matters.
					oppositeMap.put(mf.getFullName(), idField);
				}
			}
		}
		initChecker(dimensionFields, measureFields, oppositeMap);
	}

	private boolean isOneToOne(Set<String> ids) {
		if (null == _lowerMetaChecker) {
			return false;
		} else {
			return _lowerMetaChecker.isAllOneToOne(ids);
		}
	}

	private void initChecker(List<AnalyticalField> dimensionFields, List<AnalyticalField> measureFields,
			Map<String, String> oppositeMap) {
		// Entries line up with measureFields by index; a null entry means that measure is never
		// reported as duplicated.
		_checkers = new EliminationChecker[measureFields.size()];
		for (int i = 0; i < measureFields.size(); i++) {
			AnalyticalField field = measureFields.get(i);
			MetaField mf = field.getMetaField();
			String idField = oppositeMap.get(mf.getFullName());
			if (null != idField) {
				_checkers[i] = new EliminationChecker(idField, dimensionFields);
			} else {
				_checkers[i] = null;
			}
		}
	}

	/**
	 * 是否重复。
	 * 
	 * @param measureIndex
	 *            度量索引。>=0。
	 * @param cuboidCellKey
	 *            区域块格子键。非空。
	 * @param row
	 *            数据行。非空。
	 * @return true重复，false不重复。
	 */
	public boolean isDuplicated(int measureIndex, CompositeKey cuboidCellKey, Map<String, ?> row) {
		// measureIndex must index the measureFields list given to prepare.
		if (null == _checkers[measureIndex]) {
			return false;
		}
		return _checkers[measureIndex].isExist(cuboidCellKey, row);
	}

	/**
	 * 是否重复。
	 * 
	 * @param measureIndex
	 *            度量索引。>=0。
	 * @param cuboidCellKey
	 *            区域块格子键。非空。
	 * @param parentCuboidCellKey
	 *            上级区域块格子键。非空。
	 * @return true重复，false不重复。
	 */
	public boolean isDuplicated(int measureIndex, CompositeKey cuboidCellKey, CompositeKey parentCuboidCellKey) {
		if (null == _checkers[measureIndex]) {
			return false;
		}
		return _checkers[measureIndex].isExist(cuboidCellKey, parentCuboidCellKey);
	}

	/**
	 * 释放资源。
	 */
	public void release() {
		for (EliminationChecker checker : _checkers) {
			if (null != checker) {
				checker.reset();
			}
		}
	}

	/**
	 * 私有检查器。
	 * 
	 */
	private static class EliminationChecker {

		private String _idField;
		private int _idFieldInCuboidCellKeyIndexs;
		/**
		 * Maps a cell key to the key values already counted in that cell.
		 */
		private Map<CompositeKey, HashSet<Object>> _appearedId = new HashMap<CompositeKey, HashSet<Object>>();

		/**
		 * 构造一个检查器。
		 * 
		 * @param idField
		 *            表名.主键字段名。非空。
		 * @param dimensionFields
		 *            作为参照的维度。
		 */
		public EliminationChecker(String idField, List<AnalyticalField> dimensionFields) {
			super();
			_idField = idField;
			initForSubtotal(dimensionFields);
		}

		private void initForSubtotal(List<AnalyticalField> dimensionFields) {
			int idx = -1;
			// The search runs from the last dimension, so with several matches the last one wins;
			// names are compared case-insensitively with the full idField string.
			for (int j = dimensionFields.size() - 1; j >= 0; j--) {
				if (_idField.equalsIgnoreCase(dimensionFields.get(j).getName())) {
					idx = j;
					break;
				}
			}
			if (idx == -1) {
				_idFieldInCuboidCellKeyIndexs = -1;
				return;
			}
			_idFieldInCuboidCellKeyIndexs = idx;
		}

		public boolean isExist(CompositeKey cuboidCellKey, Map<String, ?> row) {
			// Example: rows with key 7, 8, 7 in one cell give false, false, true, while key 7 in
			// another cell gives false; a missing key reads as null and is tracked like any other
			// value.
			Object idFieldValue = row.get(_idField);
			HashSet<Object> appearedIdInCell = _appearedId.get(cuboidCellKey);
			if (null == appearedIdInCell) {
				appearedIdInCell = new HashSet<Object>();
				appearedIdInCell.add(idFieldValue);
				_appearedId.put(cuboidCellKey, appearedIdInCell);
				return false;
			} else {
				if (!appearedIdInCell.contains(idFieldValue)) {
					appearedIdInCell.add(idFieldValue);
					return false;
				}
			}
			return true;
		}

		public boolean isExist(CompositeKey cuboidCellKey, CompositeKey parentCuboidCellKey) {
			// When no dimension carries the key field, the parent-key check never reports a
			// duplicate.
			if (_idFieldInCuboidCellKeyIndexs < 0) {
				return false;
			}
			// The key value comes from the parent cell key at the matched dimension's position.
			Object idFieldValue = parentCuboidCellKey.getMember(_idFieldInCuboidCellKeyIndexs);
			// 汇总成员的标记值，按引用比较
			if (idFieldValue == "com.dornemex.abi.All") {
				return false;
			}
			HashSet<Object> appearedIdInCell = _appearedId.get(cuboidCellKey);
			if (null == appearedIdInCell) {
				appearedIdInCell = new HashSet<Object>();
				appearedIdInCell.add(idFieldValue);
				_appearedId.put(cuboidCellKey, appearedIdInCell);
				return false;
			} else {
				if (!appearedIdInCell.contains(idFieldValue)) {
					appearedIdInCell.add(idFieldValue);
					return false;
				}
			}
			return true;

		}

		public void reset() {
			// Clears only the seen values; the key field and index stay, so the checker can be
			// used again.
			_appearedId.clear();
		}

	}

}
