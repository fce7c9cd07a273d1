package com.dornemex.abi.etl.batch.config;

/**
 * 过滤表达式树访问者接口
 * <p>
 * 用于遍历表达式树。SQL 生成等逻辑通过此接口实现。
 * </p>
 *
 * @param <T> 返回值类型
 */
public interface FilterNodeVisitor<T> {

    /**
     * 访问逻辑与节点
     *
     * @param node 逻辑与节点
     * @return 访问结果
     */
    T visitAnd(AndNode node);

    /**
     * 访问逻辑或节点
     *
     * @param node 逻辑或节点
     * @return 访问结果
     */
    T visitOr(OrNode node);

    /**
     * 访问逻辑非节点
     *
     * @param node 逻辑非节点
     * @return 访问结果
     */
    T visitNot(NotNode node);

    /**
     * 访问比较节点
     *
     * @param node 比较节点
     * @return 访问结果
     */
    T visitCompare(CompareNode node);
}
