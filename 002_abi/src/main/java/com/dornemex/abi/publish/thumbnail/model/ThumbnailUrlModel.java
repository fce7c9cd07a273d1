/*
 * Describes where a thumbnail image is stored and converts that description to and from JSON
 * through JsonUtil. The file type string selects an AbstractFileType by sub-folder name, and
 * together with the image file name it produces a file visitor for the image. The nested path
 * model holds a namespace, a group name and a name, and is parsed from its own JSON string.
 */
package com.dornemex.abi.publish.thumbnail.model;

import com.dornemex.abi.filesystem.manager.FileFactory;
import com.dornemex.abi.filesystem.manager.api.IFile;
import com.dornemex.abi.filesystem.manager.api.IFileVisitor;
import com.dornemex.abi.filesystem.manager.model.AbstractFileType;
import com.dornemex.abi.filesystem.manager.model.FileTypeUtil;
import com.dornemex.abi.util.JsonUtil;

public class ThumbnailUrlModel {

	private String imageFileName;
	private String qingFileType;
	private String imageType;
	private ImageFullPathModel imageFullPathModel;

	public String getImageFileName() {
		return imageFileName;
	}

	public void setImageFileName(String imageFileName) {
		this.imageFileName = imageFileName;
	}

	public String getQingFileType() {
		return qingFileType;
	}

	public void setQingFileType(String qingFileType) {
		this.qingFileType = qingFileType;
	}

	public String getImageType() {
		return imageType;
	}

	public void setImageType(String imageType) {
		this.imageType = imageType;
	}

	public ImageFullPathModel getImageFullPathModel() {
		return imageFullPathModel;
	}

	public void setImageFullPathModel(ImageFullPathModel imageFullPathModel) {
		this.imageFullPathModel = imageFullPathModel;
	}

	/**
	 * Serializes every bean property of this object, including the nested path model when it is
	 * set.
	 */
	public String toJsonObject() {
		return JsonUtil.encodeToString(this);
	}

	/**
	 * Despite its name, the parameter is JSON text, not a path; it is decoded directly into a new
	 * ThumbnailUrlModel.
	 */
	public static ThumbnailUrlModel fromJsonObject(
			String thumbnailJsonPath) {

		return JsonUtil.decodeFromString(thumbnailJsonPath,
				ThumbnailUrlModel.class);
	}
	
	/**
	 * Treats qingFileType as a sub-folder name to resolve the file type, then asks FileFactory for
	 * a visitor on imageFileName. The result is cast to IFile, so a visitor of another type raises
	 * ClassCastException here.
	 */
	public IFileVisitor getImageIFile(){
		
		AbstractFileType abstractFileType = FileTypeUtil
				.getInstanceBySubFolder(getQingFileType());
		IFile thumbnailIFile = (IFile) FileFactory.newFileVisitor(abstractFileType,
				getImageFileName());
		return thumbnailIFile;
	}
	
	/**
	 * Uses no instance state; it only decodes the given JSON text into a path model.
	 */
	public ImageFullPathModel getImageFullPathfromJson(String imageFullPath) {
		return JsonUtil.decodeFromString(imageFullPath, ImageFullPathModel.class);
	}
	
	/**
	 * A non-static inner class, so each instance is bound to an enclosing ThumbnailUrlModel.
	 */
	public class ImageFullPathModel {
		private String nameSpace;
		private String groupName;
		private String name;
		public String getNameSpace() {
			return nameSpace;
		}

		public void setNameSpace(String nameSpace) {
			this.nameSpace = nameSpace;
		}

		public String getGroupName() {
			return groupName;
		}

		public void setGroupName(String groupName) {
			this.groupName = groupName;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}
		
	}

}
