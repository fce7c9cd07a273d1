/*
 * Reads a code-library import zip in two steps driven by the base importer. parseMeta reads the
 * leading package-meta.xml. readZipEntry then copies every remaining entry into a temporary upload
 * file, keyed by normalized path in the shared ImportContext, and runs handle. For each
 * ImportItem, a handler chosen by CodeImportHandlerFactory from the item's import type runs
 * handle, and later finish or cancel. Both of those end by deleting the cached temporary files.
 * importItems must be set before readZipEntry, finish or cancel.
 */
package com.dornemex.abi.codelibrary.imexport;

import com.dornemex.abi.codelibrary.imexport.base.AbstractPackageImporter;
import com.dornemex.abi.codelibrary.imexport.handler.AbstractCodeImportHandler;
import com.dornemex.abi.codelibrary.imexport.handler.CodeImportHandlerFactory;
import com.dornemex.abi.codelibrary.imexport.model.CodeData;
import com.dornemex.abi.codelibrary.imexport.model.CodeMeta;
import com.dornemex.abi.codelibrary.imexport.model.CodePackageMeta;
import com.dornemex.abi.codelibrary.imexport.model.ImportContext;
import com.dornemex.abi.codelibrary.imexport.model.ImportItem;
import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.exception.AbstractException;
import com.dornemex.abi.common.xml.XmlParsingException;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.filesystem.manager.CopyWriteCall;
import com.dornemex.abi.filesystem.manager.FileFactory;
import com.dornemex.abi.filesystem.manager.api.IFile;
import com.dornemex.abi.filesystem.manager.api.IFileUpdater;
import com.dornemex.abi.filesystem.manager.api.IFileVisitor;
import com.dornemex.abi.filesystem.manager.model.TempFileType;
import com.dornemex.abi.util.IOUtil;
import com.dornemex.abi.util.MapUtils;
import com.dornemex.abi.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class CodePackageImporter extends AbstractPackageImporter<CodePackageMeta> {

    protected final ImportContext importContext;

    /**
     * Must be set through setImportItems first, because handle, finish and cancel iterate it
     * directly and a null list throws.
     */
    protected List<ImportItem<CodeMeta, CodeData>> importItems;

    public CodePackageImporter(UserContext userContext, IDBExecutor dbExecutor) {
        this.importContext = new ImportContext(userContext, dbExecutor);
    }

    public ImportContext getImportContext() {
        return importContext;
    }

    public List<ImportItem<CodeMeta, CodeData>> getImportItems() {
        return importItems;
    }

    public void setImportItems(List<ImportItem<CodeMeta, CodeData>> importItems) {
        this.importItems = importItems;
    }

    @Override
    protected CodePackageMeta parseMeta(ZipInputStream zis) throws IOException, XmlParsingException {
        // Only the first entry is checked. If it is absent or not package-meta.xml, the method
        // returns null and that entry is already consumed, so readZipEntry continues from the next
        // one.
        ZipEntry zipEntry = zis.getNextEntry();
        CodePackageMeta packageMeta = null;
        if (zipEntry != null && "package-meta.xml".equals(zipEntry.getName())) {
            // The entry is copied fully into memory, and parsing reads that byte copy rather than
            // the zip stream.
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            IOUtil.copy(zis, bos);
            packageMeta = new CodePackageMeta();
            packageMeta.fromXml(XmlUtil.loadRootElement(new ByteArrayInputStream(bos.toByteArray())));
        }
        return packageMeta;
    }

    @Override
    protected void readZipEntry(ZipInputStream zis) throws IOException, AbstractException {
        ZipEntry zipEntry;
        // Every remaining entry becomes its own temporary file. If two entries normalize to the
        // same path, the later one replaces the earlier one in the cache.
        while ((zipEntry = zis.getNextEntry()) != null) {
            IFile entryFile = FileFactory.newTempFile(TempFileType.UPLOAD);
            entryFile.write(new CopyWriteCall(zis, false), true);
            importContext.getEntryFileCache().put(formatPath(zipEntry.getName()), entryFile);
        }
        // Handlers run only after all entries are cached, so any handler can find any entry's file
        // by path.
        handle();
    }

    /**
     * "codes\\a\\x" and "codes/a/x" both become "codes", "a" and "x" joined with File.separator.
     * Backslash is checked first, so a name containing both kinds is split only on backslashes.
     */
    private String formatPath(String zipEntryName) {
        String[] zipEntryPath = new String[0];
        if (zipEntryName.contains("\\")) {
            zipEntryPath = zipEntryName.split("\\\\");
        } else if (zipEntryName.contains("/")) {
            zipEntryPath = zipEntryName.split("/");
        }
        return StringUtils.join(zipEntryPath, File.separator);
    }

    public void handle() throws AbstractException {
        for (ImportItem<CodeMeta, CodeData> importItem : importItems) {
            // A handler is fetched per item and per phase, always with the shared importContext,
            // so every phase sees the same cached files.
            AbstractCodeImportHandler handler = CodeImportHandlerFactory.getInstance(importItem.getImportType(), importContext);
            handler.handle(importItem);
        }
    }

    public void finish() {
        for (ImportItem<CodeMeta, CodeData> importItem : importItems) {
            AbstractCodeImportHandler handler = CodeImportHandlerFactory.getInstance(importItem.getImportType(), importContext);
            handler.finish(importItem);
        }
        // Temporary entry files are deleted only after every handler has finished.
        clearCacheFile();
    }

    public void cancel() {
        for (ImportItem<CodeMeta, CodeData> importItem : importItems) {
            AbstractCodeImportHandler handler = CodeImportHandlerFactory.getInstance(importItem.getImportType(), importContext);
            handler.cancel(importItem);
        }
        // 清理临时缓存
        clearCacheFile();
    }

    /**
     * Deletes each cached temporary file that still exists through a file updater built from the
     * import user's context, calling deleteIgnoreUserId.
     */
    private void clearCacheFile() {
        if (MapUtils.isEmpty(importContext.getEntryFileCache())) {
            return;
        }
        // 清理临时文件
        for (IFileVisitor file : importContext.getEntryFileCache().values()) {
            if (file.exists()) {
                IFileUpdater fileUpdater = FileFactory.newFileUpdater(importContext.getUserContext(), file.getFileType(), file.getName());
                fileUpdater.deleteIgnoreUserId();
            }
        }
    }

}
