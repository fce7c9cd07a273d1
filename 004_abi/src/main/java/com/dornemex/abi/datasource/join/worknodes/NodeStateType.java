package com.dornemex.abi.datasource.join.worknodes;

/**
 * <p>
 * describe the three possible state for a {@link JoinWorkNode}
 * </p>
 * 
 */
public enum NodeStateType {
	/**
	 * Declaration order sets getPriority: IDLE 0, LOADED 1, FULLLOADED 2. Reordering changes the
	 * priorities.
	 */
	IDLE,
	LOADED,
	FULLLOADED;
	
	/**
	 * get the current state's priority, since the order of a enum is always increase, so using the {@code ordinal}
	 * method.
	 * @return the priority of current state
	 */
	public int getPriority(){
		return this.ordinal();
	}
}
