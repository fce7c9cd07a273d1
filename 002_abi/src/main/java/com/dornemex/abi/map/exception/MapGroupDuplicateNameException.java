/*
 * Map error for a duplicate map group name, built from the MAP_GROUP_DUPLICATE_NAME code alone.
 */
package com.dornemex.abi.map.exception;

/**
 * 地图分组重名
 */
public class MapGroupDuplicateNameException extends MapException
{
    private static final long serialVersionUID = -5269165451357899534L;

    public MapGroupDuplicateNameException()
    {
        super(ErrorCode.MAP_GROUP_DUPLICATE_NAME);
    }
}
