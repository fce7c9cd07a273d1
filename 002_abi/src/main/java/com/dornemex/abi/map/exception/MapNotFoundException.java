/*
 * Map error for a missing map file, built from the MAP_NOT_FOUND code alone.
 */
package com.dornemex.abi.map.exception;

/**
 * 地图文件不存在
 *
 */
public class MapNotFoundException extends MapException
{
    private static final long serialVersionUID = 8650648223608720051L;

    public MapNotFoundException()
    {
        super(ErrorCode.MAP_NOT_FOUND);
    }

}
