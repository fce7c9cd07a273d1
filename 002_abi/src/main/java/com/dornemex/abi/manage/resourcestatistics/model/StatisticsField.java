/*
 * Names the fields a statistics query can sort by; getOrDefault matches a name ignoring case, e.g.
 * "dsbnum" gives DSBNUM, and returns the default for null or unknown names.
 */
package com.dornemex.abi.manage.resourcestatistics.model;

public enum StatisticsField {
    
    SUBJECTNUM,DSBNUM,PUBLISHNUM, PUSHCONFIGNUM, FCREATETIME, TOTAL;
    
    public static StatisticsField getOrDefault(String field, StatisticsField defaultValue){
        if(field==null){
            return defaultValue;
        }
        for(StatisticsField statisticsField:values()){
            if(statisticsField.name().equalsIgnoreCase(field)){
                return statisticsField;
            }
        }
        return defaultValue;
    };

}
