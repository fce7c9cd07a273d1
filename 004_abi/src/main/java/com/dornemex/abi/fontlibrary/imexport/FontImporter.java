/*
 * Reads font packages in the layout FontExporter writes, from either an uploaded temp file or a
 * caller-supplied stream. Import reads the archive twice, each time through a fresh zip stream.
 * loadFontEntities finds the package-meta.xml entry and turns it into font entities.
 * unzipFontFiles walks every entry and copies each one whose last path segment matches a QING or
 * PRESET resource path into a new upload temp file. It then rewrites that resource's path to the
 * temp file's name, so it changes the resource objects inside the entities it is given.
 */
package com.dornemex.abi.fontlibrary.imexport;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlParsingException;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.filesystem.manager.CopyWriteCall;
import com.dornemex.abi.filesystem.manager.FileFactory;
import com.dornemex.abi.filesystem.manager.api.IFile;
import com.dornemex.abi.filesystem.manager.api.IFileVisitor;
import com.dornemex.abi.filesystem.manager.model.TempFileType;
import com.dornemex.abi.filesystem.stream.EncryptedStreamUtil;
import com.dornemex.abi.fontlibrary.exception.CreateZipInputStreamException;
import com.dornemex.abi.fontlibrary.exception.NoFoundImportFileException;
import com.dornemex.abi.fontlibrary.exception.ParsePackageMetaException;
import com.dornemex.abi.fontlibrary.model.FontPackageMeta;
import com.dornemex.abi.fontlibrary.model.FontResourcePo;
import com.dornemex.abi.fontlibrary.model.ImExportFontEntity;
import com.dornemex.abi.imagelibrary.util.ImExportUtil;
import com.dornemex.abi.util.CloseUtil;
import com.dornemex.abi.util.CollectionUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FontImporter {
    private InputStream getFileInputStream(String fileName)
        throws NoFoundImportFileException, IOException {
        // Resolves fileName inside the UPLOAD temp area rather than as a free file path.
        IFileVisitor fileVisitor = FileFactory
                        .newFileVisitor(TempFileType.UPLOAD, fileName);

        // Checking first makes a missing upload surface as NoFoundImportFileException instead of
        // an I/O error.
        if (!fileVisitor.exists()) {
            throw new NoFoundImportFileException();
        }

        return fileVisitor.getInputStream();
    }

    public ZipInputStream createZipInputStream(InputStream in)
        throws CreateZipInputStreamException {
        try {
            return EncryptedStreamUtil.createZipInputStream(in);
        }
        catch (Throwable e) {
            throw new CreateZipInputStreamException();
        }
    }

    public List<ImExportFontEntity> loadFontEntities(String fileName)
        throws ParsePackageMetaException, NoFoundImportFileException,
        CreateZipInputStreamException {
        InputStream importFileInputStream = null;
        ZipInputStream zipInputStream = null;

        try {
            importFileInputStream = getFileInputStream(fileName);
            zipInputStream = createZipInputStream(importFileInputStream);

            // Failures stay distinct: a missing file and an unreadable zip are rethrown unchanged,
            // while any other exception, such as an XML parse error, is wrapped in
            // ParsePackageMetaException.
            return loadFontEntities(zipInputStream);
        }
        catch (NoFoundImportFileException e) {
            throw e;
        }
        catch (CreateZipInputStreamException e) {
            throw e;
        }
        catch (Exception e) {
            throw new ParsePackageMetaException(e);
        }
        finally {
            // The zip stream is closed before the raw upload stream it wraps.
            CloseUtil.close(zipInputStream, importFileInputStream);
        }
    }

    /**
     * Unlike the file-name overload, XML and I/O failures here reach the caller unwrapped.
     */
    public List<ImExportFontEntity> loadFontEntities(InputStream inputStream)
        throws CreateZipInputStreamException, XmlParsingException, IOException, XmlUtil.NullException {
        ZipInputStream zipInputStream = null;
        try {
            zipInputStream = createZipInputStream(inputStream);
            return loadFontEntities(zipInputStream);
        } finally {
            CloseUtil.close(zipInputStream);
        }

    }

    private List<ImExportFontEntity> loadFontEntities(ZipInputStream zipInputStream)
        throws XmlParsingException, IOException, XmlUtil.NullException {
        IXmlElement packageMetaXML = readXml(zipInputStream);

        // An archive with no package-meta.xml entry yields an empty list rather than an error.
        if (packageMetaXML != null) {
            FontPackageMeta meta = new FontPackageMeta();
            meta.fromXml(packageMetaXML);

            return meta.getFonts();
        }

        // Collections.emptyList is immutable, so callers cannot add to this result.
        return Collections.emptyList();
    }

    public void unzipFontFiles(String importFileName, List<ImExportFontEntity> fontEntities)
        throws NoFoundImportFileException, IOException {
        // With no entities there is nothing to match entries against, so the upload is never
        // opened.
        if (CollectionUtils.isEmpty(fontEntities)) {
            return;
        }

        InputStream importFileInputStream = null;
        ZipInputStream zipInputStream = null;

        try {
            importFileInputStream = getFileInputStream(importFileName);
            // This overload reads the upload through createZipInputStream, like the other entry
            // points.
            try {
                zipInputStream = createZipInputStream(importFileInputStream);
            }
            catch (CreateZipInputStreamException e) {
                throw new IOException(e);
            }

            unzipFontFiles(zipInputStream, fontEntities);
        }
        finally {
            CloseUtil.close(zipInputStream, importFileInputStream);
        }
    }

    public void unzipFontFiles(InputStream inputStream, List<ImExportFontEntity> fontEntities)
        throws CreateZipInputStreamException, IOException {
        // An empty list returns before inputStream is wrapped in a zip stream.
        if (CollectionUtils.isEmpty(fontEntities)) {
            return;
        }

        ZipInputStream zipInputStream = null;
        try {
            zipInputStream = createZipInputStream(inputStream);
            unzipFontFiles(zipInputStream, fontEntities);
        } finally {
            CloseUtil.close(zipInputStream);
        }


    }

    private void unzipFontFiles(ZipInputStream zipInputStream, List<ImExportFontEntity> fontEntities)
        throws IOException {
        // Keys are resource paths exactly as stored in the metadata; the values are the resources
        // whose paths will be rewritten.
        Map<String, FontResourcePo> unzipFileModels = buildUnzipFileModels(fontEntities);
        Set<String> unzipFileNames = unzipFileModels.keySet();

        ZipEntry zipEntry;

        while ((zipEntry = zipInputStream.getNextEntry()) != null) {
            String fullPath = zipEntry.getName();
            String[] pathGroup = ImExportUtil.parseEntryNameToList(fullPath);
            // Only the final path segment is compared, so an entry "X/a.ttf" matches the key
            // "a.ttf" whatever directory it sits in.
            String fileName = pathGroup[pathGroup.length - 1];

            if (unzipFileNames.contains(fileName)) {
                // unzipFile reads from the zip stream positioned at the current entry, and
                // ZipInputStream signals end of data at the entry boundary, so only this entry's
                // bytes are copied. Two entries with the same final name both write to the same
                // resource, and the later one's temp file wins.
                unzipFile(zipInputStream, unzipFileModels.get(fileName));
            }
        }
    }

    private void unzipFile(InputStream zipInputStream, FontResourcePo resourcePo)
        throws IOException {
        IFile tempFile = FileFactory.newTempFile(TempFileType.UPLOAD);
        tempFile.write(new CopyWriteCall(zipInputStream, false), true);

        // From here on the resource points at the temp upload file instead of its name inside the
        // package.
        resourcePo.setPath(tempFile.getName());
    }

    private Map<String, FontResourcePo> buildUnzipFileModels(List<ImExportFontEntity> fontEntities) {
        Map<String, FontResourcePo> unzipFileModels = new HashMap<String, FontResourcePo>(16);

        for (ImExportFontEntity fontEntity : fontEntities) {
            List<FontResourcePo> resourcePos = fontEntity.getFontResourcePos();

            for (FontResourcePo resourcePo : resourcePos) {
                // Both QING and PRESET resources are looked for among the archive entries;
                // resources of any other type are left unchanged.
                switch (resourcePo.getPathTypeEnum()) {
                    case QING:
                    case PRESET:
                        // Resources sharing a path collapse to one key, with the later resource
                        // replacing the earlier, so only that one gets its path rewritten.
                        unzipFileModels.put(resourcePo.getPath(), resourcePo);
                        break;
                    default:
                        break;
                }
            }
        }

        return unzipFileModels;
    }

    private IXmlElement readXml(ZipInputStream zipInputStream)
        throws IOException, XmlParsingException {
        ZipEntry zipEntry = zipInputStream.getNextEntry();

        while (zipEntry != null) {
            // Entries before the metadata are skipped, the first entry with this exact name is
            // used, and the remaining entries are not read.
            if ("package-meta.xml".equals(zipEntry.getName())) {
                return loadXmlElement(zipInputStream);
            }

            zipEntry = zipInputStream.getNextEntry();
        }

        return null;
    }

    private IXmlElement loadXmlElement(ZipInputStream xmlInputStream)
        throws IOException, XmlParsingException {
        // The entry is buffered into a byte array first, so the XML parser reads from that array
        // and is never handed the zip stream itself.
        byte[] bytes = ImExportUtil.parseInputStream2Bytes(xmlInputStream);

        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bytes);

        return XmlUtil.loadRootElement(byteArrayInputStream);
    }

}
