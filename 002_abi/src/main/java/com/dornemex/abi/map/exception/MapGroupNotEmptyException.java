/*
 * Map error for deleting a map group that is not empty, built from MAP_GROUP_NOT_EMPTY alone.
 */
package com.dornemex.abi.map.exception;

/**
 * 删除的地图分组不为空
 */
public class MapGroupNotEmptyException extends MapException
{
    private static final long serialVersionUID = -7893286151292773603L;

    public MapGroupNotEmptyException()
    {
        super(ErrorCode.MAP_GROUP_NOT_EMPTY);
    }
}
