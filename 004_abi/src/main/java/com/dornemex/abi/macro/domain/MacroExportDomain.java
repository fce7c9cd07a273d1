/*
 * Exports chosen macros into a zip holding one package-meta.xml entry in a temporary export file,
 * reads macros back from an uploaded zip, and imports them in a single transaction. doExport has
 * MacroManageDomain fill a PackageMeta, logs the export and then writes the zip.
 * getOptionalImportMacro parses each matching entry in the upload and deletes the upload
 * afterwards. importMacros saves each macro through the domain registered for its type, resolving
 * uid conflicts by delete-then-save under the overwrite strategy and name conflicts by numeric
 * renaming. The helper domains are built lazily and reused by later calls on the same instance.
 */
package com.dornemex.abi.macro.domain;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.filesystem.manager.FileFactory;
import com.dornemex.abi.filesystem.manager.api.IFile;
import com.dornemex.abi.filesystem.manager.api.IFileUpdater;
import com.dornemex.abi.filesystem.manager.api.IFileVisitor;
import com.dornemex.abi.filesystem.manager.api.IFileWriter;
import com.dornemex.abi.filesystem.manager.model.TempFileType;
import com.dornemex.abi.macro.exception.MacroDuplicateNameException;
import com.dornemex.abi.macro.exception.MacroDuplicateUidException;
import com.dornemex.abi.macro.exception.MacroException;
import com.dornemex.abi.macro.exception.NoMacroManagePermException;
import com.dornemex.abi.macro.model.MacroType;
import com.dornemex.abi.macro.model.PackageMeta;
import com.dornemex.abi.macro.model.vo.ImportResult;
import com.dornemex.abi.macro.model.vo.Macro;
import com.dornemex.abi.macro.oplog.MacroOpLogEnum;
import com.dornemex.abi.oplog.model.OpLogActionType;
import com.dornemex.abi.oplog.model.OpLogBO;
import com.dornemex.abi.util.CloseUtil;
import com.dornemex.abi.util.CollectionUtils;
import com.dornemex.abi.util.OpLogUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * MacroExportDomain
 * <p>
 * 宏的导入与导出逻辑.
 * <p>
 * 用法示例:
 * 
 * <pre>
 * MacroExportDomain exportDomain = new MacroExportDomain(dbExecutor, userContext, tx);
 * String fileName = exportDomain.doExport(macroIds);
 * List&lt;Macro&gt; optionalImport = exportDomain.getOptionalImportMacro(filePath);
 * ImportResult importResult = exportDomain.importMacros(importMacro, "overwrite");
 * </pre>
 */
public class MacroExportDomain {
	/**
	 * Executor, user context and transaction are handed unchanged to every helper domain this
	 * class creates.
	 */
	private IDBExecutor dbExecutor;

	private UserContext userContext;

	private ITransactionManagement tx;

	private MacroCommonDomain macroCommonDomain;

	private MacroManageDomain macroManageDomain;

	/**
	 * Only this exact, case-sensitive value turns overwriting on; null or any other strategy
	 * records conflicting uids instead.
	 */
	private static final String CONFLICT_STRATEGY_OVERWRITE = "overwrite";

	/**
	 * @param dbExecutor
	 *            must
	 */
	public MacroExportDomain(IDBExecutor dbExecutor, UserContext userContext,
			ITransactionManagement tx) {
		this.dbExecutor = dbExecutor;
		this.userContext = userContext;
		this.tx = tx;
	}

	/**
	 * Built on first use and cached, so all later calls on this instance share one
	 * MacroManageDomain.
	 */
	private MacroManageDomain getMacroManageDomain() {
		if (macroManageDomain == null) {
			macroManageDomain = new MacroManageDomain(dbExecutor, userContext,
					tx);
		}
		return macroManageDomain;
	}

	private MacroCommonDomain getMacroCommonDomain() {
		if (macroCommonDomain == null) {
			macroCommonDomain = new MacroCommonDomain(dbExecutor, userContext);
		}
		return macroCommonDomain;
	}

	/**
	 * Not cached: each call asks MacroDomainRegister for the domain of the given type.
	 */
	private AbstractMacroDomain getMacroDomain(MacroType macroType)
			throws MacroException {
		AbstractMacroDomain macroDomain = MacroDomainRegister.getMacroDomain(
				macroType, dbExecutor, tx, userContext);
		return macroDomain;
	}

