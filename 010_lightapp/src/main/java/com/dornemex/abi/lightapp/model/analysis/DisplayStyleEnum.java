/*
 * Maps the list display styles to the codes "1" and "2" that are used when the value is stored or
 * sent as JSON.
 */
package com.dornemex.abi.lightapp.model.analysis;

import com.dornemex.abi.util.StringUtils;

public enum DisplayStyleEnum {

    /** 缩略图 **/
    THUMNAIL("1"),
    /** 执行动作 **/ 
    EXECUTION("2");
    
    private String id;
    
    DisplayStyleEnum(String id){
        this.id = id;
    }
    
    public String toPersistance(){ return this.id; }
    
    /**
     * Null, empty or unmatched codes give null instead of an error; for example, "2" gives
     * EXECUTION and "3" gives null.
     */
    public static DisplayStyleEnum fromPersistance(String id){
        
        if(StringUtils.isNotEmpty(id)){
            for (DisplayStyleEnum displayStyleEnum : DisplayStyleEnum.values() ) {
                if(displayStyleEnum.toPersistance().equals(id))
                    return displayStyleEnum;
            }
        }
        return null;
    }
}
