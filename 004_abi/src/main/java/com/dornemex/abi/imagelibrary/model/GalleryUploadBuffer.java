/*
 * A mutable bean with no checks: index defaults to 0 and fileName to null until their setters are
 * called.
 */
package com.dornemex.abi.imagelibrary.model;

/**
 * 分片上传的一片：临时文件名和序号
 */
public class GalleryUploadBuffer {

    private String fileName;
    private int index;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
