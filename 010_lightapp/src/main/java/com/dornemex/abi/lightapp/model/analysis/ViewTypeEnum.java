/*
 * View types, each paired with a fixed string code that is stored in place of the constant name
 * and mapped back by fromPersistance.
 */
package com.dornemex.abi.lightapp.model.analysis;

import com.dornemex.abi.util.StringUtils;

public enum  ViewTypeEnum {

    LONGER("1"),
    SQUARE("2"),
    DASHBOARD("3"),

    RPT("4") ;

    private String id;

    ViewTypeEnum(String id) {
        this.id = id;
    }

    public String toPersistance(){
        return id;
    }

    /**
     * Scans the constants in order and returns the first whose code equals the argument, so "3"
     * gives DASHBOARD and "5" gives null.
     */
    public static ViewTypeEnum fromPersistance(String id){

        if(StringUtils.isNotEmpty(id)){
            for(ViewTypeEnum viewTypeEnum : ViewTypeEnum.values()){
                if(viewTypeEnum.toPersistance().equals(id)){
                    return viewTypeEnum;
                }
            }
        }

        return null;
    }

}
