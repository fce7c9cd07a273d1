/*
 * Describes one level of a hierarchy with a name, display name, depth, type, calculated flag and
 * cardinality, all fixed by the constructor. toDM turns the level into a string-typed design-time
 * Property. The nested Type enum pairs each level kind with the integer returned by xmlaOrdinal
 * and with a name built by xmlaName. isTime groups the time constants.
 */
package com.dornemex.abi.data.model.runtime.mdd;

import com.dornemex.abi.data.model.designtime.DesigningDataType;
import com.dornemex.abi.data.model.designtime.Property;
import com.dornemex.abi.util.NameUtil;

import java.util.HashMap;

public class Level {
	private final String name;
	private final String displayName;
	private final int depth;
	private final boolean calculated;
	private final int cardinality;
	private final Type type;

	public Level(String name, String displayName, int depth, Type type, boolean calculated, int cardinality) {
		this.name = name;
		this.displayName = displayName;
		this.depth = depth;
		this.type = type;
		this.calculated = calculated;
		this.cardinality = cardinality;
	}

	public String getName() {
		return name;
	}

	public String getDisplayName() {
		return displayName;
	}

	public int getDepth() {
		return depth;
	}

	public boolean isCalculated() {
		return calculated;
	}

	public int getCardinality() {
		return cardinality;
	}

	public Type getLevelType() {
		return type;
	}

	/**
	 * The Property name is the level name passed through NameUtil.getPureName with a fresh map, so
	 * no counts from earlier calls are used. The raw level name is kept as the associate name and
	 * the display name becomes the alias.
	 */
	public Property toDM() {
		Property property = new Property();

		// 传入新的HashMap，不与其他名称去重
    property.setName(NameUtil.getPureName(getName(), new HashMap<String, Integer>()));
    property.setAssociateName(getName());
		property.setAlias(getDisplayName());
		// The level is always exposed as a string, both as its data type and as its appointed data
		// type.
		property.setDataType(DesigningDataType.STRING);
		property.setAppointedDataType(DesigningDataType.STRING);
		return property;
	}

	public enum Type {
		//规则层次
		REGULAR(0x0000),
		//全部成员所在的层次
		ALL(0x0001),

		// NULL成员所在的层次
		NULL(-1),

		// 时间层次
		TIME_YEARS(0x0014),
		TIME_HALF_YEAR(0x0024),
		TIME_QUARTERS(0x0044),
		TIME_MONTHS(0x0084),
		TIME_WEEKS(0x0104),
		TIME_DAYS(0x0204),
		TIME_HOURS(0x0304),
		TIME_MINUTES(0x0404),
		TIME_SECONDS(0x0804),
		TIME_UNDEFINED(0x1004),
		//地理层次
		GEO_CONTINENT(0x2001),
		GEO_REGION(0x2002),
		GEO_COUNTRY(0x2003),
		GEO_STATE_OR_PROVINCE(0x2004),
		GEO_COUNTY(0x2005),
		GEO_CITY(0x2006),
		GEO_POSTALCODE(0x2007),
		GEO_POINT(0x2008),

		// 其他
		ORG_UNIT(0x1011),
		BOM_RESOURCE(0x1012),
		QUANTITATIVE(0x1013),
		ACCOUNT(0x1014),
		CUSTOMER(0x1021),
		CUSTOMER_GROUP(0x1022),
		CUSTOMER_HOUSEHOLD(0x1023),
		PRODUCT(0x1031),
		PRODUCT_GROUP(0x1032),
		SCENARIO(0x1015),
		UTILITY(0x1016),

		PERSON(0x1041),
		COMPANY(0x1042),

		CURRENCY_SOURCE(0x1051),
		CURRENCY_DESTINATION(0x1052),

		// 渠道
		CHANNEL(0x1061),
		REPRESENTATIVE(0x1062),

		// 促销
		PROMOTION(0x1071);
		/**
		 * Set once per constant and returned unchanged by xmlaOrdinal. NULL is the only constant
		 * with a negative value.
		 */
		private final int xmlaOrdinal;

		private Type(int xmlaOrdinal) {
			this.xmlaOrdinal = xmlaOrdinal;
		}

		/**
		 * Built from the constant's Java name, so TIME_YEARS gives MDLEVEL_TYPE_TIME_YEARS.
		 * Renaming a constant changes this string.
		 */
		public String xmlaName() {
			return "MDLEVEL_TYPE_" + name();
		}

		public String getDescription() {
			return "";
		}

		public int xmlaOrdinal() {
			return xmlaOrdinal;
		}

		/**
		 * Returns true for exactly the ten TIME_ constants listed and false for every other
		 * constant, including REGULAR, ALL and NULL. A new time constant must be added to this
		 * switch as well.
		 */
		public boolean isTime() {
			switch (this) {
				case TIME_YEARS:
				case TIME_HALF_YEAR:
				case TIME_QUARTERS:
				case TIME_MONTHS:
				case TIME_WEEKS:
				case TIME_DAYS:
				case TIME_HOURS:
				case TIME_MINUTES:
				case TIME_SECONDS:
				case TIME_UNDEFINED:
					return true;
			  default:
			  	return false;
			}
		}
	}
}
