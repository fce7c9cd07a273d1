/*
 * Map error for a duplicate map name, built from the MAP_DUPLICATE_NAME code alone.
 */
package com.dornemex.abi.map.exception;

/**
 * 地图重名
 *
 */
public class MapDuplicateNameException extends MapException
{
    private static final long serialVersionUID = -2846532200373588960L;

    public MapDuplicateNameException()
    {
        super(ErrorCode.MAP_DUPLICATE_NAME);
    }
}
