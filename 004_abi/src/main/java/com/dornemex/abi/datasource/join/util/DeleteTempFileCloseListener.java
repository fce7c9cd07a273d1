/*
 * Deletes a fixed set of files when a data set closes. The list is copied at construction, so
 * later changes to the caller's list do not change what is deleted.
 */
package com.dornemex.abi.datasource.join.util;

import com.dornemex.abi.datasource.join.base.IDataSet;
import com.dornemex.abi.filesystem.manager.api.IFile;

import java.util.LinkedList;
import java.util.List;

public class DeleteTempFileCloseListener implements IDataSet.DataSetCloseListener {
    private List<IFile> _dataFiles = new LinkedList<IFile>();

    public DeleteTempFileCloseListener(List<IFile> dataFiles) {
        this._dataFiles.addAll(dataFiles);
    }

    public DeleteTempFileCloseListener(IFile dataFile) {
        this._dataFiles.add(dataFile);
    }

    @Override
    public void onClose() {
        for (IFile dataFile : this._dataFiles) {
            dataFile.delete();
        }
    }
}
