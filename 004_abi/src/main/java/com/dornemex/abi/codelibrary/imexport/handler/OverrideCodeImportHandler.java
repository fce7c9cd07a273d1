/*
 * Imports a code over an existing one: handle keeps the existing code's id, copies the packaged
 * file into persistent storage, places the code in a new or the existing category and updates the
 * row. finish then deletes the replaced file and cancel deletes the newly copied one; both read
 * the paths that handle leaves on the item's data.
 */
package com.dornemex.abi.codelibrary.imexport.handler;

import com.dornemex.abi.codelibrary.exception.CodeLibException;
import com.dornemex.abi.codelibrary.exception.ErrorCode;
import com.dornemex.abi.codelibrary.imexport.model.CodeData;
import com.dornemex.abi.codelibrary.imexport.model.CodeMeta;
import com.dornemex.abi.codelibrary.imexport.model.ImportContext;
import com.dornemex.abi.codelibrary.imexport.model.ImportItem;
import com.dornemex.abi.codelibrary.model.CodeCategoryPO;
import com.dornemex.abi.codelibrary.model.CodeCategoryVO;
import com.dornemex.abi.codelibrary.model.CodeLibOpLogEnum;
import com.dornemex.abi.codelibrary.model.CodePO;
import com.dornemex.abi.codelibrary.model.CodeVO;
import com.dornemex.abi.common.exception.AbstractException;
import com.dornemex.abi.filesystem.manager.FileFactory;
import com.dornemex.abi.filesystem.manager.api.IFile;
import com.dornemex.abi.filesystem.manager.api.IFileUpdater;
import com.dornemex.abi.filesystem.manager.api.IFileVisitor;
import com.dornemex.abi.filesystem.manager.model.FileResourceInfo;
import com.dornemex.abi.filesystem.manager.model.PersistentFileType;
import com.dornemex.abi.filesystem.manager.model.ResourceFromType;
import com.dornemex.abi.oplog.model.OpLogActionType;
import com.dornemex.abi.oplog.model.OpLogBO;
import com.dornemex.abi.util.CollectionUtils;
import com.dornemex.abi.util.IntegratedHelper;
import com.dornemex.abi.util.OpLogUtil;
import com.dornemex.abi.util.StringUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * @ClassName OverrideCodeImportHandler
 * @Description 覆盖导入执行器
 */
public class OverrideCodeImportHandler extends AbstractCodeImportHandler {

	public OverrideCodeImportHandler(ImportContext importContext) {
		super(importContext);
	}

	@Override
	public void handle(ImportItem<CodeMeta, CodeData> importItem) throws AbstractException {
		try {
			CodeData data = importItem.getData();

			// 如果导入冲突需要覆盖预置用户创建的代码，且当前用户不是预置用户，忽略当前导入项
			CodeVO existsCode = data.getExistsCode();
			CodePO newCode = data.getNewCode();
			String presetUserId = IntegratedHelper.getPresetUserId();
			// Returning here happens before setPath, so finish finds no new path and keeps the
			// original file, as long as the new code carried no path beforehand.
			if (presetUserId.equals(existsCode.getCreatorId()) && !presetUserId.equals(importContext.getUserContext().getUserId())) {
				return;
			}

			// 构造代码文件对象
			FileResourceInfo fileResourceInfo = new FileResourceInfo();
			// The file is tied to the existing code's id, since the updated row keeps that id.
			fileResourceInfo.setFromId(existsCode.getId());
			fileResourceInfo.setDisplayName(newCode.getDisplayName());
			fileResourceInfo.setFromType(ResourceFromType.CODELIBRARY);

			// 从导入包中复制代码文件
			CodeMeta meta = importItem.getMeta();
			IFileVisitor cacheFile = importContext.getEntryFileCache().get(meta.getExportPath());
			IFile codeFile = FileFactory.newPersistentFile(importContext.getUserContext(), fileResourceInfo, PersistentFileType.CODE_LIB);
			// A missing cached entry drops the item before any database change, leaving the
			// existing code and its file as they were.
			if (cacheFile == null || !cacheFile.exists()) {
				return;
			}
			FileFactory.copy(cacheFile, codeFile, true);

			// 更新代码
			newCode.setId(existsCode.getId());
			// Together with the existing id set just before, this path makes updateCode rewrite
			// the existing row so that it points at the new file.
			newCode.setPath(codeFile.getName());
			newCode.setModifierId(importContext.getUserContext().getUserId());
			// 如果数据包中没有新分组，将代码放到已有分组下
			newCode.setCategoryId(CollectionUtils.isNotEmpty(data.getNewCategories())? data.getNewCategories().get(0).getId() : data.getExistsCategory().getId());
			// 新增新建的分组
			for (CodeCategoryPO category : data.getNewCategories()) {
				// Categories are inserted before updateCode so that the category chosen above
				// exists; for example, with new categories [A, B] the code is moved into A, the
				// first one listed.
				getCodeLibDao().insertCategory(category);
				List<String> params = Collections.singletonList(category.getName());
				OpLogUtil.addLog(
						new OpLogBO(OpLogActionType.IMPORT, CodeLibOpLogEnum.NEW_CATEGORY.getOpDesc(), params));
			}
			getCodeLibDao().updateCode(newCode);

			// 记录代码导入日志
			CodeCategoryVO categoryVO = getCodeLibDao().queryCategoryById(newCode.getCategoryId());
			List<String> params = Arrays.asList(categoryVO.getName(), newCode.getDisplayName());
			OpLogUtil.addLog(new OpLogBO(OpLogActionType.IMPORT, CodeLibOpLogEnum.NEW_CODE.getOpDesc(), params));
		} catch (CodeLibException e) {
			// A CodeLibException keeps its own error code; other exceptions are wrapped with
			// IMPORT_CODE_ERROR.
			throw e;
		} catch (Exception e) {
			throw new CodeLibException(e, ErrorCode.IMPORT_CODE_ERROR);
		}
	}

	@Override
	public void finish(ImportItem<CodeMeta, CodeData> importItem) {
		CodeData data = importItem.getData();
		if (StringUtils.isEmpty(data.getNewCode().getPath())) {
			// 新代码没有路径，说明导入时没有写入文件（如忽略了预置用户的代码），不能删除原来的文件
			return;
		}
		// 删除用户原先的代码文件
		IFileUpdater fileUpdater = FileFactory.newFileUpdater(importContext.getUserContext(), PersistentFileType.CODE_LIB, data.getExistsCode().getPath());
		// The updater was built on the existing code's path as loaded before the update, so it
		// names the replaced file even though the row now points at the new one.
		if (fileUpdater.exists()) {
			fileUpdater.deleteIgnoreUserId();
		}
	}

	@Override
	public void cancel(ImportItem<CodeMeta, CodeData> importItem) {
		CodeData data = importItem.getData();
		// 删除已导入的代码文件
		IFileUpdater fileUpdater = FileFactory.newFileUpdater(importContext.getUserContext(), PersistentFileType.CODE_LIB, data.getNewCode().getPath());
		// Checking existence lets cancel run for items whose handle returned before copying a
		// file.
		if (fileUpdater.exists()) {
			fileUpdater.delete();
		}
	}

}
