/*
 * Holds the settings for a union step: a list of upstream sources, a list of downstream fields
 * with the upstream field each node supplies, an optional source-tag column and a mode.
 * UnionConfig owns a list of UnionSource and a list of UnionFieldMapping, and each
 * UnionFieldMapping owns a list of UnionFieldSource that getSourceFieldName searches by node ID.
 * Defaults are a tag column named "_data_source" that is switched on, and APPEND mode. Both lists
 * stay null until set, and lists are kept by reference with no validation.
 */
package com.dornemex.abi.etl.batch.config;

import java.util.List;

/**
 * UNION节点配置类
 * 
 * 用于配置UNION类型节点的各种行为，包括：
 * - 上游数据源列表
 * - 字段映射配置
 * - UNION操作模式
 * 
 * 字段映射使用字段名称（指定每个节点对应的字段），
 * 支持节点ID到实际字段名称的映射
 * 
 */
public class UnionConfig {
    
    /**
     * 上游数据源列表配置
     * 包含所有参与UNION操作的上游节点信息
     */
    private List<UnionSource> sources;

    /**
     * 是否添加数据源标识列
     */
    private boolean addSourceTag = true;


    /**
     * 数据源标签列名（当 addSourceTag 为 true 时使用）
     */
    private String sourceColumnName = "_data_source";
    
    /**
     * UNION操作模式
     * 控制UNION操作的严格程度
     */
    private UnionMode mode = UnionMode.APPEND;

    
    /**
     * 字段映射配置
     * 定义上游节点字段到下游节点字段的映射关系
     */
    private List<UnionFieldMapping> fieldMappings;

    
    /**
     * 默认构造函数
     */
    public UnionConfig() {

    }


    
    /**
     * 带数据源列表的构造函数
     */
    public UnionConfig(List<UnionSource> sources) {
        // Only the source list is set, so the tag flag, column name and mode keep their defaults
        // and fieldMappings stays null.
        this.sources = sources;
    }

    public UnionConfig(List<UnionSource> sources, boolean addSourceTag) {
        this.sources = sources;
        this.addSourceTag = addSourceTag;
    }

    /**
     * Returns null when the object was built with the no-argument constructor and no list was set
     * afterwards.
     */
    public List<UnionSource> getSources() {
        return sources;
    }
    
    public void setSources(List<UnionSource> sources) {
        this.sources = sources;
    }
    
    public boolean isAddSourceTag() {
        return addSourceTag;
    }
    
    public void setAddSourceTag(boolean addSourceTag) {
        this.addSourceTag = addSourceTag;
    }

    /**
     * Returned as set whatever addSourceTag holds; nothing here ties the two together.
     */
    public String getSourceColumnName() {
        return sourceColumnName;
    }
    
    public void setSourceColumnName(String sourceColumnName) {
        this.sourceColumnName = sourceColumnName;
    }
    
    public UnionMode getMode() {
        return mode;
    }
    
    public void setMode(UnionMode mode) {
        this.mode = mode;
    }
    
    
    /**
     * Null unless set, because no empty list is created by default.
     */
    public List<UnionFieldMapping> getFieldMappings() {
        return fieldMappings;
    }
    
    public void setFieldMappings(List<UnionFieldMapping> fieldMappings) {
        this.fieldMappings = fieldMappings;
    }
    
    
    /**
     * UNION操作模式枚举
     */
    public enum UnionMode {
        /**
         * 追加模式
         */
        APPEND,
        
        /**
         * 严格模式
         */
        STRICT,
        
        /**
         * 交集模式
         */
        INTERSECTION
    }
    
    /**
     * UNION数据源信息类
     * 描述单个上游节点的基本信息
     */
    public static class UnionSource {
        /**
         * 上游节点的唯一标识
         */
        private String sourceId;
        
        /**
         * 数据源描述信息
         */
        private String description;

        /**
         * A third identifier stored apart from sourceId; it stays null unless the three-argument
         * constructor or setVertexId supplies it.
         */
        private String vertexId;
        
        /**
         * 默认构造函数
         */
        public UnionSource() {}
        
        /**
         * 带参数的构造函数
         */
        public UnionSource(String sourceId, String description) {
            this.sourceId = sourceId;
            this.description = description;
        }

        public UnionSource(String sourceId, String description, String vertexId) {
            this.sourceId = sourceId;
            this.description = description;
            this.vertexId = vertexId;
        }

        public String getSourceId() {
            return sourceId;
        }
        
        public void setSourceId(String sourceId) {
            this.sourceId = sourceId;
        }
        
        public String getDescription() {
            return description;
        }
        
        public void setDescription(String description) {
            this.description = description;
        }

        public String getVertexId() {
            return vertexId;
        }
        
        public void setVertexId(String vertexId) {
            this.vertexId = vertexId;
        }
        
