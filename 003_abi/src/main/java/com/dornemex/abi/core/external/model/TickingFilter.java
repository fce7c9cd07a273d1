/*
 * Filter listing ticked option texts, with a flag that turns inclusion into exclusion; its type
 * always reports TICKING.
 */
package com.dornemex.abi.core.external.model;

import java.util.List;

public class TickingFilter extends AbstractFilter {
private final FilterType type = FilterType.TICKING;

private List<String> tick;
private Boolean exclude;

@Override
public FilterType getType() {
    return type;
}


/**
 * 已勾选的可选项的值，值为可选项文本的list。
 *
 * @return tick
 */
public List<String> getTickeds() {
    return tick;
}

public void setTickeds(List<String> tick) {
    this.tick = tick;
}

/**
 * 是否不包含。 反转“勾选”（包含）的意思。
 *
 * @return 是否不包含。注意null被视为false
 */
public boolean isExclude() {
    // Unset reads as false, meaning the ticked values are kept.
    return exclude != null && exclude;
}

public void setExclude(Boolean exclude) {
    this.exclude = exclude;
}
}
