package com.dornemex.abi.collaboration.access;

/**
 * 多个{@link CheckSpacePermit}的组合模式
 */
public enum Mode {

    /**
     * 与，必须全部通过，一旦DENY则拒绝访问
     */
    AND,
    /**
     * 或，有一个授权成功就能访问
     */
    OR,
}
