/*
 * Groups the four category types under two owners, personal and public, and converts between an
 * owner, its string value and its types. Each category type appears under exactly one owner, so
 * fromCategoryType finds at most one match.
 */
package com.dornemex.abi.imagelibrary.model;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * 图形目录级别枚举
 * 
 */

public enum CategoryOwnerEnum {
    /**
     * 个人
     */
    PERSONAL("personal", new CategoryTypeEnum[]{CategoryTypeEnum.PRIVATE, CategoryTypeEnum.PRIVATEGALLERY}),  // 个人

    /**
     * 公共
     */
    PUBLIC("public", new CategoryTypeEnum[]{CategoryTypeEnum.PUBLIC, CategoryTypeEnum.PUBLICGALLERY});  // 公共

    private final String value;
    
    /**
     * getCategoryTypes returns this same array, so changing an element there changes every later
     * lookup.
     */
    private final CategoryTypeEnum[] categoryTypes;

    CategoryOwnerEnum(String value, CategoryTypeEnum[] categoryTypes) {
        this.value = value;
        this.categoryTypes = categoryTypes;
    }
    

    public String getValue() {
        return value;
    }

    public CategoryTypeEnum[] getCategoryTypes() {
        return categoryTypes;
    }

    /**
     * Maps each type to its code in array order: PERSONAL gives ["0", "2"] and PUBLIC gives ["1",
     * "3"].
     */
    public List<String> getFtypeValues() {
        return Arrays.stream(categoryTypes).map(CategoryTypeEnum::getType).collect(Collectors.toList());
    }

    /**
     * 是否是公共目录
     */
    public boolean isPublic() {
        return PUBLIC == this;
    }

    /**
     * 根据值获取枚举
     */
    public static CategoryOwnerEnum fromValue(String value) {
        CategoryOwnerEnum[] values = CategoryOwnerEnum.values();
        for (CategoryOwnerEnum nameSpace : values) {
            if (nameSpace.getValue().equals(value)) {
                return nameSpace;
            }
        }
        return null;
    }

    /**
     * Scans each owner's types by identity; PRIVATEGALLERY, for example, returns PERSONAL.
     */
    public static CategoryOwnerEnum fromCategoryType(CategoryTypeEnum categoryType) {
        if (categoryType == null) {
            return null;
        }

        CategoryOwnerEnum[] values = CategoryOwnerEnum.values();
        for (CategoryOwnerEnum nameSpace : values) {
            CategoryTypeEnum[] categoryTypeEnums = nameSpace.getCategoryTypes();
            for (CategoryTypeEnum categoryTypeEnum : categoryTypeEnums) {
                if (categoryTypeEnum == categoryType) {
                    return nameSpace;
                }
            }
        }
        return null;
    }
}
