/*
 * Space kinds with integer codes 0 to 3, plus lookups from a code or from a list of constant
 * names.
 */
package com.dornemex.abi.collaboration.model;

import com.dornemex.abi.util.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

public enum SpaceType {
    //协作空间
    COLLABORATION(0),

    //个人空间
    PERSONAL(1),

    //预置空间
    PRESET(2),

    //普通文件夹
    COMMON(3);

    SpaceType(int value) {
        this.value = value;
    }

    private int value;

    public int getValue() {
        return value;
    }

    /**
     * Scans every constant and returns null for an unknown code; for example, 3 gives COMMON and 7
     * gives null.
     */
    public static SpaceType getByValue(int value) {
        for (SpaceType spaceType : values()) {
            if (spaceType.value == value) {
                return spaceType;
            }
        }

        return null;
    }

    /**
     * Expects constant names such as "PERSONAL", not numeric codes, and valueOf throws
     * IllegalArgumentException on an unknown name; a null or empty input yields a new empty list.
     */
    public static List<SpaceType> getSpaceTypesByValue(List<String> spaceTypeValues) {
        if (CollectionUtils.isEmpty(spaceTypeValues)) {
            return new ArrayList<>(0);
        }

        List<SpaceType> spaceTypes = new ArrayList<>(spaceTypeValues.size());
        for (String spaceTypeValue : spaceTypeValues) {
            spaceTypes.add(SpaceType.valueOf(spaceTypeValue));

        }

        return spaceTypes;
    }
}
