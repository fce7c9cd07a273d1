/*
 * Describes a data file built by joining several entities: the set of entity names taking part and
 * the file names in the order they were added.
 */
package com.dornemex.abi.common.cache;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * 多个实体关联后的数据文件：参与关联的实体名和按顺序的文件名
 */
public class CacheJoinDataFile implements Serializable {
    private static final long serialVersionUID = 4416377127381093475L;
    private Set<String> keys;
    private List<String> names = new ArrayList<String>(2);

    public Set<String> getKeys() {
        return keys;
    }

    public void setKeys(Set<String> keys) {
        this.keys = keys;
    }

    public void addFileName(String fileName) {
        names.add(fileName);
    }

    /**
     * Returns a new array on each call, so writing into it leaves the internal list unchanged.
     */
    public String[] getNames() {
        return names.toArray(new String[0]);
    }
}
