/*
 * Records the outcome of charset detection: Notify stores the charset and sets found, and
 * FileEncodingParser reads both after the detector's end of data. Before any notification found is
 * false and encoding is null.
 */
package com.dornemex.abi.table.domain.source.file.parser;

import com.dornemex.abi.data.util.jchardet.nsICharsetDetectionObserver;

/**
 * Detection result observer.
 *
 * @see com.dornemex.abi.data.util.jchardet.nsICharsetDetectionObserver
 */
public class FileSourceNsICharsetDetectionObserver implements nsICharsetDetectionObserver {

    /**
     * Default construct.
     */
    public FileSourceNsICharsetDetectionObserver() {
    }

    /**
     * 是否检测到编码.
     */
    private boolean found = false;

    /**
     * 检测到的编码.
     */
    private String encoding = null;

    /* (non-Javadoc)
     * @see com.dornemex.abi.data.util.jchardet.nsICharsetDetectionObserver#Notify(java.lang.String)
     */
    public void Notify(String charset) {
        // A later notification overwrites an earlier charset.
        encoding = charset;
        found = true;
    }

    /**
     * 获得检测到的文件编码.
     *
     * @return 检测到的编码.
     */
    public String getEncoding() {
        return encoding;
    }

    /**
     * 是否找到编码.
     */
    public boolean isFound() {
        return found;
    }

}
