/*
 * Carries a publish ordering request: a target type code, a preset flag, a directory grouping
 * string, a reset flag and a list of ordered items. MenuType.getMenuType combines the first three
 * into one menu category after mapping the code through RefPathType.fromCode. Only the card
 * library branch reads the grouping string. Each item holds a path, a hidden flag, an index and an
 * integer menu type, and AbstractWorkbenchPublishOrderComparator orders items by those last two.
 */
package com.dornemex.abi.workbench.model;

import java.util.List;

public class WorkbenchPublishOrder {



    /**
     * getMenuType reads this as a RefPathType code, for example 2 for cardLibrary.
     */
    private int publishTargetType;

    private boolean isPresetPublish;

    /**
     * 卡片库目录分组方向(按发布人/按目录分组)
     * by_publisher/by_directory
     */
    private String directoryGroup;

    /**
     * 是否重置排序
     */
    private boolean orderReset;

    private List<WorkbenchPublishOrderItem> workbenchPublishOrderItems;

    public int getPublishTargetType() {
        return publishTargetType;
    }

    /**
     * The setter takes a boxed Integer but the field is a primitive int, so passing null throws
     * NullPointerException on unboxing.
     */
    public void setPublishTargetType(Integer publishTargetType) {
        this.publishTargetType = publishTargetType;
    }

    public boolean isPresetPublish() {
        return isPresetPublish;
    }

    public void setPresetPublish(boolean presetPublish) {
        isPresetPublish = presetPublish;
    }

    public String getDirectoryGroup() {
        return directoryGroup;
    }

    public void setDirectoryGroup(String directoryGroup) {
        this.directoryGroup = directoryGroup;
    }

    public boolean isOrderReset() {
        return orderReset;
    }

    public void setOrderReset(boolean orderReset) {
        this.orderReset = orderReset;
    }

    public List<WorkbenchPublishOrderItem> getWorkbenchPublishOrderItems() {
        return workbenchPublishOrderItems;
    }

    public void setWorkbenchPublishOrderItems(List<WorkbenchPublishOrderItem> workbenchPublishOrderItems) {
        this.workbenchPublishOrderItems = workbenchPublishOrderItems;
    }

    /**
     * Menu categories with unique type numbers 1 to 9, exposed through getType.
     */
    public enum MenuType {
        QING_CENTER_USER(1),
        QING_CENTER_PRESET(2),
        CARD_LIBRARY_USER_BY_PUBLISHER(3),
        CARD_LIBRARY_USER_BY_DIRECTORY(4),
        CARD_LIBRARY_PRESET_BY_PUBLISHER(5),
        CARD_LIBRARY_PRESET_BY_DIRECTORY(6),
        METRIC_LIBRARY(7),
        APP_MENU_USER(8),
        APP_MENU_PRESET(9),
        ;

        private final int type;

        MenuType(int type) {
            this.type = type;

        }

        public int getType() {
            return type;
        }

        /**
         * Returns null when the code matches no RefPathType, or when it is 5 (workbench), which
         * has no case. Example: code 3 with isPreset false gives QING_CENTER_USER. Code 2 with
         * isPreset true and "by_directory" gives CARD_LIBRARY_PRESET_BY_DIRECTORY.
         */
        public static MenuType getMenuType(int publishTargetType, boolean isPreset, String directoryGroup) {
            // 先拿出表记录的来源
            RefPathType refPathType = RefPathType.fromCode(publishTargetType);
            if (refPathType == null) {
                return null;
            }
            switch (refPathType) {
                case appMenu:
                    return isPreset ? APP_MENU_PRESET : APP_MENU_USER;
                case qingCenter:
                    return isPreset ? QING_CENTER_PRESET : QING_CENTER_USER;
                case cardLibrary:
                    // The string is parsed only in this branch, and a null or unrecognised
                    // directoryGroup makes valueOf throw. The other branches ignore it entirely.
                    GroupEntityFilter.DirectoryGroupType directoryGroupType = GroupEntityFilter.DirectoryGroupType.valueOf(directoryGroup);
                    return isPreset ?
                            GroupEntityFilter.DirectoryGroupType.by_publisher == directoryGroupType ? CARD_LIBRARY_PRESET_BY_PUBLISHER : CARD_LIBRARY_PRESET_BY_DIRECTORY :
                            GroupEntityFilter.DirectoryGroupType.by_publisher == directoryGroupType ? CARD_LIBRARY_USER_BY_PUBLISHER : CARD_LIBRARY_USER_BY_DIRECTORY;
                // The metric library has a single category, so the preset flag is ignored.
                case metricLibrary:
                    return METRIC_LIBRARY;
                default:
                    break;
            }
            return null;
        }

        /**
         * True only for the four card library categories, types 3 to 6. False for null and every
         * other category.
         */
        public static boolean inCardGroup(MenuType menuType) {
            return menuType == CARD_LIBRARY_USER_BY_PUBLISHER || menuType == CARD_LIBRARY_USER_BY_DIRECTORY || menuType == CARD_LIBRARY_PRESET_BY_PUBLISHER || menuType == CARD_LIBRARY_PRESET_BY_DIRECTORY;
        }
    }

    /**
     * One ordering entry. Its menuType and pathIndex decide its rank in the comparator, and hidden
     * starts as false.
     */
    public static class WorkbenchPublishOrderItem {
        /**
         * 路径
         */
        private String fullPath;

        /**
         * 是否隐藏
         */
        private boolean hidden = false;

        /**
         * 排序序号
         */
        private int pathIndex;

        private int menuType;

        public String getFullPath() {
            return fullPath;
        }

        public void setFullPath(String fullPath) {
            this.fullPath = fullPath;
        }

        public int getPathIndex() {
            return pathIndex;
        }

        public void setPathIndex(int pathIndex) {
            this.pathIndex = pathIndex;
        }

        public boolean isHidden() {
            return hidden;
        }

        public void setHidden(boolean hidden) {
            this.hidden = hidden;
        }

        public int getMenuType() {
            return menuType;
        }

        public void setMenuType(int menuType) {
            this.menuType = menuType;
        }
    }

}
