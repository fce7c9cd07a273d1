/*
 * Reference types are stored by their constant name; fromPersistance throws
 * IllegalArgumentException for unknown names.
 */
package com.dornemex.abi.common.ref.model;

public enum RefTypeEnum {
    card, subject, picture, qingcenter, qingcenter_qing, appmenu, appmenu_qing, programableCard,map,guimenu;

    public String toPersistance() {
        return this.name();
    }

    public static RefTypeEnum fromPersistance(String name) {
        return valueOf(name);
    }
}