	/**
	 * doExport(导出), 调用后返回导出文件的名称
	 * 
	 * @param macroIds
	 * @throws Exception
	 */
	public String doExport(List<String> macroIds) throws Exception {

		// packageMacros fills packageMeta with the macros to export and returns the display name
		// used in the log.
		PackageMeta packageMeta = new PackageMeta();
		String displayName = getMacroManageDomain().packageMacros(macroIds,
				packageMeta);

		// 记录oplog
		try {
			// For three ids the params are [displayName, "3"] with the multi description, and for
			// one id just [displayName]; any logging failure is swallowed so the export still
			// proceeds.
			List<String> params = new ArrayList<String>(2);
			params.add(displayName);
			if (macroIds.size() > 1) {
				params.add(macroIds.size() + "");
				OpLogUtil.addLog(new OpLogBO(OpLogActionType.EXPORT,
						MacroOpLogEnum.ExportMacroMultiParam.getOpDesc(),
						params));
			} else {
				OpLogUtil.addLog(new OpLogBO(OpLogActionType.EXPORT,
						MacroOpLogEnum.ExportMacroSingleParam.getOpDesc(),
						params));
			}
		} catch (Exception e) {
			// 忽略oplog异常
		}

		// The log entry is added before the zip is written, so it exists even if writing then
		// fails.
		return writeToZip(packageMeta);
	}

	/**
	 * getOptionalImportMacro(获取可导入的macro), 读取完成后删除上传的文件
	 * 
	 * @param filePath
	 * @return
	 * @throws MacroException
	 */
	public List<Macro> getOptionalImportMacro(String filePath)
			throws MacroException {
		IFileVisitor fileVisitor = FileFactory.newFileVisitor(
				TempFileType.UPLOAD, filePath);
		List<Macro> optionalMacros = new ArrayList<Macro>(10);

		InputStream in = null;
		ZipInputStream zis = null;
		try {
			in = fileVisitor.getInputStream();
			zis = new ZipInputStream(in);
			ZipEntry zipEntry = null;
			// Every entry whose name ends with package-meta.xml is parsed, including ones under
			// folders, and macros from several such entries are concatenated.
			while ((zipEntry = zis.getNextEntry()) != null) {
				String zipEntryName = zipEntry.getName();
				if (zipEntryName.endsWith("package-meta.xml")) {
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					byte[] buffer = new byte[1024];
					int len;
					// Reading to -1 drains only the current entry, not the whole archive.
					while ((len = zis.read(buffer)) > -1) {
						baos.write(buffer, 0, len);
					}
					baos.flush();
					// The entry bytes are buffered so the XML parser reads from its own stream,
					// holding just this entry.
					ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(
							baos.toByteArray());

					IXmlElement rootElement = XmlUtil
							.loadRootElement(byteArrayInputStream);

					// The package version is passed on so getMacrosFromXML can interpret the XML
					// for that version.
					String version = rootElement.getAttribute("version");

					IXmlElement resourceElement = rootElement
							.getChild("Resources");
					// Entries lacking Resources or Resources/Macros add nothing, and continue
					// moves to the next entry; note the parser is given the Resources element, not
					// Macros.
					if (resourceElement == null) {
						continue;
					}
					IXmlElement macrosElement = resourceElement
							.getChild("Macros");
					if (macrosElement == null) {
						continue;
					}
					List<Macro> macros = getMacroManageDomain()
							.getMacrosFromXML(resourceElement, version);
					if (CollectionUtils.isNotEmpty(macros)) {
						optionalMacros.addAll(macros);
					}
				}
			}
		} catch (Exception e) {
			throw new MacroException(e);
		} finally {
			// Closing the ZipInputStream also closes the underlying input stream.
			CloseUtil.close(new Closeable[] { zis });				// 关闭
			// Deletion runs in finally, so the upload is gone even when parsing fails and cannot
			// be read a second time.
			IFileUpdater fileUpdater = FileFactory.newFileUpdater(userContext,
					TempFileType.UPLOAD, filePath);
			fileUpdater.delete();				//删除
		}
		return optionalMacros;
	}

