/*
 * Base for slice filters, holding only the final hierarchy name it applies to.
 */
package com.dornemex.abi.data.model.runtime.mdd;

/**
 * 多维查询的切片过滤，按层次名作用
 */
public abstract class AbstractFilter {

  private final String name;

  public AbstractFilter(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }
}
