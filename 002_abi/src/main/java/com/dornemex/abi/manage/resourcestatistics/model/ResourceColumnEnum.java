/*
 * Lists the resource kinds a statistics query can target, including the combined kinds
 * subject-or-dataset and all types.
 */
package com.dornemex.abi.manage.resourcestatistics.model;

public enum ResourceColumnEnum {
    
    dsb, // 数据集
    
    subject, // 主题
    
    publish, // 发布模型
    
    exPublish, // 外部发布模型
    
    pushConfig, // 推送配置
    
    subOrdsb, // 主题或数据集
    
    allType; // 全部类型
    
    /**
     * Matches the constant name ignoring case, e.g. "PUSHCONFIG" gives pushConfig; null or an
     * unmatched string yields defaultValue.
     */
    public static ResourceColumnEnum getOrDefault(String column, ResourceColumnEnum defaultValue){
        if(column==null){
            return defaultValue;
        }
        for(ResourceColumnEnum columnEnum:values()){
            if(columnEnum.name().equalsIgnoreCase(column)){
                return columnEnum;
            }
        }
        return defaultValue;
    };

}
