/*
 * Read side of a data-folder file: whether it exists, its length, a stream and the local
 * java.io.File. The file is found by its type and name alone, so any visitor built with the same
 * pair reaches the same file.
 */
package com.dornemex.abi.filesystem.manager.api;

import com.dornemex.abi.filesystem.manager.model.AbstractFileType;
import com.dornemex.abi.filesystem.stream.ABIInputStream;

import java.io.File;
import java.io.IOException;

/**
 * Read access to one file of the data folder, named by its type and name.
 */
public interface IFileVisitor {

    /**
     * The name under which the file is found again (FileFactory.newFileVisitor(type, name)).
     */
    String getName();

    AbstractFileType getFileType();

    boolean exists();

    long getLength();

    /**
     * @throws java.io.FileNotFoundException when the file doesn't exist
     */
    ABIInputStream getInputStream() throws IOException;

    /**
     * A plain java.io.File for code that works on local paths, such as readers and writers of file
     * formats.
     */
    File getLocalFileSystemFile() throws IOException;

    /**
     * @throws java.io.FileNotFoundException when the file doesn't exist
     */
    String getLocalFullPath() throws IOException;
}
