/*
 * Carries the extraction (qs) file references a published dashboard needs, kept as two lists of
 * string maps: subject entries and bill entries. Each map is keyed by file, refUid,
 * extractTimestamp and, for subjects, entityName. toXml adds one Qs child per map to the element
 * built by the superclass and tags each with sourceType subject or bill. fromXml reverses that by
 * routing each Qs child on its sourceType. exportFile writes the superclass content, then one zip
 * entry under the qs folder for each distinct file name in each list. fromXml appends to the
 * existing lists rather than replacing them, so a second call on one instance duplicates entries.
 */
package com.dornemex.abi.imexport.model.publish.dashboard;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.filesystem.manager.FileFactory;
import com.dornemex.abi.filesystem.manager.api.IFileVisitor;
import com.dornemex.abi.filesystem.manager.model.PersistentFileType;
import com.dornemex.abi.filesystem.manager.model.TempFileType;
import com.dornemex.abi.filesystem.stream.ABIInputStream;
import com.dornemex.abi.imexport.model.QsInfo;
import com.dornemex.abi.util.CloseUtil;
import com.dornemex.abi.util.IOUtil;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * 抽取信息
 */
public class DashboardQsInfo extends QsInfo {

    /** 主题模型抽取信息 */
    private List<Map<String, String>> subjectQsList = new ArrayList<Map<String, String>>(10);

    /** 单据模型抽取信息 */
    private List<Map<String, String>> billQsList = new ArrayList<Map<String, String>>(10);

    /**
     * Written as sourceType for subject entries; on reading, only this exact value sends a Qs
     * element to subjectQsList.
     */
    private static final String SUBJECT = "subject";

    /**
     * Written as sourceType for bill entries; fromXml never compares against it, so any other
     * sourceType, including a missing one, lands in billQsList.
     */
    private static final String BILL = "bill";

    /**
     * @return the subjectQsList
     */
    public List<Map<String, String>> getSubjectQsList() {
        return this.subjectQsList;
    }

    /**
     * @param subjectQsList the subjectQsList to set
     */
    public void setSubjectQsList(List<Map<String, String>> subjectQsList) {
        // Precondition: the list must not be null, because toXml, fromXml and exportFile iterate
        // over it or add to it without a check.
        this.subjectQsList = subjectQsList;
    }

    /**
     * @return the billQsList
     */
    public List<Map<String, String>> getBillQsList() {
        return this.billQsList;
    }

    /**
     * @param billQsList the billQsList to set
     */
    public void setBillQsList(List<Map<String, String>> billQsList) {
        this.billQsList = billQsList;
    }

    /**
     * 输出到iXmlElement
     * 
     * @return IXmlElement
     */
    @Override
    public IXmlElement toXml() {
        IXmlElement qsInfoElement = super.toXml();

        // Map values are written as stored, except that file gets .qs appended; a map with file
        // abc is written as file=abc.qs.
        for (Map<String, String> qs : this.subjectQsList) {
            IXmlElement qsElement = XmlUtil.createNode("Qs");
            qsElement.setAttribute("entityName", qs.get("entityName"));
            qsElement.setAttribute("file", qs.get("file") + ".qs");
            qsElement.setAttribute("refUid", qs.get("refUid"));
            qsElement.setAttribute("extractTimestamp", qs.get("extractTimestamp"));
            qsElement.setAttribute("sourceType", SUBJECT);
            qsInfoElement.addChild(qsElement);
        }

        // Bill entries omit entityName but otherwise mirror the subject loop.
        for (Map<String, String> qs : this.billQsList) {
            IXmlElement qsElement = XmlUtil.createNode("Qs");
            qsElement.setAttribute("file", qs.get("file") + ".qs");
            qsElement.setAttribute("refUid", qs.get("refUid"));
            qsElement.setAttribute("extractTimestamp", qs.get("extractTimestamp"));
            qsElement.setAttribute("sourceType", BILL);
            qsInfoElement.addChild(qsElement);
        }

        return qsInfoElement;
    }

    /**
     * 从iXmlElement读为model
     * 
     * @param qsInfoElement
     *            IXmlElement
     */
    public void fromXml(IXmlElement qsInfoElement, String type, String version) {
        // Each map also keeps sourceType, which toXml ignores because it takes the tag from the
        // list the map sits in; file is stored exactly as read, including any .qs suffix written
        // by toXml.
        super.fromXml(qsInfoElement);
        List<IXmlElement> elementList = qsInfoElement.searchChildren("Qs");
        for (IXmlElement element : elementList) {
            // 获取源类型
            String sourceType = element.getAttribute("sourceType");
            Map<String, String> qs = new HashMap<String, String>(4);
            qs.put("sourceType", sourceType);
            qs.put("file", element.getAttribute("file"));
            qs.put("refUid", element.getAttribute("refUid"));
            qs.put("extractTimestamp", element.getAttribute("extractTimestamp"));
            // Only subject entries get entityName, matching what toXml writes.
            if (SUBJECT.equals(sourceType)) {
                qs.put("entityName", element.getAttribute("entityName"));
                this.subjectQsList.add(qs);
            } else {
                this.billQsList.add(qs);
            }
        }
    }

    @Override
    public void exportFile(ZipOutputStream zos) throws IOException {
        super.exportFile(zos);
        // 主题
        this.exportQsFile(zos, this.subjectQsList, PersistentFileType.DATAMODELING_QS);
        // 单据
        this.exportQsFile(zos, this.billQsList, PersistentFileType.EMBEDDED_PUB_QS);
    }

    /**
     * Reads each distinct file name from the temporary qs area first and, if absent there, from
     * the persistent area given by fileType, then copies it into its own zip entry.
     */
    private void exportQsFile(ZipOutputStream zos, List<Map<String, String>> qsList, PersistentFileType fileType)
            throws IOException {
        // 避免同一个文件多次导出，加上缓存避免重复导出
        Set<String> fileNameSet = new HashSet<String>(10);
        for (Map<String, String> qs : qsList) {
            // The set collapses maps that share a file name, so two entries pointing at abc
            // produce one entry; entries follow the set's iteration order, not the list order.
            fileNameSet.add(qs.get("file"));
        }
        for (String fileName : fileNameSet) {
            ABIInputStream is = null;
            try {
                IFileVisitor qingFileVisitor = FileFactory.newFileVisitor(TempFileType.TEMP_QS, fileName);
                if (!qingFileVisitor.exists()) {
                    // 临时qs文件不存在，从其它文件中获取
                    qingFileVisitor = FileFactory.newFileVisitor(fileType, fileName);
                }
                // The entry path uses File.separator, so its separator character depends on the
                // platform the export runs on.
                String boxFilePath = "qs" + File.separator + fileName + ".qs";
                // putNextEntry closes any previous entry, so each file's bytes land only in its
                // own entry.
                zos.putNextEntry(new ZipEntry(boxFilePath));
                is = qingFileVisitor.getInputStream();
                IOUtil.copy(is, zos);
                zos.flush();
            } finally {
                // Only the input stream is closed here; zos belongs to the caller, which keeps
                // writing later entries to it.
                CloseUtil.close(new Closeable[]{is});
            }
        }
    }

}
