/*
 * Orders memory warning levels by priority, each with the lowest usage ratio that reaches it.
 */
package com.dornemex.abi.common.memory;

/**
 * 内存（老年代）占用的告警级别，按优先级从低到高；minRatio 为达到该级别的最低占用率
 */
public enum MemWarningLevel {

    NORMAL(0, 0D),

    BLUE(1, 0.7D),

    YELLOW(2, 0.8D),

    ORANGE(3, 0.85D),

    RED(4, 0.9D);

    private final int priority;

    private final double minRatio;

    MemWarningLevel(int priority, double minRatio) {
        this.priority = priority;
        this.minRatio = minRatio;
    }

    public int getPriority() {
        return priority;
    }

    public double getMinRatio() {
        return minRatio;
    }

    /**
     * 占用率所达到的最高级别
     */
    public static MemWarningLevel fromRatio(double ratio) {
        MemWarningLevel level = NORMAL;
        for (MemWarningLevel value : values()) {
            // Keeps the highest-priority level whose threshold is met. For example, 0.87 yields
            // ORANGE, exactly 0.7 yields BLUE, and a negative ratio stays NORMAL.
            if (ratio >= value.minRatio && value.priority > level.priority) {
                level = value;
            }
        }
        return level;
    }
}
