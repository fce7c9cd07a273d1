/*
 * Base map loader that serves a map's SVG, config and background image from the map content record
 * kept in the database. Each public method builds a new MapDesignerDomain on the subclass's DB
 * executor, loads the content by the reference's target id and reports a null record as
 * MapNotFoundException. SVG and config are opened from persistent map storage through
 * loadFileContent, while the background image goes through loadImage into the upload temp area.
 * Integration failures become MapLoaderException and MapException becomes MapNotFoundException.
 */
package com.dornemex.abi.map.mapload;

import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.filesystem.manager.FileFactory;
import com.dornemex.abi.filesystem.manager.api.IFileVisitor;
import com.dornemex.abi.filesystem.manager.model.PersistentFileType;
import com.dornemex.abi.filesystem.manager.model.TempFileType;
import com.dornemex.abi.filesystem.stream.ABIInputStream;
import com.dornemex.abi.map.MapLoader;
import com.dornemex.abi.map.domain.MapDesignerDomain;
import com.dornemex.abi.map.exception.MapException;
import com.dornemex.abi.map.model.MapModelContent;

import java.io.IOException;
import java.io.InputStream;

/**
 * 
 * <pre>
 * Description: 地图加载抽象类
 * </pre>
 */

public abstract class AbstractMapLibraryLoader implements MapLoader.IMapLibraryLoader {

	/**
	 * Base address placed in front of the image-loading URL that getBackImageUrl builds.
	 */
	protected abstract String getServicePrefixUrl();
	
	/**
	 * Executor handed to each MapDesignerDomain created here, set before loadMapContent runs so
	 * the domain queries this subclass's database.
	 */
	protected abstract IDBExecutor getDBExecutor();
	
	public InputStream loadSvg(MapLoader.Reference reference) throws MapLoader.MapNotFoundException, MapLoader.MapLoaderException {
		try {
			MapDesignerDomain mapDesignerDomain = new MapDesignerDomain();
        	mapDesignerDomain.setDBExecutor(this.getDBExecutor());
			MapModelContent mapModelContent = mapDesignerDomain.loadMapContent(reference.getRefToId());
			if (mapModelContent == null) {
				throw new MapLoader.MapNotFoundException("load svg error");
			}
			return loadFileContent(mapModelContent.getMapSvgFileName());
		} catch (AbstractIntegratedException e) {
			throw new MapLoader.MapLoaderException(e, "load svg error");
		} catch (MapException e) {
			throw new MapLoader.MapNotFoundException(e, "load svg error");
		}
	}

	public InputStream loadConfig(MapLoader.Reference reference) throws MapLoader.MapNotFoundException, MapLoader.MapLoaderException {
		try {
			MapDesignerDomain mapDesignerDomain = new MapDesignerDomain();
        	mapDesignerDomain.setDBExecutor(this.getDBExecutor());
			MapModelContent mapModelContent = mapDesignerDomain.loadMapContent(reference.getRefToId());
			if (mapModelContent == null) {
				throw new MapLoader.MapNotFoundException("load config error");
			}
			return loadFileContent(mapModelContent.getMapConfigFileName());
		} catch (AbstractIntegratedException e) {
			throw new MapLoader.MapLoaderException(e, "load config error");
		} catch (MapException e) {
			throw new MapLoader.MapNotFoundException(e, "load config error");
		}
	}

	public String getBackImageUrl(MapLoader.Reference reference) throws MapLoader.MapNotFoundException, MapLoader.MapLoaderException {
		try {
			MapDesignerDomain mapDesignerDomain = new MapDesignerDomain();
        	mapDesignerDomain.setDBExecutor(this.getDBExecutor());
			String mapId = reference.getRefToId();
			MapModelContent mapModelContent = mapDesignerDomain.loadMapContent(mapId);
			if (mapModelContent == null) {
				throw new MapLoader.MapNotFoundException("load image url error");
			}
			// loadImage yields a temp file name that goes straight into the query string: prefix
			// /ctx and name a.png give /ctx/abi/loadImg.do?fileName=a.png&fileType=upload.
			String tempFileName = mapDesignerDomain.loadImage(mapModelContent.getImageFileName());
			return getServicePrefixUrl() + "/abi/loadImg.do?fileName=" + tempFileName + "&fileType=upload";
		} catch (AbstractIntegratedException e) {
			throw new MapLoader.MapLoaderException(e, "load image url error");
		} catch (MapException e) {
			throw new MapLoader.MapNotFoundException(e, "load image url error");
		}
	}
	
	@Override
	public ABIInputStream loadBackImage(MapLoader.Reference reference) throws MapLoader.MapNotFoundException, MapLoader.MapLoaderException {
		ABIInputStream mapStream = null;
		try {
			MapDesignerDomain mapDesignerDomain = new MapDesignerDomain();
        	mapDesignerDomain.setDBExecutor(this.getDBExecutor());
			String mapId = reference.getRefToId();
			MapModelContent mapModelContent = mapDesignerDomain.loadMapContent(mapId);
			if (mapModelContent == null) {
				throw new MapLoader.MapNotFoundException("load background image error");
			}
			String mapFileName = mapDesignerDomain.loadImage(mapModelContent.getImageFileName());
			// When loadImage returns null, the method returns null rather than throwing, so
			// callers must handle a null stream.
			if (mapFileName != null) {
				IFileVisitor fileVisitor = FileFactory.newFileVisitor(TempFileType.UPLOAD, mapFileName);
				mapStream = fileVisitor.getInputStream();
			}
			return mapStream;
		} catch (AbstractIntegratedException e) {
			throw new MapLoader.MapLoaderException(e, "load background image error");
		} catch (MapException e) {
			throw new MapLoader.MapNotFoundException(e, "load background image error");
		} catch (IOException e) {
			throw new MapLoader.MapLoaderException(e, "load background image error");
		}
	}
	
	/**
	 * Opens a file from persistent map storage; a missing file and an IOException while opening
	 * both come out as MapNotFoundException, so callers cannot tell them apart.
	 */
	private InputStream loadFileContent(String fileName) throws MapLoader.MapNotFoundException {
		IFileVisitor fileVisitor = FileFactory.newFileVisitor(PersistentFileType.MAP, fileName);
		if (fileVisitor.exists()) {
			try {
				return fileVisitor.getInputStream();
			} catch (IOException e) {
				throw new MapLoader.MapNotFoundException(e, "laod file error");
			}
		} else {
			throw new MapLoader.MapNotFoundException("laod file error");
		}
	}
}
