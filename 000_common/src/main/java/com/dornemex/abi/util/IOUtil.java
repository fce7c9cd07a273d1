/*
 * Copies bytes from one stream to another and packs files from the file system into zip archives.
 * The caller owns and closes every stream it passes in.
 */
package com.dornemex.abi.util;

import com.dornemex.abi.filesystem.manager.FileFactory;
import com.dornemex.abi.filesystem.manager.api.IFileVisitor;
import com.dornemex.abi.filesystem.manager.model.AbstractFileType;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * 流工具
 */
public class IOUtil {

    private static final int BUFFER_SIZE = 8192;

    private IOUtil() {
    }

    /**
     * 把输入流读尽并写到输出流，两个流都不关闭；返回复制的字节数
     */
    public static long copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        long count = 0;
        int n;
        // Reads until read returns -1, adding each chunk to count; for example, 20000 bytes arrive
        // as 8192, 8192 and 3616.
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
            count += n;
        }
        return count;
    }

    /**
     * 把文件系统中某类文件写成 zip 中名为 entryPath 的条目；文件不存在时不写条目。zos 保持打开。
     */
    public static void writeZipEntry(ZipOutputStream zos, AbstractFileType fileType, String fileName, String entryPath)
            throws IOException {
        IFileVisitor file = FileFactory.newFileVisitor(fileType, fileName);
        // A missing file adds nothing to the archive, so callers can pass optional files without
        // checking them first.
        if (!file.exists()) {
            return;
        }
        InputStream is = null;
        try {
            is = file.getInputStream();
            // putNextEntry first closes any entry still open in zos. This entry stays open until
            // the next putNextEntry or the end of the archive, and it is only started once the
            // input stream has been opened.
            zos.putNextEntry(new ZipEntry(entryPath));
            copy(is, zos);
            zos.flush();
        } finally {
            CloseUtil.close(is);
        }
    }
}
