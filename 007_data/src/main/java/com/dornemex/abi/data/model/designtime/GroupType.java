/*
 * Holds two shared string constants for group view type names.
 */
package com.dornemex.abi.data.model.designtime;

public class GroupType {
    public static final String DWGROUPVIEW_TYPE="DWGroupView";
    public static final String DWGROUPITEMVIEW_TYPE="DWGroupItemView";
}
