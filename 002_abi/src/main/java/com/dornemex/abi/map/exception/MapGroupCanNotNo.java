/*
 * Map error for putting a map in no group, built from the MAP_GROUP_CAN_NOT_NO code alone.
 */
package com.dornemex.abi.map.exception;

/**
 * 地图分组不允许设置为无组
 */
public class MapGroupCanNotNo extends MapException {

    private static final long serialVersionUID = 1005179457585772824L;

    public MapGroupCanNotNo() {
        super(ErrorCode.MAP_GROUP_CAN_NOT_NO);
    }
}
