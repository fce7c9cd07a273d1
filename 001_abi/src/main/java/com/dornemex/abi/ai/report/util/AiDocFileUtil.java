/*
 * Stores, reads, checks and deletes files under one storage root whose absolute path is fixed when
 * the class loads. Each public method passes its relative path through checkPath and then joins it
 * to BASE_PATH with the platform separator. Writers create missing parent folders first. A missing
 * file or folder counts as already deleted, while readFile throws for it.
 */
package com.dornemex.abi.ai.report.util;

import com.dornemex.abi.filesystem.manager.localimpl.FileSysUtil;
import com.dornemex.abi.util.CloseUtil;
import com.dornemex.abi.util.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AiDocFileUtil {

	private static final String ROOT_DIR = "AiDocStorage";
	
	private static final int BUFFER_SIZE = 8 * 1024;

	/**
	 * Set once in the static block and never changed afterwards.
	 */
	private static final String BASE_PATH;
    
    static {
    	BASE_PATH = FileSysUtil.getAbsoluteFilePath(File.separator + ROOT_DIR);
    	    	
        File dir = new File(BASE_PATH);
        // The root is created at class load, and the boolean from mkdirs is ignored.
        if (!dir.exists()) {
        	dir.mkdirs();
        }
    }

    public static String getBasePath() {
        return BASE_PATH;
    }

    /**
     * 存储文件
     * @param relativePath 相对路径，如：aimessage/userId/sessionId/4235535435254.png
     * @param data 文件二进制
     * @return 文件完整路径
     */
    public static String writeFile(String relativePath, byte[] data) throws IOException {
		// Throws IllegalArgumentException before anything is written when the checked path would
		// resolve outside the root.
		relativePath = checkPath(relativePath);
        String absolutePath = BASE_PATH + File.separator + relativePath;
        File file = new File(absolutePath);
        ensureParentDir(file);
        FileOutputStream fos = null;
        try {
        	// Opens in overwrite mode, so an existing file at this path is replaced rather than
        	// appended to.
        	fos = new FileOutputStream(file);
        	fos.write(data);
        	fos.flush();
        } finally {
        	// Sits in finally, so the stream reaches CloseUtil even when write or flush throws.
        	CloseUtil.close(new Closeable[]{fos});
        }
        return absolutePath;
    }

    /**
     * 存储文件
     * @param relativePath 相对路径，如：aimessage/userId/sessionId/4235535435254.png
     * @param inputStream 文件流
     * @return 文件完整路径
     */
    public static String writeFile(String relativePath, InputStream inputStream) throws IOException {
		relativePath = checkPath(relativePath);
        String absolutePath = BASE_PATH + File.separator + relativePath;
        File file = new File(absolutePath);
        ensureParentDir(file);
        OutputStream fos = null;
        try {
        	fos = new FileOutputStream(file);
            byte[] buffer = new byte[BUFFER_SIZE];
            int bytesRead;
            // Copies in 8 KiB chunks until read returns -1; the input stream is never closed here,
            // so the caller still owns it.
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                fos.write(buffer, 0, bytesRead);
            }
            fos.flush();
        } finally {
        	CloseUtil.close(new Closeable[]{fos});
        }
        return absolutePath;
    }
    
    /**
     * 删除文件
     * @param relativePath 相对路径，如：aimessage/userId/sessionId/4235535435254.png
     * @return 删除是否成功
     */
    public static boolean deleteFile(String relativePath) {
		relativePath = checkPath(relativePath);
        String absolutePath = BASE_PATH + File.separator + relativePath;
        File file = new File(absolutePath);
        // Returns false and logs only when an existing entry cannot be removed; File.delete also
        // fails on a non-empty directory, and deleteDir handles that case.
        if (file.exists()) {
            if (file.delete()) {
                return true;
            } else {
                LogUtil.error("Failed to delete ai doc file: " + absolutePath);
                return false;
            }
        }
        return true;
    }
    
    /**
     * 判断文件是否存在
     * @param relativePath 相对路径，如：aimessage/userId/sessionId/4235535435254.png
     * @return 文件是否存在
     */
    public static boolean exists(String relativePath) {
		relativePath = checkPath(relativePath);
        String absolutePath = BASE_PATH + File.separator + relativePath;
        return new File(absolutePath).exists();
    }
    
    /**
     * 获取文件的绝对路径
     * @param relativePath 相对路径，如：aimessage/userId/sessionId/4235535435254.png
     * @return 绝对路径
     */
    public static String getAbsolutePath(String relativePath) {
    	relativePath = checkPath(relativePath);
        return BASE_PATH + File.separator + relativePath;
    }
    
    /**
     * 获取文件
     * @param relativePath 相对路径，如：aimessage/userId/sessionId/4235535435254.png
     * @return 文件
     */
    public static File getFile(String relativePath) {
    	relativePath = checkPath(relativePath);
        return new File(BASE_PATH + File.separator + relativePath);
    }

    private static void ensureParentDir(File file) {
        File parentDir = file.getParentFile();
        // Creates all missing ancestors; the mkdirs result is ignored, so a failure shows up as
        // the FileNotFoundException from the FileOutputStream constructor.
        if (parentDir != null && !parentDir.exists()) {
            parentDir.mkdirs();
        }
    }
    
    /**
     * 读取文件
     * @param relativePath 相对路径，如：aimessage/userId/sessionId/4235535435254.png
     * @return 文件二进制
     */
    public static byte[] readFile(String relativePath) throws IOException {
    	relativePath = checkPath(relativePath);
        String absolutePath = BASE_PATH + File.separator + relativePath;
        File file = new File(absolutePath);
        if (!file.exists()) {
            throw new FileNotFoundException("File not found: " + absolutePath);
        }
        // The whole file is collected in memory and returned as one array.
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[BUFFER_SIZE];
        int bytesRead;
        FileInputStream fis = null;
        try {
        	fis = new FileInputStream(file);
            while ((bytesRead = fis.read(buffer)) != -1) {
                output.write(buffer, 0, bytesRead);
            }
        } finally {
        	CloseUtil.close(new Closeable[]{fis});
        }
        return output.toByteArray();
    }
    
    /**
     * 删除目录
     * @param relativePath 相对路径，如：aimessage/userId/sessionId/ssd/dfd
     * @return 删除是否成功
     */
    public static boolean deleteDir(String relativePath) {
		relativePath = checkPath(relativePath);
        String absolutePath = BASE_PATH + File.separator + relativePath;
		File dir = new File(absolutePath);
		// A missing directory counts as already deleted.
		if (!dir.exists()) {
			return true;
		}
		return deleteDirRecursive(dir);
	}
    
    /**
     * Deletes children before their parent and ignores each child's result; only this entry's own
     * delete decides the return, and that delete fails while any child remains. If one file in a/b
     * cannot be removed, b and then a fail too, each failure is logged, and false comes back.
     */
    private static boolean deleteDirRecursive(File file) {
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children) {
					deleteDirRecursive(child);
				}
			}
		}
		if (!file.delete()) {
			LogUtil.error("Failed to delete: " + file.getPath());
			return false;
		}
		return true;
	}

	// 屏蔽路径中的上级目录跳转
	private static String checkPath(String path) {
		// Example: "x/../y.png" becomes "x/#y.png", while "a/b.png" is unchanged. The canonical
		// joined path must then equal the root or start with the root plus a separator; otherwise,
		// or on an IOException, IllegalArgumentException is thrown. The replaced string, not the
		// canonical one, is returned. A null path throws NullPointerException at replace.
		String checked = path.replace("../", "#").replace("..\\", "#");
		try {
			String base = new File(BASE_PATH).getCanonicalPath();
			String target = new File(BASE_PATH + File.separator + checked).getCanonicalPath();
			if (!target.equals(base) && !target.startsWith(base + File.separator)) {
				throw new IllegalArgumentException("Invalid path: " + path);
			}
		} catch (IOException e) {
			throw new IllegalArgumentException("Invalid path: " + path, e);
		}
		return checked;
	}
	
}
