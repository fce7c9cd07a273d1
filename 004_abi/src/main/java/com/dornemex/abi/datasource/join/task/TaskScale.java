package com.dornemex.abi.datasource.join.task;

/**
 * JOIN任务的大小分类，根据涉及的行数来定。
 * 
 * 
 * 
 */
public enum TaskScale {
    
    /** 小规模任务。 **/
	SMALL,
	/** 中型规模任务。 **/
	MEDIUM,
	/** 大型规模任务。 **/
	LARGE;
	
	/**
	 * 以枚举的序号作为优先级。
	 * 
	 * 
	 * @return 任务优先级
	 */
	public int getPriority() {
		// The priority follows declaration order, so reordering the constants changes the
		// priorities.
		return this.ordinal();
	}
	
	/**
	 * 根据行数返回不同大小（任务size） 的级别。
	 * 
	 * 不超过5万为小，不超过10万为中，其余为大。
	 * 
	 * 
	 * @param size 体量规模大小
	 * @return 计算规模
	 */
	public static TaskScale scaleOf(long size) {
	    // Boundaries: 50000 is SMALL, 50001 is MEDIUM, 100000 is MEDIUM, and 100001 is LARGE.
	    // Negative totals such as the initial -1 are SMALL.
	    if(size<=50000) {
            return SMALL;
        } else if(size<=100000 && size >50000) {
            return MEDIUM;
        }
        return LARGE;
	}
	
}
