/*
 * Literal string keys for request parameter maps. A lookup with a constant matches only that
 * exact, case-sensitive spelling, so changing a value changes the key callers must use.
 */
package com.dornemex.abi.schema;

public class ParameterKeyConstants {

	public static final String TAG = "tag";
	public static final String THEMEID = "themeId";
	public static final String PUBLISHID = "publishId";
	public static final String REF = "ref";
	public static final String BIZTAG = "bizTag";
	public static final String CTRKEY = "ctrKey";
	public static final String PAGEID = "pageId";
	/**
	 * The value spells "dealProgresss" with three s's, and a key with two will not match.
	 */
	public static final String DEALPROGRESSS = "dealProgresss";
	public static final String FORMTYPE = "formType";
	public static final String ISFIRSTFROMCACHE = "isFirstFromCache";
	public static final String OPEN_SYNC = "openSync";
	public static final String ISEDITSCENE = "isEditScene";
	public static final String SOURCE = "source";
	public static final String NAME = "name";
	/**
	 * The value is "fId" with a capital I, not all lowercase.
	 */
	public static final String FID = "fId";
	public static final String MODEL = "model";
	public static final String TIMESTAMP = "timeStamp";
	public static final String SCHEMALIST = "schemaList";
	public static final String CARD_ID = "cardId";
	public static final String FILTER_CACHE_KEY = "filterCacheKey";
	public static final String SPACE_ID = "spaceId";
	public static final String DIALOG_ID = "dialogId";
	public static final String SCHEMA_ID = "schemaId";
	public static final String TABLE_ID = "tableId";
	public static final String VIEW_INFOS = "viewInfos";
}
