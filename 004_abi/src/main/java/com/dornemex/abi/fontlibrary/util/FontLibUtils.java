/*
 * Deletes a user's stored font-library files. Each name becomes a font-library file updater from
 * the file factory, and only files that report they exist are deleted.
 */
package com.dornemex.abi.fontlibrary.util;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.filesystem.manager.FileFactory;
import com.dornemex.abi.filesystem.manager.api.IFileUpdater;
import com.dornemex.abi.filesystem.manager.model.PersistentFileType;

import java.util.List;

/**
 * 字体库工具类
 *
 * @title FontLibUtils
 * @packge com.dornemex.abi.fontlibrary.util
 */
public class FontLibUtils {

	public static void deleteFontFiles(UserContext userContext, List<String> fileNames){
		// A null list does nothing, and names with no stored file are skipped.
		if (fileNames!=null){
			for (String fileName:fileNames){
				IFileUpdater file = FileFactory.newFileUpdater(userContext, PersistentFileType.FONT_LIB, fileName);
				if (file.exists()) {
					file.delete();
				}
			}
		}
	}
}
