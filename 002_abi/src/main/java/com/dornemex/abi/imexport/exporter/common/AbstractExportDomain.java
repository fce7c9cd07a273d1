/*
 * Template for exporting a package into a temporary zip file. A subclass's export(params) builds a
 * PackageMeta, and doExport then attaches resources looked up from the database (maps, pictures,
 * thumbnails, macros), writes the zip, returns the temp file's name, and always attempts file
 * cleanup. The setters must inject dbExecutor, tx and userContext before the first export, because
 * the DAOs and domains are created lazily from those values and then cached.
 */
package com.dornemex.abi.imexport.exporter.common;

import com.dornemex.abi.codelibrary.dao.CodeLibDao;
import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.exception.AbstractException;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.namespace.NameSpace;
import com.dornemex.abi.common.ref.model.PathModel;
import com.dornemex.abi.common.xml.XmlParsingException;
import com.dornemex.abi.dbmanage.domain.DBConnectionDomain;
import com.dornemex.abi.filesystem.manager.FileFactory;
import com.dornemex.abi.filesystem.manager.api.IFile;
import com.dornemex.abi.filesystem.manager.api.IFileWriter;
import com.dornemex.abi.filesystem.manager.model.TempFileType;
import com.dornemex.abi.imagelibrary.dao.ImageLibraryDao;
import com.dornemex.abi.imexport.exporter.exception.ExportException;
import com.dornemex.abi.imexport.model.PackageMeta;
import com.dornemex.abi.imexport.model.resource.Picture;
import com.dornemex.abi.imexport.model.resource.QingMap;
import com.dornemex.abi.imexport.model.resource.Resources;
import com.dornemex.abi.imexport.model.resource.Thumbnail;
import com.dornemex.abi.macro.domain.MacroCommonDomain;
import com.dornemex.abi.macro.domain.MacroManageDomain;
import com.dornemex.abi.macro.exception.MacroException;
import com.dornemex.abi.map.dao.MapManageDao;
import com.dornemex.abi.map.domain.MapDesignerDomain;
import com.dornemex.abi.map.exception.MapException;
import com.dornemex.abi.map.model.MapModelContent;
import com.dornemex.abi.map.model.MapVO;
import com.dornemex.abi.schedule.IScheduleEngine;
import com.dornemex.abi.util.CloseUtil;
import com.dornemex.abi.util.LogUtil;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipOutputStream;

public abstract class AbstractExportDomain {
    protected UserContext userContext;
    protected IDBExecutor dbExecutor;
    protected ITransactionManagement tx;
    protected IScheduleEngine scheduleEngine;

    /**
     * Lazily created collaborators. Each captures the injected dbExecutor, tx and userContext at
     * first use, so calling a setter afterwards does not reach an instance that already exists.
     */
    private MapManageDao mapManageDao;
    private CodeLibDao codeLibDao;
    private ImageLibraryDao imageLibraryDao;
    private MapDesignerDomain mapDesignerDomain;
    private MacroCommonDomain macroCommonDomain;
    private DBConnectionDomain dbConnDomain;
    private MacroManageDomain macroManageDomain;

    public void setUserContext(UserContext userContext) {
        this.userContext = userContext;
    }

    public void setDBExecutor(IDBExecutor dbExecutor) {
        this.dbExecutor = dbExecutor;
    }

    public void setTx(ITransactionManagement tx) {
        this.tx = tx;
    }

    public void setScheduleEngine(IScheduleEngine scheduleEngine) {
        this.scheduleEngine = scheduleEngine;
    }

    protected MapManageDao getMapManageDao() {
        if (mapManageDao == null) {
            mapManageDao = new MapManageDao();
            mapManageDao.setDBExecutor(dbExecutor);
        }
        return mapManageDao;
    }

    protected CodeLibDao getCodeLibDao() {
        if (codeLibDao == null) {
            codeLibDao = new CodeLibDao(dbExecutor);
        }
        return codeLibDao;
    }

    private MapDesignerDomain getMapDesignerDomain() {
        if (mapDesignerDomain == null) {
            mapDesignerDomain = new MapDesignerDomain();
            mapDesignerDomain.setDBExecutor(dbExecutor);
            mapDesignerDomain.setTx(tx);
            mapDesignerDomain.setUserContext(userContext);
        }
        return mapDesignerDomain;
    }

