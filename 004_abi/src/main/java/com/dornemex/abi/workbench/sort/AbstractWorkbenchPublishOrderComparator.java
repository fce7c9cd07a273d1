/*
 * Orders arbitrary objects by looking up each object's publish order item in a map keyed by path.
 * Subclasses supply getPath, and compare resolves both paths through the map. The static compare
 * then ranks the two items: a present item before a missing one, then ascending integer menu type,
 * then descending pathIndex within one menu type. The constructor keeps the given map by
 * reference.
 */
package com.dornemex.abi.workbench.sort;

import com.dornemex.abi.workbench.model.WorkbenchPublishOrder;

import java.util.Comparator;
import java.util.Map;

public abstract class AbstractWorkbenchPublishOrderComparator implements Comparator<Object> {

    private final Map<String, WorkbenchPublishOrder.WorkbenchPublishOrderItem> orderMap;

    public AbstractWorkbenchPublishOrderComparator(Map<String, WorkbenchPublishOrder.WorkbenchPublishOrderItem> orderMap) {
        this.orderMap = orderMap;
    }

    /**
     * Must return the key under which the object's item is stored in the map. A path with no entry
     * makes the object sort after every object whose path has one.
     */
    protected abstract String getPath(Object object);

    @Override
    public int compare(Object o1, Object o2) {
        return compare(orderMap.get(getPath(o1)), orderMap.get(getPath(o2)));
    }

    public static int compare(WorkbenchPublishOrder.WorkbenchPublishOrderItem workbenchPublishOrderItem1, WorkbenchPublishOrder.WorkbenchPublishOrderItem workbenchPublishOrderItem2) {
        if (workbenchPublishOrderItem1 == null && workbenchPublishOrderItem2 == null) {
            return 0;
        }
        // A missing item sorts after any present item.
        if (workbenchPublishOrderItem1 == null) {
            return 1;
        }
        if (workbenchPublishOrderItem2 == null) {
            return -1;
        }
        if (workbenchPublishOrderItem1.getMenuType() == workbenchPublishOrderItem2.getMenuType()) {
            // 同一菜单类型内按 pathIndex 降序
            Integer groupFolderNode1Order = workbenchPublishOrderItem1.getPathIndex();
            Integer groupFolderNode2Order = workbenchPublishOrderItem2.getPathIndex();
            // The operands are swapped to get descending order. Indexes 5 and 2 in the same menu
            // type give a negative result, so the item with index 5 comes first.
            return groupFolderNode2Order.compareTo(groupFolderNode1Order);

        } else {
            // 按菜单类型升序排列
            return workbenchPublishOrderItem1.getMenuType() < workbenchPublishOrderItem2.getMenuType() ? -1 : 1;
        }
    }


}
