/*
 * Lets a source domain list the named entries of a given source's catalog, throwing
 * AbstractSourceException when it cannot.
 */
package com.dornemex.abi.data.domain.source;

import com.dornemex.abi.data.exception.AbstractSourceException;
import com.dornemex.abi.data.model.designtime.AbstractSource;
import com.dornemex.abi.data.model.vo.NameVO;

import java.util.List;

public interface IGetCatlogable {
	List<NameVO> getCatlog(AbstractSource source) throws AbstractSourceException;
}
