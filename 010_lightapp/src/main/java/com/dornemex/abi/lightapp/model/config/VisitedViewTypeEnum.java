/*
 * Card and list view types with the string codes "1" and "2", converted to and from the constants
 * by toPersistance and fromPersistance.
 */
package com.dornemex.abi.lightapp.model.config;

import com.dornemex.abi.util.StringUtils;

public enum  VisitedViewTypeEnum {

    CARD_VIEW_TYPE("1"),

    LIST_VIEW_TYPE("2");

    private String id;

    VisitedViewTypeEnum(String id) {
        this.id = id;
    }

    public String toPersistance(){
        return id;
    }

    /**
     * Returns the first constant whose code equals the argument, so "2" gives LIST_VIEW_TYPE and
     * an unmatched code gives null.
     */
    public static VisitedViewTypeEnum fromPersistance(String id){

        if(StringUtils.isNotEmpty(id)){
            for(VisitedViewTypeEnum visitedViewTypeEnum : VisitedViewTypeEnum.values()){
                if(visitedViewTypeEnum.toPersistance().equals(id)){
                    return visitedViewTypeEnum;
                }
            }
        }

        return null;
    }
}
