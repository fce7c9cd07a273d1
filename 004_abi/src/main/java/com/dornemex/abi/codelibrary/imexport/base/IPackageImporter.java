/*
 * Contract for reading a package by file name: readMeta returns its parsed metadata and readZip
 * processes its entries.
 */
package com.dornemex.abi.codelibrary.imexport.base;

import com.dornemex.abi.common.exception.AbstractException;
import com.dornemex.abi.common.xml.IXmlSerializable;

/**
 * @ClassName IPackageImporter
 * @Description 导出包解析器接口
 */
public interface IPackageImporter<T extends IXmlSerializable> {

	T readMeta(String filename) throws AbstractException;

	void readZip(String filename) throws AbstractException;
}
