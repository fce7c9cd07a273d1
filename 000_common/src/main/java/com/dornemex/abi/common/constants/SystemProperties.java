/*
 * Each setting is a key plus a default boxed into Object: an Integer, a Boolean, a String, or null
 * where the setting has no default. A caller of getDefaultValue gets Object back and must cast it
 * to the type the constant was given.
 */
package com.dornemex.abi.common.constants;

/**
 * The settings of the server that the code reads (SystemPropertyUtil): each with its key in the
 * system properties, where the start puts the keys of the settings file, and its default. The
 * outside servers default to this machine.
 */
public enum SystemProperties {

    /** Most users a subject can extract data for. */
    THEME_EXTRACT_USER_LIMIT("abi.theme.extract.user.limit", 10),
    /** Most fields that can be picked in a subject. */
    THEME_MAX_SELECTABLE_FIELD_NUM("abi.theme.max.selectable.field.num", 500),
    /** Longest name of a subject. */
    THEME_NAME_LENGTH_LIMIT("abi.theme.name.length.limit", 80),
    /** JSON of account id to the subject ids that are refused. */
    SUBJECT_REJECT_IDS("abi.subject.reject.ids", null),
    /** JSON of account id to the macro ids that are refused. */
    MACRO_REJECT_IDS("abi.macro.reject.ids", null),
    /** Font of the PDF export. */
    EXPORT_FONT_NAME("abi.export.font.name", null),
    /** Folder of the fonts of the PDF export. */
    EXPORT_FONT_DIR("abi.export.font.dir", null),
    /** URL of the map (GIS) server. */
    GIS_SERVER_URL("abi.gis.server.url", "http://127.0.0.1:8080"),
    /** URL of the message server. */
    MESSAGE_SERVER_URL("abi.message.server.url", "http://127.0.0.1:8080"),
    /** URL of the image gallery API server. */
    GALLERY_API_SERVER_URL("abi.gallery.api.server.url", "http://127.0.0.1:8080"),
    /** Most foreign-key members that a linkage passes on. */
    LINKAGE_MAX_NUM("abi.linkage.max.num", 1000),
    /** Whether light-app publishing runs in unit-test mode. */
    UNITTEST_LIGHT_APP_ENABLE("abi.unittest.light.app.enable", false),
    /** Byte width of the numbers in the columnar data files. */
    QS_ENCODE_NUM_LENGTH("abi.qs.encode.num.length", 16),
    /** Whether date-time fields of the data files are read as primitive values. */
    QS_USE_PRIMITIVE_DATETIME_FIELD("abi.qs.use.primitive.datetime.field", false),
    /** Whether a join of data files joins only the fields that are asked for. */
    QS_JOIN_PART_FIELDS("abi.qs.join.part.fields", false),
    /** Query time-out of the outside databases, in seconds (0: none). */
    DB_QUERY_TIMEOUT("abi.db.query.timeout", 0),
    /** Most parameters of one SQL statement. */
    DB_SQL_MAX_PARAM_SIZE("abi.db.sql.max.param.size", 1000),
    /** Whether user SQL is validated before it runs. */
    DB_SQL_VALIDATE_ENABLE("abi.db.sql.validate.enable", true);

    private final String key;
    /**
     * Object so one field can hold the Integer, Boolean and String defaults; literals such as 10
     * or false are boxed when the constants are made.
     */
    private final Object defaultValue;

    /**
     * Constants pass raw literals here, and nothing checks a default's type against its key.
     */
    SystemProperties(String key, Object defaultValue) {
        this.key = key;
        this.defaultValue = defaultValue;
    }

    /**
     * The name under which the setting is looked up in the system properties, e.g.
     * "abi.theme.name.length.limit".
     */
    public String getKey() {
        return key;
    }

    /**
     * Null for settings with no default, such as EXPORT_FONT_NAME or SUBJECT_REJECT_IDS, so
     * callers must handle null; otherwise, e.g., THEME_NAME_LENGTH_LIMIT gives Integer 80 and
     * DB_SQL_VALIDATE_ENABLE gives Boolean true.
     */
    public Object getDefaultValue() {
        return defaultValue;
    }
}
