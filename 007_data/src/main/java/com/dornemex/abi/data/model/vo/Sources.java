/*
 * Holds an ordered list of data sources and answers name-based questions about it: finding one
 * source, its type with a caller-supplied fallback, a name-keyed map and the set of source hash
 * codes. Each query walks whatever list was last set.
 */
package com.dornemex.abi.data.model.vo;

import com.dornemex.abi.data.model.designtime.AbstractSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 数据来源容器
 */
public class Sources {
    private List<AbstractSource> sources = new ArrayList<AbstractSource>();

    public List<AbstractSource> getSources() {
        // Returns the live list itself, so callers that add to it change this container.
        return this.sources;
    }

    public void setSources(List<AbstractSource> sources) {
        this.sources = sources;
    }

    /**
     * 根据数据源名称获取对应的数据源，找不到时返回null
     */
    public AbstractSource getSource(String sourceName) {
        for (AbstractSource source : sources) {
            // Calls equals on each stored name, so every source must have a non-null name; the
            // first match wins.
            if (source.getName().equals(sourceName)) {
                return source;
            }
        }
        return null;
    }

    /**
     * 根据数据源名称获取数据源类型
     */
    public String getSourceType(String sourceName, String notFindName) {
        AbstractSource foundSource = this.getSource(sourceName);
        return null == foundSource ? notFindName : foundSource.getType().toString();
    }
    /**
     * 将数据源集合直接转成数据源名称:数据源的映射表
     */
    public Map<String, AbstractSource> getSourceMap() {
        Map<String, AbstractSource> sourceMap = new HashMap<String, AbstractSource>(this.sources.size());
        for (AbstractSource source : this.sources) {
            // With duplicate names the later source overwrites the earlier entry.
            sourceMap.put(source.getName(), source);
        }
        return sourceMap;
    }

    /**
     * 返回数据源集合中包含的所有数据源的hashcode的集合
     */
    public Set<String> getSourceHashCodeSet() {
        Set<String> sourceHashCodeSet = new HashSet<String>(this.sources.size());
        for (AbstractSource source : this.sources) {
            sourceHashCodeSet.add(source.getSourceHashCode());
        }
        return sourceHashCodeSet;
    }
}
