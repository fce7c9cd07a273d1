/*
 * Static helpers for image library import and export: naming and splitting zip entries, reading
 * streams or stored files fully into byte arrays, writing bytes to an export temp file, copying
 * such a file into a zip, deleting temp files and making a suffixed name. getBytesByFileName
 * builds on getInputStreamByFileName and parseInputStream2Bytes. writeBytesToExportTempFile
 * returns the name that exportFile later reads from the same EXPORT temp area.
 */
package com.dornemex.abi.imagelibrary.util;

import com.dornemex.abi.filesystem.manager.CopyWriteCall;
import com.dornemex.abi.filesystem.manager.FileFactory;
import com.dornemex.abi.filesystem.manager.api.IFile;
import com.dornemex.abi.filesystem.manager.api.IFileUpdater;
import com.dornemex.abi.filesystem.manager.api.IFileVisitor;
import com.dornemex.abi.filesystem.manager.model.AbstractFileType;
import com.dornemex.abi.filesystem.manager.model.TempFileType;
import com.dornemex.abi.imagelibrary.imexport.model.Picture;
import com.dornemex.abi.util.CloseUtil;
import com.dornemex.abi.util.IOUtil;
import com.dornemex.abi.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ImExportUtil {
	/**
	 * 辅助方法，不需要构造。
	 */
	ImExportUtil(){}
	
	/**
	 * Keeps the extension with its dot, e.g. id 42 and image name sun.png give 42.png. The image
	 * name must contain a dot, because otherwise lastIndexOf returns -1 and substring(-1) throws.
	 */
	public static String getExportEntryName(Picture picture){
		String imageName = picture.getImageName();
		return picture.getId() + imageName.substring(imageName.lastIndexOf('.'));
	}
	  
	  /**
	   * Null arguments are skipped, so callers can pass files that were never created.
	   */
	  public static void clearFiles(IFileUpdater... files){
		  for (IFileUpdater file : files) {
			if (file != null) {
				file.delete();
			}
		}
	  }
	  
	  /**
	   * A backslash wins over a slash, so a\b/c splits only on the backslash into a and b/c. A
	   * name with neither separator becomes a one-element array, and String.split drops trailing
	   * empty parts.
	   */
	  public static String[] parseEntryNameToList(String zipEntryName){
		  String[] zipEntryPath = null;
		  if(zipEntryName.contains("\\")){
			  zipEntryPath =  zipEntryName.split("\\\\");
		  }else if(zipEntryName.contains("/")){
			  zipEntryPath =  zipEntryName.split("/");
		  }else{
			  zipEntryPath  = new String[]{zipEntryName};
		  }
		  return zipEntryPath;
	  }
	  
	  public static void deleteFile(String fileName, TempFileType fileType){
		  // Blank names are ignored, so callers need not check for an unset name.
		  if (StringUtils.isBlank(fileName)){
			  return;
		  }
		  
		  FileFactory.clearTempFile(fileType, fileName);
		  
	  }
	  
	  
	  public static ByteArrayInputStream getInputStreamFromZipInputStream(InputStream inputStream)
	      throws IOException {
	    // Buffers the whole stream in memory; closing the given stream stays with the caller.
	    return new ByteArrayInputStream(parseInputStream2Bytes(inputStream));
	  }
	  
	  public static byte[] parseInputStream2Bytes(InputStream inputStream) throws IOException {
	    ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    
	    byte[] buffer = new byte[1024];
	    int len;
	    
	    // Reads up to 1024 bytes at a time until read reports -1 at end of stream, and leaves the
	    // input stream open.
	    while ((len = inputStream.read(buffer)) > -1)
	      baos.write(buffer, 0, len);
	    
	    baos.flush();
	    
	    return baos.toByteArray();
	  }

	/**
	 * 根据文件类型获取文件输入流
	 * 
	 * @param filename 名称
	 * @param fileType 文件类型
	 * @return 输入流
	 * @throws IOException
	 */
	public static InputStream getInputStreamByFileName(String filename, AbstractFileType fileType) throws IOException {
		IFileVisitor fileVisitor = FileFactory.newFileVisitor(fileType, filename);
		// A null visitor means there is no file for that name and type, reported to the caller as
		// a null stream.
		if (fileVisitor == null) {
			return null;
		}else {
			return fileVisitor.getInputStream();
		}
	}
	
	/**
	 * 根据文件类型获取字节数组
	 * 
	 * @param filename 名称
	 * @param fileType 文件类型
	 * @return 字节数组，文件不存在时为null
	 * @throws IOException
	 */
	public static byte[] getBytesByFileName(String filename, AbstractFileType fileType) throws IOException {
		  InputStream inputStream = getInputStreamByFileName(filename, fileType);
		  if (inputStream == null) {
			  return null;
		  }

		  // The stream opened above is closed in finally, even when reading fails.
		  try {
			  return parseInputStream2Bytes(inputStream);
		  } finally {
			  CloseUtil.close(inputStream);
		  }
	  }
	

	/**
	 * 重命名
	 * <pre>
	 * 规则：
	 * 1. 如果没有"_",则默认添加"_1"
	 * 2. 提取_n结构，并将n++，将结果拼接返回。
	 * </pre>
	 * @param name
	 * @return String
	 */
	public static String rename(String name){
		// Examples: pic gives pic_1, pic_3 gives pic_4, and pic_a fails to parse and gives
		// pic_a_1. pic_ gives pic__1, and _5 gives _5_1 because an underscore at index 0 is not
		// counted.
		String newName = null;
		if (name.lastIndexOf('_') > 0){
			String indexStr = name.substring(name.lastIndexOf('_') + 1, name.length());
			newName = name.substring(0, name.lastIndexOf('_'));
			try {
				Integer index = Integer.parseInt(indexStr);
				newName = newName + '_' + (++index);
			} catch (NumberFormatException e) {
				//说明，下划线后面跟非数字字符，
				//此时为首次添加'_1'结构
				newName = name + '_' + 1;						
			}
		}else {
			//首次添加'_1'结构
			newName = name + '_' + 1;
		}
		return newName;
	}
	  
	/**
	 * 把以字节数组形式表示的导出包数据写入文件系统中export文件夹下一个临时文件
	 * <pre>
	 * 使用该方法时一定要确保函数传输的byte[]参数有内容且不为null
	 * </pre>
	 * @param bookBytes byte[] 以字节数组形式表示的导出包的内容
	 * @return String 导出包在export文件夹下的文件名
	 * @throws IOException
	 */
	public static String writeBytesToExportTempFile(byte[] bookBytes) throws IOException{
		IFile tempFile = FileFactory.newTempFile(TempFileType.EXPORT);
		tempFile.write(new CopyWriteCall(new ByteArrayInputStream(bookBytes), false), true);
		// The returned name is what exportFile expects as exportFileName.
		return tempFile.getName();
	}
	
	public static void exportFile(ZipOutputStream zos, String exportFileName,
			String zipFilePath) throws IOException {
		InputStream is = null;
		try {
			IFileVisitor file = FileFactory.newFileVisitor(TempFileType.EXPORT, exportFileName);
			// A missing export file adds no entry and writes nothing to the zip.
			if(file.exists()){
				zos.putNextEntry(new ZipEntry(zipFilePath));
				is = file.getInputStream();
				IOUtil.copy(is, zos);
				zos.flush();
			}
		} finally{
			// Only the file's stream is closed here; the zip stream stays open for further entries
			// and belongs to the caller.
			CloseUtil.close(is);
		}
	}
}
