/*
 * Implements the file API on the local disk. A file is just its type and name:
 * getLocalFileSystemFile resolves the path from system properties on every call and creates the
 * type folder as a side effect. Writing runs createWriter, then the IWriteCall, then Writer.close.
 * The close either keeps the file, inserting its record when the file was built with a
 * FileResourceInfo, or deletes the partly written file. Deleting removes the file and, for
 * persistent types, its record; delete first checks the owner when a user context is known.
 */
package com.dornemex.abi.filesystem.manager.localimpl;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.strategy.CustomStrategyRegistrar;
import com.dornemex.abi.common.strategy.ICustomDBStrategy;
import com.dornemex.abi.filesystem.manager.api.IFile;
import com.dornemex.abi.filesystem.manager.api.IFileWriter;
import com.dornemex.abi.filesystem.manager.api.IWriteCall;
import com.dornemex.abi.filesystem.manager.fileresource.dao.FileResourceDao;
import com.dornemex.abi.filesystem.manager.model.AbstractFileType;
import com.dornemex.abi.filesystem.manager.model.FileResourceInfo;
import com.dornemex.abi.filesystem.stream.ABIInputStream;
import com.dornemex.abi.filesystem.stream.ABIOutputStream;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.sql.SQLException;

/**
 * A file of the local data folder: &lt;data folder&gt;/&lt;sub-folder of its type&gt;/&lt;name&gt; for persistent
 * files and &lt;data folder&gt;/temp/&lt;sub-folder&gt;/&lt;name&gt; for temporary ones. The data folder is the
 * system property abi.data.dir, by default the folder "data" of the working directory.
 */
public class LocalFile implements IFile {

    public static final String DATA_DIR_PROPERTY = "abi.data.dir";

    /** the largest file (bytes) that may be written; unset or below 1 means no limit */
    public static final String FILE_SIZE_LIMIT_PROPERTY = "abi.file.size.limit";

    private static final String TEMP_FOLDER = "temp";

    private final AbstractFileType fileType;

    private final String name;

    /**
     * userContext and resourceInfo may both be null. Without a context, delete skips the owner
     * check; without resourceInfo, a write leaves no record.
     */
    private final UserContext userContext;

    private final FileResourceInfo resourceInfo;

    public LocalFile(AbstractFileType fileType, String name, UserContext userContext, FileResourceInfo resourceInfo) {
        this.fileType = fileType;
        this.name = name;
        this.userContext = userContext;
        this.resourceInfo = resourceInfo;
    }

    public static File getDataFolder() {
        // The property is read on every call, never cached. Without it, the data folder is "data"
        // under user.dir, for example /opt/app/data for a process started in /opt/app.
        return new File(System.getProperty(DATA_DIR_PROPERTY,
                System.getProperty("user.dir") + File.separator + "data")).getAbsoluteFile();
    }

    public static File getTypeFolder(AbstractFileType fileType) {
        File root = getDataFolder();
        // Temporary types sit one level deeper, under temp, so a temporary and a persistent type
        // can share a sub-folder name without clashing.
        if (fileType.isTemporary()) {
            root = new File(root, TEMP_FOLDER);
        }
        return new File(root, fileType.getSubFolder());
    }

    private static long getSizeLimit() {
        String limit = System.getProperty(FILE_SIZE_LIMIT_PROPERTY);
        // A missing or blank property gives 0, which means no limit. A value such as " 1048576 "
        // is trimmed and parsed as 1048576 bytes.
        if (limit == null || limit.trim().isEmpty()) {
            return 0;
        }
        return Long.parseLong(limit.trim());
    }

