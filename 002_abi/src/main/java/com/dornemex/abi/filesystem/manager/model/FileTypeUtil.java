/*
 * Builds, once at class initialization, an unmodifiable list of every public static
 * AbstractFileType field of TempFileType and PersistentFileType. Lookups then scan that list
 * linearly and return the first match.
 */
package com.dornemex.abi.filesystem.manager.model;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 由类型序号或子目录名找回文件类型（TempFileType、PersistentFileType 的常量）
 */
public class FileTypeUtil {

    private static final List<AbstractFileType> FILE_TYPES = Collections.unmodifiableList(collect());

    private FileTypeUtil() {
    }

    private static List<AbstractFileType> collect() {
        List<AbstractFileType> types = new ArrayList<AbstractFileType>();
        // TempFileType is scanned first, so its constant wins on a shared index or sub-folder.
        // Within one class, getFields does not promise declaration order.
        for (Class<?> clazz : new Class<?>[] { TempFileType.class, PersistentFileType.class }) {
            for (Field field : clazz.getFields()) {
                if (Modifier.isStatic(field.getModifiers()) && AbstractFileType.class.isAssignableFrom(field.getType())) {
                    try {
                        types.add((AbstractFileType) field.get(null));
                    } catch (IllegalAccessException e) {
                        // This error escapes class initialization, so FileTypeUtil itself fails to
                        // load.
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        return types;
    }

    /**
     * @return 该序号的文件类型，没有则为 null
     */
    public static AbstractFileType getInstanceByTypeIndex(int typeIndex) {
        for (AbstractFileType type : FILE_TYPES) {
            if (type.getTypeIndex() == typeIndex) {
                return type;
            }
        }
        return null;
    }

    /**
     * @return 该子目录的文件类型，没有则为 null
     */
    public static AbstractFileType getInstanceBySubFolder(String subFolder) {
        for (AbstractFileType type : FILE_TYPES) {
            // A null subFolder matches no type as long as every type's sub-folder is non-null.
            if (type.getSubFolder().equals(subFolder)) {
                return type;
            }
        }
        return null;
    }
}
