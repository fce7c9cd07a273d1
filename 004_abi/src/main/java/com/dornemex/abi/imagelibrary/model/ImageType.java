/*
 * Lists four image file types: JPG, GIF, PNG and BMP.
 */
package com.dornemex.abi.imagelibrary.model;

/**
 * 图形文件类型
 *
 */
public enum ImageType {
	JPG,
	GIF,
	PNG,
	BMP
}
