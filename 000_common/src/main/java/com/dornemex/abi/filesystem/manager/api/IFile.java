/*
 * Adds creating and writing to the read and delete access it inherits. write feeds one IWriteCall
 * into a writer and closes it. createWriter leaves the stream and the close to the caller.
 */
package com.dornemex.abi.filesystem.manager.api;

import java.io.IOException;

/**
 * A file of the data folder that can be written.
 */
public interface IFile extends IFileUpdater {

    /**
     * Creates the file empty, with its folder, when it doesn't exist yet.
     */
    boolean createNewFile() throws IOException;

    /**
     * The caller owns the returned writer and must close it: with null to keep the file, or with
     * the error to discard it.
     */
    IFileWriter createWriter();

    /**
     * Writes the file's content through the call.
     *
     * @param overwrite whether an existing file may be replaced; when false and the file exists,
     *            an IOException is thrown and the file is left as it is
     */
    void write(IWriteCall call, boolean overwrite) throws IOException;
}
