/*
 * Names the image-library operations written to the operation log. Each constant holds a
 * multi-language bridge with a message key, a default Chinese format and the ABI_BIZ_COMMON
 * project, and getOpDesc hands that bridge out. Formats with %1$s, %2$s and %3$s take arguments by
 * position, so callers must pass them in that order.
 */
package com.dornemex.abi.imagelibrary.oplog;

import com.dornemex.abi.common.i18n.Messages;
import com.dornemex.abi.common.i18n.model.MultiLangEnumBridge;

/**
 * 图形库操作日志标示操作信息枚举
 *
 */
public enum ImageLibOpLogEnum {
	/**
	 * 删除公共图片目录“XX”
	 */
	DeleteLibOpLogImagePublicDir(new MultiLangEnumBridge("deleteLibOpLogImagePublicDir", "删除公共图片目录“%s”", Messages.ProjectName.ABI_BIZ_COMMON)),
	/**
	 * Deleting a personal image directory, with one argument: the directory name.
	 */
	DeleteLibOpLogImagePrivateDir(new MultiLangEnumBridge("deleteLibOpLogImagePrivateDir", "删除个人图片目录“%s”", Messages.ProjectName.ABI_BIZ_COMMON)),
	/**
	 * 新增（图片目录“XX”）图片“XX”
	 */
	NewLibImageDir(new MultiLangEnumBridge("newLibImageDir", "新增（图片目录“%1$s”）图片“%2$s”", Messages.ProjectName.ABI_BIZ_COMMON)),
	/**
	 * 编辑（图片目录“XX”）图片“XX”名称为“XX”
	 */
	EditLibImageDir(new MultiLangEnumBridge("editLibImageDir", "编辑（图片目录“%1$s”）图片“%2$s”名称为“%3$s”", Messages.ProjectName.ABI_BIZ_COMMON)),
	/**
	 * 删除（图片目录“XX”）图片“XX”
	 */
	DeleteLibImageDir(new MultiLangEnumBridge("deleteLibImageDir", "删除（图片目录“%1$s”）图片“%2$s”", Messages.ProjectName.ABI_BIZ_COMMON)),
	/**
	 * 新增公共图片目录“XX”
	 */
	NewImagePublicDir(new MultiLangEnumBridge("newImagePublicDir", "新增公共图片目录“%s”", Messages.ProjectName.ABI_BIZ_COMMON)),
	/**
	 * Adding a personal image directory, with one argument: its name.
	 */
	NewImagePrivateDir(new MultiLangEnumBridge("newImagePrivateDir", "新增个人图片目录“%s”", Messages.ProjectName.ABI_BIZ_COMMON)),
	/**
	 * 编辑公共图片目录“XX”
	 */
	EditImagePublicDirSingleParam(new MultiLangEnumBridge("editImagePublicDirSingleParam", "编辑公共图片目录“%s”", Messages.ProjectName.ABI_BIZ_COMMON)),
	/**
	 * 编辑公共图片目录“XX”名称为“XX”
	 */
	EditImagePublicDirRenameParam(new MultiLangEnumBridge("editImagePublicDirRenameParam", "编辑公共图片目录“%1$s”名称为“%2$s”", Messages.ProjectName.ABI_BIZ_COMMON)),
	/**
	 * Editing a personal image directory, with one argument: its name.
	 */
	EditImagePrivateDirSingleParam(new MultiLangEnumBridge("editImagePrivateDirSingleParam", "编辑个人图片目录“%s”", Messages.ProjectName.ABI_BIZ_COMMON)),
	/**
	 * Renaming a personal image directory: old name first, then new name.
	 */
	EditImagePrivateDirRenameParam(new MultiLangEnumBridge("editImagePrivateDirRenameParam", "编辑个人图片目录“%1$s”名称为“%2$s”", Messages.ProjectName.ABI_BIZ_COMMON)),
	;

	private MultiLangEnumBridge opDesc;

	ImageLibOpLogEnum(MultiLangEnumBridge opDesc) {
		this.opDesc = opDesc;
	}

	public MultiLangEnumBridge getOpDesc(){
		return opDesc;
	}
}
