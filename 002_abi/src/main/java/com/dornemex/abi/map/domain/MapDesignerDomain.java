/*
 * Stores a map designer model as five files in persistent map storage (background image, model
 * XML, SVG, config XML, thumbnail PNG), plus one content row per map that records their names.
 * saveMap writes all new files, swaps the content row inside a transaction, deletes the previous
 * files, then logs the edit. loadMap runs the other way: it reads the row, parses the model XML,
 * and copies the background image back to temporary upload storage so the model can point to it.
 * The context, executor and transaction manager come in through setters. The DAOs are created
 * lazily and capture the executor on first use, so setDBExecutor must be called before any
 * DAO-backed method.
 */
package com.dornemex.abi.map.domain;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.filesystem.manager.CopyWriteCall;
import com.dornemex.abi.filesystem.manager.FileFactory;
import com.dornemex.abi.filesystem.manager.api.IFile;
import com.dornemex.abi.filesystem.manager.api.IFileUpdater;
import com.dornemex.abi.filesystem.manager.api.IFileVisitor;
import com.dornemex.abi.filesystem.manager.model.AbstractFileType;
import com.dornemex.abi.filesystem.manager.model.PersistentFileType;
import com.dornemex.abi.filesystem.manager.model.TempFileType;
import com.dornemex.abi.map.builder.ConfigBuilder;
import com.dornemex.abi.map.builder.MapBuilder;
import com.dornemex.abi.map.builder.ThumbnailBuilder;
import com.dornemex.abi.map.dao.MapDesignerDao;
import com.dornemex.abi.map.dao.MapManageDao;
import com.dornemex.abi.dashboard.exception.PersistentModelParseException;
import com.dornemex.abi.map.designer.model.DesigntimeMapModel;
import com.dornemex.abi.map.exception.MapException;
import com.dornemex.abi.map.model.MapGroupVO;
import com.dornemex.abi.map.model.MapModelContent;
import com.dornemex.abi.map.model.MapVO;
import com.dornemex.abi.map.oplog.MapOpLogEnum;
import com.dornemex.abi.oplog.model.OpLogActionType;
import com.dornemex.abi.oplog.model.OpLogBO;
import com.dornemex.abi.util.OpLogUtil;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;

public class MapDesignerDomain {
	
    /**
     * The thumbnail is rendered at 240 by 180 pixels and encoded as PNG in createThumbnail.
     */
    private static final int THUMBNAIL_WIDTH = 240;
    private static final int THUMBNAIL_HEIGHT = 180;
    private static final String THUMBNAIL_TYPE = "png";
    
	
	/**
	 * Passed to every persistent-file creation and file deletion.
	 */
	private UserContext userContext;
	
	/**
	 * Used only by saveMap.
	 */
	private ITransactionManagement tx;
	
	private IDBExecutor dbExecutor;
	
	private MapDesignerDao mapDesignerDao;
	
	private MapManageDao mapManageDao;
	
	public void setUserContext(UserContext userContext) {
		this.userContext = userContext;
	}
	
	public void setDBExecutor(IDBExecutor dbExecutor) {
		this.dbExecutor = dbExecutor;
	}
	
	public void setTx(ITransactionManagement tx) {
		this.tx = tx;
	}
	
	/**
	 * Built on first call with the executor set at that moment; a later setDBExecutor does not
	 * reach an already-built DAO.
	 */
	private MapDesignerDao getMapDesignerDao(){
		if(mapDesignerDao == null){
			mapDesignerDao = new MapDesignerDao();
			mapDesignerDao.setDBExecutor(dbExecutor);
		}
		return mapDesignerDao;
	}
	
	private MapManageDao getMapManageDao(){
		if(mapManageDao == null){
			mapManageDao = new MapManageDao();
			mapManageDao.setDBExecutor(dbExecutor);
		}
		return mapManageDao;
	}
	