    private ImageLibraryDao getImageLibraryDao() {
        if (imageLibraryDao == null) {
            imageLibraryDao = new ImageLibraryDao(dbExecutor);
        }
        return imageLibraryDao;
    }

    private MacroCommonDomain getMacroCommonDomain() {
        if (macroCommonDomain == null) {
            macroCommonDomain = new MacroCommonDomain(dbExecutor, userContext);
        }
        return macroCommonDomain;
    }

    private MacroManageDomain getMacroManageDomain() throws MacroException {
        if (macroManageDomain == null) {
            macroManageDomain = new MacroManageDomain(dbExecutor, userContext, tx);
        }
        return macroManageDomain;
    }

    private DBConnectionDomain getDBConnDomain() {
        if (dbConnDomain == null) {
            dbConnDomain = new DBConnectionDomain(dbExecutor, tx, userContext);
        }
        return dbConnDomain;
    }

    /**
     * Subclass hook that returns the PackageMeta whose Resources hold the ids and names of maps,
     * pictures, thumbnails and macros to be resolved later.
     */
    protected abstract PackageMeta export(Map<String, String> params) throws SQLException, AbstractException, IOException, XmlParsingException;

    /**
     * If export throws, packageMeta stays null and cleanup is skipped. Cleanup errors are only
     * logged, so they neither hide an export exception nor replace the returned file name.
     */
    public String doExport(Map<String, String> params) throws SQLException, AbstractException, IOException, XmlParsingException {
        PackageMeta packageMeta = null;
        try {
            packageMeta = export(params);
            return exportZip(packageMeta);
        } finally {
            try {
                endCleanFiles(packageMeta);
            } catch (Exception e) {
                LogUtil.error("endCleanFiles error", e);
            }
        }
    }

    private void endCleanFiles(PackageMeta packageMeta) {
        if (packageMeta == null) {
            return;
        }
        packageMeta.endCleanFiles();
    }

    /**
     * Resources are attached before writing so the resolved lists are already set on meta when it
     * writes itself to the zip.
     */
    protected String exportZip(PackageMeta meta) throws ExportException {
        attachResources(meta);
        return writeToZip(meta);
    }

    /**
     * Checked lookup failures become ExportException, while a MacroException is rethrown as an
     * unchecked RuntimeException.
     */
    private void attachResources(PackageMeta meta) throws ExportException {
        try {
            Resources resource = meta.getResources();

            List<QingMap> qingMaps = getQingMaps(resource.getMapIds());
            resource.setQingMaps(qingMaps);

            List<Picture> pictures = getPictures(resource.getPictureFileNames());
            resource.setPictures(pictures);

            // Card and lapp thumbnails are built from separate path sets and stored separately.
            List<Thumbnail> cardThumbnails = getThumbnails(resource.getThumbnailImagePaths());
            List<Thumbnail> lappThumbnails = getThumbnails(resource.getLappImagePaths());
            resource.setCardThumbnails(cardThumbnails);
            resource.setLappThumbnails(lappThumbnails);

            addMacrosAndDBConnInfo(resource.getMacroUids(), resource);
        } catch (MapException e) {
            throw new ExportException(e);
        } catch (AbstractIntegratedException e) {
            throw new ExportException(e);
        } catch (SQLException e) {
            throw new ExportException(e);
        } catch (MacroException e) {
            throw new RuntimeException(e);
        }
    }

    private String writeToZip(PackageMeta meta) throws ExportException {
        IFileWriter zipFileWriter = null;
        OutputStream fos = null;
        ZipOutputStream zos = null;
        Exception exception = null;
        IFile exportFile = null;

        try {
            // The temp file's name is returned on success; callers use that name to reach the
            // exported zip.
            exportFile = FileFactory.newTempFile(TempFileType.EXPORT);
            zipFileWriter = exportFile.createWriter();
            fos = zipFileWriter.getOutputStream();
            zos = new ZipOutputStream(fos);
            meta.exportToZip(zos);
            return exportFile.getName();
        } catch (Exception e) {
            FileFactory.clearFile(exportFile);
            exception = e;
            throw new ExportException(e);
        } finally {
            // zos is closed before fos so the zip's trailing directory is written before the
            // underlying stream closes.
            CloseUtil.close(new Closeable[]{zos});
            CloseUtil.close(new Closeable[]{fos});
            if (zipFileWriter != null) {
                zipFileWriter.close(exception);
                zipFileWriter = null;
            }
        }
    }

