/*
 * Map error for empty map data, built from the MAP_EMPTY code alone.
 */
package com.dornemex.abi.map.exception;

/**
 * 地图数据为空
 *
 */
public class MapEmptyException extends MapException
{
    private static final long serialVersionUID = 4734251595818638755L;

    public MapEmptyException()
    {
        super(ErrorCode.MAP_EMPTY);
    }
}