	/**
	 * Copies a temporary upload into a new persistent map file and returns the generated name, or
	 * null when no such upload exists. The upload is left in place because createThumbnail reads
	 * it afterwards.
	 */
	private String saveImage(String imageFileName) throws MapException{
		IFileVisitor fileVisitor = FileFactory.newFileVisitor(TempFileType.UPLOAD, imageFileName);
		if(fileVisitor.exists()){
			IFile file = FileFactory.newPersistentFile(userContext, null, PersistentFileType.MAP);
			try {
				InputStream sis = fileVisitor.getInputStream();
				file.write(new CopyWriteCall(sis, false), true);
				return file.getName();
			} catch (IOException e) {
				throw new MapException(e);
			}
		}
		return null;
	}
	
	/**
	 * 获取地图的背景图片
	 * @param imageFileName 图片文件名称
	 * @return 实际的临时文件ID
	 * @throws MapException
	 */
	public String loadImage(String imageFileName) throws MapException{
		
		// Each call creates a fresh temporary upload file, even for an image that was loaded
		// before.
		IFileVisitor fileVisitor = FileFactory.newFileVisitor(PersistentFileType.MAP, imageFileName);
		if(fileVisitor.exists()){
			IFile file = FileFactory.newTempFile(TempFileType.UPLOAD);
			try {
				InputStream sis = fileVisitor.getInputStream();
				file.write(new CopyWriteCall(sis, false), true);
				return file.getName();
			} catch (IOException e) {
				throw new MapException(e);
			}
		}
		return null;
	}
	
	/**
	 * 加载地图数据
	 * @param mapId
	 * @return
	 * @throws AbstractIntegratedException;
	 * @throws MapException;
	 * @throws PersistentModelParseException;
	 */
	public DesigntimeMapModel loadMap(String mapId) throws  AbstractIntegratedException, MapException, PersistentModelParseException{
		try {
			// Returns null when the map has no content row.
			MapModelContent mapModelContent = getMapDesignerDao().loadMapContent(mapId);
			if(mapModelContent == null){
				return null;
			}
			IFileVisitor fileVisitor = FileFactory.newFileVisitor(PersistentFileType.MAP, mapModelContent.getMapModelFileName());
			DesigntimeMapModel designtimeMapModel = null;
			// If the model file is missing, the method returns null even though a content row
			// exists.
			if(fileVisitor.exists()){
				InputStream mapModel = fileVisitor.getInputStream();
				designtimeMapModel = byteToModel(mapModel);
				// The persistent image name is swapped for a temporary upload name. When the map
				// has no background image, loadImage yields null and that null is what gets set.
				String tempImageId = loadImage(mapModelContent.getImageFileName());
				designtimeMapModel.fixBackImageIdentity(tempImageId);
			}
			return designtimeMapModel;
		}catch (AbstractIntegratedException e){
			throw e;
		} catch (IOException e) {
			throw new MapException(e);
		} catch (SQLException e) {
			throw new MapException(e);
		}
	}
	
	/**
	 * 保存XML文件
	 * @param mapFileEle XML元素
	 * @throws MapException
	 */
	public String saveFile(IXmlElement mapFileEle) throws MapException{
		// Serialises the element to bytes in memory and writes them to a newly named persistent
		// file on every call.
		IFile file = FileFactory.newPersistentFile(userContext, null, PersistentFileType.MAP);
		byte[] mapFile = XmlUtil.toByteArray(mapFileEle);
		try {
			ByteArrayInputStream sis = new ByteArrayInputStream(mapFile);
			file.write(new CopyWriteCall(sis, false), true);
			return file.getName();
		} catch (IOException e) {
			throw new MapException(e);
		}
	}
	
