/*
 * Wraps a list of ImageModel, read through its only getter.
 */
package com.dornemex.abi.imagelibrary.model;

import java.util.List;

/**
 * 图形列表
 *
 */
public class ImageList {

	private List<ImageModel> images;

	public List<ImageModel> getImages() {
		return images;
	}
}
