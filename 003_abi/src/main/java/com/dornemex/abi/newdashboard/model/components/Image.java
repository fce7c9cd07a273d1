/*
 * Reads and replaces the image entries kept in props; both methods give null or do nothing while
 * props is null.
 */
package com.dornemex.abi.newdashboard.model.components;

import java.util.Map;

/**
 * 图片组件（DashboardImage）
 */
public class Image extends BaseComponent {
    private static final String IMAGE_ID = "imageId";
    private static final String IMAGE_FILE_NAME = "imageFileName";
    private static final String IMAGE_NAME = "imageName";
    private static final String IMAGE_CATEGORY_PATH = "imageCategoryPath";

    public Image() {
        super(ComponentName.IMAGE.getValue());
    }

    /**
     * Returns the imageFileName entry as a string, or null when props or that entry is missing.
     */
    public String getRefToId() {
        Map<String, Object> props = getProps();
        if (props == null) return null;
        Object fileName = props.get(IMAGE_FILE_NAME);
        return fileName != null ? fileName.toString() : null;
    }

    /**
     * Copies only the four image keys present in newProps, including keys mapped to null, and
     * ignores every other key. A null or empty newProps, or null props, changes nothing.
     */
    public void replaceImage(Map<String, Object> newProps) {
        if (newProps == null || newProps.isEmpty()) return;
        Map<String, Object> props = getProps();
        if (props == null) return;
        String[] keys = {IMAGE_ID, IMAGE_FILE_NAME, IMAGE_NAME, IMAGE_CATEGORY_PATH};
        for (String key : keys) {
            if (newProps.containsKey(key)) {
                props.put(key, newProps.get(key));
            }
        }
    }
}
