package com.dornemex.abi.common.cache;

/**
 * 单据（嵌入数据）的数据源：一个qs数据文件。JSON中的fileName属性用于识别此类型。
 */
public class FormDataSource extends AbstractDataSource {
    private static final long serialVersionUID = -1928735129466723510L;
    private String fileName;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}
