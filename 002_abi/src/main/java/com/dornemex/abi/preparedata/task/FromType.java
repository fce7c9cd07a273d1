/*
 * Entry paths for data extraction, persisted by constant name; fromPersistance returns null for an
 * unknown or null name.
 */
package com.dornemex.abi.preparedata.task;

public enum FromType {

    subject, bill, box, publish, dsbRef, timingPushEmail, timingPushRobot, nocodeCard;

    public String toPersistance() {
        return name();
    }

    public static FromType fromPersistance(String name) {
        for (FromType enm : FromType.values()) {
            if (enm.toPersistance().equals(name)) {
                return enm;
            }
        }
        return null;
    }
}
