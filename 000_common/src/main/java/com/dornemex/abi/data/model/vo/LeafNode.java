package com.dornemex.abi.data.model.vo;

/**
 * 不含子节点的节点，如一张表。
 */
public class LeafNode extends AbstractNode {
}
