/*
 * Collects every dimension key of a cuboid and sorts it member by member, giving a row order that
 * does not depend on the cuboid's iteration order. Keys compare position by position, and when one
 * key matches the start of a longer one, the shorter key comes first.
 */
package com.dornemex.abi.core.brief;

import com.dornemex.abi.core.engine.CompositeKey;
import com.dornemex.abi.core.engine.Cuboid;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * 立方体的行（维度组合）按维度成员升序排列，使简要输出与预警的结果稳定。
 */
final class CuboidRows {

	private CuboidRows() {
	}

	static List<CompositeKey> sortedKeys(Cuboid cuboid) {
		List<CompositeKey> keys = new ArrayList<CompositeKey>(cuboid.getCellCount());
		Iterator<CompositeKey> it = cuboid.createDimensionKeyIterator();
		while (it.hasNext()) {
			keys.add(it.next());
		}
		keys.sort(KEY_COMPARATOR);
		return keys;
	}

	private static final Comparator<CompositeKey> KEY_COMPARATOR = new Comparator<CompositeKey>() {
		@Override
		public int compare(CompositeKey k1, CompositeKey k2) {
			int c = Math.min(k1.getMemberCount(), k2.getMemberCount());
			for (int i = 0; i < c; i++) {
				int r = compareMember(k1.getMember(i), k2.getMember(i));
				if (r != 0) {
					return r;
				}
			}
			return k1.getMemberCount() - k2.getMemberCount();
		}
	};

	@SuppressWarnings({ "unchecked", "rawtypes" })
	static int compareMember(Object m1, Object m2) {
		// Identical references, including two nulls, compare equal before any null check.
		if (m1 == m2) {
			return 0;
		}
		// 空值排在最后
		if (m1 == null) {
			return 1;
		}
		if (m2 == null) {
			return -1;
		}
		// Calendars are ordered by time whatever their concrete class. Other Comparables are
		// compared directly only when both share a class, and anything else falls back to
		// comparing toString text; e.g. Integer 10 and Long 9 compare as "10" and "9", so 10 sorts
		// first.
		if (m1 instanceof Calendar && m2 instanceof Calendar) {
			return ((Calendar) m1).compareTo((Calendar) m2);
		}
		if (m1 instanceof Comparable && m1.getClass() == m2.getClass()) {
			return ((Comparable) m1).compareTo(m2);
		}
		return m1.toString().compareTo(m2.toString());
	}
}
