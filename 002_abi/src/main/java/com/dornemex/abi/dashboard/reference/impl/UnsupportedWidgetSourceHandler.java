/*
 * Handles dashboard references whose source type is unsupported, keeping only each reference's
 * refType and uid and carrying that pair through the copy, delete, export, import and publish
 * paths. Operations that would need real source content either throw
 * UnsupportedDsbRefSourceException (createRefMap, addRefContent) or do nothing. On export, the
 * pair is written to the zip as a small XML document by ExportRefProperty. On import,
 * separateImportModel must first collect the parsed schema properties into the import model,
 * because importRefContent and importPublishedRefContent only rebuild ReferenceMaps from that
 * collected list.
 */
package com.dornemex.abi.dashboard.reference.impl;

import com.dornemex.abi.common.exception.AbstractException;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.ref.ISwitchPathAndIdHandler;
import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.core.exception.PersistentModelParseException;
import com.dornemex.abi.core.exception.PersistentModelTooModernException;
import com.dornemex.abi.core.model.analysis.ModelBook;
import com.dornemex.abi.dashboard.exception.DashboardException;
import com.dornemex.abi.dashboard.exception.UnsupportedDsbRefSourceException;
import com.dornemex.abi.dashboard.model.ReferenceMap;
import com.dornemex.abi.dashboard.reference.AbstractRefHandler;
import com.dornemex.abi.dashboard.reference.IExImportPublishable;
import com.dornemex.abi.dashboard.reference.IExImportable;
import com.dornemex.abi.dashboard.reference.IPublishable;
import com.dornemex.abi.data.exception.ModelParseException;
import com.dornemex.abi.filesystem.manager.api.IFile;
import com.dornemex.abi.imagelibrary.exception.ImglibException;
import com.dornemex.abi.manage.domain.AbstractThemeManageDomain;
import com.dornemex.abi.manage.exception.ImportThemeException;
import com.dornemex.abi.manage.imexport.model.po.IDashboardExportFilePathGetter;
import com.dornemex.abi.manage.imexport.model.po.dashboard.AbstractExportRefProperty;
import com.dornemex.abi.manage.imexport.model.po.dashboard.ExportDsbSchemaProperty;
import com.dornemex.abi.manage.imexport.model.runtime.DashboardImportModel;
import com.dornemex.abi.manage.imexport.model.runtime.DashboardPublishImportModel;
import com.dornemex.abi.preparedata.exception.PublishedPrepareDataException;
import com.dornemex.abi.preparedata.exception.SubjectModelParseException;
import com.dornemex.abi.publish.model.PublishPO;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class UnsupportedWidgetSourceHandler extends AbstractRefHandler implements IExImportable, IPublishable,
        IExImportPublishable {
    /**
     * Deliberately empty, so a published reference to an unsupported source keeps whatever state
     * it already has.
     */
    @Override
    public void updatePublishedRef(String publishId, ReferenceMap refMap) throws AbstractIntegratedException,
            SQLException, DashboardException {
        //不支持的类型不用处理
    }

    /**
     * Returns null, so callers get no path/id switching for this source and must handle a null
     * handler.
     */
    @Override
    public ISwitchPathAndIdHandler getSwitchPathAndIdHandler() {
        return null;
    }

    /**
     * Copies only the reference row by saving the same refMap under toDsbId; no source content
     * exists to copy, so nothing is added to rollbackCollector.
     */
    @Override
    public void copyReference(String fromDsbId, String toDsbId, ReferenceMap refMap,
                              List<AbstractThemeManageDomain.IFileRollback> rollbackCollector) throws AbstractIntegratedException, SQLException {
        getDashboardDao().saveRefInfo(refMap, toDsbId);
    }

    /**
     * Behaves the same as copyReference; the execution type argument has no effect for this
     * source.
     */
    @Override
    public void copyExecutionReference(String fromDsbId, String toDsbId, ReferenceMap refMap,
                                       List<AbstractThemeManageDomain.IFileRollback> rollbackCollector, int type) throws AbstractIntegratedException, SQLException {
        getDashboardDao().saveRefInfo(refMap, toDsbId);
    }

    /**
     * Deletes only the reference row matched by the dashboard id and the refMap's uid; there is no
     * content to remove.
     */
    @Override
    public void deleteReference(String dsbId, ReferenceMap refMap) throws AbstractIntegratedException, SQLException {
        getDashboardDao().deleteDsbRef(dsbId, refMap.getUid());
    }

    /**
     * Always throws, so a new reference to an unsupported source can never be created through this
     * handler.
     */
    @Override
    public ReferenceMap createRefMap(String refToId) throws AbstractException {
        throw new UnsupportedDsbRefSourceException();
    }

    @Override
    public void addRefContent(Map<String, String> params, Map<String, Object> result) throws AbstractException {
        throw new UnsupportedDsbRefSourceException();
    }

    /**
     * Collects the schema property into the import model's unsupported list, which
     * importRefContent later reads; schemaFileKey is ignored because no separate content file
     * exists.
     */
    @Override
    public void separateImportModel(DashboardImportModel dsbImportModel, ExportDsbSchemaProperty dsbSchemaProperty, String schemaFileKey) {
        dsbImportModel.getUnsupportedSourceProperties().add(dsbSchemaProperty);
    }

    /**
     * Writes only the reference's refType and uid, read from the map's "refType" and "uid" keys,
     * as one XML entry in the caller's zip stream.
     */
    @Override
    public void exportRefContent(String dsbId, String dsbFolderPath, boolean isPreset, ReferenceMap referenceMap,
                                 ZipOutputStream zos)
            throws IOException, AbstractIntegratedException, SQLException, ImglibException {
        ExportRefProperty refProperty = new ExportRefProperty();
        refProperty.setRefType(referenceMap.get("refType"));
        refProperty.setUid(referenceMap.get("uid"));

        // A random UUID folder gives each unsupported reference its own entry, so several in one
        // dashboard do not clash on the fixed file name. For example, on a '/' system a folder
        // "dsb1" yields "dsb1/qing-dsb-unsupported/<uuid>/qing-dsb-unsupported-source".
        String folder = dsbFolderPath + File.separator + "qing-dsb-unsupported";
        String refPropertyPath = folder + File.separator +
                UUID.randomUUID().toString() + File.separator + "qing-dsb-unsupported-source";

        // putNextEntry closes any entry still open on the stream; the stream itself stays open for
        // the caller's next entries.
        zos.putNextEntry(new ZipEntry(refPropertyPath));
        XmlUtil.save(refProperty.toXml(), zos);
    }

    /**
     * Saves one reference row per property gathered by separateImportModel; an empty list saves
     * nothing, and successImportFile is left untouched because no files are produced.
     */
    @Override
    public void importRefContent(String dsbId,
                                 DashboardImportModel dsbImportModel, List<IFile> successImportFile)
            throws PersistentModelParseException, PersistentModelTooModernException, AbstractIntegratedException,
            SQLException, ImglibException, IOException {
        List<ExportDsbSchemaProperty> unsupportedSourceProperties = dsbImportModel.getUnsupportedSourceProperties();
        for (ExportDsbSchemaProperty unsupportedSourceProperty : unsupportedSourceProperties) {
            ReferenceMap refItem = new ReferenceMap();
            refItem.setRefType(unsupportedSourceProperty.getRefType());
            refItem.setUid(unsupportedSourceProperty.getUid());
            getDashboardDao().saveRefInfo(refItem, dsbId);
        }
    }

    /**
     * Stores the refMap under the publish id through the publish DAO; modelBook is not used for
     * this source.
     */
    @Override
    public void savePublishReference(String dsbId, String publishId, ReferenceMap refMap,
                                     ModelBook modelBook)
            throws PersistentModelParseException, PersistentModelTooModernException, SQLException,
            AbstractIntegratedException {
        getDashboardPublishDao().saveRefInfo(refMap, publishId);
    }

    @Override
    public void createPublishedCarryDataDataSource(String tag,
                                                   PublishPO publishPO, ReferenceMap referenceMap)
            throws SubjectModelParseException, PublishedPrepareDataException, ModelParseException,
            AbstractIntegratedException, SQLException, IOException {
        //不支持的类型 跳出  不需要处理
    }

    @Override
    public void deletePublishContent(String publishId) throws AbstractIntegratedException, SQLException {
        //无发布内容
    }

    @Override
    public void deletePublishedRef(String publishId, String refUid, String refToId)
            throws AbstractIntegratedException, SQLException {
    }

    /**
     * Unlike exportRefContent, the entry name comes from the path getter instead of a UUID folder,
     * so each call with the same folderPath targets the same entry name.
     */
    @Override
    public void exportPublishedRefContent(String publishId, String folderPath, ReferenceMap refMap, IDashboardExportFilePathGetter dashboardExportFilePathGetter, ZipOutputStream zos)
            throws IOException, SQLException, ImglibException, AbstractIntegratedException {
        String entryPath = dashboardExportFilePathGetter.getUnsupportedSourcePropertyFileNameInZip();
        String fullEntryPath = folderPath + File.separator  + entryPath;
        ExportRefProperty refProperty = new ExportRefProperty();
        refProperty.setRefType(refMap.get("refType"));
        refProperty.setUid(refMap.get("uid"));
        zos.putNextEntry(new ZipEntry(fullEntryPath));
        XmlUtil.save(refProperty.toXml(), zos);
    }

    /**
     * Builds, but does not save, one ReferenceMap per collected property and returns them to the
     * caller; the list is presized to the input count, and empty input returns an empty list.
     */
    @Override
    public List<ReferenceMap> importPublishedRefContent(String publishId, DashboardImportModel dsbImportModel, DashboardPublishImportModel dashboardPublishImportModel,
                                                        List<IFile> successImportFile)
            throws ImportThemeException, AbstractIntegratedException{
        List<ExportDsbSchemaProperty> unsupportedSourceProperties = dashboardPublishImportModel.getUnsupportedSourceProperties();
        List<ReferenceMap> refItems = new ArrayList<ReferenceMap>(unsupportedSourceProperties.size());
        for (ExportDsbSchemaProperty unsupportedSourceProperty : unsupportedSourceProperties) {
            ReferenceMap refItem = new ReferenceMap();
            refItem.setUid(unsupportedSourceProperty.getUid());
            refItem.setRefType(unsupportedSourceProperty.getRefType());
            refItems.add(refItem);
        }
        return refItems;
    }

    /**
     * Publish-import counterpart of the overload above; it fills the list that
     * importPublishedRefContent reads.
     */
    @Override
    public void separateImportModel(DashboardPublishImportModel dsbPublishImportModel, ExportDsbSchemaProperty dsbSchemaProperty, String schemaFileKey) {
        dsbPublishImportModel.getUnsupportedSourceProperties().add(dsbSchemaProperty);
    }

    /**
     * No full path can be resolved for an unsupported source, so null is returned.
     */
    @Override
    public String loadRefFullPath(ReferenceMap refMap, String userId) throws AbstractIntegratedException, SQLException {
        return null;
    }

    @Override
    public boolean isRefPreset(String refToId) throws AbstractIntegratedException, SQLException {
        return false;
    }

    @Override
    public void saveOrUpdateReference(String dsbId, ReferenceMap refMap) throws DashboardException, AbstractIntegratedException, SQLException {
    }

    /**
     * Serialized form of an unsupported reference, using the refType and uid fields inherited from
     * AbstractExportRefProperty.
     */
    public static class ExportRefProperty extends AbstractExportRefProperty {

        private static final String VERSION = "20200310";

        @Override
        public IXmlElement toXml() {
            // Produces <Data version=...><schema refType=... uid=.../></Data>, and an attribute is
            // omitted when its field is null.
            IXmlElement xml = XmlUtil.createNode("Data");
            xml.setAttribute("version", VERSION);
            IXmlElement node = XmlUtil.createNode("schema");
            if (refType != null) {
                node.setAttribute("refType", refType);
            }
            if (uid != null) {
                node.setAttribute("uid", uid);
            }
            xml.addChild(node);
            return xml;
        }

        @Override
        public void fromXml(IXmlElement xml) throws ModelParseException {
            // Reads the same schema child that toXml writes; the version attribute on Data is not
            // checked.
            IXmlElement node = xml.getChild("schema");
            refType = node.getAttribute("refType");
            uid = node.getAttribute("uid");
        }
    }
}
