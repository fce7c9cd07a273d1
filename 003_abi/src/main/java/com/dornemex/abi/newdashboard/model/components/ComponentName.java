/*
 * Lists the names used as XML element names and factory keys. Each constant carries its wire
 * string, which can differ from the constant name: IMAGE is DashboardImage and GRID_ROW is
 * Grid.Row.
 */
package com.dornemex.abi.newdashboard.model.components;

public enum ComponentName {
    PAGE("Page"),
    CHART("JqChart"),
    BUTTON("Button"),
    INPUT("Input"),
    SELECT("Select"),
    FORM("Form"),
    TABLE("Table"),
    IMAGE("DashboardImage"),
    TYPOGRAPHY("Typography"),
    NUMBER_PICKER("NumberPicker"),
    UPLOAD("Upload"),
    TAG("Tag"),
    PROGRESS("Progress"),
    GRID_ROW("Grid.Row"),
    GRID_COL("Grid.Col"),
    CONTAINER("Container"),
    GRIDSTACKCONTAINER("GridstackContainer"),
    FD_PAGE("FDPage"),
    FD_SECTION("FDSection"),
    FD_BLOCK("FDBlock"),
    FD_ROW("FDRow"),
    FD_CELL("FDCell"),
    FD_P("FDP"),
    NEXT_TEXT("NextText"),
    FORM_ITEM("Form.Item"),
    DATE_PICKER("DatePicker"),
    CHECKBOX("Checkbox"),
    RADIO("Radio"),
    SWITCH("Switch"),
    PAGINATION("Pagination"),
    DIALOG("Dialog"),
    TAB("Tab"),
    CARD("Card");

    private final String value;

    ComponentName(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Linear, case-sensitive scan over all constants that returns null for an unknown or null
     * value; "Grid.Col" gives GRID_COL, but "grid.col" gives null.
     */
    public static ComponentName fromValue(String value) {
        for (ComponentName name : values()) {
            if (name.value.equals(value)) return name;
        }
        return null;
    }
}
