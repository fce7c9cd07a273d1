/*
 * Maps saving-strategy names to the integer codes 0, 1 and 2 and back again, defaulting to all
 * whenever a lookup finds no match.
 */
package com.dornemex.abi.publish.model;

public enum PushRecordSavingStrategy {

    all(0),
    time(1),
    number(2);

    PushRecordSavingStrategy(int savingStrategy) {
        this.savingStrategy = savingStrategy;
    }

    /**
     * The code can be changed through the setter. Because enum constants are shared, such a change
     * alters every later lookup.
     */
    private int savingStrategy;

    public int getSavingStrategy() {
        return savingStrategy;
    }

    public void setSavingStrategy(int savingStrategy) {
        this.savingStrategy = savingStrategy;
    }


    /**
     * The name match is exact and case-sensitive: "time" gives "1", while "Time" or null falls
     * back to "0", the ordinal of all, which equals its code.
     */
    public static String getStrategyByName(String strategy){
        for (PushRecordSavingStrategy pushRecordSavingStrategy : PushRecordSavingStrategy.values()) {
            if(pushRecordSavingStrategy.name().equals(strategy)){
                return String.valueOf(pushRecordSavingStrategy.getSavingStrategy());
            }
        }
        return String.valueOf(all.ordinal());
    }

    /**
     * Unknown codes, such as 5, return all.
     */
    public static PushRecordSavingStrategy getStrategyByIndex(int index){
        for (PushRecordSavingStrategy pushRecordSavingStrategy : PushRecordSavingStrategy.values()) {
            if(pushRecordSavingStrategy.getSavingStrategy() == index){
                return pushRecordSavingStrategy;
            }
        }
        return all;
    }


}
