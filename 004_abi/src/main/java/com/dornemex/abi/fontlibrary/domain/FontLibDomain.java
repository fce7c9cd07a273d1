/*
 * Manages an account's font library: it validates, adds, updates, removes, pages through, exports
 * and imports fonts, and keeps two generated files (a CSS file of font-face rules and a JS script
 * that registers code/display-name pairs) in step with the stored fonts. Each write path first
 * takes the per-account operation lock, then opens a transaction with tx.beginRequired(). Inside
 * it, the path changes rows through FontLibDao, copies uploaded temp files into persistent font
 * storage, and rebuilds both generated files. Files persisted during a failed attempt are deleted,
 * and files of replaced fonts are deleted only after the work succeeds. Readers get the generated
 * files from a global session cache that is reloaded from the database, under a separate reload
 * lock, whenever the entry is missing.
 */
package com.dornemex.abi.fontlibrary.domain;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.lock.ILock;
import com.dornemex.abi.common.lock.LockFactory;
import com.dornemex.abi.common.lock.LockRequireException;
import com.dornemex.abi.common.session.SessionUtil;
import com.dornemex.abi.filesystem.manager.FileFactory;
import com.dornemex.abi.filesystem.manager.api.IFile;
import com.dornemex.abi.filesystem.manager.api.IFileVisitor;
import com.dornemex.abi.filesystem.manager.api.IWriteCall;
import com.dornemex.abi.filesystem.manager.model.DynamicFileTypeEnum;
import com.dornemex.abi.filesystem.manager.model.FileResourceInfo;
import com.dornemex.abi.filesystem.manager.model.PersistentFileType;
import com.dornemex.abi.filesystem.manager.model.ResourceFromType;
import com.dornemex.abi.filesystem.manager.model.TempFileType;
import com.dornemex.abi.filesystem.stream.ABIInputStream;
import com.dornemex.abi.fontlibrary.dao.FontLibDao;
import com.dornemex.abi.fontlibrary.exception.CreateZipInputStreamException;
import com.dornemex.abi.fontlibrary.exception.ErrorCode;
import com.dornemex.abi.fontlibrary.exception.FontCodeDuplicatedException;
import com.dornemex.abi.fontlibrary.exception.FontDisplayNameDuplicatedException;
import com.dornemex.abi.fontlibrary.exception.FontDuplicatedException;
import com.dornemex.abi.fontlibrary.exception.FontFilePersistentException;
import com.dornemex.abi.fontlibrary.exception.FontLibException;
import com.dornemex.abi.fontlibrary.exception.FontNoExistException;
import com.dornemex.abi.fontlibrary.exception.NoExportPermissionForPresetFont;
import com.dornemex.abi.fontlibrary.exception.NoFoundImportFileException;
import com.dornemex.abi.fontlibrary.exception.NoRemovePermissionForPresetFont;
import com.dornemex.abi.fontlibrary.exception.ParsePackageMetaException;
import com.dornemex.abi.fontlibrary.exception.ReadDynamicFileException;
import com.dornemex.abi.fontlibrary.exception.UpdateDynamicFileException;
import com.dornemex.abi.fontlibrary.exception.UploadFileNoExistException;
import com.dornemex.abi.fontlibrary.imexport.FontExporter;
import com.dornemex.abi.fontlibrary.imexport.FontImporter;
import com.dornemex.abi.fontlibrary.lplog.FontOpLogEnum;
import com.dornemex.abi.fontlibrary.model.FontEntity;
import com.dornemex.abi.fontlibrary.model.FontPathTypeEnum;
import com.dornemex.abi.fontlibrary.model.FontPo;
import com.dornemex.abi.fontlibrary.model.FontResourcePo;
import com.dornemex.abi.fontlibrary.model.FontVo;
import com.dornemex.abi.fontlibrary.model.HandleConflictFontStrategy;
import com.dornemex.abi.fontlibrary.model.ImExportFontEntity;
import com.dornemex.abi.fontlibrary.model.ImportFontVo;
import com.dornemex.abi.fontlibrary.model.UploadFileInfo;
import com.dornemex.abi.fontlibrary.util.FontLibUtils;
import com.dornemex.abi.imagelibrary.util.ImExportUtil;
import com.dornemex.abi.oplog.model.OpLogActionType;
import com.dornemex.abi.oplog.model.OpLogBO;
import com.dornemex.abi.util.CloseUtil;
import com.dornemex.abi.util.CollectionUtils;
import com.dornemex.abi.util.IOUtil;
import com.dornemex.abi.util.IntegratedHelper;
import com.dornemex.abi.util.LogUtil;
import com.dornemex.abi.util.OpLogUtil;
import com.dornemex.abi.util.StringUtils;
import com.dornemex.abi.util.pagination.PaginationRequestData;
import com.dornemex.abi.util.pagination.PaginationUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;
import java.text.CollationKey;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

public class FontLibDomain {

	/**
	 * Only the account id and user id are read from this context; they decide the lock keys and
	 * cache keys, the preset-role checks, and the creator/modifier stamps.
	 */
	private final UserContext userContext;
	private final IDBExecutor dbExecutor;
	private final ITransactionManagement tx;
	/**
	 * Created lazily by getFontDao(); use that accessor rather than this field.
	 */
	private FontLibDao _fontLibDao;
	/**
	 * Chunk size in bytes for readDynamicFile and readFontFile; a client reads a whole file by
	 * asking for successive offsets 0, 65536, 131072 and so on.
	 */
	private static final int BLOCK_SIZE = 65536;
	private String cssFileTemplate;
	private String jsFileTemplate;
	/**
	 * Holds the font-file loading address that convertIntoQing writes into CSS url() values.
	 */
	private final String prefixPath;

	public FontLibDomain(UserContext userContext, IDBExecutor dbExecutor,
			ITransactionManagement tx, String prefixPath) {
		this.userContext = userContext;
		this.dbExecutor = dbExecutor;
		this.tx = tx;
		// The loading path is appended once here, so each stored font file is later referenced as
		// prefixPath + "?fileName=" + name.
		this.prefixPath = prefixPath + "/abi/loadFontFile.do";
	}

	protected FontLibDao getFontDao() {
		if (_fontLibDao == null) {
			_fontLibDao = new FontLibDao(dbExecutor, userContext);
		}
		return _fontLibDao;
	}

	/**
	 * Every add, update, remove and import for one account is serialised on this key, so two of
	 * them never rebuild the generated files at the same time.
	 */
	protected String getFontLibOperationLockKey() {
		return "font.lib.operate." + userContext.getAccountId();
	}

	/**
	 * This key is separate from the operation lock, so a cache reload does not wait for a long
	 * import and an import does not wait for a reload.
	 */
	protected String getFontLibReLoadFileContentLockKey() {
		return "font.lib.reload." + userContext.getAccountId();
	}

