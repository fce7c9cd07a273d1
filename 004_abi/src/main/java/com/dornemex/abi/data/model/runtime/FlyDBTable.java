package com.dornemex.abi.data.model.runtime;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class FlyDBTable extends Table<Field> {

    private Set<String> entryNames;

    private Map<String, String> entryNameMaps;

    private Map<String, FlyDBTable> entryMaps;

    public Set<String> getEntryNames() {
        return entryNames;
    }

    /**
     * set entry name set
     *
     * @param entryNames entryNames
     */
    public void setEntryNames(Set<String> entryNames) {
        // Stores the caller's set itself, so later addEntryName calls write into it.
        this.entryNames = entryNames;
    }

    public Map<String, String> getEntryNameMaps() {
        return entryNameMaps;
    }

    /**
     * set entry name id/name map
     *
     * @param entryNameMaps entryNameMaps
     */
    public void setEntryNameMaps(Map<String, String> entryNameMaps) {
        this.entryNameMaps = entryNameMaps;
    }

    /**
     * add entry name
     *
     * @param name        name
     * @param displayName displayName
     */
    public void addEntryName(String name, String displayName) {
        // Collections are created lazily, so the getters return null until a setter or add call
        // runs.
        if (entryNames == null) {
            entryNames = new HashSet<String>(8);
        }
        entryNames.add(name);
        if (entryNameMaps == null) {
            entryNameMaps = new HashMap<String, String>(8);
        }
        // The set and the map are keyed by the same name. Adding a name again keeps one set entry
        // and replaces its display name.
        entryNameMaps.put(name, displayName);
    }

    public Map<String, FlyDBTable> getEntryMaps() {
        return entryMaps;
    }

    /**
     * set entry maps
     *
     * @param entryMaps entryMaps
     */
    public void setEntryMaps(Map<String, FlyDBTable> entryMaps) {
        this.entryMaps = entryMaps;
    }

    /**
     * add entry
     *
     * @param name     name
     * @param subtable subtable
     */
    public void addEntry(String name, FlyDBTable subtable) {
        if (entryMaps == null) {
            entryMaps = new HashMap<String, FlyDBTable>(8);
        }
        // A repeated name replaces the earlier subtable.
        entryMaps.put(name, subtable);
    }

}