    /**
     * Loads each map record in the user namespace plus its content. Missing records and
     * system-namespace maps are skipped, and content file names are set only when content exists.
     * For example, ids {a, b} where b is a system map yield one QingMap.
     */
    private List<QingMap> getQingMaps(Set<String> mapIds)
            throws AbstractIntegratedException, SQLException, MapException {
        List<QingMap> qingMaps = new ArrayList<QingMap>(10);

        Iterator<String> iterator = mapIds.iterator();
        while (iterator.hasNext()) {
            String mapId = iterator.next();
            MapVO mapVO = getMapManageDao().loadMapForExport(mapId, NameSpace.user.getCode());
            MapModelContent mapModelContent = getMapDesignerDomain().loadMapContent(mapId);
            // system maps are not exported
            if (mapVO != null
                    && !(mapVO != null && NameSpace.getNameSpace(mapVO.getNameSpace()) == NameSpace.system)) {
                QingMap qingMap = new QingMap();
                qingMap.setId(mapVO.getMapId());
                qingMap.setCategoryName(mapVO.getMapGroupName());
                qingMap.setDesc(mapVO.getMapDescription());
                qingMap.setName(mapVO.getMapName());
                qingMap.setVersion(mapVO.getVersion());
                qingMap.setNameSpace(mapVO.getNameSpace());
                if (mapModelContent != null) {
                    qingMap.setModelFileName(mapModelContent.getMapModelFileName());
                    qingMap.setSvgFileName(mapModelContent.getMapSvgFileName());
                    qingMap.setConfigFileName(mapModelContent.getMapConfigFileName());
                    qingMap.setThumbnailFileName(mapModelContent.getMapThumbnailFileName());
                    qingMap.setBackgroundImageFileName(mapModelContent.getImageFileName());
                }
                qingMaps.add(qingMap);
            }
        }
        return qingMaps;
    }

    /**
     * Names with no path model in the image library are skipped, and each picture's id is its file
     * name.
     */
    private List<Picture> getPictures(Set<String> pictureFileNames)
            throws AbstractIntegratedException, SQLException {
        List<Picture> pictures = new ArrayList<Picture>(pictureFileNames.size());

        Iterator<String> iterator = pictureFileNames.iterator();
        while (iterator.hasNext()) {
            String pictureFileName = iterator.next();
            PathModel pathModel = getImageLibraryDao().getPathModel(pictureFileName);
            if (pathModel == null) {
                continue;
            }
            Picture picture = new Picture();
            picture.setCategoryName(pathModel.getGroupName());
            picture.setId(pictureFileName);
            picture.setImageName(pathModel.getName());
            picture.setNameSpace(pathModel.getNameSpaceWithSign());
            pictures.add(picture);
        }

        return pictures;
    }

    /**
     * Creates one Thumbnail per path with only its id set; an empty set gives an empty list.
     */
    private List<Thumbnail> getThumbnails(Set<String> thumbnailImagePaths) {
        List<Thumbnail> thumbnails = new ArrayList<Thumbnail>(thumbnailImagePaths.size());

        Iterator<String> iterator = thumbnailImagePaths.iterator();
        while (iterator.hasNext()) {
            String imagePath = iterator.next();
            Thumbnail thumbnail = new Thumbnail();
            thumbnail.setId(imagePath);
            thumbnails.add(thumbnail);
        }

        return thumbnails;
    }

    /**
     * Hands the macro uids, copied into a list, together with the resource object to
     * MacroManageDomain.attachResources.
     */
    private void addMacrosAndDBConnInfo(Set<String> macroUids, Resources resource)
            throws MacroException, AbstractIntegratedException, SQLException {

        getMacroManageDomain().attachResources(new ArrayList<String>(macroUids), resource);
    }
}