	/**
	 * Returns one block of the cached CSS or JS text, encoded with StringUtils.getBytes. For
	 * example, with 100000 bytes and offset 65536, endIndex is 131072, which is not below 100000,
	 * so bytes 65536..99999 (34464 bytes) come back. Offset 0 gives the first 65536 bytes.
	 */
	public byte[] readDynamicFile(DynamicFileTypeEnum filetype, int offset)
			throws LockRequireException, InterruptedException,
			AbstractIntegratedException, SQLException {
		// 从缓存读文件
		String fileContent = SessionUtil.getGlobalSessionImpl().get(
				filetype.getKey(userContext.getAccountId()));
		// An empty cache entry means it expired or was removed by
		// updateDynamicGenerateFileWithNoTx after a change.
		if (StringUtils.isEmpty(fileContent)) {
			// 失效后需要从数据库重新加载，并设置缓存
			fileContent = reloadFromDbAndGetFileContent(filetype);
		}
		byte[] contentByte = StringUtils.getBytes(fileContent);
		int length = contentByte.length;
		int endIndex = offset + BLOCK_SIZE;
		if (endIndex < length) {
			return Arrays.copyOfRange(contentByte, offset, endIndex);
		} else {
			return Arrays.copyOfRange(contentByte, offset, length);
		}
	}

	/**
	 * Reads at most one block of a stored font file, starting at the byte offset. It returns null
	 * once the offset reaches the end of the file, which tells the caller to stop asking.
	 */
	public byte[] readFontFile(String fileName, int offset)
			throws ReadDynamicFileException {

		IFileVisitor qingFileVisitor = FileFactory.newFileVisitor(
				PersistentFileType.FONT_LIB, fileName);
		ABIInputStream inputStream = null;
		try {
			inputStream = qingFileVisitor.getInputStream();
			inputStream.seek(offset);
			byte[] result = new byte[BLOCK_SIZE];
			int len = inputStream.read(result);
			if (len <= 0) {
				return null;
			}
			// A read can return fewer than BLOCK_SIZE bytes, so the buffer is trimmed to the count
			// actually read.
			return Arrays.copyOf(result, len);
		} catch (IOException e) {
			throw new ReadDynamicFileException(e);
		} finally {
			CloseUtil.close(inputStream);
		}
	}

