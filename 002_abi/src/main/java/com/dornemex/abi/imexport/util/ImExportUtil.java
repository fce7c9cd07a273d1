/*
 * Static helpers for the import and export pipeline. Raw zip entry bytes or serialized XML go to
 * EXPORT temp files. The temp file name each write returns is the handle that exportFile later
 * copies into a zip entry and deleteExportFile removes. On import, a zip entry name is mapped
 * through ImportedModel's temp-file map to an UPLOAD temp file whose Trace elements are rebuilt as
 * TraceSpan objects. Other helpers wrap permission records, give names a numeric suffix, group
 * dashboard widget ids by path, name schema-id attributes and filter reference lists before
 * export.
 */
package com.dornemex.abi.imexport.util;

import com.dornemex.abi.common.ref.model.RefTypeEnum;
import com.dornemex.abi.common.trace.TraceSpan;
import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlParsingException;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.dashboard.model.ReferenceMap;
import com.dornemex.abi.filesystem.manager.CopyWriteCall;
import com.dornemex.abi.filesystem.manager.FileFactory;
import com.dornemex.abi.filesystem.manager.api.IFile;
import com.dornemex.abi.filesystem.manager.api.IFileVisitor;
import com.dornemex.abi.filesystem.manager.model.TempFileType;
import com.dornemex.abi.imexport.exporter.exception.ExportException;
import com.dornemex.abi.imexport.importer.exception.ImportException;
import com.dornemex.abi.imexport.importer.pkg.model.ImportParamModel;
import com.dornemex.abi.imexport.model.ImportedModel;
import com.dornemex.abi.publish.model.PermissionInfo;
import com.dornemex.abi.publish.model.PermissionObject;
import com.dornemex.abi.publish.model.PublishOperPermissionsObject;
import com.dornemex.abi.publish.model.PublishOperPermissionsPO;
import com.dornemex.abi.schema.model.SchemaTypeEnum;
import com.dornemex.abi.util.CloseUtil;
import com.dornemex.abi.util.IOUtil;
import com.dornemex.abi.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * 导入导出工具类。
 */
public class ImExportUtil {

    /**
     * 将zipEntry的全路径拆分到一个数组。
     *
     * @param zipEntryName
     * @return 全路径的拆分。
     */
    public static String[] parseEntryNameToList(String zipEntryName) {
        String[] zipEntryPath = null;
        // The backslash is checked first, so a name with both separators is split only on
        // backslashes and keeps its forward slashes inside the parts.
        if (zipEntryName.contains("\\")) {
            // The regex needs four backslashes here to match one literal backslash.
            zipEntryPath = zipEntryName.split("\\\\");
        } else if (zipEntryName.contains("/")) {
            zipEntryPath = zipEntryName.split("/");
        } else {
            // A name with no separator becomes a one-element array holding the whole name.
            zipEntryPath = new String[] { zipEntryName };
        }
        return zipEntryPath;
    }

    /**
     * 获取ZipInputStream中的数据，并转换为InputStream。
     * @param zipInputStream
     * @return InputStream 转换后的InputStream
     * @throws IOException
     */
    public static ByteArrayInputStream getInputStreamFromZipInputStream(ZipInputStream zipInputStream) throws IOException {
        // The whole current entry is read into memory before it is wrapped.
        return new ByteArrayInputStream(getBytesFromZipInputStream(zipInputStream));
    }

