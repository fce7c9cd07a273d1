/*
 * A detail object for an app-menu publish. The full path name is fixed when the object is built,
 * while the publish name, target type and handed-over flag are filled in later through the
 * IPublishDetailProvider setters.
 */
package com.dornemex.abi.publish.target.appmenu.model;

import com.dornemex.abi.util.IPublishDetailProvider;

/**
 * A publish to the host's app menu: its full path name is the menu path it was published to.
 */
public class AppMenuPublishVO implements IPublishDetailProvider {

	/**
	 * Final and set only by the constructor, so the path cannot change after the domain builds the
	 * object.
	 */
	private final String fullPathName;
	private String publishName;
	/**
	 * Reads 0 until setPublishTargetType is called.
	 */
	private int publishTargetType;
	private boolean hasBeenHandedOver;

	public AppMenuPublishVO(String fullPathName) {
		this.fullPathName = fullPathName;
	}

	@Override
	public String getFullPathName() {
		return fullPathName;
	}

	@Override
	public void setPublishName(String publishName) {
		this.publishName = publishName;
	}

	@Override
	public String getPublishName() {
		return publishName;
	}

	@Override
	public void setPublishTargetType(int publishTargetType) {
		this.publishTargetType = publishTargetType;
	}

	@Override
	public int getPublishTargetType() {
		return publishTargetType;
	}

	@Override
	public void setHasBeenHandedOver(boolean hasBeenHandedOver) {
		this.hasBeenHandedOver = hasBeenHandedOver;
	}

	@Override
	public boolean isHasBeenHandedOver() {
		return hasBeenHandedOver;
	}
}
