/*
 * Builds a sub cuboid from a parent cuboid by replacing unused dimension members with ALL and
 * re-aggregating the measures of cells that collapse together. makeSubCuboid creates and caches an
 * empty sub cuboid with the parent's fields and per-measure aggregations, and generateSubCuboid
 * then folds every parent cell into it. The calls must come in order: setParentCuboid,
 * setDimensionTag, makeSubCuboid, then generateSubCuboid, because generateSubCuboid writes into
 * the cached sub cuboid.
 */
package com.dornemex.abi.core.engine;

import com.dornemex.abi.core.model.analysis.common.Aggregation;
import com.dornemex.abi.core.model.analysis.common.AnalyticalField;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * <p>
 * 计算父Cuboid的子Cuboid
 * <p>
 * 满足以下两个条件的两个Cuboids，一个为另一个的子Cuboid：
 * <ul>
 * <li>子Cuboid中的每个度量在父Cuboid中都存在
 * <li>子Cuboid的每个维度在父Cuboid中都存在对应的维度
 * <ul>
 * 
 * 
 */
public class SubCuboidCalculater {
	/**
	 * Member placed in a sub key for each dimension whose tag is false.
	 */
	public static final String ALL = "com.dornemex.abi.All";
	
	private Cuboid _parentCuboid;
	/**
	 * Index-aligned with the parent's dimensions; true keeps the member, false collapses it to
	 * ALL.
	 */
	private boolean[] _dimensionTag;
	private Cuboid _subCuboid;
	
	public SubCuboidCalculater() {
		
	}

	public void setParentCuboid(Cuboid parent){
		_parentCuboid = parent;
	}
	
	/**
	 * 设置每个维度的使用状态
	 * 
	 * @param tag 长度，必须与parent维的数量一致
	 */
	public void setDimensionTag(boolean[] tag) {
		_dimensionTag = tag;
	}
	
	public boolean[] getDimensionTag() {
		return _dimensionTag;
	}
	
	public Cuboid makeSubCuboid() {
		// The sub cuboid is built once; changing the parent or tag afterwards does not rebuild it.
		if (_subCuboid != null) {
			return _subCuboid;
		}
		
		List<AnalyticalField> dimensionFields = _parentCuboid.getDimensionFields();
		List<AnalyticalField> measureFields = _parentCuboid.getMeasureFields();
		// 使用总计方式
		int measureCount = measureFields.size();
		List<Aggregation> aggregations = new ArrayList<Aggregation>(measureCount);
		AnalyticalField field;
		for (int k = 0; k < measureCount; ++k) {
			field = measureFields.get(k);
			// A measure's total-using aggregation, when set, replaces its normal aggregation in
			// the sub cuboid.
			if (field.getTotalUsing() == null) {
				aggregations.add(field.getAggregation());
			} else {
				aggregations.add(field.getTotalUsing());
			}
		}

		_subCuboid = new Cuboid();
		_subCuboid.setDimensionFields(dimensionFields);
		_subCuboid.setMeasureFields(measureFields);
		_subCuboid.setAppointedAggregations(aggregations);
		return _subCuboid;
	}
	
	public void generateSubCuboid( EliminationProcessor eliminationProcessor, Set<Integer> measuresIntercepted)  {
		List<AnalyticalField> dimensionFields = _parentCuboid.getDimensionFields();
		List<AnalyticalField> measureFields = _parentCuboid.getMeasureFields();
		int dimensionCount = dimensionFields.size();
		int measureCount = measureFields.size();

		// 遍历parentCuboid的每一条记录，累加到subCuboid中
		Iterator<CompositeKey> it = _parentCuboid.createDimensionKeyIterator();
		while (it.hasNext()) {
			CompositeKey keyInParent = it.next();
			CompositeKey keyInSub = new CompositeKey();

			for (int i = 0; i < dimensionCount; ++i) {
				// For example, tag [true, false] turns parent key (a, b) into (a, ALL). Dimensions
				// beyond the tag's length keep their member.
				Object member = (i >= _dimensionTag.length || _dimensionTag[i]) ? keyInParent.getMember(i) : ALL;
				keyInSub.addMember(member);
			}

			Aggregator[] aggInParent = _parentCuboid.getCellAggregators(keyInParent);
			// Parent cells that map to the same sub key share these aggregators, which is how they
			// accumulate into one total.
			Aggregator[] aggInSub = _subCuboid.getCellAggregators(keyInSub);

			for (int k = 0; k < measureCount; ++k) {
				// Intercepted measure indexes are left unaggregated in the sub cuboid.
				if (measuresIntercepted != null && measuresIntercepted.contains(k)) {
					continue;
				}
				AnalyticalField field = measureFields.get(k);
				if ( eliminationProcessor != null &&
					 eliminationProcessor.isDuplicated(k, keyInSub, keyInParent)) {
					continue;
				}

				if (field.getTotalUsing() == null) {
					// Without total-using, the parent aggregator is merged in. With it, the parent
					// cell's final value is appended, so the total is recomputed from those cell
					// values.
					aggInSub[k].add(aggInParent[k]);
				} else {
					Aggregator aggregator = aggInParent[k];
					Object value = aggregator.getValue();
					aggInSub[k].append(value);
				}
			}
		}
		
		// The elimination processor is released only after every parent cell has been processed.
		if ( eliminationProcessor != null ) {
			eliminationProcessor.release();
		}
	}
	
}
