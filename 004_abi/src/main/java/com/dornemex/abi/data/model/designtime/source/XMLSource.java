package com.dornemex.abi.data.model.designtime.source;

/**
 * xml数据源
 **/
public class XMLSource extends FileSource {}
