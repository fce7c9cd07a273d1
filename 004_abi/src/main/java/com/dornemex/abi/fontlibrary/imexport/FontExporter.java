/*
 * Packs a list of font entities into a zip written to a new export temp file and returns that
 * file's name. The public doExport opens the temp file, its writer, the output stream and the zip
 * stream. The private doExport then writes a package-meta.xml entry built from all the entities,
 * followed by one entry per QING-type font resource under FontPackageMeta.FONT_FILE_ENTRY_PATH.
 * Resources of other path types appear only in the metadata. On failure the temp file is deleted
 * and the exception is rethrown.
 */
package com.dornemex.abi.fontlibrary.imexport;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.filesystem.manager.FileFactory;
import com.dornemex.abi.filesystem.manager.api.IFile;
import com.dornemex.abi.filesystem.manager.api.IFileWriter;
import com.dornemex.abi.filesystem.manager.model.PersistentFileType;
import com.dornemex.abi.filesystem.manager.model.TempFileType;
import com.dornemex.abi.fontlibrary.model.FontPackageMeta;
import com.dornemex.abi.fontlibrary.model.FontPathTypeEnum;
import com.dornemex.abi.fontlibrary.model.FontResourcePo;
import com.dornemex.abi.fontlibrary.model.ImExportFontEntity;
import com.dornemex.abi.util.CloseUtil;
import com.dornemex.abi.util.CollectionUtils;
import com.dornemex.abi.util.IOUtil;
import com.dornemex.abi.util.LogUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FontExporter {
    public String doExport(List<ImExportFontEntity> exportFonts)
        throws Exception {
        // An empty list creates no temp file and yields null rather than an empty archive.
        if (CollectionUtils.isEmpty(exportFonts)) {
            return null;
        }

        IFile exportFile = null;
        IFileWriter fileWriter = null;
        OutputStream exportFileOutputStream = null;
        ZipOutputStream zipOutputStream = null;

        // Records the failure, if any, so the finally block can pass it to fileWriter.close; it
        // stays null when the export succeeds.
        Exception exception = null;

        try {
            exportFile = FileFactory.newTempFile(TempFileType.EXPORT);
            fileWriter = exportFile.createWriter();
            exportFileOutputStream = fileWriter.getOutputStream();
            zipOutputStream = new ZipOutputStream(exportFileOutputStream);

            doExport(exportFonts, zipOutputStream);

            // The finally block still runs before the caller receives this name, so by then the
            // zip stream has been handed to CloseUtil.close.
            return exportFile.getName();
        }
        catch (Exception e) {
            exception = e;

            // The catch block runs before finally, so the partial archive is removed here.
            // deleteFile ignores a null file, as when newTempFile itself threw.
            deleteFile(exportFile);

            throw e;
        }
        finally {
            // The zip stream is listed before the output stream it wraps, and the writer is closed
            // last with the recorded exception.
            CloseUtil.close(zipOutputStream, exportFileOutputStream);

            if (fileWriter != null) {
                fileWriter.close(exception);
            }
        }
    }

    private void doExport(List<ImExportFontEntity> exportFonts,
                          ZipOutputStream zipOutputStream)
        throws IOException {
        // The metadata entry is written before any font file, so a reader scanning forward meets
        // it first.
        IXmlElement metaXml = createMetaXML(exportFonts);
        writeMetaXml(metaXml, zipOutputStream);

        List<FontResourcePo> fileTypeResources = collectFileTypeResources(exportFonts);
        writeFontResources(fileTypeResources, zipOutputStream);
    }

    private IXmlElement createMetaXML(List<ImExportFontEntity> exportFonts) {
        FontPackageMeta fontPackageMeta = new FontPackageMeta();
        fontPackageMeta.setFonts(exportFonts);

        return fontPackageMeta.toXml();
    }

    private List<FontResourcePo> collectFileTypeResources(List<ImExportFontEntity> exportFonts) {
        // The 16 is only an initial capacity; the list grows to hold every QING resource across
        // all fonts.
        List<FontResourcePo> fileTypeResources = new ArrayList<FontResourcePo>(16);

        for (ImExportFontEntity font : exportFonts) {
            List<FontResourcePo> resourcePos = font.getFontResourcePos();

            for (FontResourcePo resourcePo : resourcePos) {
                // Only QING resources have a font file packed into the archive; other path types
                // travel in the metadata alone.
                if (resourcePo.getPathTypeEnum() == FontPathTypeEnum.QING) {
                    fileTypeResources.add(resourcePo);
                }
            }
        }

        return fileTypeResources;
    }

    private void writeFontResources(List<FontResourcePo> fileTypeResources,
                                    ZipOutputStream zipOutputStream)
        throws IOException {
        for (FontResourcePo fileTypeResource : fileTypeResources) {
            // The resource path is used both as the FONT_LIB file to read and as the last segment
            // of the zip entry name.
            String fontFileName = fileTypeResource.getPath();

            zipFontFile(fontFileName, zipOutputStream);
        }
    }

    private void writeMetaXml(IXmlElement packageMetaXML,
                              ZipOutputStream zipOutputStream)
        throws IOException {
        zipOutputStream.putNextEntry(new PackageMetaZipEntry());
        XmlUtil.save(packageMetaXML, zipOutputStream);
        // The entry itself is not closed here; ZipOutputStream closes it on the next putNextEntry
        // or when the stream is closed.
        zipOutputStream.flush();
    }

    private void zipFontFile(String fontFileName, ZipOutputStream zipOutputStream)
        throws IOException {
        // For example, a path "a.ttf" becomes FONT_FILE_ENTRY_PATH + "/a.ttf".
        String zipDir = getZipEntryPath(fontFileName);

        IOUtil.writeZipEntry(zipOutputStream, PersistentFileType.FONT_LIB, fontFileName, zipDir);
    }

    private String getZipEntryPath(String entryName) {
        // Zip entry names always use a forward slash, so the entry prefix is the same on every
        // exporting platform.
        return FontPackageMeta.FONT_FILE_ENTRY_PATH + "/" + entryName;
    }

    private void deleteFile(IFile file) {
        if (file == null || !file.exists()) {
            return;
        }

        // A failed delete is only logged, so the export's original exception still propagates.
        boolean deleteSuccess = file.delete();

        if (!deleteSuccess) {
            LogUtil.warn("abi.font.lib.export: delete file failed. FileType = TempFileType.EXPORT, FileName"
                            +
                            file.getName());
        }
    }

    /**
     * Fixes the metadata entry name to the same literal that FontImporter.readXml searches for.
     */
    private static class PackageMetaZipEntry extends ZipEntry {
        public PackageMetaZipEntry() {
            super("package-meta.xml");
        }
    }
}
