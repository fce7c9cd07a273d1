/*
 * Imports a code that does not exist yet: handle copies its packaged file into persistent code
 * library storage, inserts the new categories and the code row, logs both, and makes outside
 * references that name the code by path use its id instead. cancel deletes the copied file through
 * the path that handle stored.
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
import com.dornemex.abi.common.exception.AbstractException;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.namespace.NameSpace;
import com.dornemex.abi.common.ref.OutsideRefUpdater;
import com.dornemex.abi.common.ref.OutsideRefUpdaterFactory;
import com.dornemex.abi.common.ref.model.PathModel;
import com.dornemex.abi.filesystem.manager.FileFactory;
import com.dornemex.abi.filesystem.manager.api.IFile;
import com.dornemex.abi.filesystem.manager.api.IFileUpdater;
import com.dornemex.abi.filesystem.manager.api.IFileVisitor;
import com.dornemex.abi.filesystem.manager.model.FileResourceInfo;
import com.dornemex.abi.filesystem.manager.model.PersistentFileType;
import com.dornemex.abi.filesystem.manager.model.ResourceFromType;
import com.dornemex.abi.oplog.model.OpLogActionType;
import com.dornemex.abi.oplog.model.OpLogBO;
import com.dornemex.abi.util.JsonUtil;
import com.dornemex.abi.util.OpLogUtil;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * @ClassName InitialCodeImportHandler
 * @Description 首次导入执行器
 */
public class InitialCodeImportHandler extends AbstractCodeImportHandler {

	public InitialCodeImportHandler(ImportContext importContext) {
		super(importContext);
	}

	@Override
	public void handle(ImportItem<CodeMeta, CodeData> importItem) throws AbstractException {
		try {
			CodeData data = importItem.getData();

			// 构造代码文件对象
			CodePO newCode = data.getNewCode();
			// Ties the persistent file to the new code's id and display name.
			FileResourceInfo fileResourceInfo = new FileResourceInfo();
			fileResourceInfo.setFromId(newCode.getId());
			fileResourceInfo.setDisplayName(newCode.getDisplayName());
			fileResourceInfo.setFromType(ResourceFromType.CODELIBRARY);

			// 从导入包中复制代码文件
			CodeMeta meta = importItem.getMeta();
			// The cache is keyed by the entry's export path in the package; if the entry is absent
			// or gone, no copy is made, but the code row is still inserted with the file name.
			IFileVisitor cacheFile = importContext.getEntryFileCache().get(meta.getExportPath());
			IFile codeFile = FileFactory.newPersistentFile(importContext.getUserContext(), fileResourceInfo,
					PersistentFileType.CODE_LIB);
			if (cacheFile != null && cacheFile.exists()) {
				FileFactory.copy(cacheFile, codeFile, true);
			}
			// Set whether or not a copy was made; cancel deletes by this path.
			newCode.setPath(codeFile.getName());

			// 新增新建的分组和代码
			for (CodeCategoryPO category : data.getNewCategories()) {
				// Categories are inserted before the code, so a code placed in a new category
				// finds that category when it is looked up for the log below.
				getCodeLibDao().insertCategory(category);
				List<String> params = Collections.singletonList(category.getName());
				OpLogUtil.addLog(
						new OpLogBO(OpLogActionType.IMPORT, CodeLibOpLogEnum.NEW_CATEGORY.getOpDesc(), params));
			}
			getCodeLibDao().insertCode(newCode);

			// 记录代码导入日志
			CodeCategoryVO categoryVO = getCodeLibDao().queryCategoryById(newCode.getCategoryId());
			List<String> params = Arrays.asList(categoryVO.getName(), newCode.getDisplayName());
			OpLogUtil.addLog(new OpLogBO(OpLogActionType.IMPORT, CodeLibOpLogEnum.NEW_CODE.getOpDesc(), params));

			// 更新引用
			updateCodeRefToId(newCode);
		} catch (CodeLibException e) {
			// A CodeLibException keeps its own error code; every other exception, such as a SQL or
			// file failure, is wrapped with IMPORT_CODE_ERROR.
			throw e;
		} catch (Exception e) {
			throw new CodeLibException(e, ErrorCode.IMPORT_CODE_ERROR);
		}
	}

	@Override
	public void cancel(ImportItem<CodeMeta, CodeData> importItem) {
		CodeData data = importItem.getData();
		// 删除代码文件
		IFileUpdater fileUpdater = FileFactory.newFileUpdater(importContext.getUserContext(),
				PersistentFileType.CODE_LIB, data.getNewCode().getPath());
		// Only the file is removed; this method does not touch the inserted category or code rows.
		fileUpdater.delete();
	}

	/**
	 * 将外部对代码的引用方式更新为代码ID
	 * 
	 * @param codePO
	 * @throws AbstractIntegratedException
	 * @throws SQLException
	 */
	private void updateCodeRefToId(CodePO codePO) throws AbstractIntegratedException, SQLException {
		String codeId = codePO.getId();
		// Queried after insertCode, so the just inserted code and its category resolve to a full
		// path.
		String fullPath = getCodeLibDao().queryCodeFullPath(codeId);

		PathModel pathModel = new PathModel();
		pathModel.setNameSpace(NameSpace.system.toPersistance());
		// The path model holds the system namespace, the full category path as group and the
		// display name; it is JSON-encoded and passed with the new id to each updater.
		pathModel.setGroupName(fullPath);
		pathModel.setName(codePO.getDisplayName());

		// Every updater registered for Code references runs on the context's database executor.
		List<OutsideRefUpdater> refUpdaters = OutsideRefUpdaterFactory.getAllRefUpdater(importContext.getDbExecutor(), "Code");
		for (OutsideRefUpdater refUpdater : refUpdaters) {
			refUpdater.updateRefToIdByFullPath(codeId, JsonUtil.encodeToString(pathModel));
		}
	}

}
