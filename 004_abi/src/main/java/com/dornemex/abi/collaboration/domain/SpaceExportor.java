/*
 * Builds one zip archive of exported collaboration spaces. The first exportSpace call creates a
 * temp export file and a ZipOutputStream over its writer, and each call sets the space that the
 * following exportSpaceDataFile calls file their entries under. Data files are copied into entries
 * at spaceId/dataType/fileName and recorded in that space's model inside PackageMeta. exportToZip
 * then writes the metadata as package-meta.xml and returns the temp file name. close() shuts the
 * streams, hands any recorded exception to the writer, and clears the data files.
 */
package com.dornemex.abi.collaboration.domain;

import com.dornemex.abi.collaboration.model.ExportCollaborationSpaceModel;
import com.dornemex.abi.collaboration.model.ExportDataType;
import com.dornemex.abi.collaboration.model.PackageMeta;
import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.filesystem.manager.FileFactory;
import com.dornemex.abi.filesystem.manager.api.IFile;
import com.dornemex.abi.filesystem.manager.api.IFileVisitor;
import com.dornemex.abi.filesystem.manager.api.IFileWriter;
import com.dornemex.abi.filesystem.manager.model.TempFileType;
import com.dornemex.abi.util.CloseUtil;
import com.dornemex.abi.util.CollectionUtils;
import com.dornemex.abi.util.IOUtil;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class SpaceExportor {

	// 导出文件的writer 
	IFileWriter zipFileWriter = null;
	// 导出文件的缓存文件
	IFile exportFile = null;
	OutputStream fos = null;
	ZipOutputStream zos = null;
	 // 导出的异常
	Exception exception = null;
	public String getCurrSpaceId() {
		return currSpaceId;
	}

	// 当前导出数据对应的协作空间ID
	String currSpaceId = null;
	// 导出结果元数据，会存储在zip文件中
	private PackageMeta packageMeta;
	// 导出产生的文件
	private List<IFile> tempFiles;



	// 导出协作空间和数据文件映射
	Map<String, ExportCollaborationSpaceModel> exportSpaceMap;

	public void setException(Exception exception) {
		this.exception = exception;
	}
	
	/**
	 * 导出协作空间
	 * @param exportSpaceModel 要导出的协作空间
	 * @throws IOException 创建导出文件失败时抛出
	 */
	public void exportSpace(ExportCollaborationSpaceModel exportSpaceModel) throws IOException{
       // Setup is lazy, so an exporter that never receives a space creates no file, and
       // exportToZip then returns null.
       if(packageMeta==null){
    	   init();
       }
       // 添加到PackageMeta中
       packageMeta.addExportSpace(exportSpaceModel);
       // 方便导出数据文件时查找
       exportSpaceMap.put(exportSpaceModel.getSpaceId(), exportSpaceModel);
       // Later data files go under this space until the next exportSpace call.
       currSpaceId = exportSpaceModel.getSpaceId();	
	}
	
	/**
	 * Requires an earlier exportSpace call; before that exportSpaceMap is null.
	 */
	public void exportSpaceDataFile(ExportDataType dataType,IFile exportFile ) throws IOException{
		 if(exportFile==null){
			 return;
		 }
		    // 取文件名
			String fileName = exportFile.getName();
			// 获取在zip内的访问路径
			String filePath = currSpaceId+File.separator+ dataType.name() + File.separator + fileName;
			// The entry path is built with File.separator, so space "s1", type X and file "a.dat"
			// give "s1/X/a.dat" where that separator is "/".
			exportFile(filePath,fileName);
		    ExportCollaborationSpaceModel exportSpaceModel = exportSpaceMap.get(currSpaceId);
		    // 添加到packageMeta中
		    exportSpaceModel.addExportSpaceData(dataType,fileName);
		    // Kept only so that close() can clear it.
		    tempFiles.add(exportFile);
		
	}
	
	/**
	 * 导出一个文件到zip中
	 * 
	 * @param filePath 在zip中的相对路径
	 * @param exportFileName 导出临时文件的名称
	 * @throws IOException 读写文件失败时抛出
	 */
	private void exportFile(String filePath, String exportFileName) throws IOException {
		// 读取导出的文件
		InputStream inputStream = null;
		try {
			// The file is reopened by name from the EXPORT temp area. If it doesn't exist, no
			// entry is written, but the name is still recorded in the metadata.
			IFileVisitor file = FileFactory.newFileVisitor(TempFileType.EXPORT, exportFileName);
			if (file.exists()) {
				// ZipOutputStream closes the previous entry when a new one starts, so entries are
				// not closed one by one.
				zos.putNextEntry(new ZipEntry(filePath));
				inputStream = file.getInputStream();
				IOUtil.copy(inputStream, zos);
				zos.flush();
			}
		} finally {
			CloseUtil.close(new Closeable[]{inputStream});
		}
	}
	


	public String exportToZip() throws IOException {
		 if(packageMeta==null){
			 return null;
		 }
		// The metadata entry is written after all data entries.
		zos.putNextEntry(new ZipEntry("package-meta.xml"));
		IXmlElement metaNode = packageMeta.toXml();
		XmlUtil.save(metaNode, zos);
		zos.flush();
       // The archive is complete only once close() closes the zip stream, which writes its central
       // directory.
       return exportFile.getName();
	}
	private void init() throws IOException{
		// 创建导出文件和zip输出流
		exportFile = FileFactory.newTempFile(TempFileType.EXPORT);
		zipFileWriter = exportFile.createWriter();
		fos = zipFileWriter.getOutputStream();
		// Everything written to zos passes through the writer's output stream into exportFile.
		zos = new ZipOutputStream(fos);
		packageMeta = new PackageMeta();
		exportSpaceMap = new HashMap<String, ExportCollaborationSpaceModel>(16);
		tempFiles = new ArrayList<IFile>(10);

	
	}
	
	public void close(){
		// 资源清理
		CloseUtil.close(new Closeable[]{zos, fos});
		if (zipFileWriter != null) {
			zipFileWriter.close(exception);
			zipFileWriter = null;
		}
		// Resetting packageMeta means a later exportSpace would create a new file.
		packageMeta = null;
		exportSpaceMap = null;
		currSpaceId =  null;
		if (CollectionUtils.isNotEmpty(tempFiles)) {
			// The zip file itself is not in this list, so only the data files are cleared.
			FileFactory.clearFile(tempFiles);
		}
	
	}
	
}
