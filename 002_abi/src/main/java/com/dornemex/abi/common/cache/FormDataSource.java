/*
 * Adds no members of its own: it is a SingleFileDataSource under its own type name and
 * serialVersionUID.
 */
package com.dornemex.abi.common.cache;

/**
 * 单据（嵌入数据）的数据源：一个qs数据文件。JSON中的fileName属性用于识别此类型，
 * 会话中的单文件数据源也由它解码，所以它就是单文件数据源。
 */
public class FormDataSource extends SingleFileDataSource {
    private static final long serialVersionUID = -1928735129466723510L;
}
