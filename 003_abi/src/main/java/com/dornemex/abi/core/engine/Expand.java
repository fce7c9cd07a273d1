/*
 * Holds one expansion state of a tree dimension as its ordered member keys, whose last position is
 * the expanded level.
 */
package com.dornemex.abi.core.engine;

/**
 * 树形维度的一个展开状态：从该方向首个维度起，到被展开成员所在维度为止的各维成员值（父子维度为成员 id）。
 */
public class Expand {

    private final String[] _keys;

    public Expand(String[] keys) {
        _keys = keys;
    }

    public String[] getKeys() {
        return _keys;
    }

    /**
     * 被展开成员所在维度在其方向上的位置
     */
    public int getLevel() {
        return _keys.length - 1;
    }
}
