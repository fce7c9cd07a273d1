package com.dornemex.abi.data.domain.source.mdd;

import com.dornemex.abi.data.exception.mdd.AbstractMDDException;

/**
 * 值迭代器
 * 该类作为结果集对象存在
 *
 * @param <E> 单条数据的类型
 */
public interface ICellIterator<E> {
    /**
     * 判定是否有下一条数据
     */
    boolean hasNext() throws AbstractMDDException;

    /**
     * 每一条数据都是一个map对象，key是维度名称，value是Member
     * 每一个Cell都是有一组维度坐标的，所以使用Map表达
     */
    E next() throws AbstractMDDException;

    /**
     * 关闭当前指示器
     */
    void close() throws AbstractMDDException;
}
