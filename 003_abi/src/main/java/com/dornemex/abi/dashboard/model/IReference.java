/*
 * Lets a widget carry a ReferenceMap that DashboardModel collects and replaces by uid.
 */
package com.dornemex.abi.dashboard.model;

/**
 * <pre>
 *
 * 为widget加入外键功能的接口
 * </pre>
 *
 */
public interface IReference {
	public void setRef(ReferenceMap ref);
	public ReferenceMap getRef();
}
