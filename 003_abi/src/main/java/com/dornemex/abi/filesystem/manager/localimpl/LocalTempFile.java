/*
 * Makes a temporary file of the given type under a random UUID with its dashes removed, so each
 * instance gets a new 32-character name. Reading it opens the local file underneath.
 */
package com.dornemex.abi.filesystem.manager.localimpl;

import com.dornemex.abi.filesystem.manager.model.TempFileType;
import com.dornemex.abi.filesystem.stream.ABIInputStream;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.UUID;

/**
 * A new temporary file of the local data folder under a new unique name, for the intermediate
 * files of a job (such as the pages of an image export).
 */
public class LocalTempFile extends LocalFile {

    public LocalTempFile(TempFileType fileType) {
        super(fileType, UUID.randomUUID().toString().replace("-", ""), null, null);
    }

    @Override
    public ABIInputStream getInputStream() throws FileNotFoundException {
        File file = getLocalFileSystemFile();
        // A name with no regular file behind it, whether it is missing or is a directory, fails
        // here with the subfolder and name, before any stream is opened.
        if (!file.isFile()) {
            throw new FileNotFoundException(getFileType().getSubFolder() + "/" + getName());
        }
        return new ABIInputStream(file);
    }
}