	/**
	 * importMacros(导入macro)
	 * 
	 * @param macros
	 * @param strategy
	 *            冲突策略, overwrite 表示覆盖已存在的同uid宏
	 * @return
	 * @throws AbstractIntegratedException
	 * @throws SQLException
	 * @throws MacroException
	 * @throws NoMacroManagePermException 
	 */
	public ImportResult importMacros(List<Macro> macros, String strategy)
			throws AbstractIntegratedException, SQLException, MacroException, NoMacroManagePermException {
		ImportResult result = new ImportResult();
		boolean overwrite = CONFLICT_STRATEGY_OVERWRITE.equals(strategy);
		try {
			// All saves and deletes of this loop share one transaction; the catch blocks mark it
			// for rollback before rethrowing, and end runs in finally.
			tx.beginRequired();
			for (Macro macro : macros) {
				AbstractMacroDomain macroDomain = getMacroDomain(macro
						.getType());
				try {
					macroDomain.saveMacroWithoutTx(macro, false);
					result.addSuccessUid(macro.getUid());
				} catch (MacroDuplicateUidException e) {
					if (overwrite) {
						// 覆盖
						// 查找之前的macro
						String uid = macro.getUid();
						// The existing macro may be of another type than the incoming one, so its
						// type is looked up by uid to pick the right domain for the delete.
						MacroType oldMacroType = getMacroCommonDomain()
								.getMacroTypeByUid(uid);
						AbstractMacroDomain oldMacroDomain = getMacroDomain(oldMacroType);
						// delete
						oldMacroDomain.deleteMacroByUidWithoutTx(uid);

						// save
						String name = macro.getName();

						// After the old macro is deleted the name may still be taken by a
						// different macro, so it is renamed until free.
						if (macroDomain.isMacroNameExist(name)) {
							// 1.重复name
							name = rename(name);
							while (macroDomain.isMacroNameExist(name)) {
								name = rename(name);
							}
							macro.setName(name);
						}

						macroDomain.saveMacroWithoutTx(macro, false);
						result.addSuccessUid(macro.getUid());
					} else {
						// 放弃,记录该uid
						result.addConflictUid(macro.getUid());
					}
				} catch (MacroDuplicateNameException e) {
					// 1.重复name
					String name = macro.getName();
					// For example, "Sales" becomes "Sales_1", then "Sales_2", until the incoming
					// macro's domain reports the name unused.
					name = rename(name);
					while (macroDomain.isMacroNameExist(name)) {
						name = rename(name);
					}
					macro.setName(name);

					macroDomain.saveMacroWithoutTx(macro, false);
					result.addSuccessUid(macro.getUid());
				}
			}
		} catch (MacroException e) {
			tx.markRollback();
			throw e;
		} catch (AbstractIntegratedException e) {
			tx.markRollback();
			throw e;
		} catch (SQLException e) {
			tx.markRollback();
			throw e;
		} finally {
			tx.end();
		}
		// allSuccess holds only when the number of saved uids matches the number of macros passed
		// in.
		boolean allSuccess = result.getSuccessUids().size() == macros.size();
		result.setAllSuccess(allSuccess);
		return result;
	}

	/**
	 * 将压缩包写入到文件系统中，返回刚刚创建的文件名称
	 * 
	 * @param packageMeta
	 * @return
	 * @throws Exception
	 */
	private String writeToZip(PackageMeta packageMeta) throws Exception {
		IFileWriter zipFileWriter = null;
		OutputStream fos = null;
		ZipOutputStream zos = null;
		IFile exportFile = null;
		Exception exception = null;
		try {
			// The zip goes to a new temporary file of the EXPORT type, whose name is what the
			// caller receives.
			exportFile = FileFactory.newTempFile(TempFileType.EXPORT);
			zipFileWriter = exportFile.createWriter();
			fos = zipFileWriter.getOutputStream();
			zos = new ZipOutputStream(fos);

			// This entry name matches what getOptionalImportMacro looks for when reading a package
			// back.
			zos.putNextEntry(new ZipEntry("package-meta.xml"));
			XmlUtil.save(packageMeta.toXml(), zos);
			// The name is returned before finally runs, but the zip is only complete once finally
			// closes zos and it writes the archive's closing data.
			return exportFile.getName();
		} catch (Exception e) {
			// On failure the partly written temp file is cleared before the exception is rethrown.
			FileFactory.clearFile(exportFile);
			throw e;
		} finally {
			// zos is closed before fos so its remaining data is flushed into the file stream
			// first.
			CloseUtil.close(new Closeable[] { zos });
			CloseUtil.close(new Closeable[] { fos });
			if (zipFileWriter != null) {
				zipFileWriter.close(exception);
				zipFileWriter = null;
			}
		}
	}

	/**
	 * 重命名name, 在末尾追加或递增数字后缀
	 * 
	 * @param name
	 * @return
	 */
	private static String rename(String name) {
		String newName = null;

		// Only an underscore after the first character counts, so "_5" goes to the else branch and
		// becomes "_5_1".
		if (name.lastIndexOf("_") > 0) {
			// 1.有_
			String indexStr = name.substring(name.lastIndexOf("_") + 1);
			newName = name.substring(0, name.lastIndexOf("_"));
			try {
				// 宏名称为xxx_yy
				Integer index = Integer.parseInt(indexStr);
				// A numeric suffix is incremented: "Report_7" becomes "Report_8", while "Report_v"
				// falls to the catch and becomes "Report_v_1".
				newName = newName + "_" + (++index);
			} catch (NumberFormatException e) {
				// 下划线后不是数字
				newName = name + "_1";
			}
		} else {
			// 1.无_
			newName = name + "_1";
		}
		return newName;
	}

}
