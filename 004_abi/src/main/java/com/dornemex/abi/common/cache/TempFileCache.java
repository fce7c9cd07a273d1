/*
 * Collects temp files so that clearTempFile can delete all of them in one pass and then forget
 * them.
 */
package com.dornemex.abi.common.cache;

import com.dornemex.abi.filesystem.manager.api.IFile;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TempFileCache {

    private List<IFile> tempFiles = new ArrayList<IFile>();

    public void cacheTempFile(IFile tempFile) {
        tempFiles.add(tempFile);
    }

    public void clearTempFile() {
        Iterator<IFile> tempFileIterator = tempFiles.iterator();
        while (tempFileIterator.hasNext()) {
            IFile tempFile = tempFileIterator.next();
            tempFile.delete();
        }
        // If any delete throws, this clear is skipped and every entry, deleted or not, stays
        // listed.
        tempFiles.clear();
    }

    public Iterator<IFile> iterator() {
        return tempFiles.iterator();
    }

    public int tempSize() {
        return tempFiles.size();
    }
}
