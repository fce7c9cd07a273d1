package com.dornemex.abi.export.common.model;

/**
 * 对齐定义集合
 *
 */
public enum ExAlign {
	// 横向：左对齐、居中对齐、右对齐
	LEFT, CENTER, RIGHT, 
	// 纵向：顶部对齐、居中对齐、底部对齐
	TOP, MIDDLE, BOTTOM
}
