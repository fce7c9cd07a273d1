package com.dornemex.abi.filesystem.manager.api;

/**
 * Removes a file of the data folder.
 */
public interface IFileUpdater extends IFileVisitor {

    /**
     * Deletes the file and its resource record, unless the record names another user than the
     * one the updater was made for.
     */
    boolean delete();

    /**
     * Deletes the file and its resource record whoever owns it.
     */
    boolean deleteIgnoreUserId();
}
