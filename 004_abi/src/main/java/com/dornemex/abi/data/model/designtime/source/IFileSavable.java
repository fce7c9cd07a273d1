/*
 * Accessors for reading and replacing a source's stored file URL and file name.
 */
package com.dornemex.abi.data.model.designtime.source;

public interface IFileSavable {
    public void setFileUrl(String fileToken);

    public void setFileName(String fileName);

    public String getFileUrl();
    
    public String getFileName();

}
