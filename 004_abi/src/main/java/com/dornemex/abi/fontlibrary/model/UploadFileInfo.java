/*
 * A bean for an uploaded font file: its file name, display name and size.
 */
package com.dornemex.abi.fontlibrary.model;

/**
 * 上传的字体文件
 */
public class UploadFileInfo {

    private String fileName;
    private String displayName;
    /**
     * This is an int, so it reads 0 when unset and can't hold a value above Integer.MAX_VALUE.
     */
    private int fileSize;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public int getFileSize() {
        return fileSize;
    }

    public void setFileSize(int fileSize) {
        this.fileSize = fileSize;
    }
}