    /**
     * The repository's file records, or null when no repository is registered.
     */
    static FileResourceDao getFileResourceDao() {
        // Resolved again on each use through the registrar, so files work before a repository is
        // registered, only without records.
        ICustomDBStrategy dbStrategy = CustomStrategyRegistrar.getStrategy(ICustomDBStrategy.class);
        if (dbStrategy == null) {
            return null;
        }
        IDBExecutor dbExecutor = dbStrategy.getDBExecutor();
        return dbExecutor == null ? null : new FileResourceDao(dbExecutor);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public AbstractFileType getFileType() {
        return fileType;
    }

    @Override
    public File getLocalFileSystemFile() {
        // Writers given this file (the Parquet writer) expect its folder to be there.
        File folder = getTypeFolder(fileType);
        // The result of mkdirs is ignored; it is also false when the folder already exists.
        folder.mkdirs();
        return new File(folder, name);
    }

    @Override
    public String getLocalFullPath() throws FileNotFoundException {
        // Checks existence first, so a missing file fails here instead of returning a path to
        // nothing.
        if (!exists()) {
            throw new FileNotFoundException(fileType.getSubFolder() + "/" + name);
        }
        return getLocalFileSystemFile().getAbsolutePath();
    }

    @Override
    public boolean exists() {
        // Checks the name first because building a File with a null child name throws
        // NullPointerException; a directory with the name does not count as the file.
        return name != null && getLocalFileSystemFile().isFile();
    }

    @Override
    public long getLength() {
        // java.io.File.length gives 0 for a missing file, so a missing file and an empty file look
        // the same here.
        return getLocalFileSystemFile().length();
    }

    @Override
    public ABIInputStream getInputStream() throws IOException {
        File file = getLocalFileSystemFile();
        if (!file.isFile()) {
            throw new FileNotFoundException(fileType.getSubFolder() + "/" + name);
        }
        return new ABIInputStream(file);
    }

    @Override
    public boolean createNewFile() throws IOException {
        File file = getLocalFileSystemFile();
        File parent = file.getParentFile();
        // Checks isDirectory again after a failed mkdirs, because another thread may have created
        // the folder in between; only a folder that is still missing is an error.
        if (!parent.isDirectory() && !parent.mkdirs() && !parent.isDirectory()) {
            throw new IOException("can not create folder " + parent);
        }
        // Returns false when the file already existed, without failing.
        return file.createNewFile();
    }

    @Override
    public IFileWriter createWriter() {
        try {
            // Makes sure the folder and file exist before the stream opens. The result is ignored,
            // so an existing file is reused.
            createNewFile();
            return new Writer(new ABIOutputStream(getLocalFileSystemFile(), getSizeLimit()));
        } catch (IOException e) {
            // Rethrown unchecked because createWriter declares no IOException.
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void write(IWriteCall call, boolean overwrite) throws IOException {
        // Checked before any stream opens, so a refused overwrite leaves the existing file as it
        // was.
        if (!overwrite && exists()) {
            throw new IOException("file already exists: " + fileType.getSubFolder() + "/" + name);
        }
        IFileWriter writer = createWriter();
        try {
            call.call(writer.getOutputStream());
        } catch (IOException | RuntimeException e) {
            // Closing with the error deletes the partly written file; the original error is then
            // rethrown unchanged.
            writer.close(e);
            throw e;
        }
        // Reached only when the call succeeded. This close can still throw UncheckedIOException
        // and remove the file, for example when the record insert fails.
        writer.close(null);
    }

    @Override
    public boolean delete() {
        // The owner check runs only with a known user and a persistent type; temporary types never
        // get records.
        if (userContext != null && userContext.getUserId() != null && !fileType.isTemporary()) {
            FileResourceDao dao = getFileResourceDao();
            if (dao != null) {
                try {
                    String owner = dao.getUserIdByFileName(name);
                    // A file with no record (owner null) or one owned by the same user is deleted.
                    // Another user's file is kept, and false is returned.
                    if (owner != null && !owner.equals(userContext.getUserId())) {
                        return false;
                    }
                } catch (SQLException e) {
                    // A failed owner lookup also keeps the file.
                    return false;
                }
            }
        }
        return deleteIgnoreUserId();
    }

    @Override
    public boolean deleteIgnoreUserId() {
        // Without a name there is no path to delete.
        if (name == null) {
            return false;
        }
        File file = getLocalFileSystemFile();
        // A file that is already missing counts as deleted, so its record is still cleared and the
        // cleanup can be repeated.
        boolean deleted = !file.exists() || file.delete();
        // Temporary types never touch the repository.
        if (deleted && !fileType.isTemporary()) {
            FileResourceDao dao = getFileResourceDao();
            if (dao != null) {
                try {
                    dao.deleteByFileName(name);
                } catch (SQLException e) {
                    // At this point the file is already gone; false reports only that removing its
                    // record failed.
                    return false;
                }
            }
        }
        return deleted;
    }

    /**
     * An inner class, so that close can reach the enclosing file's name, type, context and record
     * info.
     */
    private class Writer implements IFileWriter {

        private final ABIOutputStream out;

        /**
         * Makes close run only once; later calls return at once.
         */
        private boolean closed;

        Writer(ABIOutputStream out) {
            this.out = out;
        }

        @Override
        public ABIOutputStream getOutputStream() {
            return out;
        }

        @Override
        public void close(Exception exception) {
            if (closed) {
                return;
            }
            closed = true;
            try {
                out.close();
            } catch (IOException e) {
                // A close failure after a good write turns the write into a failure: the file is
                // removed and the error is thrown unchecked. When the write had already failed,
                // the close error is dropped and the original error is what the caller sees.
                if (exception == null) {
                    getLocalFileSystemFile().delete();
                    throw new UncheckedIOException(e);
                }
            }
            // A failed write never keeps its partial file and never gets a record.
            if (exception != null) {
                getLocalFileSystemFile().delete();
                return;
            }
            if (resourceInfo != null) {
                FileResourceDao dao = getFileResourceDao();
                if (dao != null) {
                    // The record's owner is resourceInfo's user, else the context's user, else
                    // null.
                    String userId = resourceInfo.getUserId();
                    if (userId == null && userContext != null) {
                        userId = userContext.getUserId();
                    }
                    try {
                        // The length is read after the stream is closed, so the record holds the
                        // final size.
                        dao.insert(name, resourceInfo, userId, getLength());
                    } catch (SQLException e) {
                        // The file is removed so that it is not kept without its record. The
                        // SQLException becomes the cause of an IOException, which is thrown
                        // wrapped in UncheckedIOException.
                        getLocalFileSystemFile().delete();
                        throw new UncheckedIOException(new IOException(e));
                    }
                }
            }
        }
    }
}
