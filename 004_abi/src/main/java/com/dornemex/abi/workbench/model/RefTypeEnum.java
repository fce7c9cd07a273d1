/*
 * Reference type constants persisted as their exact names. fromPersistence uses valueOf, so an
 * unknown stored string throws IllegalArgumentException.
 */
package com.dornemex.abi.workbench.model;

public enum RefTypeEnum {
    card,
    subject,
    card_dsb,
    qingcenter_qing,
    qingcenter_rpt,
    qingcenter_dsb,
    appmenu_qing,
    appmenu_rpt,
    appmenu_dsb,
    metric_library;

    RefTypeEnum(){}

    public String toPersistence() {
        return this.name();
    }

    public static RefTypeEnum fromPersistence(String name) {
        return valueOf(name);
    }

}