	/**
	 * Reloads every generated file of the account from the database into the cache and returns the
	 * one asked for. It waits up to 10000 ms for the reload lock and throws LockRequireException
	 * if it does not get it.
	 */
	private String reloadFromDbAndGetFileContent(DynamicFileTypeEnum fileType)
			throws LockRequireException, InterruptedException,
			AbstractIntegratedException, SQLException {
		ILock lock = LockFactory.createLock(getFontLibReLoadFileContentLockKey());
		try {
			boolean success = lock.tryLock(10000L);
			if (!success) {
				throw new LockRequireException(
						"Failed to reload dynamically generated file from db to cache.");
			}
			String accountId = userContext.getAccountId();
			// The cache is checked again after the lock is taken, so when a thread that held the
			// lock has just refilled it, this thread skips the database read.
			String fileContent = SessionUtil.getGlobalSessionImpl().get(fileType.getKey(accountId));
			if (StringUtils.isEmpty(fileContent)) {
				Map<String, byte[]> fileContentMap = getFontDao()
						.getDynamicFileContent();
				for (Map.Entry<String, byte[]> entry : fileContentMap.entrySet()) {
					String value = StringUtils.decode(entry.getValue());
					// Each generated file read is cached for seven days, not only the requested
					// type, so the next read of the other type also hits the cache.
					SessionUtil.getGlobalSessionImpl().set(entry.getKey(), value, 7,
							TimeUnit.DAYS);
					if (fileType.getKey(accountId).equals(entry.getKey())) {
						fileContent = value;
					}
				}
			}
			return fileContent;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Validates the input, then updates the font's names and, when its resources differ from the
	 * stored ones, replaces every resource row. It returns the same FontVo, with ids, font ids and
	 * the paths of newly added QING resources rewritten.
	 */
	public FontVo updateFont(FontVo newFontVo) throws Exception {
		// （1）字体名称、中文名称是否合法
		checkFontValid(newFontVo);

		FontLibDao fontLibDao = getFontDao();
		// （2）字库中是否包含该字体
		String fontId = newFontVo.getId();
		String code = newFontVo.getCode();
		String displayName = newFontVo.getDisplayName();
		// 修改后需要删除的文件列表
		List<String> fileNeedDelete = null;
		List<String> successPersistentFileNames = new LinkedList<String>();
		// 创建全局锁
		ILock updateLock = LockFactory
				.createLock(getFontLibOperationLockKey());
		// The lock is taken before the try block, so unlock in finally only runs once the lock is
		// actually held.
		updateLock.lock();

		try {
			tx.beginRequired();
			if (!isFontExist(fontId)) {
				throw new FontNoExistException();
			}
			// （3）要修改的字体名称和中文名称是否重复
			checkDuplicatedName(fontId, code, displayName);

			// （4）是否修改字体资源文件
			List<FontResourcePo> newResourcePoList = newFontVo
					.getFontResourcePos();
			List<FontResourcePo> oldResourcePoList = fontLibDao
					.loadFontResources(fontId);

			int listSize = newResourcePoList.size();
			// 文件是否发生改变
			boolean isChange = listSize != oldResourcePoList.size();
			// Both lists are sorted by order so that resources are compared position by position.
			// The sort reorders newFontVo's own list in place.
			if (!isChange) {
				Collections.sort(newResourcePoList,
						FontResourceComparator.getInstance());
				Collections.sort(oldResourcePoList,
						FontResourceComparator.getInstance());

				for (int i = 0; i < listSize; i++) {
					FontResourcePo newPo = newResourcePoList.get(i);
					FontResourcePo oldPo = oldResourcePoList.get(i);
					isChange = !newPo.compare(oldPo);
					if (isChange) {
						break;
					}
				}
			}

			// 修改数据库
			fontLibDao.updateFontInfo(fontId, code, displayName,
					userContext.getUserId());
			fileNeedDelete = new LinkedList<String>();

			if (isChange) {
				// 发生改变，获得要修改的字体路径列表
				List<String> newQingTypePaths = new LinkedList<String>();
				List<String> oldQingTypePaths = new LinkedList<String>();

				for (FontResourcePo newPo : newResourcePoList) {
					if (newPo.getPathTypeEnum() == FontPathTypeEnum.QING) {
						newQingTypePaths.add(newPo.getPath());
					}
				}

				for (FontResourcePo oldPo : oldResourcePoList) {
					if (oldPo.getPathTypeEnum() == FontPathTypeEnum.QING) {
						oldQingTypePaths.add(oldPo.getPath());
					}
				}

				// Only QING-type paths refer to stored files. The new paths minus the old ones
				// must be copied from upload storage, and the old paths minus the new ones become
				// unused files.
				List<String> fileNeedAdd = new LinkedList<String>(newQingTypePaths);
				fileNeedAdd.removeAll(oldQingTypePaths);

				fileNeedDelete.addAll(oldQingTypePaths);
				fileNeedDelete.removeAll(newQingTypePaths);

				// The old rows are all deleted and the full new list is re-inserted, so kept
				// resources are stored again under their existing ids.
				fontLibDao.deleteFontResourcesByFontId(fontId);
				for (FontResourcePo newResourcePo : newResourcePoList) {
					String resourceId = newResourcePo.getId();
					if (StringUtils.isEmpty(resourceId)) {
						newResourcePo.setId(UUID.randomUUID().toString());
					}
					newResourcePo.setFontId(fontId);

					String path = newResourcePo.getPath();
					// Only a QING path that was not already stored is treated as a temp upload
					// name and persisted. A kept path already names a persistent file and is left
					// as it is.
					if (newResourcePo.getPathType() == FontPathTypeEnum.QING
							.getIndex() && fileNeedAdd.contains(path)) {
						String fileName = transferTempToPersistent(newResourcePo);
						successPersistentFileNames.add(fileName);
						newResourcePo.setPath(fileName);
					}
				}
				fontLibDao.batchAddFontResource(newResourcePoList);
			}

			// The operation lock serialises regeneration of the shared CSS/JS content per account.
			updateDynamicGenerateFileWithNoTx();
			// Unused files are deleted only after the database and the generated files are
			// updated, so a failure before this line leaves them in place for the rolled-back
			// rows.
			FontLibUtils.deleteFontFiles(userContext, fileNeedDelete);
			return newFontVo;
		} catch (Exception e) {
			tx.markRollback();
			// Rolls back the files this call persisted; files listed in fileNeedDelete are
			// untouched because their deletion had not run yet.
			FontLibUtils.deleteFontFiles(userContext, successPersistentFileNames);
			throw e;
		} finally {
			tx.end();
			updateLock.unlock();
		}
	}

	/**
	 * Throws FontDuplicatedException when both names are taken, and a name-specific exception when
	 * only one is. A new font passes null as the id; an existing font passes its own id to
	 * checkNameAvailable.
	 */
	private void checkDuplicatedName(String fontId, String code,
			String displayName) throws AbstractIntegratedException,
			SQLException, FontDuplicatedException {

		FontLibDao fontLibDao = getFontDao();
		boolean isCodeDuplicated;
		boolean isDisplayNameDuplicated;

		if (StringUtils.isEmpty(fontId)) {
			isCodeDuplicated = !fontLibDao.checkNameAvailable(code, true, null);
			isDisplayNameDuplicated = !fontLibDao.checkNameAvailable(displayName,
					false, null);
		} else {
			isCodeDuplicated = !fontLibDao
					.checkNameAvailable(code, true, fontId);
			isDisplayNameDuplicated = !fontLibDao.checkNameAvailable(displayName,
					false, fontId);
		}

		if (isCodeDuplicated && isDisplayNameDuplicated) {
			throw new FontDuplicatedException();
		}
		if (isCodeDuplicated) {
			throw new FontCodeDuplicatedException();
		}
		if (isDisplayNameDuplicated) {
			throw new FontDisplayNameDuplicatedException();
		}

	}

	/**
	 * Checks run in this order and stop at the first failure: a non-blank code and display name,
	 * at most 50 characters each, at least one resource, a code that starts with an ASCII letter
	 * followed only by letters, digits or underscores, and a display name with none of the listed
	 * punctuation characters.
	 */
	private void checkFontValid(FontVo fontVo) throws FontLibException {
		String code = fontVo.getCode();
		String displayName = fontVo.getDisplayName();
		List<FontResourcePo> fontResourcePos = fontVo
				.getFontResourcePos();

		if (StringUtils.isBlank(code)) {
			throw new FontLibException(
					ErrorCode.NO_FOUND_FONT_CODE_ERROR.getCode());
		}
		if (StringUtils.isBlank(displayName)) {
			throw new FontLibException(
					ErrorCode.NO_FOUND_DISPLAYNAME_ERROR.getCode());
		}
		if (code.length() > 50) {
			throw new FontLibException(
					ErrorCode.FONT_NAME_OVER_LENGTH_ERROR.getCode());
		}
		if (displayName.length() > 50) {
			throw new FontLibException(
					ErrorCode.FONT_DISPLAYNAME_OVER_LENGTH_ERROR.getCode());
		}
		if (CollectionUtils.isEmpty(fontResourcePos)) {
			throw new FontLibException(
					ErrorCode.NO_FOUND_FONT_RESOURCE_ERROR.getCode());
		}

		// For example, "Song_2" passes, while "2Song" and "Song-2" fail.
		Pattern regxPattern = Pattern.compile("^[a-zA-Z][a-zA-Z0-9_]*$");
		if (!regxPattern.matcher(code).matches()) {
			throw new FontLibException(
					ErrorCode.ILLEGAL_FONT_NAME_ERROR.getCode());
		}

		Pattern compile = Pattern
				.compile(
						"[`~!@#$%^&*()+<>?:\"{},.\\/;'\\[\\]·！#￥（——）：；“”‘、，|《。》？、【】]",
						Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.UNICODE_CASE);
		if (compile.matcher(displayName).find()) {
			throw new FontLibException(
					ErrorCode.ILLEGAL_FONT_DISPLAYNAME_ERROR.getCode());
		}

	}

	/**
	 * Removes font rows, rebuilds the generated files and deletes the fonts' stored files. The
	 * caller's list is changed in place, because a user other than the preset user has all preset
	 * ids removed from it.
	 */
	private void batchRemove(List<String> fontIds)
			throws AbstractIntegratedException, SQLException,
			UpdateDynamicFileException, NoRemovePermissionForPresetFont {

		FontLibDao fontLibDao = getFontDao();
		boolean isHavePresetFontId = false;

		// 如果是系统管理员角色，立即删除预置字体，不抛出异常。非预置角色，含预置字体id，除预置字体外，其他字体立即删除，抛出异常。
		if (!userContext.getUserId().equals(IntegratedHelper.getPresetUserId())) {

			List<String> presetIds = fontLibDao.loadAllPresetFontId();
			// removeAll returns true only if at least one preset id was in the request, which
			// decides the exception at the end.
			isHavePresetFontId = fontIds.removeAll(presetIds);
		}

		// File names are loaded before the rows are removed, because the lookup goes through the
		// fonts' ids.
		List<String> fontFileNames = fontLibDao
				.loadUploadFileNameByFontIds(fontIds);
		fontLibDao.batchRemoveFonts(fontIds);
		updateDynamicGenerateFileWithNoTx();
		FontLibUtils.deleteFontFiles(userContext, fontFileNames);

		// The exception is thrown only after the other fonts are removed. batchRemoveWithTX
		// rethrows it without marking rollback, so those removals still commit.
		if (isHavePresetFontId)
			throw new NoRemovePermissionForPresetFont();

	}

	/**
	 * An empty list does nothing, not even an operation log. When NoRemovePermissionForPresetFont
	 * propagates, the log step below is skipped even though other fonts were removed.
	 */
	public void batchRemoveFonts(List<String> fontIds) throws Exception {

		if (fontIds.size() > 0) {

			ILock removeLock = LockFactory
					.createLock(getFontLibOperationLockKey());
			try {
				removeLock.lock();
				batchRemoveWithTX(fontIds);
			} finally {
				removeLock.unlock();
			}

			// A logging failure only produces a warning; the removal has already been committed.
			try {
				OpLogUtil.addLog(new OpLogBO(OpLogActionType.DELETE,
						FontOpLogEnum.DeleteFont.getOpDesc(), fontIds));
			} catch (Exception e) {
				LogUtil.warn("删除字体后添加上机日志失败。\n" + e.getMessage());
			}
		}
	}

	private void batchRemoveWithTX(List<String> fontIds)
			throws Exception {
		try {
			tx.beginRequired();
			batchRemove(fontIds);
		} catch (NoRemovePermissionForPresetFont e) {
			throw e;
		} catch (SQLException e) {
			tx.markRollback();
			throw new FontLibException(e);
		} catch (Exception e) {
			tx.markRollback();
			throw e;
		} finally {
			tx.end();
		}
	}

	/**
	 * Maps codes to preset font ids and reuses batchRemoveFonts, so the same rule applies: only
	 * the preset user can actually remove them.
	 */
	public void batchRemovePresetFonts(List<String> fontCodes) throws Exception {
		if (CollectionUtils.isNotEmpty(fontCodes)) {
			List<String> fontIds = getFontDao().batchLoadPresetFontIds(
					fontCodes);
			batchRemoveFonts(fontIds);
		}
	}

	public UploadFileInfo getFileInfo(String fileName)
			throws AbstractIntegratedException, SQLException {
		return StringUtils.isNotEmpty(fileName) ? getFontDao().getFileInfo(
				fileName) : null;
	}

	public List<String> loadFontLibIds(String searchContent)
			throws AbstractIntegratedException, SQLException {
		return getFontDao().loadFontLibIds(searchContent);
	}

	public FontVo loadFontInfo(String fontId)
			throws AbstractIntegratedException, SQLException {
		return getFontDao().loadFont(fontId);
	}

	/**
	 * Returns a map with "totalRow" and "fonts" for one page, where preset fonts always come
	 * before other fonts. If there are 15 presets, the page offset is 10 and the page size is 10,
	 * the preset query starts at 10; if it returns the 5 remaining presets, the other fonts fill 5
	 * slots from their offset 0. With offset 20, no presets are loaded and the other fonts start
	 * at 20 - 15 = 5.
	 */
	public Map<String, Object> loadFontLibInfos(int targetPage, int pageSize,
			String searchContent) throws AbstractIntegratedException,
			SQLException {

		FontLibDao fontLibDao = getFontDao();

		int totalRow = fontLibDao.getFontTotalRows(searchContent);

		PaginationRequestData paginationRequestData = PaginationUtil
				.getCorrectRequestData(totalRow, targetPage, pageSize);

		List<FontPo> fontPos = new LinkedList<FontPo>();

		if (totalRow > 0) {
			// 查询预置字体
			int paginationPageSize = paginationRequestData.getPageSize();
			int presetCount = getFontDao().getPresetFontTotalRows(searchContent);
			int offset = paginationRequestData.getOffSet();

			if (presetCount > offset) {
				fontPos = getFontDao().loadAllPresetFonts(offset, paginationPageSize, searchContent);
				// Once this page holds presets, the other fonts always start from their first row.
				offset = 0;
			} else {
				offset = offset - presetCount;
			}

			// 查询未预置字体，有数据则需要修改offset和pageSize
			int presetFontCountCurrentPage = fontPos.size();

			if (paginationPageSize > presetFontCountCurrentPage) {
				paginationRequestData.setPageSize(paginationPageSize
						- presetFontCountCurrentPage);
				paginationRequestData.setOffSet(offset);
				fontPos.addAll(loadFontLibNoPresetInfos(paginationRequestData, searchContent));
			}
		}

		Map<String, Object> result = new HashMap<String, Object>(2);
		result.put("totalRow", totalRow);
		result.put("fonts", fontPos);
		return result;
	}

	// 查未预置字体信息
	private List<FontPo> loadFontLibNoPresetInfos(
			PaginationRequestData paginationRequestData, String searchContent)
			throws AbstractIntegratedException, SQLException {

		List<FontPo> fontPos = getFontDao().loadAllNoPresetFonts(
				paginationRequestData.getOffSet(),
				paginationRequestData.getPageSize(), searchContent);
		for (FontPo fontPo : fontPos) {
			fontPo.setCreatorName(IntegratedHelper.getUserName(fontPo
					.getCreatorId()));
			fontPo.setModifierName(IntegratedHelper.getUserName(fontPo
					.getModifierId()));
		}

		return fontPos;
	}

	/**
	 * Validation happens inside the lock but before the transaction is opened. The operation log
	 * is written after the lock is released, and a logging failure only produces a warning.
	 */
	public FontVo addFont(FontVo fontVo) throws Exception {
		ILock addLock = null;
		FontVo newFontVo;
		try {
			addLock = LockFactory.createLock(getFontLibOperationLockKey());
			addLock.lock();
			checkFontValid(fontVo);
			newFontVo = addFontWithTx(fontVo);
		} finally {
			if (addLock != null) {
				addLock.unlock();
			}
		}
		try {
			List<String> params = new ArrayList<String>(1);
			params.add(fontVo.getCode());
			params.add(fontVo.getDisplayName());
			OpLogUtil.addLog(new OpLogBO(OpLogActionType.NEW,
					FontOpLogEnum.NewFontName.getOpDesc(), params));
		} catch (Exception e) {
			LogUtil.warn("新增字体后添加上机日志失败。\n" + e.getMessage());
		}
		return newFontVo;
	}

	/**
	 * Names are checked before any file is persisted, so a duplicate only needs a rollback. Any
	 * later failure also deletes the files copied so far.
	 */
	private FontVo addFontWithTx(FontVo fontVo)
			throws Exception {
		List<String> successPersistentFileNames = new LinkedList<String>();
		try {
			tx.beginRequired();
			checkDuplicatedName(null, fontVo.getCode(), fontVo.getDisplayName());
			fixReferences(fontVo);
			saveFontEntity(fontVo, successPersistentFileNames);
			updateDynamicGenerateFileWithNoTx();
			return fontVo;
		} catch (FontDuplicatedException e) {
			tx.markRollback();
			throw e;
		} catch (Exception e) {
			FontLibUtils.deleteFontFiles(userContext, successPersistentFileNames);
			tx.markRollback();
			throw e;
		} finally {
			tx.end();
		}
	}

	/**
	 * 为字体及其资源生成新的id，并将资源关联到该字体
	 */
	private void fixReferences(FontVo fontVo) {
		String fontId = UUID.randomUUID().toString();
		fontVo.setId(fontId);
		for (FontResourcePo resourcePo : fontVo.getFontResourcePos()) {
			resourcePo.setId(UUID.randomUUID().toString());
			resourcePo.setFontId(fontId);
		}
	}

	/**
	 * The resources are built first, because that copies their files and rewrites their paths;
	 * then the font row and resource rows are inserted. Each persisted name is added to the
	 * caller's list as soon as it exists, so the caller can delete it on failure.
	 */
	private void saveFontEntity(FontEntity fontEntity,
			List<String> successPersistentFileNames)
			throws FontFilePersistentException, UploadFileNoExistException,
			SQLException, AbstractIntegratedException {
		// 保存字体实体（基本信息，字体文件）
		FontPo fontPo = buildFontBasicInfo(fontEntity);
		List<FontResourcePo> resourcePoList = buildFontResourceInfo(
				fontEntity.getFontResourcePos(), successPersistentFileNames);
		FontLibDao fontLibDao = getFontDao();
		fontLibDao.saveFontBasicInfo(fontPo);
		fontLibDao.batchAddFontResource(resourcePoList);
	}

	private FontPo buildFontBasicInfo(FontEntity fontEntity) {
		String userId = userContext.getUserId();
		Date date = new Date();

		FontPo fontPo = new FontPo();
		fontPo.setId(fontEntity.getId());
		fontPo.setCode(fontEntity.getCode());
		fontPo.setDisplayName(fontEntity.getDisplayName());
		fontPo.setCreatorId(userId);
		fontPo.setModifierId(userId);
		fontPo.setCreateTime(date);
		fontPo.setModifyTime(date);

		return fontPo;
	}

	private List<FontResourcePo> buildFontResourceInfo(
			List<FontResourcePo> resourcePoList,
			List<String> successPersistentFileNames)
			throws FontFilePersistentException, UploadFileNoExistException {

		for (FontResourcePo fontResource : resourcePoList) {
			FontPathTypeEnum pathType = fontResource.getPathTypeEnum();
			// Only QING and PRESET resources are backed by an uploaded file; other types keep
			// their path unchanged.
			if (pathType != FontPathTypeEnum.QING
					&& pathType != FontPathTypeEnum.PRESET) {
				continue;
			}

			String fileName = transferTempToPersistent(fontResource);
			successPersistentFileNames.add(fileName);
			fontResource.setPath(fileName);
		}

		return resourcePoList;
	}

	/**
	 * Copies the uploaded temp file named by the resource's path into a new persistent font file
	 * and returns the persistent name, which callers store as the new path. It throws
	 * UploadFileNoExistException when the temp file is missing.
	 */
	private String transferTempToPersistent(FontResourcePo fontResource)
			throws FontFilePersistentException, UploadFileNoExistException {
		ABIInputStream inputStream = null;
		try {
			// 从临时文件持久化到持久文件
			FileResourceInfo fileResourceInfo = new FileResourceInfo();
			fileResourceInfo.setFromId(fontResource.getId());
			fileResourceInfo.setFromType(ResourceFromType.FONTLIBRARY);
			fileResourceInfo.setDisplayName(fontResource.getFileDisplayName());

			String tempFileName = fontResource.getPath();
			IFileVisitor tempFileVisitor = FileFactory.newFileVisitor(
					TempFileType.UPLOAD, tempFileName);
			IFile newPersistentFile = FileFactory.newPersistentFile(userContext,
					fileResourceInfo, PersistentFileType.FONT_LIB);
			if (!tempFileVisitor.exists()) {
				throw new UploadFileNoExistException();
			}
			inputStream = tempFileVisitor.getInputStream();
			// FontFileWriteCall does not close the stream; the finally block below does.
			newPersistentFile.write(new FontFileWriteCall(inputStream), true);
			return newPersistentFile.getName();
		} catch (IOException e) {
			throw new FontFilePersistentException(e);
		} finally {
			CloseUtil.close(inputStream);
		}
	}

	/**
	 * Opens no transaction of its own; every caller runs it inside one that is already open. After
	 * the database copies are rebuilt, both cache entries are removed so the next readDynamicFile
	 * reloads them through reloadFromDbAndGetFileContent.
	 */
	private void updateDynamicGenerateFileWithNoTx()
			throws AbstractIntegratedException, SQLException,
			UpdateDynamicFileException {
		updateDynamicGenerateFileWithNoDeleteCache();
		// 删除缓存
		String accountId = userContext.getAccountId();
		SessionUtil.getGlobalSessionImpl().remove(
				DynamicFileTypeEnum.CSS.getKey(accountId));
		SessionUtil.getGlobalSessionImpl().remove(
				DynamicFileTypeEnum.JS.getKey(accountId));
	}

	/**
	 * Builds the CSS and JS contents from every font in the library, keyed by font code, and
	 * stores both in the database. The IOException from either builder is wrapped in
	 * UpdateDynamicFileException.
	 */
	private void updateDynamicGenerateFileWithNoDeleteCache()
			throws UpdateDynamicFileException, AbstractIntegratedException,
			SQLException {
		List<FontVo> cssAndJsVoList = getFontDao().loadFontLib();
		Map<String, List<FontResourcePo>> mapForCss = new HashMap<String, List<FontResourcePo>>(
				cssAndJsVoList.size());
		Map<String, String> mapForJs = new HashMap<String, String>(
				cssAndJsVoList.size());
		for (FontVo vo : cssAndJsVoList) {
			String code = vo.getCode();
			mapForCss.put(code, vo.getFontResourcePos());
			mapForJs.put(code, vo.getDisplayName());
		}

		try {
			doUpdateCss(mapForCss);
			doUpdateJs(mapForJs);
		} catch (IOException e) {
			throw new UpdateDynamicFileException(e);
		}
	}

	private void doUpdateCss(Map<String, List<FontResourcePo>> mapForCss)
			throws AbstractIntegratedException, SQLException,
			IOException {

		StringBuilder allFontFaces = new StringBuilder();
		for (Map.Entry<String, List<FontResourcePo>> entry : mapForCss.entrySet()) {
			String oneFontFace = generateOneFontFace(entry.getKey(),
					entry.getValue());
			allFontFaces.append(oneFontFace).append("\n");
		}

		getFontDao().updateDynamicGenerateContent(DynamicFileTypeEnum.CSS,
				StringUtils.getBytes(allFontFaces.toString()));
	}

	/**
	 * Sorts the resources by order in place and produces one font-face rule. For two resources,
	 * src grows to "\n\turlA,\n\turlB,\n"; deleting the range from len-2 to len-1 removes only the
	 * final comma, which leaves "\n\turlA,\n\turlB\n" for the template's src slot.
	 */
	private String generateOneFontFace(String familyName,
			List<FontResourcePo> fontResourcePos) {
		Collections.sort(fontResourcePos,
				FontResourceComparator.getInstance());
		StringBuilder src = new StringBuilder("\n");
		for (FontResourcePo fontResourcePo : fontResourcePos) {
			String url;
			FontPathTypeEnum type = fontResourcePo.getPathTypeEnum();
			if (type == FontPathTypeEnum.QING || type == FontPathTypeEnum.PRESET) {
				url = convertIntoQing(fontResourcePo.getPath());
			} else if (type == FontPathTypeEnum.LOCAL) {
				url = convertIntoLocal(fontResourcePo.getPath());
			} else if (type == FontPathTypeEnum.OTHER) {
				url = convertIntoOther(fontResourcePo.getPath());
			} else {
				// Any path type not handled above stops the whole regeneration, and the caller's
				// transaction rolls back.
				throw new RuntimeException(); // 不应该执行到这里
			}
			src.append("\t").append(url).append(",").append("\n");
		}
		// 清除最后的逗号
		int len = src.length();
		src.delete(len - 2, len - 1);

		return String.format(getCssFileTemplate(), familyName, src);
	}

	private String convertIntoLocal(String localName) {
		return "local(\"" + escapeCssString(localName) + "\")";
	}

	/**
	 * QING and PRESET files are served through the loading address, with the stored file name
	 * passed as a query parameter.
	 */
	private String convertIntoQing(String fileName) {
		// 持久化的字体文件通过字体文件加载地址读取
		return "url(\"" + escapeCssString(prefixPath + "?fileName=" + fileName) + "\")";
	}

	private String convertIntoOther(String url) {
		// 其他url形式的字体
		return "url(\"" + escapeCssString(url) + "\")";
	}

	/**
	 * Escapes a value for a double-quoted CSS string. A quote or backslash gets a leading
	 * backslash; control characters, DEL, '<' and '>' become a hex escape followed by a space, so
	 * '<' (0x3c) becomes "\3c " and a newline becomes "\a ". Null is returned as null.
	 */
	private static String escapeCssString(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '"' || c == '\\') {
				sb.append('\\').append(c);
			} else if (c < 0x20 || c == 0x7f || c == '<' || c == '>') {
				sb.append('\\').append(Integer.toHexString(c)).append(' ');
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	private static String escapeJsString(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '"' || c == '\\') {
				sb.append('\\').append(c);
			} else if (c < 0x20 || c == 0x7f || c == '<' || c == '>'
					|| c == '\u2028' || c == '\u2029') {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	private void doUpdateJs(Map<String, String> mapForJs) throws IOException,
			AbstractIntegratedException, SQLException {
		// The literal placeholder "#1" in the template is replaced with the array text from
		// convertIntoArrays.
		String jsContent = getJsFileTemplate().replace("#1",
				convertIntoArrays(mapForJs));
		getFontDao().updateDynamicGenerateContent(DynamicFileTypeEnum.JS,
				StringUtils.getBytes(jsContent));
	}

	/**
	 * Builds a JS array literal of [code, displayName] pairs sorted by display name under Chinese
	 * collation. One entry gives [["Arial", "A"]], and an empty map gives "[]".
	 */
	private String convertIntoArrays(Map<String, String> names) {
		StringBuilder template = new StringBuilder();
		template.append("[");
		// 按displayName字典排
		if (names.size() > 0) {
			List<Map.Entry<String, String>> entities = new ArrayList<Map.Entry<String, String>>(
					names.entrySet());
			Collections.sort(entities,
					FontDisplayNameComparator.getInstance(Locale.CHINA));

			for (Map.Entry<String, String> nameEntry : entities) {
				template.append("[\"").append(escapeJsString(nameEntry.getKey())).append("\", \"")
						.append(escapeJsString(nameEntry.getValue())).append("\"]");
				template.append(", ");
			}
			// Removes the ", " after the last pair.
			template.delete(template.length() - 2, template.length());
		}
		template.append("]");
		return template.toString();
	}

	/**
	 * Orders resources by ascending order value; it has no state, so one shared instance is used.
	 */
	private static class FontResourceComparator implements
			Comparator<FontResourcePo> {

		private final static FontResourceComparator instance = new FontResourceComparator();

		public static FontResourceComparator getInstance() {
			return instance;
		}

		@Override
		public int compare(FontResourcePo o1, FontResourcePo o2) {
			return o1.getOrder() - o2.getOrder();
		}
	}

	/**
	 * A singleton whose collator is a static field set by getInstance, so getInstance must run
	 * before compare. The collator always follows the locale of the most recent getInstance call.
	 */
	private static class FontDisplayNameComparator implements
			Comparator<Map.Entry<String, String>> {

		private static Collator collator;

		private final static FontDisplayNameComparator instance = new FontDisplayNameComparator();

		public static FontDisplayNameComparator getInstance(Locale locale) {
			collator = Collator.getInstance(locale);
			return instance;
		}

		@Override
		public int compare(Map.Entry<String, String> o1, Map.Entry<String, String> o2) {
			// Entries are compared by value, which is the display name, not by the code key.
			CollationKey key1 = collator.getCollationKey(o1.getValue());
			CollationKey key2 = collator.getCollationKey(o2.getValue());

			return key1.compareTo(key2);
		}

	}

	private String getCssFileTemplate() {
		if (cssFileTemplate == null) {
			// The first %s takes the font family name (the code) and the second takes the src list
			// from generateOneFontFace.
			cssFileTemplate = "@font-face\n" + "{\n" + "\tfont-family: \"%s\";\n"
					+ "\tsrc: %s;\n" + "}";
		}
		return cssFileTemplate;
	}

	private String getJsFileTemplate() {
		if (jsFileTemplate == null) {
			jsFileTemplate = "(function()\n" + "{\n" + "\tvar arrAll = #1;\n"
					+ "\tcom.kingdee.abi.framework.common.FontProvider.register(arrAll);\n" + "})()";
		}
		return jsFileTemplate;
	}

	public boolean isFontExist(String fontId)
			throws AbstractIntegratedException, SQLException {
		return getFontDao().isFontExist(fontId);
	}

	/**
	 * Installs fonts from a preset package: it reads the entity list from the package stream,
	 * marks codes already in the library as OVERWRITE, unzips the font files and imports them
	 * under the operation lock.
	 */
	public void presetFonts(IFile presetFontFile) throws Exception {
		FontImporter fontImporter = new FontImporter();
		List<ImExportFontEntity> fontEntities;
		InputStream presetFileInputStream = null;
		try {
			presetFileInputStream = presetFontFile.getInputStream();
			fontEntities = fontImporter.loadFontEntities(presetFileInputStream);
			// 绑定冲突处理策略，code重复的字体使用覆盖策略
			bindHandleStrategy(fontEntities);
			fontImporter.unzipFontFiles(presetFontFile.getName(), fontEntities);
			importFontsWithLock(fontEntities);
		} finally {
			CloseUtil.close(presetFileInputStream);
		}
	}

	/**
	 * Entities whose code is not found already stored keep whatever strategy they were loaded
	 * with.
	 */
	private void bindHandleStrategy(List<ImExportFontEntity> fontEntities)
			throws AbstractIntegratedException, SQLException {
		// 在处理冲突策略枚举中，目前使用了覆盖预置的策略
		List<String> codeContainer = fetchFontCodes(fontEntities);
		List<String> duplicatedCodes = getFontDao()
				.filterOutDuplicatedCode(codeContainer);
		for (ImExportFontEntity font : fontEntities) {
			if (duplicatedCodes.contains(font.getCode())) {
				font.setHandleStrategyEnum(HandleConflictFontStrategy.OVERWRITE);
			}
		}
	}

	private List<String> fetchFontCodes(List<ImExportFontEntity> fontEntities) {
		List<String> codeContainer = new ArrayList<String>(16);
		for (ImExportFontEntity font : fontEntities) {
			codeContainer.add(font.getCode());
		}
		return codeContainer;
	}

	/**
	 * Returns null for an empty selection; otherwise returns the FontExporter result for the
	 * selected fonts.
	 */
	public String exportFonts(List<String> selectedFontIds) throws Exception {

		if (CollectionUtils.isEmpty(selectedFontIds)) {
			return null;
		}

		List<ImExportFontEntity> exportFonts = collectExportFonts(selectedFontIds);
		FontExporter fontExporter = new FontExporter();
		return fontExporter.doExport(exportFonts);
	}

	private List<ImExportFontEntity> collectExportFonts(
			List<String> selectedFontIds) throws AbstractIntegratedException,
			SQLException, NoExportPermissionForPresetFont {
		FontLibDao fontLibDao = getFontDao();
		List<String> presetIds = fontLibDao.loadAllPresetFontId();
		// removeAll also strips preset ids from the caller's list; any preset in the selection
		// stops the whole export.
		if (selectedFontIds.removeAll(presetIds)) {
			throw new NoExportPermissionForPresetFont();
		}

		return fontLibDao.loadFontVoByIds(selectedFontIds);
	}

	public List<ImportFontVo> parseImportFile(String fileName)
			throws FontLibException {
		List<ImExportFontEntity> fontEntities = loadFontEntitiesFromFile(fileName);
		return convertVo(fontEntities);
	}

	private List<ImportFontVo> convertVo(
			List<ImExportFontEntity> fontEntities) {
		if (CollectionUtils.isEmpty(fontEntities)) {
			return Collections.emptyList();
		}

		List<ImportFontVo> fontEntitiesForImport = new ArrayList<ImportFontVo>(
				fontEntities.size());
		for (ImExportFontEntity font : fontEntities) {
			ImportFontVo importFontVo = new ImportFontVo(font.getCode(),
					font.getDisplayName());
			fontEntitiesForImport.add(importFontVo);
		}
		return fontEntitiesForImport;
	}

	/**
	 * Each call parses the package again; collectFontByCodes relies on this to get fresh entities.
	 */
	public List<ImExportFontEntity> loadFontEntitiesFromFile(String fileName)
			throws ParsePackageMetaException, NoFoundImportFileException,
			CreateZipInputStreamException {
		FontImporter fontImporter = new FontImporter();
		return fontImporter.loadFontEntities(fileName);
	}

	private void unzipFontFiles(String fileName,
			List<ImExportFontEntity> fontEntities)
			throws NoFoundImportFileException, IOException {
		FontImporter fontImporter = new FontImporter();
		fontImporter.unzipFontFiles(fileName, fontEntities);
	}

	/**
	 * Imports the requested fonts whose code is free. Codes already in the library are removed
	 * from the import and returned, so the caller can resolve them later through
	 * importConflictFonts.
	 */
	public List<String> importFonts(String fileName,
			List<String> importFontCodes) throws Exception {

		if (CollectionUtils.isEmpty(importFontCodes)) {
			return Collections.emptyList();
		}

		List<ImExportFontEntity> fontEntities = collectFontByCodes(fileName, importFontCodes);
		List<String> conflictFontCodes = new ArrayList<String>(16);
		filterCodeDuplicatedFonts(fontEntities, conflictFontCodes);
		unzipFontFiles(fileName, fontEntities);
		importFontsWithLock(fontEntities);
		return conflictFontCodes;
	}

	/**
	 * Imports the conflicting fonts with the strategy chosen for each code, and returns true when
	 * an overwrite had to be saved under a new code.
	 */
	public boolean importConflictFonts(String importFileName,
			List<ImportFontVo> conflictFonts) throws Exception {

		if (CollectionUtils.isEmpty(conflictFonts)) {
			return false;
		}
		List<ImExportFontEntity> fontEntities = collectConflictFonts(
				importFileName, conflictFonts);
		unzipFontFiles(importFileName, fontEntities);
		importFontsWithLock(fontEntities);
		return isOverwritePresetFont(conflictFonts, fontEntities);
	}

	/**
	 * fixCode renames the code only when a user other than the preset user overwrites a preset
	 * font. An OVERWRITE entity whose code is no longer among the requested overwrite codes
	 * therefore marks such a case.
	 */
	private boolean isOverwritePresetFont(List<ImportFontVo> importFontVos,
			List<ImExportFontEntity> imExportFontEntities) {
		List<String> oldCodes = new ArrayList<String>(16);
		for (ImportFontVo importFontVo : importFontVos) {
			if (importFontVo.getHandleStrategy() == HandleConflictFontStrategy.OVERWRITE
					.getIndex()) {
				oldCodes.add(importFontVo.getCode());
			}
		}

		for (ImExportFontEntity imExportFontEntity : imExportFontEntities) {
			String newCode = imExportFontEntity.getCode();
			if (imExportFontEntity.getHandleStrategyEnum() == HandleConflictFontStrategy.OVERWRITE
					&& !oldCodes.contains(newCode)) {
				return true;
			}
		}
		return false;
	}

	private List<ImExportFontEntity> collectConflictFonts(
			String fileName, List<ImportFontVo> conflictFonts)
			throws ParsePackageMetaException, NoFoundImportFileException,
			CreateZipInputStreamException {

		List<String> codeContainer = new ArrayList<String>(16);
		Map<String, Integer> handleStrategyMapping = new HashMap<String, Integer>(
				16);
		for (ImportFontVo fontVo : conflictFonts) {
			String code = fontVo.getCode();
			codeContainer.add(code);
			// If a code appears twice, the later strategy wins.
			handleStrategyMapping.put(code, fontVo.getHandleStrategy());
		}

		List<ImExportFontEntity> fontEntities = collectFontByCodes(fileName,
				codeContainer);
		fillHandleStrategy(fontEntities, handleStrategyMapping);
		return fontEntities;
	}

	private void fillHandleStrategy(List<ImExportFontEntity> fontEntities,
			Map<String, Integer> handleStrategyMapping) {
		for (ImExportFontEntity fontEntity : fontEntities) {
			String code = fontEntity.getCode();
			// A code with no mapping sets null here.
			fontEntity.setHandleStrategy(handleStrategyMapping.get(code));
		}
	}

	private void importFontsWithLock(List<ImExportFontEntity> importFontEntities)
			throws Exception {

		if (CollectionUtils.isEmpty(importFontEntities)) {
			return;
		}

		ILock lock = null;
		try {
			lock = LockFactory.createLock(getFontLibOperationLockKey());
			lock.lock();
			importFontsWithTX(importFontEntities);
		} finally {
			if (lock != null) {
				lock.unlock();
			}
		}
	}

	private void importFontsWithTX(List<ImExportFontEntity> importFontEntities)
			throws Exception {
		try {
			tx.beginRequired();
			doImport(importFontEntities);
			updateDynamicGenerateFileWithNoTx();
		} catch (Exception e) {
			tx.markRollback();
			throw e;
		} finally {
			tx.end();
		}
	}

	/**
	 * 冲突策略：不填充，覆盖，重命名 持久化已创建的字体文件。如果该次导入发生异常，会持久化成功的字体文件全部删除，持久化失败的文件会自动删除。
	 */
	private void doImport(List<ImExportFontEntity> importFonts)
			throws Exception {

		List<String> successPersistentFileNames = new ArrayList<String>(16);
		List<String> fileNamesToDelete = new ArrayList<String>(16);
		try {
			for (ImExportFontEntity fontEntity : importFonts) {
				switch (fontEntity.getHandleStrategyEnum()) {
					case NONE:
						importFontDirect(fontEntity, successPersistentFileNames);
						break;
					case OVERWRITE:
						overwriteFont(fontEntity, successPersistentFileNames, fileNamesToDelete);
						break;
					case RENAME:
						renameFont(fontEntity, successPersistentFileNames);
						break;
				}
			}
			if (CollectionUtils.isNotEmpty(fileNamesToDelete)) {
				FontLibUtils.deleteFontFiles(userContext, fileNamesToDelete);
			}
		} catch (Exception e) {
			FontLibUtils.deleteFontFiles(userContext, successPersistentFileNames);
			throw e;
		}
	}

	/**
	 * The code is used unchanged, because importFonts has already filtered out codes that are
	 * taken; only the display name is made free.
	 */
	private void importFontDirect(ImExportFontEntity fontEntity,
			List<String> successPersistentFileNames) throws SQLException, AbstractIntegratedException,
			FontFilePersistentException, UploadFileNoExistException {
		// 检查displayName是否可用
		String newDisplayName = getAvailableName(fontEntity.getDisplayName(),
				false);
		fontEntity.setDisplayName(newDisplayName);
		saveFontEntity(fontEntity, successPersistentFileNames);
	}

	/**
	 * The old font is replaced only when it is not a preset font or the current user is the preset
	 * user. The new font then reuses the old id, and the old row is removed with its files queued
	 * for deletion. Otherwise the preset font stays and the new font is saved beside it under the
	 * new names from fixName.
	 */
	private void overwriteFont(ImExportFontEntity fontEntity,
			List<String> successPersistentFileNames, List<String> fileNamesToDelete)
			throws AbstractIntegratedException, SQLException,
			FontFilePersistentException, UploadFileNoExistException {
		FontPo oldFont = getFontDao()
				.loadFontInfoByCode(fontEntity.getCode());
		// Names are fixed while the old font still exists, so getAvailableName still counts its
		// names as taken.
		fixName(fontEntity, oldFont);

		String presetUserId = IntegratedHelper.getPresetUserId();
		boolean isPresetFont = presetUserId.equals(oldFont.getCreatorId());
		boolean isPresetRole = presetUserId.equals(userContext.getUserId());

		if (!isPresetFont || isPresetRole) {
			reservedFontIdReference(oldFont.getId(), fontEntity);
			removeOldFont(oldFont.getId(), fileNamesToDelete);
		}

		saveFontEntity(fontEntity, successPersistentFileNames);
	}

	private void renameFont(ImExportFontEntity fontEntity,
			List<String> successPersistentFileNames) throws AbstractIntegratedException,
			SQLException, FontFilePersistentException,
			UploadFileNoExistException {
		String newCode = getAvailableName(fontEntity.getCode(), true);
		String newDisplayName = getAvailableName(fontEntity.getDisplayName(),
				false);
		fontEntity.setCode(newCode);
		fontEntity.setDisplayName(newDisplayName);
		saveFontEntity(fontEntity, successPersistentFileNames);
	}

	/**
	 * Code first, then display name; both may replace names on the entity.
	 */
	private void fixName(FontEntity newFont, FontPo oldFont)
			throws AbstractIntegratedException, SQLException {
		fixCode(newFont, oldFont);
		fixDisplayName(newFont, oldFont);
	}

	private void fixCode(FontEntity newFont, FontPo oldFont)
			throws AbstractIntegratedException, SQLException {

		String presetUserId = IntegratedHelper.getPresetUserId();
		String currentUserId = userContext.getUserId();

		// 非管理员角色覆盖预置字体时，生成新的code
		if (presetUserId.equals(oldFont.getCreatorId())
				&& !presetUserId.equals(currentUserId)) {
			String newCode = getAvailableName(newFont.getCode(), true);
			newFont.setCode(newCode);
		}
	}

	/**
	 * The preset user gets a fresh display name only when replacing a preset font under a changed
	 * name. Any other user gets a fresh one whenever the name differs, or when the name is equal
	 * and the old font is preset. When the name is equal and the old font is not preset, the name
	 * is kept because the old row is about to be removed.
	 */
	private void fixDisplayName(FontEntity newFont, FontPo oldFont)
			throws AbstractIntegratedException, SQLException {

		String presetUserId = IntegratedHelper.getPresetUserId();
		String newDisplayName = newFont.getDisplayName();
		String oldDisplayName = oldFont.getDisplayName();

		// 系统管理员角色
		if (presetUserId.equals(userContext.getUserId())) {
			// 预置字体，导入文件改名了
			if (presetUserId.equals(oldFont.getCreatorId())
					&& !newDisplayName.equals(oldDisplayName)) {
				newDisplayName = getAvailableName(newFont.getDisplayName(), false);
			}
		} else {
			if (newDisplayName.equals(oldDisplayName)) {
				// 非管理员覆盖预置字体，需生成新的displayName
				if (presetUserId.equals(oldFont.getCreatorId())) {
					newDisplayName = getAvailableName(newFont.getDisplayName(), false);
				}
			} else {
				// 不一样，生成displayName
				newDisplayName = getAvailableName(newFont.getDisplayName(), false);
			}
		}

		newFont.setDisplayName(newDisplayName);
	}

	/**
	 * Returns the name unchanged if it is free; otherwise it applies ImExportUtil.rename
	 * repeatedly, checking each result against the whole library, until checkNameAvailable accepts
	 * one.
	 */
	private String getAvailableName(String oldName, boolean isCode)
			throws AbstractIntegratedException, SQLException {
		FontLibDao fontLibDao = getFontDao();
		String newName = oldName;
		boolean isAvailable = fontLibDao.checkNameAvailable(newName, isCode, null);
		while (!isAvailable) {
			newName = ImExportUtil.rename(newName);
			isAvailable = fontLibDao.checkNameAvailable(newName, isCode, null);
		}
		return newName;
	}

	private void removeOldFont(String fontId, List<String> fileNameToDelete)
			throws AbstractIntegratedException, SQLException {
		//1.记录待删除的文件
		//2.移除数据库记录
		FontLibDao fontLibDao = getFontDao();
		// File names are read before the row is removed, because the lookup is done by font id.
		fileNameToDelete.addAll(fontLibDao.loadUploadFileNameByFontId(fontId));
		fontLibDao.removeFont(fontId);
	}

	/**
	 * Gives the incoming font and each of its resources the replaced font's id, so the saved rows
	 * keep that id.
	 */
	private void reservedFontIdReference(String oldFontId,
			ImExportFontEntity fontEntity) {
		fontEntity.setId(oldFontId);
		for (FontResourcePo resourcePo : fontEntity.getFontResourcePos()) {
			resourcePo.setFontId(oldFontId);
		}
	}

	/**
	 * Moves entities whose code already exists out of the list in place, and appends their codes
	 * to conflictFontCodes.
	 */
	private void filterCodeDuplicatedFonts(List<ImExportFontEntity> fontEntities,
			List<String> conflictFontCodes) throws AbstractIntegratedException,
			SQLException {
		List<String> codeContainer = fetchFontCodes(fontEntities);
		List<String> duplicatedCodes = getFontDao()
				.filterOutDuplicatedCode(codeContainer);
		List<ImExportFontEntity> duplicatedFontVos = new ArrayList<ImExportFontEntity>(16);
		for (ImExportFontEntity font : fontEntities) {
			String code = font.getCode();
			if (duplicatedCodes.contains(code)) {
				conflictFontCodes.add(code);
				duplicatedFontVos.add(font);
			}
		}
		fontEntities.removeAll(duplicatedFontVos);
	}

	/**
	 * Keeps only the package entities whose code is in fontCodes; requested codes missing from the
	 * package are silently skipped.
	 */
	private List<ImExportFontEntity> collectFontByCodes(String fileName,
			List<String> fontCodes) throws ParsePackageMetaException,
			NoFoundImportFileException, CreateZipInputStreamException {
		List<ImExportFontEntity> allFontEntities = loadFontEntitiesFromFile(fileName);
		List<ImExportFontEntity> importFontEntities = new ArrayList<ImExportFontEntity>(16);
		for (ImExportFontEntity font : allFontEntities) {
			String fontCode = font.getCode();
			if (fontCodes.contains(fontCode)) {
				importFontEntities.add(font);
			}
		}
		return importFontEntities;
	}

	/**
	 * Adapts an open input stream to the persistent file's write callback by copying it to the
	 * target stream; the stream's owner closes it.
	 */
	private static class FontFileWriteCall implements IWriteCall {

		private final InputStream inputStream;

		public FontFileWriteCall(InputStream inputStream) {
			this.inputStream = inputStream;
		}

		@Override
		public void call(OutputStream outputStream) throws IOException {
			IOUtil.copy(inputStream, outputStream);
		}
	}
}