        @Override
        public String toString() {
            // Unset fields print as the text null inside the quotes.
            return "UnionSource{" +
                    "sourceId='" + sourceId + '\'' +
                    ", description='" + description + '\'' +
                    ", vertexId='" + vertexId + '\'' +
                    '}';
        }
    }
    
    /**
     * UNION字段映射类
     * 定义多个上游节点字段如何映射到一个下游字段
     * 每个UnionFieldMapping将多个上游字段聚合为一个下游字段
     */
    public static class UnionFieldMapping {
        /**
         * 下游字段名称（映射后的统一字段名称）
         */
        private String name;
        
        /**
         * 显示别名（可以为空）
         */
        private String alias;
        
        /**
         * 上游字段源列表
         * 定义多个上游节点的字段如何聚合到这个下游字段
         */
        private List<UnionFieldSource> sources;
        
        /**
         * 默认构造函数
         */
        public UnionFieldMapping() {}
        
        /**
         * 带参数的构造函数
         */
        public UnionFieldMapping(String name, String alias, List<UnionFieldSource> sources) {
            // The list is stored as passed, so later changes by the caller to that list show up
            // here.
            this.name = name;
            this.alias = alias;
            this.sources = sources;
        }
        
        public String getName() {
            return name;
        }
        
        public void setName(String name) {
            this.name = name;
        }
        
        public String getAlias() {
            return alias;
        }
        
        public void setAlias(String alias) {
            this.alias = alias;
        }
        
        public List<UnionFieldSource> getSources() {
            return sources;
        }
        
        public void setSources(List<UnionFieldSource> sources) {
            this.sources = sources;
        }
        
        /**
         * 根据节点ID获取对应的字段名称
         * 
         * @param nodeId 要查找的节点ID
         * @return 对应的字段名称，如果没有找到则返回null
         */
        public String getSourceFieldName(String nodeId) {
            // A null list means no node has a mapping for this field.
            if (sources == null) {
                return null;
            }
            // Scans in list order and returns on the first match, so with entries (a, n1) and (b,
            // n1), a lookup of n1 gives "a" and the second entry is never reached.
            for (UnionFieldSource source : sources) {
                // Null entries and entries with a null node ID are skipped, so a null nodeId
                // argument never matches anything and yields null.
                if (source != null && source.getNodeId() != null && source.getNodeId().equals(nodeId)) {
                    // The field name may itself be null, which the caller cannot tell apart from
                    // no match at all.
                    return source.getFieldName();
                }
            }
            return null;
        }
        
        /**
         * 检查指定节点是否有此字段映射
         * 
         * @param nodeId 要检查的节点ID
         * @return true如果有映射，false否则
         */
        public boolean hasMappingForNode(String nodeId) {
            // Depends on the null return, so an entry (null, "n2") gives false for "n2" even
            // though the node is listed.
            return getSourceFieldName(nodeId) != null;
        }
        
        @Override
        public String toString() {
            // The source list is printed through each UnionFieldSource's own toString.
            return "UnionFieldMapping{" +
                    "name='" + name + '\'' +
                    ", alias='" + alias + '\'' +
                    ", sources=" + sources +
                    '}';
        }
    }
    
    /**
     * UNION字段源映射类
     * 定义单个字段到特定上游节点字段的映射关系
     */
    public static class UnionFieldSource {
        /**
         * 上游字段名称
         */
        private String fieldName;
        
        /**
         * 对应的上游节点ID
         */
        private String nodeId;
        
        /**
         * 默认构造函数
         */
        public UnionFieldSource() {}
        
        /**
         * 带参数的构造函数
         */
        public UnionFieldSource(String fieldName, String nodeId) {
            // Argument order is field name first, then node ID, the reverse of how
            // getSourceFieldName looks entries up.
            this.fieldName = fieldName;
            this.nodeId = nodeId;
        }
        
        public String getFieldName() {
            return fieldName;
        }
        
        public void setFieldName(String fieldName) {
            this.fieldName = fieldName;
        }
        
        public String getNodeId() {
            return nodeId;
        }
        
        public void setNodeId(String nodeId) {
            this.nodeId = nodeId;
        }
        
        @Override
        public String toString() {
            return "UnionFieldSource{" +
                    "fieldName='" + fieldName + '\'' +
                    ", nodeId='" + nodeId + '\'' +
                    '}';
        }
    }
    
    @Override
    public String toString() {
        // The nested lists print through their elements' toString methods, giving the whole
        // configuration tree on one line.
        return "UnionConfig{" +
                "sources=" + sources +
                ", fieldMappings=" + fieldMappings +
                ", addSourceTag=" + addSourceTag +
                ", sourceColumnName='" + sourceColumnName + '\'' +
                ", mode=" + mode +
                '}';
    }
}
