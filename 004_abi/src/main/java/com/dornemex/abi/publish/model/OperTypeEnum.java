/*
 * Operation types with fixed ints; getOperTypeVal returns the int as text, so QING_RPT gives "3".
 */
package com.dornemex.abi.publish.model;

public enum OperTypeEnum {

    SQUARE_LONGER(0),
    LONGER(1),
    /** 广场*/
    SQUARE(2),
    QING_RPT(3),
    QING_RPT_SNAP(4);

    private int operTypeVal;

    OperTypeEnum(int operTypeVal) {
        this.operTypeVal = operTypeVal;
    }

    public String getOperTypeVal() {
        return String.valueOf(operTypeVal);
    }
}
