/*
 * Contract for building a zip package from serializable metadata; writeZip returns a name
 * identifying the written package.
 */
package com.dornemex.abi.codelibrary.imexport.base;

import com.dornemex.abi.common.exception.AbstractException;
import com.dornemex.abi.common.xml.IXmlSerializable;

/**
 * @ClassName IPackageExporter
 * @Description 导出包生成器接口
 */
public interface IPackageExporter<T extends IXmlSerializable> {

	String writeZip(T packageMeta) throws AbstractException;

}
