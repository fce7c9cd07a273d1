/*
 * Single-method contract for listing the named child entries of a source, with failures reported
 * as AbstractSourceException.
 */
package com.dornemex.abi.table.domain.source;

import com.dornemex.abi.data.exception.AbstractSourceException;
import com.dornemex.abi.data.model.designtime.AbstractSource;
import com.dornemex.abi.data.model.vo.NameVO;

import java.util.List;

/**
 * 可以根据source获取其子目录的类需要实现这个接口
 *
 */
public interface IGetCatlogable {

	List<NameVO> getCatlog(AbstractSource source) throws AbstractSourceException;
	
}