    private static byte[] getBytesFromZipInputStream(ZipInputStream zipInputStream) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len;
        // ZipInputStream.read returns -1 at the end of the current entry, so this loop reads only
        // that entry and leaves the stream ready for getNextEntry.
        while ((len = zipInputStream.read(buffer)) > -1) {
            baos.write(buffer, 0, len);
        }
        baos.flush();
        return baos.toByteArray();
    }

    /**
     * 将数据以临时文件方式存储（由export模块手动清除），并返回临时文件名
     * @param bytes
     * @return 临时文件名
     * @throws IOException
     */
    public static String writeBytesToExportTempFile(byte[] bytes) throws IOException {
        // The temp file is created in the EXPORT area, where exportFile and deleteExportFile look
        // up the returned name.
        IFile tempFile = FileFactory.newTempFile(TempFileType.EXPORT);
        tempFile.write(new CopyWriteCall(new ByteArrayInputStream(bytes), false), true);
        return tempFile.getName();
    }

    /**
     * 将xml以临时文件方式存储（由export模块手动清除），并返回临时文件名
     * @param element
     * @return 临时文件名
     * @throws IOException
     */
    public static String writeXmlToExportTempFile(IXmlElement element) throws IOException {
        ByteArrayOutputStream baos = null;
        try {
            baos = new ByteArrayOutputStream();
            // The element is serialized to bytes in memory first, then stored through the
            // byte-array path.
            XmlUtil.save(element, baos);
            return writeBytesToExportTempFile(baos.toByteArray());
        } finally {
            if (baos != null) {
                baos.close();
            }
        }
    }

    /**
     * 将导出的临时文件写到zip
     * @param zos
     * @param exportFileName
     * @param zipFilePath
     * @throws IOException
     */
    public static void exportFile(ZipOutputStream zos, String exportFileName, String zipFilePath) throws IOException {
        InputStream is = null;
        try {
            IFileVisitor file = FileFactory.newFileVisitor(TempFileType.EXPORT, exportFileName);
            // A missing temp file adds no entry and raises no error, so the zip can silently lack
            // this path.
            if (file.exists()) {
                // The entry is left open. The next putNextEntry or the caller's finish/close
                // completes it.
                zos.putNextEntry(new ZipEntry(zipFilePath));
                is = file.getInputStream();
                IOUtil.copy(is, zos);
                zos.flush();
            }
        } finally {
            // Only the temp file's input stream is closed, even on failure. The zip stream stays
            // open for the caller.
            CloseUtil.close(new Closeable[] { is });
        }

    }

    /**
     * 删除导出的临时文件
     * @param exportFileName
     */
    public static void deleteExportFile(String exportFileName) {
        // Blank names, including null, are ignored, so callers can pass an unset name.
        if (StringUtils.isBlank(exportFileName)) {
            return;
        }
        FileFactory.clearTempFile(TempFileType.EXPORT, exportFileName);
    }

    /**
     * 将权限信息列表转换为权限对象列表
     * @param permissionInfos
     * @return
     * @throws ExportException
     */
    public static List<PermissionObject> getPermissionObjs(List<PermissionInfo> permissionInfos) throws ExportException {
        // Null input gives null, not an empty list. An empty input gives an empty list. Each
        // PermissionInfo gets its own wrapper, in input order.
        if (permissionInfos != null) {
            List<PermissionObject> permissionObjs = new ArrayList<PermissionObject>(16);
            for (PermissionInfo permissionInfo : permissionInfos) {
                PermissionObject permissionObj = new PermissionObject();
                permissionObj.setPermissionInfo(permissionInfo);
                permissionObjs.add(permissionObj);
            }
            return permissionObjs;
        }

        return null;
    }

    public static List<PublishOperPermissionsObject> getPublishOperObjs(List<PublishOperPermissionsPO> publishOperPermissionsPOList) throws ExportException {
        // This method follows the same null-in, null-out rule and keeps input order when wrapping
        // each PO.
        if (publishOperPermissionsPOList != null) {
            List<PublishOperPermissionsObject> publishOperPermissionsObjects = new ArrayList<>(16);
            for (PublishOperPermissionsPO publishOperPermissionsPO : publishOperPermissionsPOList) {
                PublishOperPermissionsObject publishOperPermissionsObject = new PublishOperPermissionsObject();
                publishOperPermissionsObject.setPublishOperPermissionsPO(publishOperPermissionsPO);
                publishOperPermissionsObjects.add(publishOperPermissionsObject);
            }
            return publishOperPermissionsObjects;
        }
        return null;
    }

    /**
     * 重命名
     * @param name
     * @return
     */
    public static String rename(String name) {
        // Examples: "report" gives "report_1", "report_3" gives "report_4", and "a_b" gives
        // "a_b_1" because "b" is not a number. "_x" also gives "_x_1", since an underscore at
        // index 0 is not counted. A null name throws NullPointerException.
        String newName = null;
        if (name.lastIndexOf('_') > 0) {
            String indexStr = name.substring(name.lastIndexOf("_") + 1);
            newName = name.substring(0, name.lastIndexOf('_'));
            Integer index;
            try {
                index = Integer.parseInt(indexStr);
                // The number is incremented, not the name re-suffixed, so repeated calls step
                // "x_1" to "x_2" to "x_3".
                newName += "_" + (++index);
            } catch (NumberFormatException e) {
                // A non-numeric tail keeps the whole name. For example, "report_" gives
                // "report__1".
                newName = name + "_1";
            }
        } else {
            newName = name + "_1";
        }

        return newName;
    }

    /**
     * Records one widget as "dsbId,uid,type" under its fullPath in the import parameters' cache
     * map. Several widgets under the same path collect in one list. Entries are not de-duplicated.
     */
    public static void cacheDashboardWidgetID(ImportParamModel importParamModel, String dsbId, String uid,
            String fullPath, String type) {
        Map<String, List<String>> cacheDsbIdAndUid = importParamModel
                .getCacheDsbIdAndUid();
        String dashboardWidgetID = dsbId + "," + uid + "," + type;
        List<String> dsbIdAndUids = null;
        if (cacheDsbIdAndUid.containsKey(fullPath)) {
            dsbIdAndUids = cacheDsbIdAndUid.get(fullPath);
            dsbIdAndUids.add(dashboardWidgetID);
        } else {
            dsbIdAndUids = new ArrayList<String>();
            dsbIdAndUids.add(dashboardWidgetID);
            // A new list is put only for the first widget seen under a path. Later calls append to
            // that list.
            cacheDsbIdAndUid.put(fullPath, dsbIdAndUids);
        }
    }

    /**
     * 将Trace列表转换为Xml
     * @param traceSpans
     * @return
     */
    public static IXmlElement traceSpansToXml(List<TraceSpan> traceSpans) {
        // Produces a "Traces" root with one child per span, in list order.
        IXmlElement tracesElement = XmlUtil.createNode("Traces");
        for (TraceSpan traceSpan : traceSpans) {
            tracesElement.addChild(traceSpan.toXml());
        }
        return tracesElement;
    }

    /**
     * 将临时文件的Xml形式转换为Span列表
     * @param zipFileName zipEntry文件名
     * @return Span列表
     * @throws ImportException
     */
    public static List<TraceSpan> getTraceSpansByZipFileName(String zipFileName, ImportedModel importedModel) throws ImportException {
        // Returns null, not an empty list, for a blank name, an absent temp file, or XML with no
        // Trace children. Callers must handle null.
        if (StringUtils.isBlank(zipFileName)) {
            return null;
        }
        Map<String, String> tempMap = importedModel.getTempFileMap();
        // The zip entry name is translated to the stored temp file name. The file is read from the
        // UPLOAD area, not EXPORT.
        String exportFileName = tempMap.get(zipFileName);
        try {
            IFileVisitor qingFileVisitor = FileFactory.newFileVisitor(TempFileType.UPLOAD, exportFileName);
            if (!qingFileVisitor.exists()) {
                return null;
            }

            IXmlElement xmlElement = XmlUtil.loadRootElement(qingFileVisitor.getInputStream());
            // Only elements named "Trace" are read. Each one is rebuilt with TraceSpan.fromXml in
            // document order.
            List<IXmlElement> traceElements = xmlElement.searchChildren("Trace");
            if (traceElements == null || traceElements.isEmpty()) {
                return null;
            }

            List<TraceSpan> traceSpans = new ArrayList<TraceSpan>(10);
            for (IXmlElement traceElement : traceElements) {
                TraceSpan traceSpan = TraceSpan.fromXml(traceElement);
                traceSpans.add(traceSpan);
            }
            return traceSpans;
        } catch (XmlParsingException e) {
            throw new ImportException(e);
        } catch (IOException e) {
            throw new ImportException(e);
        }
    }

    /**
     * 根据数据结构获取其初始节点的属性名
     * @param schemaTypeEnum
     * @return
     */
    public static String getInitSchemaId(SchemaTypeEnum schemaTypeEnum) {
        // Returns the attribute name holding the initial schema id for the two known structure
        // types. Any other type gives an empty string, and a null argument throws
        // NullPointerException at the switch.
        switch (schemaTypeEnum) {
            case longer: {
                return "longerInitSchemaId";
            }
            case square: {
                return "squareInitSchemaId";
            }
            default: {
                return "";
            }
        }
    }

    /**
     * 根据数据结构获取其最终节点的属性名
     * @param schemaTypeEnum
     * @return
     */
    public static String getFinalSchemaId(SchemaTypeEnum schemaTypeEnum) {
        // This switch mirrors getInitSchemaId but returns the final-schema attribute names.
        switch (schemaTypeEnum) {
            case longer: {
                return "longerFinalSchemaId";
            }
            case square: {
                return "squareFinalSchemaId";
            }
            default: {
                return "";
            }
        }
    }

    /**
     * Computes myCost * parentCostPercent / parentCost, rounded half-up to two decimals. For
     * example, myCost 30, parentCost 120 and parentPercent 80 give 2400 / 120 = 20.00, and 1, 3
     * and 100 give 33.33. A parent cost of zero or less gives 100.0 and avoids division by zero.
     */
    private static double getCostPercentRelativeToWholeChain(long myCost, long parentCost, double parentCostPercent) {
        if (parentCost > 0) {
            BigDecimal bigDecimal = new BigDecimal(myCost);
            bigDecimal = bigDecimal.multiply(BigDecimal.valueOf(parentCostPercent));
            bigDecimal = bigDecimal.divide(new BigDecimal(parentCost), 2, BigDecimal.ROUND_HALF_UP);
            return bigDecimal.doubleValue();
        } else {
            return 100.0;
        }
    }

    public static List<ReferenceMap> getNeedExportPublishInfoRefList(Map<String, ReferenceMap> uniqueRefSourceMap, List<ReferenceMap> referenceMapList) {
        // The input list is copied, so neither argument is modified.
        List<ReferenceMap> needExportPublishInfoRefList = new ArrayList<>(referenceMapList);
        // 剔除唯一引用源
        needExportPublishInfoRefList.removeAll(uniqueRefSourceMap.values());

        // 剔除业务主题类型的引用
        for (int i = needExportPublishInfoRefList.size() - 1; i >= 0; i--) {
            ReferenceMap referenceMap = needExportPublishInfoRefList.get(i);
            String refType = referenceMap.getRefType();
            // valueOf throws IllegalArgumentException for an unknown type string and
            // NullPointerException for a null one, which aborts the whole filter.
            RefTypeEnum refTypeEnum = RefTypeEnum.valueOf(refType);
            if (refTypeEnum == RefTypeEnum.subject) {
                needExportPublishInfoRefList.remove(i);
            }
        }

        return needExportPublishInfoRefList;
    }

}