	/**
	 * 保存地图SVG文件
	 * @param model 地图模型
	 * @throws MapException
	 */
	public String saveFile(DesigntimeMapModel model) throws MapException{
		// MapBuilder renders the SVG into an in-memory buffer, which is then copied into a new
		// persistent file.
		IFile file = FileFactory.newPersistentFile(userContext, null, PersistentFileType.MAP);
		try {
        	ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			MapBuilder mapBuilder = new MapBuilder();
			mapBuilder.saveBuiltSvg(model, outputStream);
			byte[] mapFile = outputStream.toByteArray();

			ByteArrayInputStream sis = new ByteArrayInputStream(mapFile);
			file.write(new CopyWriteCall(sis, false), true);
			return file.getName();
		} catch (IOException e) {
			throw new MapException(e);
		}
	}
	
	/**
	 * 保存地图过程	 
	 * @param model 地图模型	 
	 * @param mapId 地图ID
	 * @throws AbstractIntegratedException;
	 * @throws MapException;
	 */
	public void saveMap(DesigntimeMapModel model, String mapId) throws  AbstractIntegratedException, MapException{
		// All five files are written before the transaction begins. If the database step then
		// fails, the new files stay in storage with no content row naming them.
		IXmlElement configElm = ConfigBuilder.build(model);
		
		// This temporary upload name is read twice, once by saveImage and once by createThumbnail,
		// so the upload must still exist until both have run.
		String uploadImage = model.pickBackImageIdentity();
		//保存背景图文件
		String imageFileName = saveImage(uploadImage);
		//保存model
		String modelFileName = saveFile(model.toXml());
		//保存svg
		String svgFileName = saveFile(model);
		//保存config
		String configFileName = saveFile(configElm);
		
		//生成缩略图
		String thumbnailFileName = createThumbnail(model, uploadImage);
		
		//首先判断是新增还是修改
		MapModelContent oldMapModelContent = null;
		try{
			// Loading, deleting and inserting the content row happen in one transaction. On any
			// caught failure it is marked for rollback and the exception is rethrown; end() always
			// runs.
			tx.beginRequired();
			oldMapModelContent = getMapDesignerDao().loadMapContent(mapId);
			// For an update, createDate is replaced below by the stored one; for a first save,
			// both dates are now.
			Date createDate = new Date();
			Date modifyDate = new Date();
			// Updating keeps the first creation date. The old row is deleted, then a row with the
			// new file names is inserted; the old files are removed once the transaction has ended.
			if(oldMapModelContent != null){
				createDate = oldMapModelContent.getCreateDate();
				getMapDesignerDao().deleteMapContent(mapId);
			}
			MapModelContent mapModelContent = new MapModelContent();
			mapModelContent.setImageFileName(imageFileName);
			mapModelContent.setMapModelFileName(modelFileName);
			mapModelContent.setMapSvgFileName(svgFileName);
			mapModelContent.setMapConfigFileName(configFileName);
			mapModelContent.setMapThumbnailFileName(thumbnailFileName);
			mapModelContent.setMapId(mapId);
			mapModelContent.setCreateDate(createDate);
			mapModelContent.setModifyDate(modifyDate);
			getMapDesignerDao().saveMapContent(mapModelContent);
		}catch (AbstractIntegratedException e) {
			tx.markRollback();
			throw e;
		} catch (SQLException e) {
			tx.markRollback();
			throw new MapException(e);
		}finally{
			tx.end();
		}
		// Reached only when the transaction step did not throw, so old files are removed only
		// after the new row has been written.
		if(oldMapModelContent != null){
			deleteFile(PersistentFileType.MAP, oldMapModelContent.getImageFileName());
			deleteFile(PersistentFileType.MAP, oldMapModelContent.getMapModelFileName());
			deleteFile(PersistentFileType.MAP, oldMapModelContent.getMapSvgFileName());
			deleteFile(PersistentFileType.MAP, oldMapModelContent.getMapConfigFileName());
			deleteFile(PersistentFileType.MAP, oldMapModelContent.getMapThumbnailFileName());
		}

		// Catching Exception means a failed lookup or log write, including a null map or group,
		// never undoes or fails the save.
		try{
			//添加操作日志
			MapVO mapVO = getMapManageDao().loadMap(mapId);
			MapGroupVO mapGroupVO = getMapManageDao().loadMapGroupById(mapVO.getMapGroupId());
			List<String> params = new ArrayList<String>(2);
			params.add(mapVO.getMapName());
			params.add(mapGroupVO.getMapGroupName());
			OpLogUtil.addLog(new OpLogBO(OpLogActionType.EDIT, MapOpLogEnum.EDIT_MAP.getOpDesc(), params));
		} catch (Exception e) {
			//日志记录失败不影响保存结果
		}
	}
	
