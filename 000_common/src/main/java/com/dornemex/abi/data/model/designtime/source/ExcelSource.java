package com.dornemex.abi.data.model.designtime.source;

/**
 * Excel 文件数据源
 */
public class ExcelSource extends FileSource {}
