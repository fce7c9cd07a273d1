package com.dornemex.abi.query.common.result.handler;

/**
 * 数据处理接口。<br>
 * 需要特殊处理的数据行，需要将字段设置成对应的数据处理器。<br>
 * 数据处理器不要求有相同的扩展，只需要实现这个接口就可以了。
 */
public interface DataHandler {
    /**
     * 处理数据
     *
     * @param data 原始数据
     * @return 处理过后的数据
     */
    Object handle(Object data);
}