	/**
	 * Draws the model over the uploaded background when that upload exists, and over no background
	 * otherwise. ImageIO.read returns null for formats it cannot decode, and that null is passed
	 * to setBackImage.
	 */
	public String createThumbnail(DesigntimeMapModel model, String imageFileName) throws MapException{
		ThumbnailBuilder thumbnailBuilder = new ThumbnailBuilder();
		IFileVisitor fileVisitor = FileFactory.newFileVisitor(TempFileType.UPLOAD, imageFileName);
		if(fileVisitor.exists()){
			try {
				InputStream sis = fileVisitor.getInputStream();
				
				BufferedImage bufImg = ImageIO.read(sis);
				thumbnailBuilder.setBackImage(bufImg);
			} catch (IOException e) {
				throw new MapException(e);
			}
		}
		thumbnailBuilder.setDesignModel(model);
		BufferedImage bufferedImage = thumbnailBuilder.build(THUMBNAIL_WIDTH, THUMBNAIL_HEIGHT);
		IFile file = FileFactory.newPersistentFile(userContext, null, PersistentFileType.MAP);
		try {
        	ByteArrayOutputStream bs = new ByteArrayOutputStream();
        	// The PNG is encoded fully in memory before being copied into a new persistent file.
        	ImageIO.write(bufferedImage, THUMBNAIL_TYPE, bs);
			InputStream sis = new ByteArrayInputStream(bs.toByteArray()); 
			file.write(new CopyWriteCall(sis, false), true);
			return file.getName();
		} catch (IOException e) {
			throw new MapException(e);
		}
	}
	
	public MapModelContent loadMapContent(String mapId) throws AbstractIntegratedException, MapException{
		try {
			return getMapDesignerDao().loadMapContent(mapId);
		} catch (AbstractIntegratedException e) {
			throw e;
		} catch (SQLException e) {
			throw new MapException(e);
		}
	}
	
	/**
	 * No transaction is used here. The row is deleted first and the files afterwards; deleteFile
	 * skips any file that is already gone. Nothing happens when the map has no content row.
	 */
	public void deleteMapContent(String mapId) throws AbstractIntegratedException, MapException{
		try {
			MapModelContent mapModelContent = getMapDesignerDao().loadMapContent(mapId);
			if(mapModelContent != null){
				getMapDesignerDao().deleteMapContent(mapId);
				deleteFile(PersistentFileType.MAP, mapModelContent.getImageFileName());
				deleteFile(PersistentFileType.MAP, mapModelContent.getMapModelFileName());
				deleteFile(PersistentFileType.MAP, mapModelContent.getMapSvgFileName());
				deleteFile(PersistentFileType.MAP, mapModelContent.getMapConfigFileName());
				deleteFile(PersistentFileType.MAP, mapModelContent.getMapThumbnailFileName());
			}
		} catch (AbstractIntegratedException e) {
			throw e;
		} catch (SQLException e) {
			throw new MapException(e);
		}
	}

	
	/**
	 * Every failure while reading or mapping the XML is rethrown as a parse error, so callers see
	 * a single exception type.
	 */
	private DesigntimeMapModel byteToModel(InputStream content) throws PersistentModelParseException{
		DesigntimeMapModel modelBook = new DesigntimeMapModel();
		IXmlElement xmlNode;
		try {
			xmlNode = XmlUtil.loadRootElement(content);
			modelBook.fromXml(xmlNode);
		} catch (Exception e) {
			throw PersistentModelParseException.createParseError(e);
		}
		return modelBook;
	}
	
