/*
 * Mutable bean handed to file extension plugins. Every field starts null and is set through its
 * setter, and the getter returns the very stream that was stored, so every reader shares its read
 * position.
 */
package com.dornemex.abi.data.model.runtime.plugin;

import java.io.InputStream;

/**
 * 交给文件扩展插件的文件信息：原文件名、扩展信息与文件内容
 */
public class FileContext {

    private String filename;

    private String extensionInfo;

    private InputStream inputStream;

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getExtensionInfo() {
        return extensionInfo;
    }

    public void setExtensionInfo(String extensionInfo) {
        this.extensionInfo = extensionInfo;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public void setInputStream(InputStream inputStream) {
        this.inputStream = inputStream;
    }
}
