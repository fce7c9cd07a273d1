/*
 * Lists the kinds of data source and maps each one to the integer stored in XML, 1 to 3.
 */
package com.dornemex.abi.datasource.model.source;

public enum ABISourceType {

    DBSource,
    APP_PLATFORM,
    API

    ;

    public int toPersistence() {
        switch (this) {
            case DBSource:
                return 1;
            case APP_PLATFORM:
                return 2;
            case API:
                return 3;
        }
        return 1;
    }

    /**
     * Unknown numbers map back to DBSource. For example, fromPersistence(7) returns DBSource
     * instead of failing.
     */
    public static ABISourceType fromPersistence(int type) {
        switch (type) {
            case 1:
                return DBSource;
            case 2:
                return APP_PLATFORM;
            case 3:
                return API;
        }
        return DBSource;
    }

}
