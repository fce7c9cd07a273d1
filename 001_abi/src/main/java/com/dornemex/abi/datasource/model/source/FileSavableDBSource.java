/*
 * A database source whose data lives in a file. The file URL and file name are stored in the
 * inherited address and name fields, so XML and DBSource conversion carry them unchanged.
 */
package com.dornemex.abi.datasource.model.source;

import com.dornemex.abi.data.model.designtime.source.IFileSavable;

import org.apache.commons.codec.digest.DigestUtils;

public class FileSavableDBSource extends ABIDBSource implements IFileSavable {

    public void setFileUrl(String fileUrl) {
        setDbAddress(fileUrl);
    }

    public String getFileUrl() {
        return getDbAddress();
    }

    public void setFileName(String fileName) {
        setDbName(fileName);
    }

    public String getFileName() {
        return getDbName();
    }
    /**
     * The key uses only the file name and dbType, so the same file name at different URLs gives
     * the same hash.
     */
    @Override
    public String getSourceHashCode() {
        StringBuilder key = new StringBuilder();

        key.append(getDbName())
                .append(getDbType())
        ;

        return DigestUtils.md5Hex(key.toString());
    }
}
