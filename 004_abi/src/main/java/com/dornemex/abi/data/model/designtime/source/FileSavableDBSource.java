/*
 * Exposes a file data source's location and name through IFileSavable by reusing DBSource's
 * address and database-name fields. setFileUrl and setDbAddress write the same value, and no state
 * of its own is kept.
 */
package com.dornemex.abi.data.model.designtime.source;

/**
 * A file database source (SQLITE, ACCESS) whose file location is held in dbAddress and whose
 * file name is held in dbName. It persists through the same XML attributes as DBSource.
 */
public class FileSavableDBSource extends DBSource implements IFileSavable {

    @Override
    public void setFileUrl(String fileUrl) {
        setDbAddress(fileUrl);
    }

    @Override
    public String getFileUrl() {
        return getDbAddress();
    }

    @Override
    public void setFileName(String fileName) {
        setDbName(fileName);
    }

    @Override
    public String getFileName() {
        return getDbName();
    }

}
