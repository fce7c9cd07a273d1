/*
 * Wraps a list of ImageCategory in one field, read through its getter.
 */
package com.dornemex.abi.imagelibrary.model;

import java.util.List;

/**
 * 图形类别列表
 *
 */

public class ImageCategoryList {

	private List<ImageCategory> imageCategories;

	public List<ImageCategory> getImageCategories() {
		return imageCategories;
	}

}
