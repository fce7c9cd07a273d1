/*
 * Counts how many sources reference an image and removes preset images that none reference, using
 * a ReferenceDomain built lazily on the shared executor. Deletion runs in one transaction:
 * database rows are removed while scanning, and stored files only after the scan ends.
 */
package com.dornemex.abi.imagelibrary.domain;

import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.imagelibrary.domian.ImageLibraryDomain;
import com.dornemex.abi.imagelibrary.exception.ImglibException;
import com.dornemex.abi.imagelibrary.model.ImageLibURL;
import com.dornemex.abi.imagelibrary.model.ImageModel;
import com.dornemex.abi.newdashboard.model.ReferenceTypeEnum;
import com.dornemex.abi.reference.domain.ReferenceDomain;
import com.dornemex.abi.util.CollectionUtils;
import com.dornemex.abi.util.LogUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class QingImageLibraryDomain  extends ImageLibraryDomain {
	
	/**
	 * 用于查询引用本图片的资源
	 */
	private ReferenceDomain referenceDomain;
	
	/**
	 * Created on first use from this domain's executor and kept for later calls.
	 */
	private ReferenceDomain getReferenceDomain(){
		if (referenceDomain == null) {
			referenceDomain = new ReferenceDomain(dbExecutor);
		}
		return referenceDomain;
	}


	/**
	 * Any exception marks the transaction for rollback and is only logged, so callers never see
	 * the failure; tx.end runs in every case.
	 */
	public void deleteNoRefImage(String userId) {
		try {
			tx.beginRequired();
			List<ImageModel> images = getImageLibraryDao().getAllPresetImage();
			List<String> deleteImageFiles = new ArrayList<String>();
			for (int i = 0; i < images.size(); i++) {
				ImageModel image = images.get(i);
				String imageFileName = image.getImageFileName();
				int refTime = getRefTimeOfImage(imageFileName);
				if (refTime == 0) {
					String imageId = image.getId();
					String thumbnailFileName = image.getThumbnailFileName();
					getImageLibraryDao().deleteImage(imageId, userId);
					// Thumbnail and image file names are queued and deleted after all rows, so an
					// exception during a row deletion stops the method before any file is touched.
					deleteImageFiles.add(thumbnailFileName);
					deleteImageFiles.add(imageFileName);
				}
			}
			for (String deleteImageFileName : deleteImageFiles) {
				deleteImageFile(deleteImageFileName, false);
			}
		} catch (Exception e) {
			tx.markRollback();
			LogUtil.error(e.getMessage(), e);
		} finally {
			tx.end();
		}
	}

	/**
	 * Counts the entries in the list of source ids that refer to this file name with the IMAGE
	 * reference type; a null or empty list gives 0, and an SQLException becomes an
	 * ImglibException.
	 */
	public int getRefTimeOfImage(String imageFileName)
			throws AbstractIntegratedException, ImglibException {
		int count = 0;
		try {
			List<String> ids = getReferenceDomain().querySourceIdsByRefToIdAndRefType(imageFileName,ReferenceTypeEnum.IMAGE.toPersistence());
			if(CollectionUtils.isNotEmpty(ids)){
				count = ids.size();
			}
		} catch (SQLException e) {
			throw new ImglibException(e,"fail to load image ref times.");
		}
		return count;
	}

	public String fixFullPathNamespace(String fullPath) {
		ImageLibURL imageLibURL = new ImageLibURL(fullPath);
		return imageLibURL.fixFullPathNamespace();
	}
}
