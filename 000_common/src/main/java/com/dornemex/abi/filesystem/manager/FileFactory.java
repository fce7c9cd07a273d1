/*
 * Static entry point for files of the data folder, all backed by LocalFile. A new file gets a
 * random UUID with its dashes removed as its name, so new files never share a name by chance.
 * Callers keep getName() to reach the file again later through newFileVisitor or newFileUpdater.
 * Only the persistent-file overload that takes a FileResourceInfo ties a file to a record and a
 * user; the other factories pass null for both. The cleanup helpers delete through
 * deleteIgnoreUserId, so they skip the owner check.
 */
package com.dornemex.abi.filesystem.manager;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.filesystem.manager.api.IFile;
import com.dornemex.abi.filesystem.manager.api.IFileUpdater;
import com.dornemex.abi.filesystem.manager.api.IFileVisitor;
import com.dornemex.abi.filesystem.manager.localimpl.LocalFile;
import com.dornemex.abi.filesystem.manager.model.AbstractFileType;
import com.dornemex.abi.filesystem.manager.model.FileResourceInfo;
import com.dornemex.abi.filesystem.manager.model.PersistentFileType;
import com.dornemex.abi.filesystem.manager.model.TempFileType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.UUID;

/**
 * Gives the files of the data folder: new temporary and persistent files under new unique names,
 * and access to existing files by type and name.
 */
public class FileFactory {

    /**
     * Never instantiated; every method is static.
     */
    private FileFactory() {
    }

    private static String newFileName() {
        // A UUID string has 36 characters; dropping its four dashes leaves 32 hex digits, which
        // serve as the file name.
        return UUID.randomUUID().toString().replace("-", "");
    }

    public static IFile newTempFile(TempFileType fileType) {
        return new LocalFile(fileType, newFileName(), null, null);
    }

    public static IFile newPersistentFile(PersistentFileType fileType) {
        return new LocalFile(fileType, newFileName(), null, null);
    }

    /**
     * A new persistent file; when resourceInfo is given, the file is recorded in
     * T_ABI_FILE_RESOURCE once it is written, owned by resourceInfo's user or else the context's.
     */
    public static IFile newPersistentFile(UserContext userContext, FileResourceInfo resourceInfo,
            PersistentFileType fileType) {
        // Fills in the record's file type only when it is unset, so a type already on resourceInfo
        // wins and is what the record stores.
        if (resourceInfo != null && resourceInfo.getFileType() == null) {
            resourceInfo.setFileType(fileType);
        }
        // The context given here is also the fallback owner when the record info names no user.
        return new LocalFile(fileType, newFileName(), userContext, resourceInfo);
    }

    public static IFileVisitor newFileVisitor(AbstractFileType fileType, String fileName) {
        return new LocalFile(fileType, fileName, null, null);
    }

    /**
     * Built with a context but no record info, so its delete compares the recorded owner with this
     * context's user.
     */
    public static IFileUpdater newFileUpdater(UserContext userContext, AbstractFileType fileType, String fileName) {
        return new LocalFile(fileType, fileName, userContext, null);
    }

    public static byte[] getFileContent(AbstractFileType fileType, String fileName) throws IOException {
        // Throws FileNotFoundException before reading anything when the file is missing.
        InputStream in = newFileVisitor(fileType, fileName).getInputStream();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            // Holds the whole file in memory, so it suits only small files.
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /**
     * Writes the content of source into target.
     */
    public static void copy(IFileVisitor source, IFile target, boolean overwrite) throws IOException {
        // The copy call closes the source stream once it is copied; with overwrite false, an
        // existing target makes write fail before the source is read.
        target.write(new CopyWriteCall(source.getInputStream(), true), overwrite);
    }

    /**
     * Deletes a file written earlier (and its record), for cleaning up after a failed job. A null
     * file is skipped.
     */
    public static void clearFile(IFile file) {
        // A null file is skipped, so cleanup code can pass files that were never created.
        if (file != null) {
            file.deleteIgnoreUserId();
        }
    }

    public static void clearFile(List<? extends IFile> files) {
        // A null list is skipped, and each element goes through the single-file overload, so null
        // elements are skipped as well.
        if (files != null) {
            for (IFile file : files) {
                clearFile(file);
            }
        }
    }

    public static void clearTempFile(TempFileType fileType, String fileName) {
        // A null name is skipped; otherwise the file is reached through a LocalFile made just for
        // the delete, with no context or record info.
        if (fileName != null) {
            new LocalFile(fileType, fileName, null, null).deleteIgnoreUserId();
        }
    }
}