	/**
	 * 复制地图内容
	 * 根据地图ID复制地图内容和地图文件，保存到新的地图ID下
	 * @param mapId
	 * @param newMapId
	 * @throws AbstractIntegratedException;
	 * @throws MapException;
	 */

	public void copyMapContent(String mapId, String newMapId)  throws  AbstractIntegratedException, MapException {
		try {
			// The loaded object is reused: its file names, map id and dates are overwritten, and
			// it is then inserted as the new map's row. If the source map has no content, nothing
			// is copied or saved.
			MapModelContent mapModelContent = getMapDesignerDao().loadMapContent(mapId);
			if(mapModelContent != null){
				Date createDate = new Date();
				String modelFileName = mapModelContent.getMapModelFileName();
				String configFileName = mapModelContent.getMapConfigFileName();
				String svgFileName = mapModelContent.getMapSvgFileName();
				String imageFileName = mapModelContent.getImageFileName();
				String thumbnailFileName = mapModelContent.getMapThumbnailFileName();

				// Each copy gets a new generated name. A missing source file yields null, so that
				// column is stored as null for the new map.
				mapModelContent.setImageFileName(copyFile(imageFileName));
				mapModelContent.setMapConfigFileName(copyFile(configFileName));
				mapModelContent.setMapSvgFileName(copyFile(svgFileName));
				mapModelContent.setMapModelFileName(copyFile(modelFileName));
				mapModelContent.setMapThumbnailFileName(copyFile(thumbnailFileName));

				mapModelContent.setMapId(newMapId);
				mapModelContent.setCreateDate(createDate);
				mapModelContent.setModifyDate(createDate);
				getMapDesignerDao().saveMapContent(mapModelContent);
			}
		} catch (AbstractIntegratedException e) {
			throw e;
		} catch (SQLException e) {
			throw new MapException(e);
		}
	}

	private String copyFile(String fileName) throws MapException {
		IFileVisitor fileVisitor = FileFactory.newFileVisitor(PersistentFileType.MAP, fileName);
		// The target file object is created before the existence check, and when the source is
		// absent no data is written to it.
		IFile file = FileFactory.newPersistentFile(userContext, null, PersistentFileType.MAP);
		if(fileVisitor.exists()){
			try {
				InputStream sis = fileVisitor.getInputStream();
				file.write(new CopyWriteCall(sis, false), true);
				return file.getName();
			} catch (IOException e) {
				throw new MapException(e);
			}
		}
		return null;
	}

	/**
	 * Moves an upload into persistent map storage: the temporary file is deleted only after the
	 * copy has succeeded. Returns null when the upload does not exist.
	 */
	public String importMapFile(String fileName) throws MapException {

		IFileVisitor fileVisitor = FileFactory.newFileVisitor(TempFileType.UPLOAD, fileName);
		if(fileVisitor.exists()){
			IFile file = FileFactory.newPersistentFile(userContext, null, PersistentFileType.MAP);
			try {
				InputStream sis = fileVisitor.getInputStream();
				file.write(new CopyWriteCall(sis, false), true);
				deleteFile(TempFileType.UPLOAD, fileName);
				return file.getName();
			} catch (IOException e) {
				throw new MapException(e);
			}
		}
		return null;
	}

	/**
	 * Deletes through an updater bound to the current user context and does nothing when the file
	 * does not exist.
	 */
	private void deleteFile(AbstractFileType fileType, String fileName){
		IFileUpdater file = FileFactory.newFileUpdater(userContext, fileType, fileName);
		if(file.exists()){
			file.delete();
		}
	}
	
}
